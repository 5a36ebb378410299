package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onLinkResult() event
 */
final class LinkFacebookAccountCallback implements Ralnevan.__private.ILinkCurrentUserToCurrentFacebookAccountCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    LinkFacebookAccountCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * Linking reports only status and error. If the stored entry is "cb5", the message ends with
     * ],"callback": "cb5"}.
     */
    public void onLinkResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
