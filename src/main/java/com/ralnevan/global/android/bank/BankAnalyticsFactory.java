package com.ralnevan.global.android.bank;

/**
 * Supplies analytics managers, either general or selected by a decoded purchase payload.
 */
public interface BankAnalyticsFactory {
	public IBankAnalyticsManager getAnalytics(boolean isAutoCommit, boolean isReplay);
	public IBankAnalyticsManager getAnalyticsForPayload(String encodedPayload, boolean isReplay);
}
