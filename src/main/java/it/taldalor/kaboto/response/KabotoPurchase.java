/*
 * Purchase reply whose data object is ignored; only the envelope's status, code and message are
 * kept.
 */
package it.taldalor.kaboto.response;

import org.json.JSONException;
import org.json.JSONObject;

public class KabotoPurchase extends KbtResponse {

    @Override
    protected Object getData(JSONObject jsonData) throws JSONException {
        return this;
    }
}
