package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Blacklist;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class IsUserBlockedCallback implements
        Blacklist.__private.IIsBlockedUserCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    IsUserBlockedCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error,
            boolean flag) {
        // String.valueOf on a boolean yields the JSON literal true or false, so the flag arrives
        // as a boolean. Quoting it would turn it into a string for the page.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)
                + ", " + JsApiTunnel.serializeError(error) + ", " + String.valueOf(flag)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1")
                + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
