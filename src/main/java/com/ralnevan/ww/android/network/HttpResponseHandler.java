/*
 * Handlers subclass this and override the two callbacks, which do nothing here; HttpClient calls
 * exactly one of them per send. The static helpers let subclasses turn the body into JSON and a
 * failure into the SDK's Error.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Receives the text of an answer, on the main thread. */
public class HttpResponseHandler {

    /** A 2xx answer; body is its text, "" when it has none. */
    public void onSuccess(String body) {
    }

    /**
     * No answer: error is the I/O failure and body is null. An answer with an error status: error
     * is an HttpResponseException with that status and body is the answer's text.
     */
    public void onFailure(Throwable error, String body) {
    }

    /** The JSON object or array the text holds, or null. */
    static Object parse(String body) {
        try {
            // Empty or malformed text makes nextValue throw, and that gives null.
            return new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The error of a failed call: no answer is NETWORK_UNAVAILABLE; an error body is a ServerError
     * with the server's code (else the status) and message; any other body is
     * SERVER_UNEXPECTED_RESPONSE. json is the body when it is a JSON object, else null.
     */
    static Error toError(Throwable error, String body, JSONObject json) {
        // A null body is how HttpClient marks a failure with no answer.
        if (body == null) {
            return new Error(ErrorMap.NETWORK_UNAVAILABLE, error);
        }
        if (json == null) {
            return new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, error);
        }
        // A failure that is not an HttpResponseException has no status, so 0 is the fallback code.
        final int status = error instanceof HttpResponseException ? ((HttpResponseException) error).getStatusCode() : 0;
        // e.g. a 404 with {"error_msg":"gone"} gives code 404 and message "gone"; a body with
        // "error": 12 gives code 12.
        return new ServerError(json.optInt("error", status), json.optString("error_msg", error.getMessage()), error);
    }
}
