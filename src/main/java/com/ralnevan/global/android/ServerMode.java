/*
 * Lists the three server environments with host names for the social, bank, assets and webview
 * servers, and lets the ralnevan.host system property override all of them. Each getter reads the
 * property at call time, so setting or clearing it takes effect without recreating anything. While
 * it is set, every mode and every getter yields that one host.
 */
package com.ralnevan.global.android;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * This class is used to set the Ralnevan server environment.
 * @see Ralnevan#initialize(Activity, ServerMode, String, String, String, String)
 */
@PublicAPI
public enum ServerMode {
    /** The server URL will be production */
    PRODUCTION("production",
            "app.ralnevan.com",
            "bank.ralnevan.com",
            "assets.ralnevan.com",
            "webview.ralnevan.com"),

    /** The server will be sandboxed */
    SANDBOX("sandbox",
            "app-sandbox.ralnevan.com",
            "bank-sandbox.ralnevan.com",
            "assets-sandbox.ralnevan.com",
            "webview.staging.ralnevan.com"),

    /** The server URL will be staging */
    STAGING("staging",
            "app.staging.ralnevan.com",
            "bank.staging.ralnevan.com",
            "assets.staging.ralnevan.com",
            "webview.staging.ralnevan.com"),;

    private ServerMode(String name,
                       String socialServerUrl,
                       String bankServerUrl,
                       String assetsServerUrl,
                       String webviewUrl) {
        this.name = name;
        this.socialServerUrl = socialServerUrl;
        this.bankServerUrl = bankServerUrl;
        this.assetsServerUrl = assetsServerUrl;
        this.webviewUrl = webviewUrl;
    }

    /**
     * When this system property is set (e.g. "127.0.0.1:8765"), every host getter returns it, so
     * that tests and the example reach the server stand-in on this machine.
     */
    public static final String HOST_PROPERTY = "ralnevan.host";

    /**
     * Lowercase label from the constructor, separate from the constant name; enum toString gives
     * the constant name such as "SANDBOX", which RalnevanActivity saves and ServerMode.valueOf
     * reads back.
     */
    private String name;
    private String socialServerUrl;
    private String bankServerUrl;
    private String assetsServerUrl;
    private String webviewUrl;

    public final String getSocialServerUrl() {
        return System.getProperty(HOST_PROPERTY, socialServerUrl);
    }

    public final String getBankServerUrl() {
        return System.getProperty(HOST_PROPERTY, bankServerUrl);
    }

    public final String getAssetsServerUrl() {
        return System.getProperty(HOST_PROPERTY, assetsServerUrl);
    }

    public final String getWebviewUrl() {
        return System.getProperty(HOST_PROPERTY, webviewUrl);
    }
}
