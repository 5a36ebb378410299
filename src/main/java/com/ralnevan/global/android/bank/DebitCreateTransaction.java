/*
 * Creates a new debit transaction for one billing item in steps the caller drives in order.
 * fetchItemAndBalance loads the item data and the balance, createTransaction checks that balance
 * against price times quantity and POSTs the transaction, and confirmTransaction authorizes it,
 * while cancelDebit cancels it instead. State passes between steps through fields: itemData and
 * balance from the first step are read by createTransaction, and the server-issued transactionId
 * it stores is used by confirmTransaction and cancelDebit. Each step answers through its own
 * callback interface, and failures are also reported to the analytics manager along the way.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.webhelpers.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.network.util.StringBody;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebitCreateTransaction extends DebitTransaction
{
    private Activity activity;
    private BillingItem billingItem;
    /**
     * Balance from the last successful fetchItemAndBalance; 0, the int default, before that.
     */
    private int balance;
    private String comment;
    /**
     * Set once the item lookup succeeds; createTransaction reads the unit price from it.
     */
    private ItemData itemData;
    /**
     * Null until the create request returns the server-issued id, after which confirmTransaction
     * and cancelDebit act on it.
     */
    private String transactionId;

    /**
     * Results of createTransaction().
     */
    public interface CreateCallback
    {
        void onSuccess();

        void onError(Error error);

        /**
         * Signalled instead of onError when the balance is too low, before any request is sent.
         */
        void onInsufficientBalance();
    }

    /**
     * Results of fetchItemAndBalance().
     */
    public interface ItemCallback
    {
        void onBalance(ItemData data, int balance);

        void onError(Error error);
    }

    /**
     * Results of confirmTransaction().
     */
    public interface TransactionCallback
    {
        /**
         * This transaction has been authorized.
         */
        void onSuccess(Transaction transaction);

        /**
         * The authorize call in {@link DebitCreateTransaction#confirmTransaction(com.ralnevan.global.android.bank.DebitCreateTransaction.TransactionCallback)}
         * failed. The transaction has already been cancelled.
         */
        void onError(Error error);
    }

    public interface CancelCallback
    {
        void onSuccess();
        void onError(Error error);
    }

    public DebitCreateTransaction(final Activity activity, final BillingItem billing_item, final String comment, final IBankAnalyticsManager analytics)
    {
        this.activity = activity;
        billingItem = billing_item;
        this.comment = comment;
        this.analytics = analytics;
    }

    /**
     * Cancels the created transaction.
     * @param callback {@link DebitCreateTransaction.CancelCallback}
     */
    protected final void cancelDebit(final CancelCallback callback)
    {
        // A single cancel request: an error status is reported to analytics as a create failure,
        // any other status as a cancel.
        Debit.cancelTransaction(transactionId, new Debit.ICancelTransactionCallback() {

            @Override
            public void onComplete(SimpleAPIStatus status, Error error, Transaction result)
            {
                if ( status == SimpleAPIStatus.error )
                {
                    Logger.error("DebitCreateTransaction", "respondCancel - cancel error", error);
                    analytics.reportCreateTransactionFail(transactionId, itemId, "failed to cancel "+error.getMessage());
                    callback.onError(error);
                } else
                {
                    Logger.debug("DebitCreateTransaction", "respondCancel - cancel success");
                    analytics.reportCreateTransactionCancel(transactionId, itemId);
                    callback.onSuccess();
                }
            }
        });
    }

    protected final void confirmTransaction(final TransactionCallback callback)
    {
        // Authorizes the id stored by createTransaction; failure cancels the transaction before
        // onError, success is reported as a completed create.
        authorizeTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(final Transaction transaction)
            {
                Logger.debug("DebitCreateTransaction", "respondOk - auth success");
                analytics.reportCreateTransactionOk(transactionId, itemId);
                callback.onSuccess(transaction);
            }

            @Override
            public void onError(final Error error)
            {
                Logger.error("DebitCreateTransaction", "respondOk - auth error", error);
                analytics.reportCreateTransactionFail(transactionId, itemId, "failed to authorize. "+error.getMessage());
                cancelQuietly(transactionId);
                callback.onError(error);
            }
        });
    }

    protected final void fetchItemAndBalance(final ItemCallback callback)
    {
        // The item lookup, and the balance fetch chained after it, are started from the activity's
        // UI thread rather than the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Logger.debug("DebitCreateTransaction", "createTransaction - start");
                Inventory.getItem(billingItem.getItem().getId(),
                        new Inventory.IGetItemCallback() {
                            @Override
                            public void onComplete(SimpleAPIStatus status, Error error, ItemData result)
                            {
                                if (status==SimpleAPIStatus.error)
                                {
                                    Logger.warn("DebitCreateTransaction", "createTransaction - item fail", error);
                                    // No transaction exists yet at this stage, so analytics gets
                                    // an empty transaction id.
                                    analytics.reportCreateTransactionFail("", itemId, "item not found"+error.getMessage());
                                    callback.onError(error);
                                    return;
                                }
                                Logger.debug("DebitCreateTransaction", "createTransaction - got item");
                                itemData = result;

                                // The balance is fetched only once the item is known; if this
                                // fetch fails, itemData is already set but balance keeps its
                                // previous value.
                                Balance.getBalance(new Balance.GetBalanceCallback() {
                                    @Override
                                    public void onSuccess(final int realBalance, final String currency, final String currencyIconURL)
                                    {
                                        Logger.debug("DebitCreateTransaction", "createTransaction - got balance");
                                        balance = realBalance;
                                        callback.onBalance(itemData, realBalance);
                                    }

                                    @Override
                                    public void onError(final Error error)
                                    {
                                        Logger.warn("DebitCreateTransaction", "createTransaction - balance fail", error);
                                        analytics.reportCreateTransactionFail("", itemId, "couldn't get balance"+error.getMessage());
                                        callback.onError(error);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Creates the transaction on the server if the known balance covers the cost.
     * @param callback {@link DebitCreateTransaction.CreateCallback}
     */
    protected final void createTransaction(final CreateCallback callback)
    {
        // sendCreateRequest takes a list, but this flow always sends exactly the one billing item.
        final ArrayList<BillingItem> billing_items = new ArrayList<BillingItem>();
        billing_items.add(billingItem);
        // Example: a price of 150 and quantity 3 give 450; a balance of 450 passes the check,
        // while 449 goes to onInsufficientBalance with no request sent.
        final int totalCost = itemData.getPrice()*billingItem.getQuantity();

        // check against the balance fetched in fetchItemAndBalance()
        if (balance >= totalCost )
        {
            Logger.debug("DebitCreateTransaction", "createTransaction - balance good");
        } else
        {
            Logger.info("DebitCreateTransaction", "createTransaction - balance bad");
            callback.onInsufficientBalance();
            return;
        }
        try
        {
            // The runtime exceptions sendCreateRequest throws for credentials, JSON or encoding
            // problems surface synchronously and are caught below as SERVER_ERROR; server-side
            // failures arrive through onError instead.
            sendCreateRequest(billing_items, comment, new Debit.TransactionIdCallback() {
                @Override
                public void onSuccess(String result)
                {
                    transactionId = result;
                    Logger.debug("DebitCreateTransaction", "createTransaction - create success");
                    // The lock is claimed only once the server has issued an id, so an
                    // insufficient balance or a failed create never takes it here.
                    TransactionLock.setLockOwner(transactionId);
                    // While the activity is finishing, the new transaction is cancelled and the
                    // caller gets USER_CANCELLED, so its flow ends and the lock is released.
                    if (activity.isFinishing())
                    {
                        Logger.debug("DebitCreateTransaction", "createTransaction - activity finishing - cancelling");
                        analytics.reportCreateTransactionFail(transactionId, itemId, "activity was finishing");
                        cancelQuietly(transactionId);
                        callback.onError(new Error(ErrorMap.USER_CANCELLED));
                        return;
                    }
                    callback.onSuccess();
                }
    
                @Override
                public void onError(Error error)
                {
                    // The analytics report for this failure has already been made inside
                    // sendCreateRequest.
                    callback.onError(error);
                }
            });
        } catch (Exception e)
        {
            Logger.error("DebitCreateTransaction", "Received error while creating transaction", e);
            callback.onError(new Error(ErrorMap.SERVER_ERROR, e));
        }
    }

    private void sendCreateRequest(final ArrayList<BillingItem> billing_items, final String in_comment,
            final Debit.TransactionIdCallback callback)
    {
        final String path = "bank/debit/@app";

        Logger.debug("DebitCreateTransaction", "create - start");

        final HttpClient client;
        try
        {
            // A credentials configuration failure is logged, reported and rethrown unchecked,
            // ending the create before any request is built.
            client = Ralnevan.__private.createDefaultNetworkHandler().getClient(2);
        } catch (final InvalidCredentialsConfigurationException e)
        {
            Logger.error("DebitCreateTransaction", "create exception:", e);
            analytics.reportCreateTransactionFail("", itemId, "Invalid credentials"+e.getMessage());
            throw new RuntimeException("Credentials are invalid");
        }

        // Credentials combine the bank server URL with the application's key.
        client.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getBankServerUrl2(), Ralnevan.getInstance().getAppKey()));
        final HttpRequest req = new HttpRequest();

        req.setMethod("POST");
        req.setPath(path);

        // Build the items array
        final JSONArray itemsArray = new JSONArray();
        for (int i = 0; i < billing_items.size(); i++)
        {
            // Each billing item becomes an object of the form {"item":{"sku":id},"quantity":n}.
            final JSONObject itemJson = new JSONObject();
            final JSONObject itemIdJson = new JSONObject();
            final BillingItem billingItem = billing_items.get(i);
            try
            {
                itemIdJson.put("sku", billingItem.getItem().getId());
                itemJson.put("item", itemIdJson);
                itemJson.put("quantity", billingItem.getQuantity());
            } catch (final JSONException e)
            {
                Logger.error("DebitCreateTransaction", e.getMessage(), e);
                throw new RuntimeException(e);
            }
            itemsArray.put(itemJson);
        }
        // The body carries the items array, the caller's comment and a fixed os value of Android.
        final JSONObject postBody = new JSONObject();

        try
        {
            postBody.put("items", itemsArray);
            postBody.put("comment", in_comment);
            postBody.put("os", "Android");
        } catch (final JSONException e)
        {
            Logger.error("DebitCreateTransaction", e.getMessage(), e);
            throw new RuntimeException(e);
        }

        Logger.debug("DebitCreateTransaction", "create debit txn postBody = " + postBody.toString());

        try
        {
            req.setBody(new StringBody(postBody.toString()));
        } catch (final UnsupportedEncodingException e)
        {
            analytics.reportCreateTransactionFail("", itemId, "unsupported encoding"+e.getMessage());
            throw new RuntimeException("Unsupported encoding in DebitTransaction");
        }
        Logger.debug("DebitCreateTransaction", "create - send request");
        // The response is handled asynchronously; the handler either yields the new id or forwards
        // an Error, never both.
        client.send(req, new BankHttpResponseHandler(client, req) {

            @Override
            public void onSuccess(final JSONObject result)
            {
                Logger.debug("RalnevanJsonHttpResponseHandler", "create - success");
                try
                {
                    // A response without an id string throws JSONException, which becomes
                    // INVALID_DATA.
                    final String id = result.getString("id");
                    // This instance is registered in Debit.transactionProcessors under the new id
                    // before the caller is told of success.
                    Debit.transactionProcessors.put(id, DebitCreateTransaction.this);
                    callback.onSuccess(id);
                } catch (final JSONException e)
                {
                    Logger.error("RalnevanJsonHttpResponseHandler", "create - success JSONException:", e);
                    analytics.reportCreateTransactionFail("", itemId, "error parsing JSON response"+e.getMessage());
                    callback.onError(new Error(ErrorMap.INVALID_DATA, e));
                }
            }

            @Override
            public void onError(final Error error, final JSONObject json)
            {
                // Server errors reach the caller unchanged, after the code is logged and the
                // message reported.
                Logger.error("RalnevanJsonHttpResponseHandler", "onError " + error.getCode(), error);
                analytics.reportCreateTransactionFail("", itemId, "server reported error"+error.getMessage());
                callback.onError(error);
            }

        });
    }
}
