/*
 * A user record with one JSON form shared by three paths: setFromJson merges server or page JSON,
 * toJson produces it, and both the tunnel methods and the Parcelable methods are built on those
 * two. Field holds the key names, so every path reads and writes the same keys. Parceling is a
 * string round trip through those two methods into an instance that the creator supplies.
 */
package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server and the web pages describe it. Every text field starts as "", and a key
 * missing from the JSON leaves its field as it was. A parcel carries the JSON of toJson, so a
 * subclass parcels its own fields by extending setFromJson and toJson.
 */
@PublicAPI
public class User implements Parcelable, TunnelTransmittable {
    /** The JSON keys. */
    @PublicAPI
    public enum Field {
        /**
         * Changing a key string changes what is read, written and parceled at once, so server JSON
         * and page code that use the old key stop matching.
         */
        ID("id"), NICKNAME("nickname"), DISPLAY_NAME("displayName"), ABOUT_ME("aboutMe"),
        THUMBNAIL_URL("thumbnailUrl"), HAS_APP("hasApp"), FIRST_NAME("firstName"), LAST_NAME("lastName"),
        ICON_PATH("iconPath");

        /**
         * The exact JSON key, case included.
         */
        private final String key;

        private Field(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Text fields start as "" rather than null, so toJson writes every key for a user that was
     * never loaded.
     */
    private String id = "";
    private String nickname = "";
    private String displayName = "";
    private String aboutMe = "";
    private String thumbnailUrl = "";
    private boolean hasApp = false;
    private String firstName = "";
    private String lastName = "";
    private String iconPath = "";

    /** A decimal number. */
    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /** Whether the user plays this game. */
    public boolean isHasApp() {
        return hasApp;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getIconPath() {
        return iconPath;
    }

    /**
     * Example: a user with nickname "a" given {"nickname":"b","hasApp":true} ends with nickname
     * "b", hasApp true and every other field unchanged.
     */
    public void setFromJson(JSONObject json) {
        id = json.optString(Field.ID.getKey(), id);
        nickname = json.optString(Field.NICKNAME.getKey(), nickname);
        displayName = json.optString(Field.DISPLAY_NAME.getKey(), displayName);
        aboutMe = json.optString(Field.ABOUT_ME.getKey(), aboutMe);
        thumbnailUrl = json.optString(Field.THUMBNAIL_URL.getKey(), thumbnailUrl);
        // optBoolean also accepts the strings "true" and "false" in any case; other values keep
        // the current flag.
        hasApp = json.optBoolean(Field.HAS_APP.getKey(), hasApp);
        firstName = json.optString(Field.FIRST_NAME.getKey(), firstName);
        lastName = json.optString(Field.LAST_NAME.getKey(), lastName);
        iconPath = json.optString(Field.ICON_PATH.getKey(), iconPath);
    }

    /**
     * Writes all nine keys each time, except that a field set to null through a setter is left
     * out, because put with a null value removes the key.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject()
                .put(Field.ID.getKey(), id)
                .put(Field.NICKNAME.getKey(), nickname)
                .put(Field.DISPLAY_NAME.getKey(), displayName)
                .put(Field.ABOUT_ME.getKey(), aboutMe)
                .put(Field.THUMBNAIL_URL.getKey(), thumbnailUrl)
                .put(Field.HAS_APP.getKey(), hasApp)
                .put(Field.FIRST_NAME.getKey(), firstName)
                .put(Field.LAST_NAME.getKey(), lastName)
                .put(Field.ICON_PATH.getKey(), iconPath);
        } catch (JSONException e) {
            // Only a null key could make put throw, and the Field constants never supply one.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject object) {
        // The page's data merges rather than replaces, so keys the page omits keep their values.
        setFromJson(object);
    }

    @Override
    public String toJsonStringForTunnel() {
        // Reuses toJson, so the tunnel form and the parcel form carry the same keys, with the type
        // name "User" added for the page.
        return TunnelSerializer.serialize("User", toJson());
    }

    @Override
    public int describeContents() {
        // Nothing but a string is written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole user goes as one JSON string and the flags are ignored; a field dropped by
        // toJson for being null comes back as whatever the receiving instance already holds.
        dest.writeString(toJson().toString());
    }

    /** Reads what writeToParcel wrote into the given user. */
    protected static <U extends User> U readFromParcel(Parcel source, U user) {
        try {
            // Reads the single string that writeToParcel wrote, so writer and reader must stay in
            // step; text that is not valid JSON becomes a RuntimeException.
            user.setFromJson(new JSONObject(source.readString()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return user;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            // Always builds a plain User, so a subclass needs its own CREATOR that passes its own
            // instance to readFromParcel to come back as that subclass.
            return readFromParcel(source, new User());
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
