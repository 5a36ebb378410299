/*
 * Parses one page response in the constructor into its start index, total count and entry
 * wrappers, keeping the array's order.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of results, read from the server's {"start": n, "count": total, "entries": [..]}. The
 * count is the total number of results, not the size of this page.
 */
@PublicAPI
public class PageOptionsResult {
    private final int start;
    private final int count;
    private final List<PageOptionsEntry> entries = new ArrayList<PageOptionsEntry>();

    /** Missing keys give 0 and no entries; entries that are not objects are skipped. */
    public PageOptionsResult(JSONObject json) {
        // optInt also takes numeric strings, so "start": "20" gives 20; a non-numeric value gives
        // 0.
        start = json.optInt("start");
        count = json.optInt("count");
        final JSONArray jsonEntries = json.optJSONArray("entries");
        // Example: entries [{"a":1}, 5, null] yield one entry, since 5 and null are not objects.
        for (int i = 0; jsonEntries != null && i < jsonEntries.length(); i++) {
            if (jsonEntries.optJSONObject(i) != null) {
                entries.add(new PageOptionsEntry(jsonEntries.optJSONObject(i)));
            }
        }
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }

    /**
     * The internal list is returned, not a copy.
     */
    public List<PageOptionsEntry> getEntries() {
        return entries;
    }
}
