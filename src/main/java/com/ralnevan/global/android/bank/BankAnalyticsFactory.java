/*
 * Supplies analytics managers, chosen by bank and replay flags or by a payload string plus a
 * replay flag.
 */
package com.ralnevan.global.android.bank;

public interface BankAnalyticsFactory {
	public IBankAnalyticsManager getAnalytics(boolean isBank, boolean isReplay);
	public IBankAnalyticsManager getAnalyticsForPayload(String payload, boolean isReplay);
}
