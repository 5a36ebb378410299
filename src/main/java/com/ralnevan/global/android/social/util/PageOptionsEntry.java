/*
 * Wraps one raw entry object without parsing it, so callers read the fields they need from
 * getValue.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * One entry of a page of results, as the server sent it.
 */
@PublicAPI
public class PageOptionsEntry {
    private final JSONObject value;

    public PageOptionsEntry(JSONObject value) {
        this.value = value;
    }

    public JSONObject getValue() {
        return value;
    }
}
