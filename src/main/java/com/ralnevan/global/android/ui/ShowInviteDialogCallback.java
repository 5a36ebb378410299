package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import org.json.JSONArray;

/**
 * Proxy for receiving onResult(CancelableAPIStatus status, Error error) event
 */
final class ShowInviteDialogCallback implements
        FacebookSession.IShowInviteDialogCallback {

    ShowInviteDialogCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    @Override
    public void onResult(CancelableAPIStatus cancelablestatus, com.ralnevan.global.android.lang.Error error) {
        // Same shape as the share dialog proxy: cancelable status, then error. The callback id is
        // always quoted as a JSON string, even when the stored entry is numeric.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeCancelableStatus(cancelablestatus) + ", " + JsApiTunnel.serializeError(error)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

    final RalnevanWebView val$view;

    final JSONArray val$array;

    final int val$index;
}
