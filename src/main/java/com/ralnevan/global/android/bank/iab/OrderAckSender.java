/*
 * A single-method contract: an order is identified only by its signed data string, and the
 * analytics manager and both flags pass straight to the implementation.
 */
package com.ralnevan.global.android.bank.iab;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * Acknowledges to the store the orders whose coins the bank has credited.
 */
public interface OrderAckSender {
    public void sendOrderProcessedAck(String signedData, boolean sendMobaIabAckValidEvents,
            IBankAnalyticsManager analyticsManager, boolean isRetry);
}
