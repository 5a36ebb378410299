/*
 * A plain bean. Every field is null, or 0 for versionCode, until its setter runs, and nothing here
 * checks or normalizes the values. Callers must fill it before reading it back.
 */
package com.ralnevan.ww.android;

/**
 * What the game gave initialize(): its app key and version, its consumer key and secret, the
 * social and bank hosts of its server mode, and the version of the app package.
 */
public class SessionConfig {
    private String appKey;
    private String appVersion;
    /**
     * Each host is stored exactly as given; no scheme or trailing slash is added here.
     */
    private String socialServerUrl;
    private String bankServerUrl;
    /**
     * The key and secret are kept in plain fields and handed out as given by their getters.
     */
    private String consumerKey;
    private String consumerSecret;
    private int versionCode;
    private String versionName;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSocialServerUrl() {
        return socialServerUrl;
    }

    public void setSocialServerUrl(String socialServerUrl) {
        this.socialServerUrl = socialServerUrl;
    }

    public String getBankServerUrl() {
        return bankServerUrl;
    }

    public void setBankServerUrl(String bankServerUrl) {
        this.bankServerUrl = bankServerUrl;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
