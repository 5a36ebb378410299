package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onPasswordResetResult() event
 */
final class RequestPasswordResetCallback implements Ralnevan.__private.IForgotPasswordForEmailCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    RequestPasswordResetCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * A password reset sends no payload, only status and error. The page callback must therefore
     * expect exactly two positional values.
     */
    public void onPasswordResetResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
