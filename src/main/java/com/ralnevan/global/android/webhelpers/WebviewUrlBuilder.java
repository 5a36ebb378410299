/*
 * Builds a webview page URL from the current mode's webview host, the device language and the page
 * name, using "en" when the language is missing from the app's space-separated supportedLanguages
 * string resource.
 */
package com.ralnevan.global.android.webhelpers;

import android.text.TextUtils;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;

import java.util.Locale;

public final class WebviewUrlBuilder {
    public static String buildPageUrl(String page) {
        String language = Locale.getDefault().getLanguage();

        String[] supportedLanguages = TextUtils.split(
            Ralnevan.__private.getAppContext().getString(
                Ralnevan.__private.getResourceId("supportedLanguages")
            ), " ");
        boolean isSupportedLanguage = false;
        for (String lang : supportedLanguages) {
            if (lang.equals(language)) {
                isSupportedLanguage = true;
                break;
            }
        }

        if (!isSupportedLanguage) {
            Logger.warn("WebviewUrlBuilder", "Locale " + language + " not supported");
            language = "en";
        }

        return "http://" + Ralnevan.getInstance().getServerMode().getWebviewUrl() + "/android/2/" + language +"/pages/" + page;
    }
}
