/*
 * Splits failures in two. With no answer body, the raw Throwable goes to onFailure(Throwable).
 * Otherwise the inherited parsing builds an Error, and it reaches onFailure(Error, JSONObject).
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;

import org.json.JSONObject;

/**
 * Receives a JSON answer, on the main thread, where the raw text may matter too: onSuccess(String)
 * gets the text first and passes a JSON object or array on. An error answer goes to
 * onFailure(Error, JSONObject), no answer to onFailure(Throwable).
 */
public class RalnevanJsonHttpResponseHandler extends JsonHttpResponseHandler {

    @Override
    public void onFailure(Throwable error, String body) {
        if (body == null) {
            onFailure(error);
        } else {
            super.onFailure(error, body);
        }
    }

    /**
     * Final, so every error path ends in onFailure(Error, JSONObject), including a success answer
     * that is neither an object nor an array.
     */
    @Override
    public final void onError(Error error, JSONObject json) {
        onFailure(error, json);
    }

    public void onFailure(Error error, JSONObject json) {
    }

    public void onFailure(Throwable error) {
    }
}
