/*
 * A mutable holder. user is null until assigned, and the message list is created once and filled
 * in place rather than replaced.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.User;

import java.util.ArrayList;

/**
 * What a login gives besides the credentials: the user and the system messages to show.
 */
@PrivateAPI
public class SessionData {
    public User user;
    public final ArrayList<SystemMessage> systemMessages = new ArrayList<SystemMessage>();
}
