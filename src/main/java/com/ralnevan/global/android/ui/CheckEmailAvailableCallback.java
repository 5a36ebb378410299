package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onEmailCheckResult() event
 */
final class CheckEmailAvailableCallback implements Ralnevan.__private.ITestRemoteEmailAddressCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    CheckEmailAvailableCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * The email check returns no payload, so the message carries only status and error. Each call
     * builds and sends exactly one message to val$view.
     */
    public void onEmailCheckResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
