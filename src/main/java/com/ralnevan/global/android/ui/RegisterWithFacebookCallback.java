package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onFacebookRegisterResult() event
 */
final class RegisterWithFacebookCallback implements Ralnevan.__private.IRegisterUserWithFacebookCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    RegisterWithFacebookCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * The user goes third, after status and error. A message is sent for every call whatever the
     * status, carrying whatever serializeUser produces for the user argument.
     */
    public void onFacebookRegisterResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, User user) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeUser(user)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
