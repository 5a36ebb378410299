/*
 * Uploads the stored C2DM registration id to the Ralnevan server as a device token. The id is read
 * from the preferences that C2DMBaseReceiver fills. The request is a PUT with a device_token
 * parameter, signed with credentials built from the server URL and the app key. Sending is
 * asynchronous, so the outcome only reaches the logs through the response handler.
 */
package com.ralnevan.global.android.c2dm;

import android.content.Context;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.network.util.RequestParams;

public final class DeviceTokenRegistrar {
    /**
     * Registers a C2DM device token with Ralnevan.
     *
     * @return true if the registration request was sent, otherwise false
     */
    public static boolean registerDeviceToken(final Context context) {
        final String deviceToken = C2DMBaseReceiver.__private.getRegistrationId(context);
        // No stored id gives an empty string, so nothing is sent and the caller gets false.
        if (deviceToken.length() == 0) {
            Logger.debug("C2DMReceiver", "Registering device token with Ralnevan server. Token is empty. Ignoring this call.");
            return false;
        }
        Logger.debug("C2DMReceiver", "Registering device token with Ralnevan server");

        // Make HTTP call to register device token
        HttpClient httpClient = null;
        try {
            httpClient = Ralnevan.__private.createDefaultNetworkHandler().getClient(1);
        } catch (InvalidCredentialsConfigurationException e) {
            // A bad credentials setup becomes an unchecked exception, so this method throws
            // instead of returning false.
            throw new RuntimeException(e);
        }

        httpClient.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getSocialServerUrl2(),
                Ralnevan.getInstance().getAppKey()));

        RequestParams requestParams = new RequestParams();
        requestParams.put("device_token", deviceToken);

        HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        request.setBody(requestParams);

        httpClient.send(request, new HttpResponseHandler() {
            @Override
            public final void onSuccess(String text) {
                Logger.debug("C2DMReceiver", "Sent device token to Ralnevan server, received response: " + text);
            }

            @Override
            public final void onFailure(Throwable error, String msg) {
                error.printStackTrace();
                Logger.error("C2DMReceiver", "Error (device token: " + deviceToken + "): " + msg, error);
            }
        });

        // True means the request was handed to the client, not that the server accepted it.
        return true;
    }
}
