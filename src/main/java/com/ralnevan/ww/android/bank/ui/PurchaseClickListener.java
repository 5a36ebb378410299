/*
 * Handles a tap on one bank credit button by reporting interest, asking the shard's purchase
 * coordinator to buy the bound item, and answering each outcome of the purchase callback. An error
 * or a cancel shows an alert with an OK button. A success reports analytics and posts a status-bar
 * notification; if the activity is still running, it also shows a confirmation alert and reloads
 * the balance. It works through the shard's package-visible fields, so it relies on onCreate2
 * having set the coordinator and analytics.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;
import com.ralnevan.global.android.lang.Error;

/**
 * Simple class implements OnClickListener interface.
 */
final class PurchaseClickListener implements View.OnClickListener {
    /**
     * One listener exists per grid cell, so the item stays fixed for that button's lifetime.
     */
    final BankCreditItem item;
    final Activity activity;
    final BankActivityShard shard;

    /**
     * Constructor.
     *
     * @param bankShard BankActivityShard.
     * @param bankItem BankCreditItem.
     * @param act Activity.
     */
    PurchaseClickListener(BankActivityShard bankShard, BankCreditItem bankItem, Activity act) {
        shard = bankShard;
        item = bankItem;
        activity = act;
    }

    @Override    
    public void onClick(View view) {
        // Interest is reported before the purchase starts, so it is counted even when the purchase
        // later fails or is cancelled.
        shard.bankAnalytics.reportIapInterest(item);
        shard.creditPurchaseCoordinator.purchaseItem(activity, item,
            new ICreditPurchaseCoordinator.PurchaseCallback() {
                @Override
                public void onError(Error error) {
                    // Alerts are built only while the activity is not finishing, so none is
                    // attached to an activity on its way out.
                    if (!shard.activity.isFinishing()) {
                        new AlertDialog.Builder(activity).setMessage(error.getLocalizedDescription()).setPositiveButton(
                            shard.getResourceString(Ralnevan.__private.getStringResourceId("ok")), 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Dismissal of the alert is posted to the UI thread through
                                    // the host activity.
                                    shard.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }).show();
                    }
                }

                @Override
                public void onSuccess() {
                    shard.bankAnalytics.reportIapSuccess(item);
                    NotificationManager nmgr =
                            (NotificationManager) shard.activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Tapping the notification opens USBankActivity through a PendingIntent, and
                    // FLAG_AUTO_CANCEL removes the notification once tapped; its message is the
                    // notification message string with the item value appended.
                    Notification notification = new Notification( Ralnevan.__private.getDrawableResourceId("bank_coin"),
                            shard.getResourceString(Ralnevan.__private.getStringResourceId("bank_notif_ticker")),
                            System.currentTimeMillis());
                    Intent intent = new Intent(shard.activity, USBankActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(shard.activity, 0, intent, 0);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.setLatestEventInfo(shard.activity,
                            shard.getResourceString(Ralnevan.__private.getStringResourceId("bank_notif_title")),
                            shard.getResourceString(Ralnevan.__private.getStringResourceId("bank_notif_message")) + item.getValue(),
                            pendingIntent);
                    // The id comes from a string resource parsed as an integer, which throws
                    // NumberFormatException if the text is not numeric; reusing one id means a
                    // later purchase's notification replaces the earlier one.
                    nmgr.notify(
                            Integer.parseInt(shard.getResourceString(Ralnevan.__private.getStringResourceId("notification_id_purchase_complete"))),
                            notification);
                    // The notification is posted even for a finishing activity; only the alert and
                    // the balance reload are skipped.
                    if (!shard.activity.isFinishing()) {
                        new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(Ralnevan.__private.getStringResourceId("bank_purchase_success")))
                                .setPositiveButton(shard.getResourceString(
                                        Ralnevan.__private.getStringResourceId("back_to_game")),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    final DialogInterface dialog, int which) {
                                                shard.activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.dismiss();
                                                        // Back to game closes both the alert and the bank
                                                        // dialog, which runs the dismissal teardown; the
                                                        // negative button has no listener and only closes
                                                        // the alert, leaving the bank open.
                                                        shard.purchaseDialog.dismiss();
                                                    }
                                                });
                                            }
                                        }).setNegativeButton(
                                                shard.getResourceString(
                                                        Ralnevan.__private.getStringResourceId("dismiss")), null).show();
                        // Reloads the balance right after the alert is shown, so the label is
                        // fetched again after the purchase.
                        shard.loadBalance();
                    }
                }

                @Override
                public void onCancel() {
                    // A cancel gets the same finishing guard and plain OK alert as an error, only
                    // with a fixed cancelled message instead of the error text.
                    if (!shard.activity.isFinishing()) {
                        new AlertDialog.Builder(activity)
                                .setMessage( activity.getString( Ralnevan.__private.getStringResourceId("bank_purchase_cancelled")))
                                .setPositiveButton(shard.getResourceString(Ralnevan.__private.getStringResourceId("ok")),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick( final DialogInterface dialog, int which) {
                                                shard.activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }).show();
                    }
                }
            });      
    }
}
