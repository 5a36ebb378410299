package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onResult(SimpleAPIStatus simplestatus, Error error) event
 */
final class RegisterUserCallback implements Ralnevan.__private.SimpleResultCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    RegisterUserCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * Sends [status, error] plus the callback id, which falls back to "-1" when val$array has no
     * entry at val$index.
     */
    public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(status)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
