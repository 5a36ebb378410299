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
    GetFriendsCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    @Override
    public void onResult(SimpleAPIStatus simplestatus, com.ralnevan.global.android.lang.Error error, List<FacebookUser> result) {
        // The friend list holds FacebookUser elements, so it goes through serializeFacebookUsers
        // rather than serializeUsers. It fills the third position after status and error.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simplestatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeFacebookUsers(result)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

    final RalnevanWebView val$view;

    final JSONArray val$array;

    final int val$index;
}
