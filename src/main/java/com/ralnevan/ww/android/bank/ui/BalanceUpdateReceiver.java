/*
 * Redraws its BankBalanceButton on each received broadcast, using the "balance" int extra.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BalanceUpdateReceiver extends BroadcastReceiver {
    final BankBalanceButton button;

    BalanceUpdateReceiver(BankBalanceButton button) {
        this.button = button;
    }

    public final void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, so it and any negative value show "-". A value of 250 shows
        // "250".
        int balance = intent.getIntExtra("balance", -1);
        String balanceString = "-";
        if (balance >= 0) {
            balanceString = Integer.toString(balance);
        }
        this.button.drawBalance(balanceString);
    }
}
