package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Debit class is used to authorize requests to charge the user. It creates and continues debit transactions
 * through the transaction UI, cancels, opens and closes transactions, and looks up single or pending transactions.
 */
@PublicAPI
public final class Debit {

    /**
     * One processor per transaction id, created on first use by getProcessor and reused by later
     * cancel, open and close calls for the same id.
     */
    static ConcurrentHashMap<String, DebitTransaction> transactionProcessors = new ConcurrentHashMap<String, DebitTransaction>();

    /**
     * Shared by the create and continue flows. Every registerReceiver call adds a new receiver,
     * and each one removes itself after its first result broadcast.
     */
    static ReceiverRegistrar receiverRegistrar = new ReceiverRegistrar();

    private static IBankAnalyticsManager analytics;

    /**
     * The first call creates the manager through the provider with both flags false and starts it.
     * Later calls return that same started instance. The lock-failure paths below ask the provider
     * directly and do not use this cached instance.
     */
    public static IBankAnalyticsManager getAnalytics()
    {
        if (Debit.analytics == null) {
            Debit.analytics = BankAnalyticsProvider.getInstance().getAnalytics(false, false);
            Debit.analytics.start();
        }
        return Debit.analytics;
    }
    /**
     * Interface definition for complete callback for CreateTransactionForItem
     */
    @PrivateAPI
    public interface ICreateTransactionForItemCallback {
        /**
         * Called when creating a new instance of Transaction is complete
         *
         * @param status
         *            The result of creating a new instance of Transaction
         * @param error
         *            The error generated from creating a new instance of Transaction
         * @param transaction
         *            New transaction instance
         */
        void onComplete2(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error,
                Transaction transaction);
    };

    /**
     * Interface definition for complete callback for CreateTransaction
     */
    @PublicAPI
    public interface ICreateTransactionCallback {
        /**
         * Called when creating a new instance of Transaction is complete
         *
         * @param status
         *            The result of creating a new instance of Transaction
         * @param error
         *            The error generated from creating a new instance of Transaction
         * @param transaction
         *            New transaction instance
         */
        void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction);
    };

    /**
     * Interface definition for complete callback for GetTransaction
     */
    @PublicAPI
    public interface IGetTransactionCallback {
        /**
         * Called when getting an instance of Transaction is complete
         *
         * @param status
         *            The result of getting an instance of Transaction
         * @param error
         *            The error generated from getting an instance of Transaction
         * @param transaction
         *            Found transaction instance
         */
        void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction);
    };

    /**
     * Interface definition for complete callback for ContinueTransaction
     */
    @PublicAPI
    public interface IContinueTransactionCallback {
        /**
         * Called when continuing an instance of Transaction is complete
         *
         * @param status
         *            The result of continuing an instance of Transaction
         * @param error
         *            The error generated from continuing an instance of Transaction
         * @param transaction
         *            The instance of the Transaction that was continued
         */
        void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction);
    };

    /**
     * Interface definition for complete callback for GetPendingTransactions
     */
    @PublicAPI
    public interface IGetPendingTransactionsCallback {
        /**
         * Called when getting pending transactions is complete
         *
         * @param status
         *            The result of getting pending transactions
         * @param error
         *            The error generated from getting pending transactions
         * @param transactionIds
         *            Transaction identifiers for any pending transactions for the game
         */
        void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> transactionIds);
    };

    /**
     * Interface definition for complete callback for CancelTransaction
     */
    @PublicAPI
    public interface ICancelTransactionCallback {
        /**
         * Called when canceling the Transaction is complete
         *
         * @param status
         *            The result of canceling the Transaction
         * @param error
         *            The error generated from canceling the Transaction instance
         * @param transaction
         *            Transaction that will be canceled
         */
        void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction);
    };

    /**
     * Interface definition for complete callback for OpenTransaction
     */
    @PublicAPI
    public interface IOpenTransactionCallback {
        /**
         * Called when opening the Transaction is complete
         *
         * @param status
         *            The result of opening the Transaction
         * @param error
         *            The error generated from opening the Transaction instance
         * @param transaction
         *            Transaction that will be opened
         */
        void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction);
    };

    /**
     * Interface definition for complete callback for CloseTransaction
     */
    @PublicAPI
    public interface ICloseTransactionCallback {
        /**
         * Called when closing the Transaction is complete
         *
         * @param status
         *            The result of closing the Transaction
         * @param error
         *            The error generated from closing the Transaction instance
         * @param transaction
         *            Transaction that will be closed
         */
        void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction);
    };

    /**
     * Callback that receives transaction identifiers.
     */
    @PublicAPI
    public interface OnGetTransactionIdsComplete {
        /**
         * Called with the retrieved transaction identifiers
         */
        void onSuccess(ArrayList<String> transactionIds);

        /**
         * Called when an error occurs
         */
        void onError(com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Callback that receives the result of processing a transaction.
     */
    @PublicAPI
    public interface OnProcessTransactionComplete {
        /**
         * Called with the processed transaction
         */
        void onSuccess(Transaction transaction);

        /**
         * Called when an error occurs
         */
        void onError(com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Callback that receives the result of a transaction processed through a dialog.
     */
    @PublicAPI
    public interface OnProcessTransactionWithDialogComplete {
        /**
         * Called with the processed transaction
         */
        void onSuccess(Transaction transaction);

        /**
         * Called when the user cancels
         */
        void onCancel();

        /**
         * Called when an error occurs
         */
        void onError(com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Callback that receives a transaction identifier or an error.
     */
    public interface TransactionIdCallback {
        void onSuccess(String transactionId);

        void onError(com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Initiates a Ralnevan Debit transaction
     *
     * @param item
     *            The specified item
     * @param quantity
     *            The quantity of the item
     * @param comment
     *            Specify associated comments
     * @param callback
     *            Invoked upon success, cancel or failure.
     */
    public static void createTransactionForItem(final Activity activity, ItemData item, int quantity, String comment,
            final ICreateTransactionForItemCallback callback) {
        // Wraps item and quantity in a BillingItem so the item-based entry point reuses the
        // BillingItem flow unchanged.
        BillingItem billingItem = new BillingItem();
        billingItem.setItem(item);
        billingItem.setQuantity(quantity);

        // Only adapts the result to onComplete2. Status, error and transaction pass through as
        // they are.
        createTransaction(activity, billingItem, comment, new ICreateTransactionCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status,
                    com.ralnevan.global.android.lang.Error error, Transaction transaction) {
                callback.onComplete2(status, error, transaction);
            }
        });
    }

    /**
     * Initiates a Ralnevan Debit transaction
     *
     * @param billingItem
     *            The specified item
     * @param comment
     *            Specify associated comments
     * @param callback
     *            Notified upon receiving a notification indicating whether the transaction succeeded, failed, or is canceled.
     */
    public static void createTransaction(final Activity activity, final BillingItem billingItem, String comment,
            final ICreateTransactionCallback callback) {
        // Maps the three outcomes to CancelableAPIStatus. The transaction is non-null only on
        // success, and the error is non-null only on error.
        createTransaction(activity, billingItem, comment, new OnProcessTransactionWithDialogComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(CancelableAPIStatus.success, null, transaction);
            }

            @Override
            public void onCancel() {
                callback.onComplete(CancelableAPIStatus.cancel, null, null);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onComplete(CancelableAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Starts the debit transaction UI and unpacks the result later via a Receiver
     */
    @SuppressWarnings("deprecation")
    public static void createTransaction(final Activity activity, final BillingItem billingItem, String comment,
            final OnProcessTransactionWithDialogComplete callback) {
        // Only one debit flow may hold TransactionLock at a time.
        // DebitContinueTransactionShard.cleanup releases it. On failure the callback gets
        // BANK_ERROR_OPEN_TRANSACTION synchronously, and no UI, shard or receiver is created.
        if (!TransactionLock.lock()) {
            Logger.error("Debit",
                    "TransactionLock failed because a transaction is already open or the lock hasn't been released.");
            BankAnalyticsProvider.getInstance().getAnalytics(false, false).reportCreateTransactionLocked(TransactionLock.getLockOwner(), billingItem, comment);
            com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_OPEN_TRANSACTION);
            callback.onError(error);
            return;
        }

        // With an emitter, the flow runs inside the host activity as a lifecycle-driven shard.
        // Without one, it runs in DebitTransactionActivity. Both paths report back through the
        // same broadcast receiver.
        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if (emitter != null) {
            // Create the CreateTransactionShard and add it as a lifecycle listener
            final DebitTransactionShard.FinishListener finishListener = new DebitTransactionShard.FinishListener() {
                @Override
                public void onFinished(DebitTransactionShard shard) {
                    // stop forwarding lifecycle events to the finished shard
                    emitter.removeListener(shard);
                }
            };
            DebitCreateTransactionShard shard = new DebitCreateTransactionShard(activity, billingItem, comment, getAnalytics(), finishListener);

            // Added before processing starts so lifecycle events raised during the flow already
            // reach the shard.
            emitter.addListener(shard);

            // start processing
            shard.proceed();
            // register a receiver
            receiverRegistrar.registerReceiver(activity, callback, emitter, shard);
        } else {
            // no emitter for the host activity, so launch the transaction activity instead
            Intent intent = new Intent(activity, DebitTransactionActivity.class);
            // BillingItem travels as an intent extra, so it has to stay serializable through one
            // of the putExtra overloads.
            intent.putExtra("item", billingItem);
            intent.putExtra("comment", comment);
            activity.startActivity(intent);

            // register a receiver
            receiverRegistrar.registerReceiver(activity, callback, null, null);
        }
    }

    /**
     * Registers a one-shot receiver for the transaction result broadcast.
     */
    static final class ReceiverRegistrar
    {
        /**
         * Registers a receiver for the local "transactionActivityComplete" broadcast. The receiver
         * detaches itself on the first broadcast, so each registration delivers at most one result
         * to its callback. Every registration still pending receives the same broadcast.
         */
        public void registerReceiver(final Activity activity,
                final OnProcessTransactionWithDialogComplete callback,
                final ActivityLifeCycleEmitter emitter, final ActivityLifeCycleListener listener) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This value indexes Result.values(), so the sender must set "result" to the
                    // ordinal of a Result constant.
                    int resultValue = intent.getIntExtra("result", -1);
                    // unregister the listener from the emitter and this receiver from the broadcast manager
                    if (emitter != null && listener != null) {
                        emitter.removeListener(listener);
                    }
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                    // The broadcast carries a position, not a name, so the declaration order of
                    // the Result constants is part of the contract with the sender.
                    DebitTransactionActivity.Result result = DebitTransactionActivity.Result.values()[resultValue];
                    switch (result) {
                    case CANCEL:
                        Logger.debug("Debit", "registerReceiver - received cancel");
                        callback.onCancel();
                        break;
                    case OK:
                        Logger.debug("Debit", "registerReceiver - received ok");
                        // unpack the input parameters
                        String transactionJson = intent.getStringExtra("transaction");
                        if (transactionJson != null) {
                            try {
                                JSONObject transactionObject = new JSONObject(transactionJson);
                                Transaction transaction = Transaction.createFromJson(transactionObject);
                                callback.onSuccess(transaction);
                            } catch (JSONException e) {
                                callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, e));
                            }
                        } else {
                            callback.onError(new com.ralnevan.global.android.lang.Error(
                                    ErrorMap.BANK_ERROR_PROCESS_FAILURE));
                        }
                        break;
                    case ERROR:
                        Logger.debug("Debit", "registerReceiver - received error");
                        // On ERROR the Error instance arrives as a Parcelable under "error" and is
                        // handed on unchanged.
                        com.ralnevan.global.android.lang.Error error =
                            intent.getParcelableExtra("error");
                        callback.onError(error);
                        break;
                    // Any other Result constant ends the flow without a callback.
                    default:
                        break;
                    }
                }
            };
            // The action string must match the one used when the result is broadcast, or no
            // callback is ever invoked.
            IntentFilter intentFilter = new IntentFilter("transactionActivityComplete");
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Callback for the result of a transaction
     */
    public interface TransactionResultCallback {
        /**
         * Called with the resulting transaction
         *
         * @param transaction
         *            Details for the Transaction.
         */
        void onSuccess(Transaction transaction);

        /**
         * Called when an error occurs.
         *
         * @param error
         *            The details of an error
         */
        void onError(com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Continues a Ralnevan Debit transaction through the transaction UI.
     *
     * @param transactionId
     *            The specified transaction
     * @param callback
     *            The callback that is notified of the result of the transaction
     */
    public static void continueTransaction(Activity activity, String transactionId,
            OnProcessTransactionWithDialogComplete callback) {
        // Same single-flow rule as createTransaction: a held lock fails at once with
        // BANK_ERROR_OPEN_TRANSACTION, and nothing is started.
        if (!TransactionLock.lock()) {
            Logger.error("Debit",
                    "TransactionLock failed because a transaction is already open or the lock hasn't been released.");
            BankAnalyticsProvider.getInstance().getAnalytics(false, false).reportContinueTransactionLocked(transactionId);
            com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_OPEN_TRANSACTION);
            callback.onError(error);
            return;
        }

        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if (emitter != null) {
            // Create the ContinueTransactionShard and add it as a lifecycle listener
            final DebitTransactionShard.FinishListener finishListener = new DebitTransactionShard.FinishListener() {
                @Override
                public void onFinished(DebitTransactionShard shard) {
                    // stop forwarding lifecycle events to the finished shard
                    emitter.removeListener(shard);
                }
            };
            // The shard also registers itself as a Ralnevan lifecycle listener in its constructor.
            DebitContinueTransactionShard shard = new DebitContinueTransactionShard(activity, transactionId,
                    getAnalytics(), finishListener);
            emitter.addListener(shard);

            // start processing
            shard.startTransaction();
            // register a receiver
            receiverRegistrar.registerReceiver(activity, callback, emitter, shard);
        } else {
            // no emitter for the host activity, so launch the transaction activity instead
            Intent intent = new Intent(activity, DebitTransactionActivity.class);
            // Only the id is passed. The transaction itself is loaded again by the continue flow.
            intent.putExtra("transactionId", transactionId);
            activity.startActivity(intent);

            // register a receiver
            receiverRegistrar.registerReceiver(activity, callback, null, null);
        }
    }

    /**
     * Continues a Ralnevan Debit transaction
     *
     * @param transactionId
     *            The specified transaction
     * @param callback
     *            Notified upon receiving a notification indicating whether the transaction succeeded, failed, or is
     *            canceled.
     */
    public static void continueTransaction(Activity activity, String transactionId,
            final IContinueTransactionCallback callback) {
        // Maps the three outcomes to CancelableAPIStatus. The transaction is non-null only on
        // success.
        continueTransaction(activity, transactionId, new OnProcessTransactionWithDialogComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(CancelableAPIStatus.success, null, transaction);
            }

            @Override
            public void onCancel() {
                callback.onComplete(CancelableAPIStatus.cancel, null, null);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onComplete(CancelableAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Continues a Ralnevan Debit transaction (overloaded method)
     *
     * @param transaction
     *            The specified transaction
     * @param callback
     *            Notified upon receiving a notification indicating whether the transaction succeeded, failed, or is
     *            canceled.
     */
    public static void continueTransaction(Activity activity, Transaction transaction,
            IContinueTransactionCallback callback) {
        // The transaction must be non-null, since its id is read immediately.
        continueTransaction(activity, transaction.getId(), callback);
    }

    /**
     * Cancels a pending transaction that corresponds to the given identifier.
     *
     * @param transactionId
     *            The transaction identifier
     * @param callback
     *            The callback that will be notified when the request is complete
     */
    public static void cancelTransaction(String transactionId, OnProcessTransactionComplete callback) {
        // Reuses the processor cached for this id, or creates and caches one through factory.
        DebitTransaction processor = getProcessor(transactionId);
        processor.cancelTransaction(transactionId, callback);
    }

    /**
     * Cancels a pending transaction that corresponds to the given identifier.
     *
     * @param transactionId
     *            The transaction identifier
     * @param callback
     *            Receives the current transaction status.
     */
    public static void cancelTransaction(String transactionId, final ICancelTransactionCallback callback) {
        cancelTransaction(transactionId, new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });

    }

    /**
     * Cancels the given pending transaction.
     *
     * @param transaction
     *            The transaction to cancel
     * @param callback
     *            Receives the current transaction status.
     */
    public static void cancelTransaction(Transaction transaction, ICancelTransactionCallback callback) {
        cancelTransaction(transaction.getId(), callback);
    }

    /**
     * Given a transaction id, getTransaction allows the game to get the details of a transaction from Ralnevan.
     *
     * @param transactionId
     *            transaction id
     */
    public static void getTransaction(String transactionId, OnProcessTransactionComplete callback) {
        Logger.debug("DebitTransaction", "getTransaction - start");
        // The id is appended as is, so it must already be valid as a path segment. The fields
        // query limits which transaction fields the server returns.
        String path = "bank/debit/@app/" + transactionId
                + "?fields=id,items,comment,state,published,updated";
        HttpRequest httpRequest = null;
        try {
            HttpClient httpClient = Ralnevan.__private.createDefaultNetworkHandler().getClient(2);
            // Authorization is built per request from the bank server URL and the app key. If the
            // credentials are misconfigured, nothing is sent and the callback receives
            // BANK_ERROR_INVALID_CREDENTIALS synchronously.
            httpClient.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getBankServerUrl2(),
                    Ralnevan.getInstance().getAppKey()));
            httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            httpRequest.setPath(path);
            // GetTransactionHandler receives the client and request along with the callback and
            // reports the outcome through that callback.
            httpClient.send(httpRequest, new GetTransactionHandler(httpClient, httpRequest, callback));
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.error("DebitTransaction", "getTransaction exception:" + e, e);
            callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
        }
    }

    /**
     * The first call for an id creates a processor through factory and caches it. Later calls with
     * the same id return the cached instance.
     */
    private static DebitTransaction getProcessor(String transactionId) {
        if (transactionProcessors.containsKey(transactionId)) {
            return transactionProcessors.get(transactionId);
        } else {
            DebitTransaction processor = factory.create();
            transactionProcessors.put(transactionId, processor);
            return processor;
        }
    }

    /**
     * Given a transaction id, getTransaction allows the game to get the details of a transaction from Ralnevan.
     *
     * @param transactionId
     *            transaction id
     * @param callback
     *            Receives the current transaction status.
     */
    public static void getTransaction(String transactionId, final IGetTransactionCallback callback) {
        getTransaction(transactionId, new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Retrieves the identifiers of the game's pending transactions.
     *
     * @param callback
     *            Receives a list of pending transaction Ids.
     */
    public static void getPendingTransactions(OnGetTransactionIdsComplete callback) {
        // Pending ids are fetched through DebitTransaction's static method and do not touch the
        // per-id processor cache.
        DebitTransaction.getPendingTransactions(callback);
    }

    /**
     * Retrieves the identifiers of the game's pending transactions.
     *
     * @param callback
     *            Receives a list of pending transaction Ids.
     */
    public static void getPendingTransactions(final IGetPendingTransactionsCallback callback) {
        // On error the list passed on is null. An empty list still counts as success.
        DebitTransaction.getPendingTransactions(new OnGetTransactionIdsComplete() {
            @Override
            public void onSuccess(ArrayList<String> transactionIds) {
                callback.onComplete(SimpleAPIStatus.success, null, transactionIds);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Opens the transaction that corresponds to the given identifier.
     *
     * @param transactionId
     *            The transaction identifier
     * @param callback
     *            Invoked upon success or failure.
     */
    public static void openTransaction(String transactionId, OnProcessTransactionComplete callback) {
        DebitTransaction processor = getProcessor(transactionId);
        processor.openTransaction(transactionId, callback);
    }

    /**
     * Opens the transaction that corresponds to the given identifier.
     *
     * @param transactionId
     *            The transaction identifier
     * @param callback
     *            The success callback
     */
    public static void openTransaction(String transactionId, final IOpenTransactionCallback callback) {
        openTransaction(transactionId, new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Opens the given transaction.
     *
     * @param transaction
     *            The transaction to open
     * @param callback
     *            The success callback
     */
    public static void openTransaction(Transaction transaction, IOpenTransactionCallback callback) {
        openTransaction(transaction.getId(), callback);
    }

    /**
     * Closes the transaction that corresponds to the given identifier.
     *
     * @param transactionId
     *            The transaction identifier
     * @param callback
     *            Invoked upon success or failure.
     */
    public static void closeTransaction(String transactionId, OnProcessTransactionComplete callback) {
        DebitTransaction processor = getProcessor(transactionId);
        processor.closeTransaction(transactionId, callback);
    }

    /**
     * Closes the given transaction.
     *
     * @param transaction
     *            The transaction to close
     * @param callback
     *            The success callback
     */
    public static void closeTransaction(Transaction transaction, ICloseTransactionCallback callback) {
        closeTransaction(transaction.getId(), callback);
    }

    /**
     * Closes the transaction that corresponds to the given identifier.
     *
     * @param transactionId
     *            The transaction identifier
     * @param callback
     *            The success callback
     */
    public static void closeTransaction(String transactionId, final ICloseTransactionCallback callback) {
        closeTransaction(transactionId, new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Replacing this factory affects only ids that do not yet have an entry in
     * transactionProcessors. Cached processors are kept.
     */
    public static TransactionProcessorFactory factory = new TransactionProcessorFactory() {

        @Override
        public DebitTransaction create() {
            return new DebitTransaction();
        }
    };

    public interface TransactionProcessorFactory {
        DebitTransaction create();
    }
}
