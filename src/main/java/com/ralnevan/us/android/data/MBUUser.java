/*
 * Holds an account's registration form on top of User, with getters and setters over fields that
 * start as "" or false. Its JSON read and write add only the e-mail to the parent's keys, so the
 * password, name, opt-in, terms and birthday never pass through toJson or setFromJson. The Field
 * enum gives the wire keys of a profile update.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user with the account fields that registration sends: user name, password, e-mail, the
 * e-mail opt-in, terms accepted and birthday ("YYYY-M-D"). Of these only the e-mail is part of
 * the user's JSON.
 */
@PublicAPI
public class MBUUser extends User {
    /** The keys of a profile update. */
    @PublicAPI
    public enum Field {
        /**
         * getKey gives each wire key, e.g. FIRST_NAME gives "first_name" and ABOUT_ME gives
         * "about_me".
         */
        BADGE_ID("badge_id"), FIRST_NAME("first_name"), LAST_NAME("last_name"), ABOUT_ME("about_me");

        private final String key;

        private Field(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Every string starts as "" rather than null; after that, each setter stores whatever it is
     * given, null included.
     */
    private String username = "";
    private String password = "";
    private String email = "";
    private boolean receiveEmail = false;
    private boolean termsAccepted = false;
    private String birthday = "";

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isReceiveEmail() {
        return receiveEmail;
    }

    public void setReceiveEmail(boolean receiveEmail) {
        this.receiveEmail = receiveEmail;
    }

    public boolean isTermsAccepted() {
        return termsAccepted;
    }

    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    @Override
    public void setFromJson(JSONObject json) {
        super.setFromJson(json);
        // A missing "email" keeps the current value instead of clearing it, so a reply without it
        // leaves a set address in place.
        email = json.optString("email", email);
    }

    @Override
    public JSONObject toJson() {
        try {
            // Only "email" joins the parent's keys; a JSONException is rethrown unchecked.
            return super.toJson().put("email", email);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
