/*
 * Login reply holding an optional username and a required subscribed flag; callers can change
 * either through the setters after parsing.
 */
package it.taldalor.kaboto.response;

import org.json.JSONException;
import org.json.JSONObject;

public class KabotoLogin extends KbtResponse {

    private String username;
    private boolean subscribed;

    @Override
    protected Object getData(JSONObject jsonData) throws JSONException {
        if (jsonData.has("username")) {
            username = jsonData.getString("username");
        }
        subscribed = jsonData.getBoolean("subscribed");

        return this;
    }

    public String getUsername() {
        return username;
    }

    /**
     * A null, empty or literal "null" username counts as not logged in, so a reply without
     * "username" leaves the user logged out.
     */
    public boolean isLogged() {
        return username != null && !"".equals(username) && !"null".equals(username);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
