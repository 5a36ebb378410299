/*
 * Returns the device's OS release string prefixed with a fixed Android/ label.
 */
package com.ralnevan.global.android.support;

import android.os.Build;

public final class AndroidVersion
{
    public static String getVersionName() {
        return "Android/" + Build.VERSION.RELEASE;
    }

}
