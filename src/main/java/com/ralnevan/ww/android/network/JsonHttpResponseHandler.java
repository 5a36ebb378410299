/*
 * Turns a raw HTTP answer into JSON callbacks. Success text is parsed and dispatched by its type
 * to one of the two onSuccess overloads. Failure text is parsed for an error object, which goes to
 * onError with the Error that toError builds. The typed callbacks do nothing here; subclasses
 * override the ones they need.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives a JSON answer, on the main thread: onSuccess with the object or array, or onError with
 * the error and the error body ({} when there is none).
 */
public class JsonHttpResponseHandler extends HttpResponseHandler {

    @Override
    public void onSuccess(String body) {
        final Object json = parse(body);
        if (json instanceof JSONObject) {
            onSuccess((JSONObject) json);
        } else if (json instanceof JSONArray) {
            onSuccess((JSONArray) json);
        } else {
            // Any other result of parse counts as an unexpected answer, with an empty object since
            // there is no error body.
            onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), new JSONObject());
        }
    }

    @Override
    public void onFailure(Throwable error, String body) {
        // A null body is not parsed, and an error body that is not a JSON object is dropped, so
        // toError gets null for it.
        final Object json = body != null ? parse(body) : null;
        final JSONObject object = json instanceof JSONObject ? (JSONObject) json : null;
        onError(toError(error, body, object), object != null ? object : new JSONObject());
    }

    public void onSuccess(JSONObject json) {
    }

    public void onSuccess(JSONArray json) {
    }

    public void onError(Error error, JSONObject json) {
    }
}
