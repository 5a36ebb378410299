/*
 * Resumes an existing debit transaction known by its id, in two steps the caller runs in turn.
 * continueWithBalance claims the transaction lock and fetches the user's balance, then the
 * transaction, recording its first billing item before handing both to a BalanceCallback.
 * authorizeContinued then authorizes the same id through the inherited authorizeTransaction,
 * reporting the outcome to the analytics manager and cancelling the transaction when authorization
 * fails. The itemId filled in by the first step is what the analytics reports of the second step
 * carry.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.support.Logger;

public final class DebitContinueTransaction extends DebitTransaction
{
    /**
     * First billing item of the fetched transaction; left unchanged when the transaction has no
     * items.
     */
    private BillingItem billingItem;
    /**
     * Fixed at construction and used as lock owner, fetch key, and the target of authorize and
     * cancel.
     */
    private String transactionId;

    /**
     * Receives the current balance together with the pending transaction.
     */
    public interface BalanceCallback
    {
        void onBalance(Transaction updated_transaction, int balance);

        void onError(Error error);
    }

    /**
     * Result of the authorize call. When onError is called the transaction has already been cancelled.
     */
    public interface ContinueCallback
    {
        void onSuccess(Transaction updated_transaction);

        void onError(Error error);
    }

    public DebitContinueTransaction(final String transaction_id, final IBankAnalyticsManager analytics)
    {
        transactionId = transaction_id;
        this.analytics = analytics;
    }

    /**
     * Locks the transaction, fetches the balance and then the transaction itself.
     *
     * @param callback {@link DebitContinueTransaction.BalanceCallback}
     */
    protected final void continueWithBalance(final BalanceCallback callback)
    {
        // The lock is claimed before either request starts, so it is already held however the
        // balance or transaction fetch ends.
        TransactionLock.setLockOwner(transactionId);
        Logger.debug("DebitContinueTransaction", "continueTransaction - get balance");
        Balance.getBalance(new Balance.GetBalanceCallback() {

            @Override
            public void onSuccess(final int balance, final String currency, final String currencyIconURL)
            {
                Logger.debug("DebitContinueTransaction", "continueTransaction - balance success");
                // The transaction fetch is nested in the balance success path, so a balance
                // failure never fetches the transaction and onBalance always pairs the transaction
                // with the balance from the same run.
                Debit.getTransaction(transactionId, new Debit.IGetTransactionCallback() {
                    @Override
                    public void onComplete(final SimpleAPIStatus status, final Error error,
                            final Transaction result)
                    {
                        // An error status goes to the caller without an analytics report, unlike
                        // the balance failure path below.
                        if (status == SimpleAPIStatus.error) {
                            Logger.error("DebitContinueTransaction", "continueTransaction - transaction error", error);
                            callback.onError(error);
                            return;
                        }
                        // the first item identifies what the transaction is for
                        if (result.getItems().size() > 0) {
                            // itemId comes from the item inside this billing item and is what
                            // later analytics reports carry.
                            billingItem = result.getItems().get(0);
                            itemId = billingItem.getItem().getId();
                        }
                        callback.onBalance(result, balance);
                    }
                });
            }

            @Override
            public void onError(final Error error)
            {
                Logger.debug("DebitContinueTransaction", "continueTransaction - balance error");
                // itemId is only assigned after the transaction fetch, which has not happened on
                // this path, so the report carries its earlier value.
                analytics.reportContinueTransactionFail(transactionId, itemId, "Failed to get balance"
                        + error.getMessage());
                callback.onError(error);
            }
        });
    }

    /**
     * Issues an authorize for the continued transaction.
     * See {@link DebitTransaction#authorizeTransaction(String, com.ralnevan.global.android.bank.Debit.OnProcessTransactionComplete)}
     * 
     * @param callback {@link DebitContinueTransaction.ContinueCallback}
     */
    protected final void authorizeContinued(final ContinueCallback callback)
    {
        authorizeTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(final Transaction transaction)
            {
                Logger.debug("DebitContinueTransaction", "continueTransaction - authorize success");
                analytics.reportContinueTransactionOk(transactionId, itemId);
                callback.onSuccess(transaction);
            }

            @Override
            public void onError(final Error error)
            {
                Logger.debug("DebitContinueTransaction", "continueTransaction - authorize error");
                analytics.reportContinueTransactionFail(transactionId, itemId,
                        "Failed to authorize when user confirmed. " + error.getMessage());

                // The cancel is issued before callback.onError, so the caller hears of the failure
                // only after cancelling has been started.
                cancelQuietly(transactionId);

                callback.onError(error);
            }
        });
    }
}
