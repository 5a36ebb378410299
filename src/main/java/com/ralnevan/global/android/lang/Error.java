/*
 * Carries a numeric code and a description through callbacks, the web-page tunnel and Intents. The
 * ErrorMap constructors take the code from the constant's ordinal and the text from its loaded
 * description, while subclasses such as ServerError use the protected constructor with codes of
 * their own. Because the description is also the message, getMessage, getDescription and
 * getLocalizedDescription all return the same text.
 */
package com.ralnevan.global.android.lang;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error handed to callbacks: a code and a description, which is also the message. It is an
 * Exception and a Parcelable, so pass it to Intent.putExtra cast to Parcelable. A parcel keeps
 * the code and the description, not the cause.
 */
@PublicAPI
public class Error extends Exception implements Parcelable {
    private static final long serialVersionUID = 1L;

    private int code;
    private String description;

    public Error(ErrorMap error) {
        // The description is read now, so an Error built before ErrorMap.Init keeps the constant's
        // name even after Init runs.
        this(error.getCode(), error.getLocalizedDescription(), null);
    }

    public Error(ErrorMap error, Throwable cause) {
        this(error.getCode(), error.getLocalizedDescription(), cause);
    }

    protected Error(int code, String description, Throwable cause) {
        super(description);
        this.code = code;
        this.description = description;
        // initCause is skipped for null, because initCause succeeds only once per Throwable and a
        // null cause would block a later setCause.
        if (cause != null) {
            initCause(cause);
        }
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /** The text to show the user: the same as the description. */
    public String getLocalizedDescription() {
        return description;
    }

    /** Only for an Error built without a cause; a second cause throws IllegalStateException. */
    public void setCause(Throwable cause) {
        initCause(cause);
    }

    public String toJsonStringForTunnel() {
        final JSONObject fields = new JSONObject();
        try {
            // code is written as a number and description as text; a null description drops out of
            // the JSON, because put removes keys with null values.
            fields.put("code", code);
            fields.put("description", description);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return TunnelSerializer.serialize("Error", fields);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The creator reads these in this exact order, int then string, so both sides must change
        // together.
        dest.writeInt(code);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel source) {
            // Always rebuilds a plain Error, so a parceled ServerError comes back as an Error with
            // the same code and description.
            return new Error(source.readInt(), source.readString(), null);
        }

        @Override
        public Error[] newArray(int size) {
            return new Error[size];
        }
    };
}
