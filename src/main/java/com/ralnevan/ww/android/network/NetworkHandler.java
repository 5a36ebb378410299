package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/** Hands out clients that speak for the current game and user. */
public interface NetworkHandler {
    /**
     * A new client with the handler's credentials and cookie store. kind is 1 for the social
     * server, 2 for the bank; callers name the host with setCredentials or setUrl.
     */
    HttpClient getClient(int kind) throws InvalidCredentialsConfigurationException;
}
