/*
 * Sends signed store purchase data to the credit service to create a transaction, then
 * acknowledges, reports and clears the stored copy according to the answer. tryToProcess handles
 * both a first attempt, with a callback, and a retry, with a null callback.
 * processOrphanedReceipts drives the retries: it loads every stored transaction from the
 * FailedTransactionManager and passes each one to tryToProcess. Analytics go to a per-payload
 * manager from BankAnalyticsProvider, and the isRetry flag picks the retry or first-time report.
 * The stored copy is cleared after success, after an invalid_payment rejection, or when the data
 * has no product ID; other credit failures leave it in place.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier.VerifiedPurchase;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier.VerifiedPurchaseItem;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.support.Ref;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.ww.android.bank.credit.CreditTransactionClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards purchases to the Ralnevan credit service, both on the first attempt and when
 * retrying stored transactions.
 */
public class PurchaseProcessor implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * tryToProcess calls this with shouldAck true once the credit service returns a transaction
     * ID, and with shouldAck false when the service rejects the payment as invalid_payment. Other
     * failures never call it.
     */
    public interface PurchaseAcker {

        /**
         * Acknowledge purchases.
         * 
         * @param signedData
         *            signed purchase data
         * @param isRetry
         *            if this is a retry or not
         * @param shouldAck
         *            if the purchase should be acknowledged or not
         */
        void ackPurchases(String signedData, boolean isRetry, boolean shouldAck);
    }

    /**
     * Stored signed data is looked up here by processOrphanedReceipts and removed from here by
     * tryToProcess.
     */
    final FailedTransactionManager orphanedDataManager;
    final IBankAnalyticsManager analytics;
    final PurchaseAcker acker;

    public PurchaseProcessor(FailedTransactionManager orphanedDataManager, IBankAnalyticsManager analytics,
            PurchaseAcker acker) {
        this.orphanedDataManager = orphanedDataManager;
        this.analytics = analytics;
        this.acker = acker;
    }

    /**
     * Builds a receipt JSON string from the data and signature, then collects the purchases in the
     * signed data. It reports cancellations and finds a product ID. Without a product ID it stops
     * early, and onComplete gets neither onSuccess nor onCreditFail. Otherwise it reports the
     * forwarding and asks the credit service for a transaction, and the result is handled in the
     * callback below.
     */
    protected void tryToProcess(final String signedData, final String signature,
            final CreditPurchaseCoordinator.PurchaseCallback onComplete) {
        try {
            final boolean isRetry = onComplete == null; //callback is null on retry
            final JSONObject receipt = new JSONObject();
            receipt.put("data", signedData);
            receipt.put("signature", signature);
            final String receiptStr = receipt.toString();
            Logger.info("PurchaseProcessor", "tryToProcess - process " +
                    (isRetry ? "(retry)" : "(first time)") + receiptStr);
            // Holds the product ID found in the loop. Each purchase with a non-null notificationId
            // overwrites it, so the last such purchase wins. Example: A with p1 and a
            // notificationId, B with p2 and none, C with p3 and a notificationId gives p3.
            final Ref productIdHolder = new Ref();
            final List<VerifiedPurchaseItem> purchases = PurchaseVerifier.collectPurchases(signedData);
            // The TreeSet keeps each user ID once, in sorted order. Two purchases from the same
            // user therefore produce one nil-receipt report.
            final Set<String> payloadsInSignedData = new TreeSet<String>();
            for (final VerifiedPurchaseItem purchaseItem : purchases) {
                final String payload = purchaseItem.getUserId();
                payloadsInSignedData.add(payload);
                final VerifiedPurchase purchase = purchaseItem.getPurchase();
                // A canceled purchase is reported as an IAP failure but is still forwarded with
                // the others.
                if (purchase.state == Consts.PurchaseState.CANCELED) {
                    analytics.reportIapFail(purchaseItem.getCreditItem());
                }
                final String notificationId = purchase.notificationId;
                if (notificationId != null) {
                    productIdHolder.value = purchaseItem.getPurchase().productId;
                }
            }
            final String productId = (String) productIdHolder.value;
            if (productId == null) {
                Logger.info("PurchaseProcessor", "productId is missing in the signed data");
                reportNilReceipts(payloadsInSignedData, isRetry);
                // Without a product ID the transaction cannot be retried, so drop it.
                orphanedDataManager.clearFailedTransaction(signedData);
                return;
            }

            // Reports one forwarding event per purchase before the request, so the success or
            // failure reports below follow it.
            reportForwardedTransactions(purchases, isRetry);

            Logger.debug("PurchaseProcessor", "PURCHASE STATE CHANGED!!!! PRODUCT ID: '" + productId
                    + "' - RECEIPT: '" + receiptStr + "'");

            // The receipt string, not the raw signed data, is what the credit service receives.
            CreditTransactionClient.createTransaction("", productId, receiptStr, analytics,
                    new CreditTransactionClient.CreateTransactionCallback() {
                        // The purchase is acknowledged first, then the caller is told and the
                        // balance refreshed. Only after that is the stored copy cleared, so an
                        // exception thrown before clearing leaves the data for a later retry.
                        @Override
                        public void onTransactionId(final String transactionId) {
                            Logger.info("PurchaseProcessor", "tryToProcess - data stored - acking");
                            acker.ackPurchases(signedData, isRetry, true);

                            Logger.info("PurchaseProcessor", "credit createTransaction successfully " +
                                    "processed, txnId: " + transactionId);
                            if (onComplete != null) {
                                onComplete.onSuccess();
                            }
                            Balance.refresh(analytics);

                            //The transaction is consumed; remove it from storage.
                            orphanedDataManager.clearFailedTransaction(signedData);

                            //Report success to analytics
                            for (final VerifiedPurchaseItem purchaseItem : purchases) {
                                final IBankAnalyticsManager manager = analyticsForPurchase(purchaseItem,
                                        isRetry);
                                if (isRetry) {
                                    manager.reportMobaIap2Ok();
                                } else {
                                    manager.reportMobaForwardedTxnOk();
                                }
                            }
                        }

                        // Both error paths end in reportCreditFailure, with type naming the path
                        // in the log.
                        @Override
                        public void onError(final Error error) {
                            reportCreditFailure(error.getMessage(), "error");
                        }

                        @Override
                        public void onFailure(final JSONObject error) {
                            try {
                                reportCreditFailure(error.getString("error_msg"),
                                        "failure");
                            } catch (JSONException e) {
                                // Without "error_msg" the whole answer stands for the message.
                                Logger.error("PurchaseProcessor", "JSONError: " + e);
                                reportCreditFailure(error.toString(), "failure");
                            }
                        }

                        // The message is compared to bank.errors.invalid_payment ignoring case; a
                        // match ends the purchase as invalid. Any other message is reported per
                        // purchase as a credit failure and triggers onCreditFail. The stored copy
                        // is not cleared in that case, so processOrphanedReceipts can try it
                        // again.
                        private void reportCreditFailure(final String errMsg, final String type) {
                            Logger.error("PurchaseProcessor", "credit createTransaction resulted in " + type
                                    + " : " + errMsg + " - data: " + signedData);
                            if (errMsg.equalsIgnoreCase("bank.errors.invalid_payment")) {
                                Logger.error("PurchaseProcessor",
                                        "credit createTransaction failed with invalid_payment error : "
                                                + errMsg);
                                ackInvalidPurchases(signedData, errMsg);
                            } else {
                                Logger.error("PurchaseProcessor",
                                        "credit createTransaction resulted in error : " + errMsg);
                                for (final VerifiedPurchaseItem purchaseItem : purchases) {
                                    final IBankAnalyticsManager manager = analyticsForPurchase(
                                            purchaseItem, isRetry);
                                    if (isRetry) {
                                        manager.reportMobaIap2Failed(errMsg);
                                    } else {
                                        manager.reportMobaCreditFailed(errMsg);
                                    }
                                }
                                if (onComplete != null) {
                                    onComplete.onCreditFail();
                                }
                            }
                        }

                        /**
                         * Handler for transactions rejected as invalid payments
                         */
                        private void ackInvalidPurchases(final String failedData, final String errMsg) {
                            Logger.error("PurchaseProcessor",
                                    "credit createTransaction resulted in invalid_payment error : "
                                            + errMsg + " - data: " + failedData);
                            // Acknowledges with shouldAck false. Neither onSuccess nor
                            // onCreditFail is called on this path.
                            acker.ackPurchases(failedData, isRetry, false);
                            // The per-purchase reports need non-empty data; the Date is built from
                            // purchaseTime read as milliseconds. The stored copy is cleared either
                            // way.
                            if (failedData != null && failedData.length() != 0) {
                                for (final VerifiedPurchaseItem purchaseItem : purchases) {
                                    final IBankAnalyticsManager manager = analyticsForPurchase(
                                            purchaseItem, isRetry);
                                    manager.reportMobaIabAckInvalid(purchaseItem.getPurchase().orderId,
                                            new Date(purchaseItem.getPurchase().purchaseTime));
                                }
                            }

                            //remove from storage here.
                            orphanedDataManager.clearFailedTransaction(failedData);
                        }
                    });
        } catch (final JSONException e) {
            // A JSONException thrown while building the receipt, or later in this block, is only
            // logged: nothing is acknowledged, reported or cleared.
            Logger.info("PurchaseProcessor", "process credit exception", e);
        }
    }

    /**
     * Report that purchases were forwarded.
     */
    private static void reportForwardedTransactions(final List<VerifiedPurchaseItem> purchases,
            final boolean isRetry) {
        // One report per purchase item, using the retry report when isRetry is set and the
        // first-time report otherwise.
        for (final VerifiedPurchaseItem purchaseItem : purchases) {
            final IBankAnalyticsManager manager = analyticsForPurchase(purchaseItem, isRetry);
            if (isRetry) {
                manager.reportMobaForwardedTxn2();
            } else {
                manager.reportMobaForwardedTxn();
            }
        }
    }

    /** Report receipts that are missing a product ID. */
    private static void reportNilReceipts(final Set<String> payloadsInSignedData, final boolean isRetry) {
        // Adds an empty payload to the caller's set when it is empty, so at least one report is
        // sent. Otherwise one report goes out per distinct payload.
        if (payloadsInSignedData.size() == 0) {
            //report at least once, even without any payload
            payloadsInSignedData.add("");
        }
        for (final String payload : payloadsInSignedData) {
            final IBankAnalyticsManager manager = analyticsForPayload(payload, isRetry);
            if (isRetry) {
                manager.reportMobaNilReceipt3("productId is missing in the signed data");
            } else {
                manager.reportMobaNilReceipt2("productId is missing in the signed data");
            }
        }
    }

    private static IBankAnalyticsManager analyticsForPurchase(final VerifiedPurchaseItem purchaseItem,
            final boolean isRetry) {
        // The purchase's user ID is used as the payload that keys the analytics manager.
        return analyticsForPayload(purchaseItem.getUserId(), isRetry);
    }

    private static IBankAnalyticsManager analyticsForPayload(final String payload,
            final boolean isRetry) {
        // Each call gets a new manager bound to the payload.
        return BankAnalyticsProvider.getInstance().getAnalyticsForPayload(payload, isRetry);
    }

    /**
     * Retries the stored transactions that were not completed.
     */
    public void processOrphanedReceipts() {
        Logger.info("PurchaseProcessor", "retry credit check");

        // Load the unprocessed receipts from storage.
        final ArrayList<FailedTransactionManager.StoredTransaction> ad = orphanedDataManager.loadFailedTransactionList();
        Logger.info("PurchaseProcessor", "retry credit check - num items:" + ad.size());
        // Each stored transaction is retried with a null callback, whether or not it passes
        // verification. The verification result only decides which analytics object records the
        // retry: per verified purchase through the callback, or once through this processor's
        // analytics.
        for (final FailedTransactionManager.StoredTransaction linker : ad) {
            final boolean verified = PurchaseVerifier.verifyAndNotify(linker.signedData,
                    new PurchaseVerifier.PurchaseCallback() {
                        @Override
                        public void onPurchaseVerified(VerifiedPurchase purchase, String payload,
                                BankCreditItem creditItem) {
                            BankAnalyticsProvider.getInstance().getAnalyticsForPayload(payload, true)
                                    .reportMobaRetryTxn2();
                        }
                    });
            if (!verified) {
                analytics.reportMobaRetryTxn2();
            }

            //A null callback marks this as a retry.
            tryToProcess(linker.signedData, linker.signature, null);
        }
    }
}
