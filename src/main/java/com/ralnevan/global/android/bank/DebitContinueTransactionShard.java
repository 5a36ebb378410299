/*
 * Runs the continue flow for an existing debit transaction as a resumable state machine.
 * startTransaction sets CREATING, shows progress on the UI thread and asks
 * DebitContinueTransaction for the transaction and the balance; onBalance stores them, moves to
 * CONFIRM and calls showConfirmDialog, which either offers confirm and cancel buttons or switches
 * to NO_MOBACOIN. Pausing dismisses every dialog, and resuming or going back calls proceed, which
 * rebuilds the UI that matches the stored state. Each success, error or cancel path ends in
 * cleanup, which releases TransactionLock and tells the FinishListener, whose Debit implementation
 * removes the shard from the activity emitter.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.support.Logger;

/*
 * Shard that drives the UI flow for continuing an existing debit transaction: it loads the transaction and the
 * balance, asks the user to confirm and then authorizes the purchase.
 */
public final class DebitContinueTransactionShard extends DebitTransactionShard {

    private Activity activity;
    private DebitTransactionShard.FinishListener callback;
    private String transactionId;
    private Transaction transaction;
    /**
     * Balance from the latest onBalance call; showConfirmDialog compares it against the total
     * price of the first item.
     */
    private int funds;
    /**
     * Created once per shard for this transactionId and reused for both the balance load and the
     * authorization.
     */
    private DebitContinueTransaction transactionFetcher;
    /**
     * Set only when the fetched transaction has at least one item; passed on to the no-coin
     * dialog.
     */
    private BillingItem billingItem;
    /**
     * Item id of that first item, used only as an analytics field.
     */
    private String itemId;
    protected IBankAnalyticsManager analytics;
    /**
     * Starts at START; proceed reads it and every change goes through setState.
     */
    private State state = State.START;

    /**
     * Shares the instance monitor with proceed, so a state write from a callback waits until a
     * running proceed has finished.
     */
    private synchronized void setState(State state) {
        Logger.debug("DebitContinueTransactionShard", "continueTransaction state set to: " + state);
        this.state = state;
    }

    public DebitContinueTransactionShard(Activity activity, String transactionId, IBankAnalyticsManager analytics,
            DebitTransactionShard.FinishListener callback) {
        this.transactionFetcher = new DebitContinueTransaction(transactionId, analytics);
        this.activity = activity;
        this.transactionId = transactionId;
        this.analytics = analytics;
        this.callback = callback;
        // The shard receives Ralnevan lifecycle events from construction until cleanup, user cancel
        // or the no-Mobacoin dialog removes it.
        Ralnevan.__private.addLifeCycleListener(this);
    }

    /**
     * CREATING and AUTHORIZING only show progress again because their request is already running
     * and its callback moves the flow on; only START issues a new fetch.
     */
    public synchronized void proceed() {
        // continue where you left off
        switch (state) {
        case START:
            startTransaction();
            break;
        case CREATING:
            showLoading();
            break;
        case CONFIRM:
            showConfirmDialog();
            break;
        case AUTHORIZING:
            showLoading();
            break;
        case NO_MOBACOIN:
            showNoMobacoinDialog();
            break;
        }
    }

    /**
     * Dismisses all three dialogs, then unlocks TransactionLock so Debit can start another create
     * or continue, and notifies the FinishListener last.
     */
    @Override
    public void cleanup() {
        DebitDialog.dismissProgressDialog(activity);
        DebitDialog.dismissConfirmDialog(activity);
        DebitDialog.dismissNeedCoinsDialog(activity);
        TransactionLock.unlock();
        Ralnevan.__private.removeLifeCycleListener(this);
        this.callback.onFinished(this);
    }

    /**
     * Shows the confirm dialog for the first item, or the no mobacoin dialog if the balance does not cover its price times its quantity
     */
    protected void showConfirmDialog() {
        Logger.debug("DebitContinueTransactionShard", "continueTransaction - showing confirm dialog");
        // Only the first item is priced and shown; startTransaction has already ended the flow
        // with INVALID_DATA when the list is empty.
        final BillingItem firstItem = transaction.getItems().get(0);
        final ItemData itemData = firstItem.getItem();
        final String itemDataId = itemData.getId();
        int unitPrice = itemData.getPrice();
        // Negative prices count by their magnitude, so a unit price of -50 with quantity 3 gives
        // 150, and the confirm dialog appears only when funds are at least 150.
        if (unitPrice < 0) {
            unitPrice = -unitPrice;
        }
        final int price = unitPrice * firstItem.getQuantity();
        if (price <= funds) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.debug("DebitContinueTransactionShard", "continueTransaction - authorize");
                    analytics.reportMobaIapIntentOk("Ralnevan", itemDataId, "Mobacoin", price + "");
                    // The state changes before the request starts, so a resume while it runs shows
                    // progress instead of a second confirm dialog.
                    setState(State.AUTHORIZING);
                    showLoading();
                    transactionFetcher.authorizeContinued(new DebitContinueTransaction.ContinueCallback() {
                        @Override
                        public void onSuccess(Transaction authorized) {
                            sendSuccessToGame(authorized);
                        }

                        @Override
                        public void onError(com.ralnevan.global.android.lang.Error error) {
                            sendErrorToGame(error);
                        }

                    });
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel");
                    analytics.reportMobaIapIntentCncl("Ralnevan", itemDataId, "Mobacoin", price + "");
                    // Lifecycle events stop reaching the shard before the cancel request goes out.
                    Ralnevan.__private.removeLifeCycleListener(DebitContinueTransactionShard.this);
                    Debit.cancelTransaction(transactionId, new Debit.ICancelTransactionCallback() {

                        @Override
                        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                                Transaction transaction) {
                            // A failed cancel reaches the game as an error, not as a cancel.
                            if (status == SimpleAPIStatus.error) {
                                Logger.warn("DebitContinueTransactionShard", "continueTransaction - cancel error", error);
                                analytics.reportContinueTransactionFail(transactionId,
                                        itemId,
                                        "Failed to cancel when user selected cancel" + error.getMessage());
                                sendErrorToGame(error);
                                return;
                            }
                            Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel success");
                            analytics.reportContinueTransactionCancel(transactionId, itemId);
                            sendCancelToGame();
                        }
                    });
                }
            };

            // Skipping the dialog keeps the state at CONFIRM, so the next proceed call shows it
            // again.
            if (activity.isFinishing()) {
                Logger.error("DebitContinueTransactionShard",
                        "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
            } else {
                DebitDialog.showConfirmDialog(activity, firstItem, itemData, funds, listener, cancelListener);
            }
        } else {
            Logger.debug("DebitContinueTransactionShard", "continueTransaction - no funds");
            this.analytics.reportContinueTransactionFail(transactionId, itemId, "Insufficient funds");
            Logger.warn("DebitContinueTransactionShard", "continueTransaction - cancel");
            // Storing NO_MOBACOIN lets a later proceed show this dialog again instead of the
            // confirm dialog.
            setState(State.NO_MOBACOIN);
            showNoMobacoinDialog();
        }
    }

    /**
     * Each terminal result is followed by cleanup, so the transaction lock is released on every
     * outcome.
     */
    protected void sendErrorToGame(com.ralnevan.global.android.lang.Error error) {
        sendErrorResult(activity, error);
        cleanup();
    }

    protected void sendCancelToGame() {
        sendCancelResult(activity);
        cleanup();
    }

    protected void sendSuccessToGame(Transaction transaction) {
        Logger.error("DebitContinueTransactionShard", "sendSuccessToGame called");
        sendSuccessResult(activity, transaction);
        cleanup();
    }

    /**
     * Always returns true.
     */
    protected boolean showLoading() {
        DebitDialog.showProgressDialog(activity);
        return true;
    }

    /**
     * Dismisses any earlier need-coins dialog first so a re-shown one does not stack on it.
     */
    private void showNoMobacoinDialog() {
        DebitDialog.dismissNeedCoinsDialog(this.activity);
        Ralnevan.__private.removeLifeCycleListener(this);
        // When the dialog completes, the flow is reset to START and proceed loads the transaction
        // and balance again.
        CompletionCallback completionCallback = new CompletionCallback() {

            @Override
            public void onComplete() {
                setState(State.START);
                proceed();
            }
        };

        if (!showNoMobaCoinDialog(this.activity, this.funds, this.billingItem, this.analytics, completionCallback)) {
            Logger.debug("DebitContinueTransactionShard", "continueTransaction - shard finishing");
            return;
        }
    }

    /**
     * First method in chain. Loads the transaction and the balance, then shows the confirm dialog.
     */
    public void startTransaction() {
        // Set before the UI-thread post, so a proceed call that runs first shows progress rather
        // than starting a second fetch.
        setState(State.CREATING);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.debug("DebitContinueTransactionShard", "continueTransaction - start");

                showLoading();

                transactionFetcher.continueWithBalance(new DebitContinueTransaction.BalanceCallback() {

                    @Override
                    public void onBalance(Transaction fetched, int balance) {
                        // CONFIRM is set before the item check; an empty item list still ends the
                        // flow with an error.
                        setState(State.CONFIRM);
                        funds = balance;
                        transaction = fetched;
                        if (fetched.getItems().size() > 0) {
                            billingItem = fetched.getItems().get(0);
                            itemId = billingItem.getItem().getId();
                        } else {
                            // Nothing to confirm: the confirm dialog needs the first item.
                            sendErrorToGame(new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA));
                            return;
                        }

                        showConfirmDialog();
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        sendErrorToGame(error);
                    }
                });

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.debug("DebitContinueTransactionShard", "onRalnevanLogin has been called");
        // resume the flow from the current state
        proceed();
    }

    /**
     * Without a ready session the flow stays in its current state until a later resume or back
     * press.
     */
    @Override
    public void onResume2() {
        super.onResume2();
        // As in the create flow: with a ready session, the dialog of the current state is shown again.
        if (Ralnevan.__private.isSessionReady()) {
            proceed();
        }
    }

    /**
     * Dialogs are removed while paused, but the state is kept so proceed can rebuild the matching
     * dialog on resume.
     */
    @Override
    public void onPause2() {
        DebitDialog.dismissProgressDialog(activity);
        DebitDialog.dismissConfirmDialog(activity);
        DebitDialog.dismissNeedCoinsDialog(activity);
        super.onPause2();
    }

    /*
     * States of the continue transaction flow. This keeps track of where to resume when the activity regains focus.
     */
    private enum State {
        START, // not started yet
        CREATING, // loading the transaction and the balance
        CONFIRM, // show confirm dialog
        AUTHORIZING, // authorizing the purchase
        NO_MOBACOIN, // Show the no mobacoin dialog
    }

}
