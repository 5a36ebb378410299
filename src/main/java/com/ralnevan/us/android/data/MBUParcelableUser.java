/*
 * Extends the account user with two image URLs. It adds them to the parent's JSON read and write,
 * and it rebuilds instances from a Parcel through CREATOR.
 */
package com.ralnevan.us.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user that the server's replies give and that the profile screens pass in intents. Besides
 * the thumbnail it may carry an avatar and an image URL, "" when absent.
 */
@PublicAPI
public class MBUParcelableUser extends MBUUser implements Parcelable {
    private String avatarUrl = "";
    private String imageUrl = "";

    /**
     * Starts from a blank user, so keys that json lacks leave the URLs at "" and the other fields
     * at the parent's defaults.
     */
    public static MBUParcelableUser fromJson(JSONObject json) {
        final MBUParcelableUser user = new MBUParcelableUser();
        user.setFromJson(json);
        return user;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void setFromJson(JSONObject json) {
        super.setFromJson(json);
        // Falls back on the value already held, so a partial update keeps the URLs it lacks. e.g.
        // {"imageUrl":"u"} sets imageUrl and leaves avatarUrl as it was.
        avatarUrl = json.optString("avatarUrl", avatarUrl);
        imageUrl = json.optString("imageUrl", imageUrl);
    }

    @Override
    public JSONObject toJson() {
        try {
            // Adds the two keys to the parent's object, so setFromJson reads back what this
            // writes. A JSONException is rethrown unchecked so that callers need no handler.
            return super.toJson().put("avatarUrl", avatarUrl).put("imageUrl", imageUrl);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static final Parcelable.Creator<MBUParcelableUser> CREATOR = new Parcelable.Creator<MBUParcelableUser>() {
        @Override
        public MBUParcelableUser createFromParcel(Parcel source) {
            // Each parcel is read into a fresh instance by readFromParcel.
            return readFromParcel(source, new MBUParcelableUser());
        }

        @Override
        public MBUParcelableUser[] newArray(int size) {
            return new MBUParcelableUser[size];
        }
    };
}
