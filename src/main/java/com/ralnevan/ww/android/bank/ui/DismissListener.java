/*
 * Tears the bank session down whenever its dialog is dismissed: it stops analytics, broadcasts a
 * DISMISS result, unbinds the billing service, closes a still-open progress dialog, and then calls
 * the close listener if one was given.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.DialogInterface;

import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

/**
 * Simple listener that gets notified when the dialog is dismissed.
 */
final class DismissListener implements DialogInterface.OnDismissListener {
    final BankActivityShard shard;

    /**
     * Constructor.
     *
     * @param bankShard BankActivityShard.
     */
    DismissListener(BankActivityShard bankShard) {
        shard = bankShard;
    }

    @Override    
    public void onDismiss(DialogInterface unused) {
        shard.bankAnalytics.stop();
        BankActivityShard.sendResultBroadcast(USFriendPickerActivity.ResultType.DISMISS);
        shard.creditPurchaseCoordinator.unbindFromBillingService();
        shard.dismissProgressDialog();
        if (shard.closeListener != null) {
            shard.closeListener.onClose();
        }
    }
}
