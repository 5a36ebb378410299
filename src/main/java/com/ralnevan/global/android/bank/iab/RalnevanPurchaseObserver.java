/*
 * Purchase observer that only logs what ResponseHandler reports about billing support, purchase
 * requests and restore requests, and leaves onPurchaseStateChanged abstract. A subclass supplies
 * that method, which PurchaseObserverBase runs on the constructor's handler thread after each
 * purchase state change.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.os.Handler;

import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * A purchase observer that logs purchase and restore transaction responses.
 * Subclasses should implement what to do with purchase state changes.
 */
public abstract class RalnevanPurchaseObserver extends PurchaseObserverBase {

    /**
     * Constructor
     *
     * @param context The context associated with this observer.
     * @param handler The handler used to post changes back to the UI thread.
     */
    public RalnevanPurchaseObserver(Context context, IBankAnalyticsManager analyticsManager, Handler handler) {
        // The context, analytics manager and handler go straight to the base class, which also
        // looks up startIntentSender on that context.
        super(context, analyticsManager, handler);
    }

    /**
     * This is called when the billing service reports whether in-app billing
     * is supported.
     */
    @Override
    public void onBillingSupported(boolean supported) {
        // No state is kept; whether billing is supported is only logged.
        Logger.info("RalnevanPurchaseObserver", "onBillingSupported:" + (supported ? "true" : "false"));
    }

    /**
     * This is called when the billing service responds with the status
     * of the purchase intent.
     */
    @Override
    public void onPurchaseResult(BillingService.RequestPurchaseRequest request, Consts.ResponseCode responseCode) {
    	// request must be non-null, since its itemId is read before the code is checked.
    	Logger.info("RalnevanPurchaseObserver", request.itemId + ": " + responseCode);
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
        	Logger.info("RalnevanPurchaseObserver", "purchase was successfully sent to server:" + request.itemId);
        }
        else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
        	Logger.info("RalnevanPurchaseObserver", "user canceled purchase:" + request.itemId);
        }
        else {
        	// Every code other than OK and user cancel, including RESULT_ERROR, is logged as a
        	// failure.
        	Logger.error("RalnevanPurchaseObserver", "purchase failed:" + request.itemId);
        }
    }

    /**
     * This is called when the billing service responds to a restore
     * transactions request.
     */
    @Override
    public void onRestoreResult(BillingService.RestoreTransactionsRequest request, Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
        	// Success is logged at warn level, like the error case; no state changes either way.
        	Logger.warn("RalnevanPurchaseObserver", "completed RestoreTransactions request");
            // Nothing to do here.
        } else {
        	Logger.warn("RalnevanPurchaseObserver", "RestoreTransactions error: " + responseCode);
        }
    }
}
