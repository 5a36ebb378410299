/*
 * A single-method contract through which a purchase observer is attached so it receives the
 * billing responses.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.bank.iab.PurchaseObserverBase;

/**
 * Hands the in-app billing responses to a purchase observer.
 */
public interface IResponseHandler {
    public void register(PurchaseObserverBase observer);
}
