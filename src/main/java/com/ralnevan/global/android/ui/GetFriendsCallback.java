/*
 * Passes a friend-list result from the session callback to the web page. The constructor captures
 * the target view, the page's parameter array and the callback-id index. onResult serializes
 * status, error and the FacebookUser list into parameterValues, adds the id read from parameters
 * and hands the string to RalnevanWebViewClient.sendMessage. The fields sit below the method but
 * are set only by the constructor.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onResult(SimpleAPIStatus status, Error error, List<FacebookUser> result) event
 */
final class GetFriendsCallback implements FacebookSession.IGetFriendsCallback {

    /**
     * Stores the target view, plus the array and index used to look up the callback id when
     * onResult fires later.
     */
    GetFriendsCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onResult(SimpleAPIStatus simplestatus, com.ralnevan.global.android.lang.Error error, List<FacebookUser> result) {
        // The friend list holds FacebookUser elements, so it goes through serializeFacebookUsers
        // rather than serializeUsers. It fills the third position after status and error.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simplestatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeFacebookUsers(result)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

    final RalnevanWebView webView;

    final JSONArray parameters;

    /**
     * An index with no entry in parameters, negative ones included, gives the id "-1".
     */
    final int callbackIndex;
}
