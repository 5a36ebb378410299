package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onFacebookLoginResult() event
 */
final class LoginWithFacebookCallback implements Ralnevan.__private.ILoginToRalnevanWithFacebookCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    LoginWithFacebookCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    public void onFacebookLoginResult(Ralnevan.__private.RalnevanFacebookLoginStatus mobagefacebookloginstatus, com.ralnevan.global.android.lang.Error error, List<String> s, User user) {
        // The login status is sent as its enum ordinal, so the first constant becomes 0.
        // Reordering the RalnevanFacebookLoginStatus constants changes the numbers the page sees. A
        // null status is written as JSON null.
        String sMsg = "{\"parameterValues\": ["
                + ((mobagefacebookloginstatus == null) ? null : String.valueOf(mobagefacebookloginstatus.ordinal()))+ ", " + JsApiTunnel.serializeError(error)
                + ", " + JsApiTunnel.serializeStrings(s) + ", " + JsApiTunnel.serializeUser(user) + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
