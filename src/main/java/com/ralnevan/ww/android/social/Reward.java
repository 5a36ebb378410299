package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support reward campaigns.
 */
@PublicAPI
public class Reward implements TunnelTransmittable {

    /**
     * Defines the callback interface for getActiveCampaigns.
     */
    @PublicAPI
    public interface IGetActiveCampaignsCallback {

        /**
         * Callback function for getActiveCampaigns.
         * 
         * @param status
         *            A SimpleAPIStatus indicating the success of the method.
         * @param error
         *            An error object set to non-null if the server responded
         *            with an error
         * @param campaigns
         *            The active reward campaigns, only valid if status set to
         *            success.
         */
        public void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns);
    }

    /**
     * Retrieve the list of reward campaigns that user can participate in.
     * 
     * @param callback
     *            The callback to notify when the request completes.
     */
    public static void getActiveCampaigns(final IGetActiveCampaignsCallback callback) {
        try {
            // client type 1 is the one used for the reward endpoints
            HttpClient httpclient = Ralnevan.__private.createDefaultNetworkHandler().getClient(1);
            httpclient.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getSocialServerUrl2(),
                    Ralnevan.getInstance().getAppKey()));

            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            request.setPath("rewards/campaigns");

            httpclient.send(request, new JsonHttpResponseHandler() {

                public void onSuccess(JSONArray responseArray) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "onSuccess Called with response: " + responseArray.toString());
                    // An empty array is reported as NO_ACTIVE_CAMPAIGNS rather than as success, so
                    // on success the list given to the callback always has at least one campaign.
                    if (responseArray.length() == 0) {
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NO_ACTIVE_CAMPAIGNS), null);
                        return;
                    }
                    List<RewardCampaign> rcLst = new ArrayList<RewardCampaign>();
                    try {
                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject campaignJson = responseArray.getJSONObject(i);
                            // The server's "id" string is copied under the key
                            // RewardCampaign.Field.UID before setFromJson runs, so the parsed
                            // campaign picks it up. An entry without a string "id" raises
                            // JSONException.
                            campaignJson.put(RewardCampaign.Field.UID.getKey(), campaignJson.getString("id"));
                            RewardCampaign rc = new RewardCampaign();
                            rc.setFromJson(campaignJson);
                            rcLst.add(rc);
                        }
                    } catch (JSONException e) {
                        // One malformed entry drops the whole list. The exception is rethrown
                        // unchecked from the response handler, and the callback is not called on
                        // this path.
                        throw new RuntimeException("Received a JSONException while getting active campaigns", e);
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, rcLst);
                }

                @Override
                public void onError(Error error, JSONObject response) {
                    Logger.error("RalnevanJsonHttpResponseHandler", "onError Called with response: " + response.toString(), error);
                    // The server's error is passed on unchanged, and campaigns is always null
                    // here.
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        }
        catch (InvalidCredentialsConfigurationException e) {
            // Credential configuration failures are reported synchronously through the same
            // callback as MISSING_DATA, and no request is sent.
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA, e), null);
            return;
        }
    }

    /**
     * Defines the callback interface for redeemRewardCode API.
     */
    @PublicAPI
    public interface IRedeemRewardCodeCallback {

        /**
         * Callback for redeemRewardCode API.
         * 
         * @param status
         *            A SimpleAPIStatus indicating the success of the method.
         * @param error
         *            An error object set to non-null if the server responded
         *            with an error
         * @param refUser
         *            The inviter for the reward code.
         * @param rewardCount
         *            The number of times that the reward code has been
         *            redeemed.
         * @param rewardPayloadString
         *            The reward
         */

        public void onComplete(SimpleAPIStatus status, Error error, User refUser, int rewardCount,
                String rewardPayloadString);
    }

    /**
     * Redeem the reward code provided by the user.
     * 
     * @param code
     *            The reward code to redeem.
     * @param callback
     *            The callback to notify when the request completes.
     */
    public static void redeemRewardCode(String code, final IRedeemRewardCodeCallback callback) {
        // An empty code fails with INVALID_DATA before any client is created or request sent.
        if (code.equals("")) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null, 0, null);
            return;
        }
        try {
            // client type 1 is the one used for the reward endpoints
            HttpClient httpclient = Ralnevan.__private.createDefaultNetworkHandler().getClient(1);
            httpclient.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getSocialServerUrl2(),
                    Ralnevan.getInstance().getAppKey()));

            HttpRequest request = new HttpRequest();
            request.setMethod("POST");
            // The code is appended to the path as given, with no encoding in this method.
            request.setPath("rewards/codes/redeem/" + code);
            httpclient.send(request, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(final JSONObject response) {
                    try {

                        // A response without an "inviter" object or its "id" string throws before
                        // any user lookup, and the callback is not called.
                        final JSONObject inviter = response.getJSONObject("inviter");
                        String inviterId = inviter.getString("id");

                        // A second request turns the inviter id into a User. The caller's callback
                        // fires only from inside this nested callback, so a successful redeem
                        // reports after two round trips.
                        People.getUser(inviterId, new People.IGetUserCallback() {

                            public void onComplete(SimpleAPIStatus status, Error error, User user) {
                                // Failure is either an error status or a non-null error. The
                                // redemption count and payload are read only once the inviter
                                // lookup has succeeded.
                                if (status == SimpleAPIStatus.error || error != null) {
                                    callback.onComplete(SimpleAPIStatus.error, error, null, 0, null);
                                }
                                else {
                                    try {
                                        // "redemptions" is read from the inviter object and
                                        // "payload" from the top-level response. Both objects are
                                        // final captures from the outer handler.
                                        callback.onComplete(SimpleAPIStatus.success, null, user,
                                                inviter.getInt("redemptions"), response.getString("payload"));
                                    } catch (JSONException e) {
                                        Logger.error("RalnevanJsonHttpResponseHandler", "Caught JSONException", e);
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Logger.error("RalnevanJsonHttpResponseHandler", "Caught JSONException", e);
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void onError(Error error, JSONObject content) {
                    Logger.error("RalnevanJsonHttpResponseHandler", "onError called with content: " + content, error);
                    callback.onComplete(SimpleAPIStatus.error, error, null, 0, null);
                }
            });
        }
        catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA, e), null, 0, null);
            return;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnevan.global.android.data.TunnelTransmittable#
     * toJsonStringForTunnel()
     */
    @Override
    public String toJsonStringForTunnel() {
        // An empty registry is serialized, so a Reward carries no state over the tunnel.
        JSONObject registry = new JSONObject();
        return TunnelSerializer.serialize("Reward", registry);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnevan.global.android.data.TunnelTransmittable#
     * updateWithJsonObjectFromTunnel(org.json.JSONObject)
     */
    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObj) {
        // Incoming tunnel data is ignored and only logged.
        Logger.warn("Reward", "Called updateWithJsonObjectFromTunnel but hasn't been implemented");
    }
}
