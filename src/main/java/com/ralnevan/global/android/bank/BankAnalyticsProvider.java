package com.ralnevan.global.android.bank;

/**
 * Analytics Provider for Bank API.
 * 
 */
public final class BankAnalyticsProvider implements BankAnalyticsFactory {

    /**
     * Created lazily on the first getInstance call, then reused.
     */
    private static BankAnalyticsFactory instance;

    @Override
    public IBankAnalyticsManager getAnalytics(final boolean isBank, final boolean supportsForwarding) {
        return new BankAnalyticsManager(isBank, supportsForwarding);
    }

    @Override
    public IBankAnalyticsManager getAnalyticsForPayload(final String payload, final boolean supportsForwarding) {
        // Builds a new manager on every call, always with isBank set to true.
        return new BankAnalyticsManager(true, payload, supportsForwarding);
    }

    public static BankAnalyticsFactory getInstance() {
        if (instance == null) {
            instance = new BankAnalyticsProvider();
        }
        return instance;
    }
}
