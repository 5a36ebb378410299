package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import org.json.JSONArray;

/**
 * Proxy for receiving onResult(SimpleAPIStatus status, boolean result) event
 */
final class IsSessionValidCallback implements FacebookSession.IIsSessionValidCallback {

    IsSessionValidCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    @Override
    public void onResult(SimpleAPIStatus simplestatus, boolean result) {
        // Only status and result are sent, with no error slot, so the page sees two values such as
        // [status, false]. The callback id falls back to "-1" when val$index has no entry.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simplestatus) + ", " + String.valueOf(result) + "],\"callback\": \""
                + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

    final RalnevanWebView val$view;

    final JSONArray val$array;

    final int val$index;
}
