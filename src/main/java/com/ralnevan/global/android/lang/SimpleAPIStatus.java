package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The outcome of an API call. The ordinals are sent to and read from the web pages, so the order
 * of the constants must not change.
 */
@PublicAPI
public enum SimpleAPIStatus {
    success, error
}
