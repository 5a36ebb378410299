/*
 * Each constant pairs a fixed code with a description that starts as the constant's name and is
 * replaced by a localized string when Init runs. Error copies both when it is built, so Init must
 * run first for the text users see to be localized. The descriptions live on the enum constants,
 * so they are shared by the whole process.
 */
package com.ralnevan.global.android.lang;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.ww.android.util.ResourceIds;

import java.util.Locale;

/**
 * The SDK's own errors. A code is the constant's ordinal: the web pages send codes back and
 * callers compare codes with ordinal(), so new constants go at the end.
 */
@PublicAPI
public enum ErrorMap {
    /**
     * Codes count from 0 in declaration order: UNKNOWN_ERROR is 0, NETWORK_UNAVAILABLE 1 and
     * BAD_REQUEST 4.
     */
    UNKNOWN_ERROR, NETWORK_UNAVAILABLE, SERVER_ERROR, SERVER_UNEXPECTED_RESPONSE, BAD_REQUEST,
    INVALID_DATA, MISSING_DATA, PARSE_ERROR, INVALID_URL_RESPONSE, INVALID_CONFIGURATION,
    NO_CONSUMER_KEY, NO_AUTH_TOKEN, RALNEVAN_NOT_INITIALIZED, COMMON_APIINVALID_SESSION,
    COMMON_APIMETHOD_INVALID_ARGUMENT, LOGGED_IN_WITH_A_DIFFERENT_USER, LOGINREG_ALREADY_IN_FLIGHT,
    LOGINREG_LOGIN_CANCELLED, LOGINREG_REGISTRATION_CANCELLED, LOGINREG_NAME_TAKEN, USER_CANCELLED,
    UI_ACTIVITY_ALREADY_SHOWING, GAME_NOT_OPENED_IN_MARKET, NO_ACTIVE_CAMPAIGNS, FACEBOOK_CANCEL,
    FACEBOOK_ERROR, FACEBOOK_INVALID_SESSION, BANK_ERROR_CREDIT_FAIL, BANK_ERROR_DEAD_TRANSACTION,
    BANK_ERROR_INVALID_CREDENTIALS, BANK_ERROR_OPEN_TRANSACTION, BANK_ERROR_PROCESS_FAILURE,
    BANK_ERROR_PURCHASE_FAIL;

    /** The constant's name until Init has run. */
    private String localizedDescription = name();

    /** Loads each description from the string resource "error_" + the name in lower case. */
    public static void Init(Context context) {
        for (ErrorMap error : values()) {
            // Locale.US keeps the lower-casing the same on every device locale; for example,
            // NO_AUTH_TOKEN looks up "error_no_auth_token".
            final int id = ResourceIds.getStringId(context, "error_" + error.name().toLowerCase(Locale.US));
            // An id of 0 means there is no such resource, so that constant keeps its current text;
            // a later Init with another context overwrites the earlier text.
            if (id != 0) {
                error.localizedDescription = context.getString(id);
            }
        }
    }

    public int getCode() {
        return ordinal();
    }

    public String getLocalizedDescription() {
        return localizedDescription;
    }
}
