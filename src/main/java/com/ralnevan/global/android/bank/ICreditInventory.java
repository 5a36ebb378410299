/*
 * A single-method contract for fetching credit items: getItems returns nothing and hands its
 * result to the ItemsListener passed as onComplete.
 */
package com.ralnevan.global.android.bank;

import java.io.Serializable;

/**
 * Supplies the credit items the bank screen offers. Serializable, so that the bank screen can be
 * given one as its intent extra "inventory".
 */
public interface ICreditInventory extends Serializable {
    public void getItems(IBankAnalyticsManager analyticsManager,
            ICreditPurchaseCoordinator.ItemsListener onComplete);
}
