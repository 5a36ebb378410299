package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class GetCurrentUserCallback implements People.IGetCurrentUserCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    GetCurrentUserCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * The current user is serialized with serializeUser into the third position. The page callback
     * receives [status, error, user] in that order, matched by the echoed callback id.
     */
    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, User user) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeUser(user)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
