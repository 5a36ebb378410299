/*
 * Keeps one process-wide DialogService in a static field: setProvider logs and replaces it, and
 * getProvider returns whatever was set last, or null before any call.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.ui.DialogService;

public final class DialogProviderHolder {
    private static DialogService provider;

    public static void setProvider(DialogService dialogServiceProvider) {
        Logger.debug("DialogInstance", "setProvider: " + dialogServiceProvider);
        provider = dialogServiceProvider;
    }

    public static DialogService getProvider() {
        return provider;
    }
}
