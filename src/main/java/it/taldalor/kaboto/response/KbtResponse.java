/*
 * Base for all replies: parse reads the envelope's status plus result.code and result.msg, all
 * required. It then lets the subclass read result.data through getData and stores the returned
 * object in data.
 */
package it.taldalor.kaboto.response;

import it.taldalor.downloader.jsondownloader.inferfaces.IObjParser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class KbtResponse implements IObjParser<KbtResponse>, Serializable {

    protected String status;
    protected String msg;
    protected String code;
    protected Object data;

    @Override
    public KbtResponse parse(String message) throws JSONException {
        JSONObject jsonObject = new JSONObject(message);

        status = jsonObject.getString("status");

        JSONObject jsonResult = jsonObject.getJSONObject("result");

        code = jsonResult.getString("code");
        msg = jsonResult.getString("msg");

        // A data array is skipped, and data stays null. A data value that is neither an array nor
        // an object makes getJSONObject throw JSONException.
        if (jsonResult.has("data") && !(jsonResult.get("data") instanceof JSONArray)) {
            data = getData(jsonResult.getJSONObject("data"));
        }

        return this;
    }

    /**
     * Only the exact status text "OK" counts as success.
     */
    public boolean isResponseOk() {
        return "OK".equals(status);
    }

    public String getMsg() {
        return msg;
    }

    public String getCode() {
        return code;
    }

    protected abstract Object getData(JSONObject jsonData) throws JSONException;
}
