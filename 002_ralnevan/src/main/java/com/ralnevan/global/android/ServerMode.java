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

    private String name;
    private String socialServerUrl;
    private String bankServerUrl;
    private String assetsServerUrl;
    private String webviewUrl;

    public final String getSocialServerUrl() {
        return socialServerUrl;
    }

    public final String getBankServerUrl() {
        return bankServerUrl;
    }

    public final String getAssetsServerUrl() {
        return assetsServerUrl;
    }

    public final String getWebviewUrl() {
        return webviewUrl;
    }
}
