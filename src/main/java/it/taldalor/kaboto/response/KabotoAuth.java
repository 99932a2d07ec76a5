/*
 * Reads the data object's "auth" flag into this response; getData returns the response itself, so
 * callers read the flag through isAuth.
 */
package it.taldalor.kaboto.response;

import org.json.JSONException;
import org.json.JSONObject;

public class KabotoAuth extends KbtResponse {

    private boolean auth;

    @Override
    protected Object getData(JSONObject jsonData) throws JSONException {
        auth = jsonData.getBoolean("auth");

        return this;
    }

    public boolean isAuth() {
        return auth;
    }
}
