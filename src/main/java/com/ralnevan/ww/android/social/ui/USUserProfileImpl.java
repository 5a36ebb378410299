/*
 * Handles the user-profile screen's callbacks: opening the avatar picker, saving profile edits,
 * and building the list of avatar choices. On save it passes the fields to the profile's
 * saveProfile and, on success, updates the session's current user, shows a toast and sends a local
 * "User_Saved" broadcast. That broadcast carries the saved user, the page name and, when the image
 * view has a drawable with a real size, a bitmap copy of the shown avatar. The avatar list starts
 * with local picker entries and is extended from a badges request to the social server.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.util.ToastMaker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USUserProfileImpl implements USAvatarPickerActivity.IUSAvatarPickerActivity, USUserProfileContentFactory.IUSUserProfileActivity {

    @Override
    public void onTapIcon(Activity launcher, USAvatarPickerActivity.IUSAvatarPickerActivity avatarInterface) {
        USAvatarPickerActivity.launch(launcher, avatarInterface);
    }

    @Override
    public void onSave(final USUserProfileContentFactory profile, String firstName, String lastName, String aboutMe, String iconUrl) {
        // The anonymous callback's onSuccess calls its own onError, so a session mismatch is
        // reported with the same toast logic as a failed save.
        profile.saveProfile(firstName, lastName, aboutMe, iconUrl, new USUserProfileContentFactory.SaveCallback() {
            @Override
            public void onSuccess(User user) {
                try {
                    // The session refuses the update when a different user is logged in; the
                    // method then returns before any toast or broadcast.
                    Ralnevan.__private.getSession().updateCurrentUser(user);
                }
                catch (Session.LoggedInWithADifferentUser ex) {
                    this.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.LOGGED_IN_WITH_A_DIFFERENT_USER));
                    return;
                }

                ToastMaker.make(profile.getContext(), Ralnevan.__private.getResourceId("profile_saved"))
                        .show();

                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
                Intent intent = new Intent("User_Saved");
                intent.putExtra("user", user);
                intent.putExtra("page", "profile");
                // The avatar image is read from the profile view after the save, so the broadcast
                // carries whatever picture the view shows at that moment.
                ImageView userImage = (ImageView) profile.findView(Ralnevan.__private.getViewResourceId("userImage"));
                Drawable drawable = userImage.getDrawable();

                Bitmap bm_img = null;
                // Bitmap.createBitmap rejects zero or negative sizes, and drawables such as plain
                // colours report -1 intrinsic size; in those cases no bitmap is made and the "bmp"
                // extra is left out.
                if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    bm_img = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm_img);
                    // The bounds must match the canvas, otherwise the drawable draws at its old
                    // bounds and the bitmap may be blank or clipped.
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }

                if (bm_img != null) {
                    intent.putExtra("bmp", bm_img);
                }
                bm.sendBroadcast(intent);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                // A null or whitespace-only description falls back to the generic
                // "settings_save_error" string; any other description is shown localized.
                if (error.getDescription() == null || error.getDescription().trim().length() == 0) {
                    ToastMaker.make(
                            profile.getContext(),
                            Ralnevan.__private.getResourceId("settings_save_error"))
                            .show();
                }
                else {
                    ToastMaker.make(
                            profile.getContext(),
                            error.getLocalizedDescription())
                            .show();
                }
            }
        });
    }

    private static final long serialVersionUID = 1L;

    public ArrayList<String> getAvatarUrls(Activity activity, final USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete onComplete) {

        final ArrayList<String> avatarUrls = new ArrayList<String>();

        //fetch avatar icons
        avatarUrls.add(0, "choose_picture");
        // Both entries are inserted at index 0, so with a camera the list starts "choose_camera",
        // "choose_picture"; without one it is just "choose_picture".
        if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            avatarUrls.add(0, "choose_camera");
        }
        try {
            // The same list object is filled by the response handler and handed to onComplete, so
            // the value returned below may hold only the fixed entries if the request has not
            // finished yet.
            HttpClient httpClient = Ralnevan.__private.createDefaultNetworkHandler().getClient(1);
            httpClient.setUrl(AuthUtils.buildBadgesUrl(Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey()));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            httpClient.send(httpRequest, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject response) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + response.toString() );
                    try {
                        // Expects a response shaped as {"list":[{"badges":[{"icon_url":...},
                        // ...]}]}; only the first element of "list" is read.
                        JSONArray array = response.getJSONArray("list").getJSONObject(0).getJSONArray("badges");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String iconurl = object.getString("icon_url");
                            // Any badge whose icon URL starts with this default-badge path on the
                            // assets server is left out of the choices.
                            String defaultBadgeUrl = "http://" + Ralnevan.getInstance().getServerMode().getAssetsServerUrl() + "/system/badges/icons/000/000/001/small/1.png";
                            if(!iconurl.startsWith(defaultBadgeUrl)) {
                                avatarUrls.add(iconurl);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onComplete.onSuccess(avatarUrls);
                }

                // This overload only logs the array: it adds no URLs and does not call onComplete.
                public void onSuccess(JSONArray response) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "Response array: " + response.toString());
                }

                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject errorResponse) {
                    // A failed request still completes the picker, with only the fixed entries.
                    onComplete.onSuccess(avatarUrls);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            onComplete.onSuccess(avatarUrls);
        }

        return avatarUrls;
    }

    @Override
    public USAvatarPickerActivity.USAvatarPickerOnPick getAvatarOnPick() {

        // Both methods are empty, so a pick or cancel reported through this object has no effect
        // here.
        return new USAvatarPickerActivity.USAvatarPickerOnPick() {

            private static final long serialVersionUID = 1L;

            @Override
            public void onSelect(String url) {

            }

            @Override
            public void onCancel() {

            }
        };

    }

}
