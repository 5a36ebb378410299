/*
 * Base class for objects that receive billing callbacks from ResponseHandler and act on the
 * device. It starts the Market purchase PendingIntent, preferring the context's startIntentSender
 * (found by reflection at construction) and falling back to PendingIntent.send, and reports each
 * path to analytics. For purchase state changes it parses the signed data to report each order,
 * then posts onPurchaseStateChanged to the given Handler so that subclasses receive it on that
 * handler's thread. Only the argument array changes after construction.
 */
package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * Listens to billing support, purchase and restore transaction responses
 * dispatched by the {@link ResponseHandler}. Subclasses implement what to
 * do with those responses.
 */
public abstract class PurchaseObserverBase {

    private final Context context;
    /**
     * Every onPurchaseStateChanged call is posted through this handler, whatever the parse result.
     */
    private final Handler handler;

    /**
     * Null when the lookup failed, which selects the PendingIntent.send branch in
     * startPurchaseIntent.
     */
    private Method startIntentSenderMethod;
    /**
     * Argument array reused by each invoke; its five slots follow startIntentSenderParamTypes.
     */
    private Object[] intentArgs = new Object[5];

    /**
     * Must match startIntentSender(IntentSender, Intent, int flagsMask, int flagsValues, int
     * extraFlags) exactly, or getMethod throws NoSuchMethodException.
     */
    private static final Class[] startIntentSenderParamTypes =
        { IntentSender.class, Intent.class, int.class, int.class, int.class };

    /**
     * Package-private, observer-level manager for intent-shown and receipt events; per-request
     * outcomes go to the caller's manager instead.
     */
    IBankAnalyticsManager analyticsManager;
    
    /**
     * Constructor
     *
     * @param context The context associated with this observer.
     * @param handler The handler used to post changes back to the UI thread.
     */
    public PurchaseObserverBase(Context context, IBankAnalyticsManager analyticsManager, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.analyticsManager = analyticsManager;
        // Must run after context is assigned, because the lookup uses the context's runtime class.
        initCompatibilityLayer();
    }

    /**
     * Looks up the context's startIntentSender method, which is missing
     * on older platforms; it stays null when it can't be found.
     */
    private void initCompatibilityLayer() {
        try {
            startIntentSenderMethod = context.getClass().getMethod(
                    "startIntentSender", startIntentSenderParamTypes);
        } catch (SecurityException e) {
            // A security manager that refuses reflection is treated the same as a missing method.
            startIntentSenderMethod = null;
        } catch (NoSuchMethodException e) {
            // Fall back to PendingIntent.send when starting the purchase intent.
            startIntentSenderMethod = null;
        }
    }

    /**
     * This is called from the {@link ResponseHandler} when the result
     * of checking for in-app billing support is known.
     * @param supported true if in-app billing is supported
     */
    abstract public void onBillingSupported(boolean supported);

    /**
     * This is called from the {@link ResponseHandler} when the result
     * of a purchase request is known.
     * @param request contains the description of the purchase request
     * @param responseCode the response code from Android Market
     */
    abstract public void onPurchaseResult(BillingService.RequestPurchaseRequest request,
            Consts.ResponseCode responseCode);

    /**
     * This is called from the {@link ResponseHandler} when a list of
     * previous transactions is known.
     * @param request contains the description of the restore transactions request
     * @param responseCode the response code from Android Market
     */
    abstract public void onRestoreResult(BillingService.RestoreTransactionsRequest request,
            Consts.ResponseCode responseCode);

    /**
     * This is called on the handler's thread after a purchase state change
     * has been received.
     * @param signedData the signed JSON string (signed by the server)
     * @param signature the signature for the signed data
     */
    abstract public void onPurchaseStateChanged(String signedData, String signature);

    /**
     * This is how Android Market starts a purchase for an item. The client sends
     * a request to Android Market, which returns a PendingIntent. Using this
     * method, we start the PendingIntent and the user completes the purchase.
     * @param pendingIntent the PendingIntent to start
     * @param intent the intent to fill in when starting the PendingIntent
     * @param callingAnalyticsManager the analytics manager of the request
     */
    final void startPurchaseIntent(PendingIntent pendingIntent, Intent intent, IBankAnalyticsManager callingAnalyticsManager) {
    	// Recorded on the observer's own manager before either branch, so it is counted even when
    	// starting fails.
    	analyticsManager.reportIapIntentShow();
        if (startIntentSenderMethod != null) {
        	// The Ok event is reported before invoking, so a failed start reports both this event
        	// and the Fail event below.
        	callingAnalyticsManager.reportIapReqPurchAnd2PostOk();
            try {
                intentArgs[0] = pendingIntent.getIntentSender();
                intentArgs[1] = intent;
                // A zero flags mask, zero flag values and zero extra flags leave the fill-in
                // intent's flags unchanged.
                intentArgs[2] = 0;
                intentArgs[3] = 0;
                intentArgs[4] = 0;
                // Reflection wraps errors, so the broad catch covers both access failures and
                // exceptions thrown by startIntentSender itself.
                startIntentSenderMethod.invoke(context, intentArgs);
            } catch (Exception e) {
            	callingAnalyticsManager.reportIapReqPurchAnd2PostFail(e.getMessage());
                Logger.info("PurchaseObserver", "error starting activity", e);
            }
        } else {
            // This is on an older system that doesn't support startIntentSender,
            // so fall back to the original Android Market method of starting an
            // intent.
            callingAnalyticsManager.reportIapReqPurchAnd2PreOk();
            try {
                // Uses request code 0; the intent is merged into the PendingIntent as fill-in
                // data.
                pendingIntent.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
            	callingAnalyticsManager.reportIapReqPurchAnd2PreFail(e.getMessage());
                Logger.info("PurchaseObserver", "error starting activity", e);
            }
        }
    }
    
    /**
     * Parses the signed data, reports each order, and dispatches the state change to the handler's thread.
     * @param signedData the signed JSON string
     * @param signature the signature for the signed data
     */
    final void verifyAndDispatch(final String signedData, final String signature) {
    	// Null or empty data only produces a nil-receipt event; the handler post below still
    	// happens.
    	if(signedData == null || signedData.length() == 0) {
            analyticsManager.reportMobaNilReceipt(
                    (signedData == null 
                    ? "Signed data is null" 
                    : "Signed data is empty"));
    	}
    	else {
            // The return value is ignored: malformed data yields no per-order events but still
            // reaches the subclass.
            PurchaseVerifier.verifyAndNotify(signedData, new PurchaseVerifier.PurchaseCallback() {
                public void onPurchaseVerified(PurchaseVerifier.VerifiedPurchase purchase, String userId, BankCreditItem item) {
                    // purchaseTime is in milliseconds since the epoch, which is what
                    // java.util.Date expects.
                    analyticsManager.reportNgIabReceived(purchase.orderId, new Date(purchase.purchaseTime));
                }
            });
    	}
    	// When called from ResponseHandler this method runs on its worker thread, so posting moves
    	// the subclass callback onto the handler's thread.
    	handler.post(new Runnable() {
            public void run() {
                onPurchaseStateChanged(signedData, signature);
            }
        });
    }
}
