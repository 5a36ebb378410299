package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives a JSON answer, on the main thread, where the raw text may matter too: onSuccess(String)
 * gets the text first and passes a JSON object or array on. An error answer goes to
 * onFailure(Error, JSONObject), no answer to onFailure(Throwable).
 */
public class RalnevanJsonHttpResponseHandler extends HttpResponseHandler {

    @Override
    public void onSuccess(final String body) {
        final Object json = parse(body);
        if (json instanceof JSONObject) {
            onSuccess((JSONObject) json);
        } else if (json instanceof JSONArray) {
            onSuccess((JSONArray) json);
        } else {
            onFailure(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), new JSONObject());
        }
    }

    @Override
    public void onFailure(final Throwable error, final String body) {
        if (body == null) {
            onFailure(error);
            return;
        }
        final Object json = parse(body);
        final JSONObject object = json instanceof JSONObject ? (JSONObject) json : null;
        onFailure(toError(error, body, object), object != null ? object : new JSONObject());
    }

    public void onSuccess(final JSONObject json) {
    }

    public void onSuccess(final JSONArray json) {
    }

    public void onFailure(final Error error, final JSONObject json) {
    }

    public void onFailure(final Throwable error) {
    }
}
