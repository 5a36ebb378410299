/*
 * Turns the result of a share dialog into a JSON message for the web view. The constructor keeps
 * the view, the page's argument array and the index of the callback id. When the dialog reports,
 * onResult builds the message from them and sends it.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import org.json.JSONArray;

/**
 * Proxy for receiving onResult(CancelableAPIStatus status, Error error) event
 */
final class ShowShareDialogCallback implements
        FacebookSession.IShowShareDialogCallback {

    /**
     * All three values are final and set once here, so one instance answers exactly one call.
     */
    ShowShareDialogCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onResult(CancelableAPIStatus cancelablestatus, com.ralnevan.global.android.lang.Error error) {
        // This callback reports a CancelableAPIStatus, so its status goes through
        // serializeCancelableStatus rather than serializeStatus. The error follows as the second
        // of two values.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeCancelableStatus(cancelablestatus) + ", " + JsApiTunnel.serializeError(error)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        // The message is sent as built. With callback entry "12" the page receives
        // {"parameterValues": [<status>, <error>],"callback": "12"}.
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

    final RalnevanWebView webView;

    final JSONArray parameters;

    final int callbackIndex;
}
