/*
 * Drives a bank debit through its server states by sending PUT requests to
 * bank/debit/@app/<id>?state=<next>, and lists pending Android debit ids with a GET.
 * openTransaction, closeTransaction, authorizeTransaction and cancelTransaction each hand a target
 * state to putState. Each then reports the result to analytics and passes either the parsed
 * Transaction or an Error to the caller's callback. Subclasses share the instance fields:
 * analytics and itemId feed the reports, and dead, once a cancel fails, makes open, close and
 * authorize fail without a request. The static helpers need no instance.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.webhelpers.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance methods take the transaction id as a parameter rather than storing it, so this
 * instance's dead flag and itemId apply to whatever id is passed in.
 */
public class DebitTransaction
{
    /**
     * This is set once a cancel request fails. After that, open, close and authorize refuse
     * without sending a request, and nothing in this class clears it.
     */
    protected boolean dead = false;

    /**
     * The subclass constructors set this. In this class only authorizeTransaction's dead check
     * reports through it; every other report here goes through Debit.getAnalytics().
     */
    protected IBankAnalyticsManager analytics;

    /**
     * Only used as the item label in analytics reports, and it may be null.
     */
    protected String itemId;

    /**
     * Cancels the transaction and only logs the outcome.
     * @param transactionId
     */
    public static void cancelQuietly(String transactionId)
    {
        // Being static, this cannot set any instance's dead flag, and neither branch forwards the
        // outcome. Callers such as the subclasses' authorize failure paths carry on without
        // knowing whether the cancel went through.
        Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {

            @Override
            public void onSuccess(Transaction transaction)
            {
                Logger.debug("DebitTransaction", "cancelTransaction - cancel success");
            }

            @Override
            public void onError(Error error)
            {
                Logger.error("DebitTransaction", "cancelTransaction - cancel error", error);
            }
        });
    }

    /**
     * Unlike open, close and authorize, this has no dead check, so a cancel can be tried again
     * after a failed one.
     */
    public final void cancelTransaction(final String transactionId, final Debit.OnProcessTransactionComplete callback)
    {
        try
        {            
            putState(transactionId, "cancel", new Debit.TransactionResultCallback() {
                @Override
                public void onSuccess(Transaction transaction)
                {
                    Debit.getAnalytics().reportCancelTransactionOk(transactionId, itemId);
                    Logger.verbose("DebitTransaction", "cancelTransaction onSuccess " + transaction.toJsonObject());
                    callback.onSuccess(transaction);
                }
                
                @Override
                public void onError(Error error)
                {
                    Logger.error("DebitTransaction", "create - cancel error", error);
                    // Any failed cancel blocks later open, close and authorize calls on this
                    // instance.
                    dead = true;
                    Debit.getAnalytics().reportCancelTransactionFail(transactionId, itemId, error.getMessage());
                    callback.onError(error);
                }
            });
        }
        catch ( RuntimeException e )
        {
            // A RuntimeException thrown while putState builds or sends the request lands here. It
            // becomes BANK_ERROR_PROCESS_FAILURE, and unlike the onError path it leaves dead
            // unchanged.
            Logger.error("DebitTransaction", "create - cancel exception", e);
            Debit.getAnalytics().reportCancelTransactionFail(transactionId, itemId, e.getMessage());
            callback.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
        }
    }

    /**
     * Lists the ids of pending Android debits. It is static and independent of any instance.
     */
    public static void getPendingTransactions(final Debit.OnGetTransactionIdsComplete callback) {
        // The query narrows the list to Android debits, and no transaction id or state appears in
        // the path.
        final String path = "bank/debit?os=Android";
        
        Logger.debug("DebitTransaction", "getPendingTransactions - start");

        final HttpClient client;
        try
        {
            // If the client cannot be created, the error reaches the callback as
            // BANK_ERROR_INVALID_CREDENTIALS and no request is sent.
            client = Ralnevan.__private.createDefaultNetworkHandler().getClient(2);
        } catch (final InvalidCredentialsConfigurationException e)
        {
            Logger.error("DebitTransaction", "getPendingTransactions exception:" + e, e);
            callback.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
            return;
        }
        // Credentials come from the bank server URL and the app key, the same pair used by
        // putState and the create request.
        client.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getBankServerUrl2(),
                Ralnevan.getInstance().getAppKey()));

        final HttpRequest req = new HttpRequest();
        req.setMethod("GET");
        req.setPath(path);
        client.send(req, new BankHttpResponseHandler(client, req) {

            @Override
            public void onSuccess(JSONObject result) {
                Logger.debug("RalnevanJsonHttpResponseHandler", "getPendingTransactions - success");
                JSONArray json = result.optJSONArray("transactions");
                ArrayList<String> txnIds = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    // optString converts each entry to its string form, so the list always has one
                    // entry per array element.
                    txnIds.add(json.optString(i));
                }
                // Example: a response {"transactions":["t1","t2"]} yields the list ["t1","t2"], in
                // array order.
                callback.onSuccess(txnIds);
            }

            @Override
            public void onError(Error error, JSONObject pErrorJson) {
                Logger.error("RalnevanJsonHttpResponseHandler", "getPendingTransactions - error", error);
                callback.onError(error);
            }
        });
    }

    /**
     * Requests the "open" state. A dead instance, a failed request and a thrown RuntimeException
     * all end in callback.onError, each with its own error code or with the server's error.
     */
    public final void openTransaction(final String transactionId, final Debit.OnProcessTransactionComplete callback)
    {
        try {
            Logger.debug("DebitTransaction", "openTransaction - start");

            // Checked before any request, so a dead instance reports BANK_ERROR_DEAD_TRANSACTION
            // without contacting the server.
            if (dead) {
                // Here and in the catch below, the report carries null as the item, while the
                // putState outcomes report itemId.
                Debit.getAnalytics().reportOpenTransactionFail(transactionId, null, "Attempt to use dead transaction");
                callback.onError(new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION));
                return;
            }
            putState(transactionId, "open", new Debit.TransactionResultCallback() {

                @Override
                public void onSuccess(Transaction transaction)
                {
                    // The transaction is converted to JSON only for the verbose log, and the
                    // callback receives the same object.
                    Logger.verbose("DebitTransaction", "openTransaction onSuccess " + transaction.toJsonObject());                            
                    Debit.getAnalytics().reportOpenTransactionOk(transactionId, itemId);
                    callback.onSuccess(transaction);
                }
                
                @Override
                public void onError(Error error)
                {
                    Logger.error("DebitTransaction", "openTransaction - error", error);
                    Debit.getAnalytics().reportOpenTransactionFail(transactionId, itemId, error.getMessage());
                    callback.onError(error);
                }
            });
            
        } catch (RuntimeException e) {
            Logger.error("DebitTransaction", "openTransaction - exception", e);
            Debit.getAnalytics().reportOpenTransactionFail(transactionId, null, e.getMessage());
            callback.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
        }
    }
    
    /**
     * Requests the state spelled "closed", unlike the bare "open" and "authorized" used by its
     * siblings. The dead check and exception handling follow openTransaction.
     */
    public final void closeTransaction(final String transactionId, final Debit.OnProcessTransactionComplete callback)
    {
        try {
            Logger.debug("DebitTransaction", "closeTransaction - start");

            if (dead) {
                Debit.getAnalytics().reportCloseTransactionFail(transactionId, null, "Attempt to use dead transaction");
                callback.onError(new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION));
                return;
            }
            putState(transactionId, "closed", new Debit.TransactionResultCallback() {
                
                @Override
                public void onSuccess(Transaction transaction)
                {
                    Logger.verbose("DebitTransaction", "closeTransaction onSuccess " + transaction.toJsonObject());
                    Debit.getAnalytics().reportCloseTransactionOk(transactionId, itemId);
                    // The balance is refreshed only after a successful close, and before the
                    // caller is notified.
                    Balance.refresh();
                    callback.onSuccess(transaction);
                }
                
                @Override
                public void onError(Error error)
                {
                    Logger.error("DebitTransaction", "closeTransaction - error", error);
                    Debit.getAnalytics().reportCloseTransactionFail(transactionId, itemId, error.getMessage());
                    callback.onError(error);
                }
            });
            
        } catch (RuntimeException e) {
            Logger.error("DebitTransaction", "closeTransaction - exception", e);
            Debit.getAnalytics().reportCloseTransactionFail(transactionId, null, e.getMessage());
            callback.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
        }
    }

    /**
     * Both subclasses call this for their confirm step and follow its onError with cancelQuietly.
     * A dead instance fails here before any request is sent.
     */
    public final void authorizeTransaction(final String transactionId, final Debit.OnProcessTransactionComplete callback)
    {
        try {
            Logger.debug("DebitTransaction", "authorizeTransaction - start");

            if (dead) {
                analytics.reportAuthorizeTransactionFail(transactionId, itemId, "Attempt to use dead transaction");
                callback.onError(new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION));
                return;
            }
            putState(transactionId, "authorized", new Debit.TransactionResultCallback() {
                
                @Override
                public void onSuccess(Transaction transaction)
                {
                    Logger.verbose("DebitTransaction", "authorizeTransaction onSuccess " + transaction.toJsonObject());
                    Debit.getAnalytics().reportAuthorizeTransactionOk(transactionId, itemId);
                    callback.onSuccess(transaction);
                }
                
                @Override
                public void onError(Error error)
                {
                    // The message is prefixed with "Exception: " here as in the catch below, so
                    // both kinds of failure share one report format.
                    Debit.getAnalytics().reportAuthorizeTransactionFail(transactionId, itemId, "Exception: "+error.getMessage());
                    Logger.error("DebitTransaction", "authorizeTransaction - error", error);
                    callback.onError(error);
                }
            });
        } catch (RuntimeException e) {
            Logger.error("DebitTransaction", "authorizeTransaction - exception", e);
            e.printStackTrace();
            Debit.getAnalytics().reportAuthorizeTransactionFail(transactionId, itemId, "Exception: "+e.getMessage());
            callback.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
        }
    }
    
    /**
     * Transition to a new "next state".
     */
    private static void putState(final String transactionId, final String nextState, final Debit.TransactionResultCallback callback)
    {
        // Example: id "t1" and state "open" give bank/debit/@app/t1?state=open. The id is
        // concatenated as given.
        final String path = "bank/debit/@app/" + transactionId + "?state=" + nextState;

        final HttpClient client;
        try {
            client = Ralnevan.__private.createDefaultNetworkHandler().getClient(2);
        } catch ( final InvalidCredentialsConfigurationException e ) {
            Logger.error("DebitTransaction", "putToNextState exception:" + e , e);
            // Credential failures go to the callback rather than being thrown, so callers see a
            // single error path.
            callback.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
            return;
        }
        client.setCredentials( AuthUtils.createCredentials( Ralnevan.__private.getBankServerUrl2(), Ralnevan.getInstance().getAppKey() ) );
        final HttpRequest req = new HttpRequest();
        // The PUT carries no body, so the target state travels only in the query string.
        req.setMethod("PUT");
        req.setPath(path);
        client.send(req,
            new BankHttpResponseHandler(client, req) {
                @Override
                public void onSuccess(final JSONObject result)
                {
                    // result may be null, so the log prints a placeholder instead of calling
                    // toString on it.
                    Logger.verbose("RalnevanJsonHttpResponseHandler", "putToNextState onSuccess " + (result==null ? "<no response>" : result.toString()));
                    Transaction transaction = new Transaction();
                    // A response that does not parse as a transaction becomes INVALID_DATA, and
                    // onSuccess is not called.
                    try {
                        transaction.setFromJson(result);
                        callback.onSuccess(transaction);
                    } catch ( JSONException e ) {
                        Logger.error("RalnevanJsonHttpResponseHandler", "Parse error", e);
                        callback.onError(new Error(ErrorMap.INVALID_DATA, e));
                    }
                }

                @Override
                public void onError(final Error error, final JSONObject json)
                {
                    // The error JSON is only logged, and the callback receives just the Error.
                    Logger.error("RalnevanJsonHttpResponseHandler", "putToNextState error " + (json==null ? "<no response>" : json.toString()), error);
                    callback.onError(error);
                }
            }
        );
    }
}
