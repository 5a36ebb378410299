/*
 * Turns the result of an invite dialog into a JSON message for the web view. The constructor keeps
 * the view, the page's argument array and the position of the callback id. onResult serializes the
 * status and error and sends them back, so the page can match the answer to its call.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import org.json.JSONArray;

/**
 * Proxy for receiving onResult(CancelableAPIStatus status, Error error) event
 */
final class ShowInviteDialogCallback implements
        FacebookSession.IShowInviteDialogCallback {

    /**
     * Only the entry at callbackIndex is read, and only when the result arrives; the rest of
     * parameters is not used here.
     */
    ShowInviteDialogCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * e.g. callback entry 7 gives {"parameterValues": [<status>, <error>],"callback": "7"}; an
     * index outside the array gives "-1".
     */
    @Override
    public void onResult(CancelableAPIStatus cancelablestatus, com.ralnevan.global.android.lang.Error error) {
        // Same shape as the share dialog proxy: cancelable status, then error. The callback id is
        // always quoted as a JSON string, even when the stored entry is numeric.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeCancelableStatus(cancelablestatus) + ", " + JsApiTunnel.serializeError(error)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

    final RalnevanWebView webView;

    final JSONArray parameters;

    final int callbackIndex;
}
