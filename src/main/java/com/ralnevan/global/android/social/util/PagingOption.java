/*
 * An immutable request for a slice of a list; for example, start 20 and count 10 asks for the
 * entries at 20 through 29. The values are stored as given, with no range checks.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The page of a list to ask for: the index of its first entry and the number of entries.
 */
@PublicAPI
public class PagingOption {
    private final int start;
    private final int count;

    public PagingOption(int start, int count) {
        this.start = start;
        this.count = count;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }
}
