/*
 * Hands out a new BankAnalyticsManager on every call, built either from bank and replay flags or
 * bound to a payload with the bank flag set to true.
 */
package com.ralnevan.global.android.bank;

/**
 * Analytics Provider for Bank API.
 * 
 */
public final class BankAnalyticsProvider implements BankAnalyticsFactory {

    private static BankAnalyticsFactory instance;

    @Override
    public IBankAnalyticsManager getAnalytics(final boolean isBank, final boolean isReplay) {
        return new BankAnalyticsManager(isBank, isReplay);
    }

    @Override
    public IBankAnalyticsManager getAnalyticsForPayload(final String payload, final boolean isReplay) {
        return new BankAnalyticsManager(true, payload, isReplay);
    }

    /**
     * Creates the provider on the first call and returns that same instance on every later call.
     */
    public static BankAnalyticsFactory getInstance() {
        if (instance == null) {
            instance = new BankAnalyticsProvider();
        }
        return instance;
    }
}
