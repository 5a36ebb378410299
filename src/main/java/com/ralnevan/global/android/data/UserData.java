/*
 * Converts the "data" array of an error reply into a list of strings once, in the constructor,
 * keeping the array's order.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The extra data of a server error about a user (the "data" array of the error reply), such as
 * the accounts behind a Facebook e-mail address that is already taken.
 */
@PublicAPI
public class UserData {
    private final List<String> data = new ArrayList<String>();

    /** A null array gives an empty list. */
    public UserData(JSONArray data) {
        for (int i = 0; data != null && i < data.length(); i++) {
            // Non-string elements are stored as their text form, so 5 becomes "5".
            this.data.add(data.optString(i));
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up here.
     */
    public List<String> getDataStringArray() {
        return data;
    }
}
