package com.nordavex.apputils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the common parts of the server's JSON answers.
 */
public class ParseContent {

    /**
     * True when the answer is JSON whose "status" is "success".
     */
    public boolean isStatusOk(String response) {
        try {
            return "success".equals(new JSONObject(response).optString("status"));
        } catch (JSONException e) {
            L.e("not JSON: " + response);
            return false;
        }
    }
}
