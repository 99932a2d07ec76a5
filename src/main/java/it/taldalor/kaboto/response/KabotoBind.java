/*
 * Response type for bind and unbind replies; it keeps the bound username, app name and device id
 * from the reply's data object.
 */
package it.taldalor.kaboto.response;

import org.json.JSONException;
import org.json.JSONObject;

public class KabotoBind extends KbtResponse {

    private String username;
    private String appid;
    private String deviceid;

    @Override
    protected Object getData(JSONObject jsonData) throws JSONException {
        username = jsonData.getString("username");
        appid = jsonData.getString("appname");
        deviceid = jsonData.getString("deviceid");

        return this;
    }

    public String getUsername() {
        return username;
    }

    public String getAppid() {
        return appid;
    }

    public String getDeviceid() {
        return deviceid;
    }
}
