/*
 * A game record filled from one server JSON object by loadFromJson and then read through getters.
 * The two slot indices are not in the JSON: whoever builds the list assigns them through the
 * setters. Text fields start as "" and flags as false, so a Game that was never loaded reads as
 * empty.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game of the platform, as the server's games list describes it. The slot numbers are the
 * game's places in the shown list and carousel, which the list sets.
 */
@PublicAPI
public class Game {
    private String name = "";
    private String displayName = "";
    private String urlName = "";
    private String appKey = "";
    private String marketId = "";
    private String iconUrl = "";
    private String featuredImageUrl = "";
    private String description = "";
    private boolean featured = false;
    private boolean carousel = false;
    /**
     * Stays 0 until its setter runs; loadFromJson never touches either index.
     */
    private int carouselIndex = 0;
    private int listIndex = 0;

    /** "name" and "appKey" are required; the other keys default to "" or false. */
    public void loadFromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when the key is absent, which aborts the load; name is
        // assigned first because the displayName default below reads it, and a missing appKey
        // leaves the new name already stored.
        name = json.getString("name");
        appKey = json.getString("appKey");
        // A game without "displayName" shows its name: {"name":"chess","appKey":"k"} gives
        // displayName "chess".
        displayName = json.optString("displayName", name);
        // Each optional key falls back to a fixed default, not to the current value, so a reload
        // overwrites every loaded field, unlike setFromJson in the other data classes.
        urlName = json.optString("urlName", "");
        marketId = json.optString("marketId", "");
        iconUrl = json.optString("iconUrl", "");
        featuredImageUrl = json.optString("featuredImageUrl", "");
        description = json.optString("description", "");
        // optBoolean also accepts the strings "true" and "false" in any case; any other value
        // gives false.
        featured = json.optBoolean("featured", false);
        carousel = json.optBoolean("carousel", false);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrlName() {
        return urlName;
    }

    public String getAppKey() {
        return appKey;
    }

    /** The package name the market knows the game by. */
    public String getMarketId() {
        return marketId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getFeaturedImageUrl() {
        return featuredImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isCarousel() {
        return carousel;
    }

    public void setCarouselIndex(int carouselIndex) {
        this.carouselIndex = carouselIndex;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    /**
     * Returns the index stored by setCarouselIndex.
     */
    public int getFeaturedSlotNum() {
        return carouselIndex;
    }

    /**
     * Returns the index stored by setListIndex.
     */
    public int getListSlotNum() {
        return listIndex;
    }
}
