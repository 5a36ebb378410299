/*
 * Adapts the asynchronous credit item fetch to the coordinator's ItemsListener, and getItems
 * returns before the request completes.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;

import java.util.ArrayList;

/**
 * Passes BankCreditItem.getItems results straight through: the item list to onItemsLoaded, the
 * error to onItemsFailed.
 */
public class CreditInventory implements ICreditInventory {

    private static final long serialVersionUID = 1L;

    @Override
    public void getItems(IBankAnalyticsManager analyticsManager,
            final ICreditPurchaseCoordinator.ItemsListener onComplete) {

        BankCreditItem.getItems(analyticsManager, new BankCreditItem.ItemsCallback() {

            @Override
            public void onSuccess(ArrayList<BankCreditItem> items) {
                // An empty item array from the server still arrives here as an empty list, not as
                // an error.
                onComplete.onItemsLoaded(items);
            }

            @Override
            public void onError(Error error) {
                // One malformed item entry arrives here as INVALID_DATA, and no partial list is
                // delivered.
                onComplete.onError(error);
            }
        });

    }


}
