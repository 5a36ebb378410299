/*
 * Forwards a blacklist check that returns users and two integers to the web page as one JSON
 * message. The object is built with the target web view, the page's parameter array and the
 * callback-id position. onComplete serializes status, error, user list and both integers in that
 * order and hands the text to RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Blacklist;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class CheckBlacklistWithUsersCallback implements
        Blacklist.__private.ICheckBlacklist2Callback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    CheckBlacklistWithUsersCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * Each JsApiTunnel result is pasted in verbatim between commas, so each must be a single JSON
     * value for the array to parse.
     */
    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error,
            List<User> users, int i, int j) {
        // i and j are written as bare JSON numbers after the user list. For example, i=20 and j=5
        // give [status, error, users, 20, 5]. Their order must match the fourth and fifth
        // page-side parameters.
        String sMsg = "{\"parameterValues\": ["
                + JsApiTunnel.serializeStatus(simpleapistatus)
                + ", "
                + JsApiTunnel.serializeError(error)
                + ", "
                + JsApiTunnel.serializeUsers(users) + ", " + String.valueOf(i) + ", "
                + String.valueOf(j) + "],\"callback\": \""
                + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
