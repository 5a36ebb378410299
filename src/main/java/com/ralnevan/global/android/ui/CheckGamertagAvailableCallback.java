package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onGamertagCheckResult() event
 */
final class CheckGamertagAvailableCallback implements Ralnevan.__private.ITestRemoteGamernameCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    CheckGamertagAvailableCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * The gamertag check sends its string list as the third value. The callback id falls back to
     * "-1" when val$index lies past the end of val$array.
     */
    public void onGamertagCheckResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> s) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(status)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeStrings(s)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
