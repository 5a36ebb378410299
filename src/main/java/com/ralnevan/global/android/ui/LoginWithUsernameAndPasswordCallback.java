package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onLoginResult() event
 */
final class LoginWithUsernameAndPasswordCallback implements Ralnevan.__private.ILoginWithUsernameAndPasswordCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    LoginWithUsernameAndPasswordCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * The callback id is read from val$array when onLoginResult runs, not at construction. A
     * change to that array in between changes the id that is sent.
     */
    public void onLoginResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
