/*
 * Parses one offer from a server JSON object into strings that are not changed afterwards. Title
 * and text are exposed through QueuedMessage, so the queue can show the offer like any other
 * alert. The id, message key and game id stay available for the pings and for naming the game.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PrivateAPI;

import org.json.JSONObject;

/**
 * An offer to install another game (or the notice of its reward), which pings the server when it
 * is shown and clicked. JSON keys: "id", "message_key" (sent with the pings), "title", "text",
 * "game_id" (its app key), "positive_button", "negative_button", "ignore_display_ping_failure".
 */
@PrivateAPI
public class CpiMessage implements QueuedMessage {
    /** Show the offer even when the display ping fails. */
    public boolean ignoreDisplayPingFailure;
    private final String id;
    private final String messageKey;
    private final String title;
    private final String text;
    private final String gameId;
    private final String positiveButtonText;
    private final String negativeButtonText;

    /**
     * Every key is optional. A missing string key gives "" and a missing flag gives false, so
     * parsing never throws and no getter returns null.
     */
    private CpiMessage(JSONObject data) {
        id = data.optString("id");
        messageKey = data.optString("message_key");
        title = data.optString("title");
        text = data.optString("text");
        gameId = data.optString("game_id");
        positiveButtonText = data.optString("positive_button");
        negativeButtonText = data.optString("negative_button");
        // This is the only field that is not final. Being public, code holding the message can
        // change it after parsing.
        ignoreDisplayPingFailure = data.optBoolean("ignore_display_ping_failure");
    }

    /**
     * Builds a new object on each call; the JSON is read once here and not kept.
     */
    public static CpiMessage fromJSON(JSONObject data) {
        return new CpiMessage(data);
    }

    public String getId() {
        return id;
    }

    public String getMessageKey() {
        return messageKey;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getText() {
        return text;
    }

    public String getGameId() {
        return gameId;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }
}
