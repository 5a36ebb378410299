/*
 * Static hub that routes billing results from the service to the single registered purchase
 * observer. Each handler either reports an Ok analytics event and calls the observer, or reports a
 * Fail event with "UI is not running" when none is registered, so results that arrive with no
 * observer are dropped after reporting. Purchase state changes are parsed on a new thread under
 * the class lock: first to report per-order analytics, then through the observer's
 * verifyAndDispatch, which posts to its handler.
 */
package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.bank.BankAnalyticsProvider;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * Dispatches billing responses to the registered purchase observer.
 *
 */
public class ResponseHandler {
    /**
     * Holds at most one observer; null means nothing is registered.
     */
    private static PurchaseObserverBase observer;

    /**
     * Registers an observer that tracks the state of purchases.
     * @param o the observer
     */
    public synchronized static void registerObserver(PurchaseObserverBase o) {
    	Logger.info("ResponseHandler", "register observer");
        // Replaces any earlier observer rather than adding to a list.
        observer = o;
    }

    /**
     * Unregisters an observer.
     */
    public synchronized static void unregisterObserver() {
    	Logger.info("ResponseHandler", "unregister observer");
    	observer = null;
    }

    /**
     * Notifies the purchase observer whether in-app billing is supported.
     * @param analyticsManager the analytics manager to report events to
     * @param supported true if in-app billing is supported.
     */
    public static void handleBillingSupported(IBankAnalyticsManager analyticsManager,
    		boolean supported) {
        // The Ok event is reported before the observer runs, so it is logged even if the callback
        // throws.
        if (observer != null) {
        	analyticsManager.reportIapCheckBlgRspHndlrOk();
            observer.onBillingSupported(supported);
        } else {
        	analyticsManager.reportIapCheckBlgRspHndlrFail("UI is not running");
        }
    }

    /**
     * Passes the purchase intent to the purchase observer, which starts it.
     * @param analyticsManager used for reporting analytics for the request
     * @param purchaseIntent the PendingIntent used to initiate purchase
     * @param intent the purchase intent
     */
    public static void handlePurchaseIntent(IBankAnalyticsManager analyticsManager,
            PendingIntent purchaseIntent, Intent intent) {
        if (observer != null) {
            analyticsManager.reportIapReqPurchRspHndlrOk();
            // The request's analytics manager is passed along so the observer reports start
            // outcomes against the same request.
            observer.startPurchaseIntent(purchaseIntent, intent, analyticsManager);
        } else {
        	analyticsManager.reportIapReqPurchRspHndlrFail("UI is not running");
        	Logger.debug("ResponseHandler", "UI is not running");
        }
    }

    /**
     * Notifies the purchase observer of a purchase response code.
     * @param analyticsManager the analytics manager
     * @param request the purchase request
     * @param responseCode the purchase response code
     */
    public static void handlePurchaseResponse(
            IBankAnalyticsManager analyticsManager, 
            BillingService.RequestPurchaseRequest request, 
            Consts.ResponseCode responseCode) {
        if (observer != null) {
        	analyticsManager.reportIapRespCodeRspHndlrOk();
            observer.onPurchaseResult(request, responseCode);
        } else {
            // No observer is registered, so only the failure is reported.
        	analyticsManager.reportIapRespCodeRspHndlrFail("UI is not running");
        }
    }

    /**
     * Notifies the purchase observer of a transaction restore response code.
     * @param analyticsManager the analytics manager
     * @param request the restore transactions request
     * @param responseCode the response code
     */
    public static void handleRestoreResponse(IBankAnalyticsManager analyticsManager,
        BillingService.RestoreTransactionsRequest request, Consts.ResponseCode responseCode) {
        if (observer != null) {
        	analyticsManager.reportIapRespCodeRspHndlrOk();
            observer.onRestoreResult(request, responseCode);
        } else {
            // No observer is registered, so only the failure is reported.
        	analyticsManager.reportIapRespCodeRspHndlrFail("UI is not running");
        }
    }

    /**
     * Notifies the purchase observer of a purchase state change.
     * @param signedData the signed JSON string (signed by the server)
     * @param signature the signature for the signed data
     */
    public static void handlePurchaseStateChanged(final String signedData,
        final String signature) {
        // Processed on a separate thread.
    	Logger.debug("ResponseHandler", "handlePurchaseStateChanged");
    	
    	(new Thread(new Runnable() {
    		
    		// Each call starts its own thread, so the caller returns before parsing; concurrent
    		// calls run one at a time through the lock below, in no fixed order.
    		public void run() {
		        // Static synchronized methods also lock ResponseHandler.class, so the observer
		        // cannot be registered or unregistered while this block runs.
		        synchronized (ResponseHandler.class) {
					PurchaseVerifier.verifyAndNotify(signedData, new PurchaseVerifier.PurchaseCallback() {
						@Override
						public void onPurchaseVerified(
								PurchaseVerifier.VerifiedPurchase purchase,
								String userId, BankCreditItem item) {
							// The retry flag is always false here, unlike sendOrderProcessedAck,
							// which passes its caller's value.
							IBankAnalyticsManager analytics = BankAnalyticsProvider.getInstance().getAnalyticsForPayload(
									userId,
									 // always pass false
									false); 
							// Reported once per parsed order, so data with no orders reports
							// nothing.
							if (observer != null) {
								analytics.reportIapPurchStateRspHndlrOk(signedData);
							} else {
								analytics.reportIapPurchStateRspHndlrFail("sPurchaseObserver is null");
			            		Logger.error("ResponseHandler", "sPurchaseObserver is null");
			                }
						}
					});
	
					// Without an observer, the state change goes no further than analytics; with
					// one, the data is parsed a second time inside verifyAndDispatch.
					if (observer != null) {
						observer.verifyAndDispatch(signedData, signature);
					}
		        }
    		}
        })).start();
    }
}
