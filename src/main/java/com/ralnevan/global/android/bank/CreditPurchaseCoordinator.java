/*
 * Coordinates in-app credit purchases. After a confirmation dialog, it encodes the visit id and
 * item into a developer payload and asks the market billing service to start the purchase. The
 * market's later callbacks arrive at an inner observer and are routed to the caller's
 * PurchaseCallback. The billing service exists only while bound, and a reference count lets nested
 * bind and unbind pairs share one service. Purchase state changes are first recorded with the
 * failed-transaction manager and then handed to the purchase processor, which receives this
 * coordinator as its acker. Only one purchase callback is held at a time.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.ralnevan.global.android.DialogProviderHolder;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.support.Pair;
import com.ralnevan.global.android.bank.iab.BillingService;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.RalnevanBillingService;
import com.ralnevan.global.android.bank.iab.RalnevanPurchaseObserver;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Class managing in-app purchases.
 */
public class CreditPurchaseCoordinator implements ICreditPurchaseCoordinator, PurchaseProcessor.PurchaseAcker {
    private static final long serialVersionUID = -2527319134651997967L;
    static String TAG = "CreditPurchaseCoordinator";

    private RalnevanBillingService billingService = null;
    private IMarketBillingServiceFactory serviceFactory = null;
    /**
     * Kept so that later binds can hand it to the billing service; transient excludes it from Java
     * serialization.
     */
    private transient Context context = null;
    protected PurchaseProcessor purchaseProcessor;
    protected FailedTransactionManager orphanedDataManager;
    /**
     * Written by the observer's onBillingSupported, which follows the checkBillingSupported call
     * made on the first bind; false until then.
     */
    private boolean billingSupported;
    private PayloadTranscoder payloadTranscoder;
    private IBankAnalyticsManager analytics;

    // We need to keep track of how many times we've been bound so we know when to unbind
    private int bindCount = 0;
    /**
     * Guards bindCount and billingService in every bind and unbind method.
     */
    private Object bindLock = new Object();

    /**
     * Created at construction and registered with the response handler; the market results for
     * this coordinator arrive here.
     */
    private BillingObserver purchaseObserver;


    /**
     * Creates a new CreditPurchaseCoordinator
     * 
     * @param context
     *            - The context to bind the Billing service to
     * @param responseHandler
     *            - The PurchaseObserver responseHandler object. This must not be null.
     * @param analyticsManager
     *            - The analyticsManager object.
     * @param serviceFactory
     *            - The factory to build billing services.
     */
    public CreditPurchaseCoordinator(Activity context, IResponseHandler responseHandler,
            IBankAnalyticsManager analyticsManager, IMarketBillingServiceFactory serviceFactory) {
        Logger.debug(TAG, "CreditPurchaseCoordinator storeVistsID="
                + analyticsManager.getStorVisitId() + ", factory=" + this.serviceFactory);

        initServices(context, analyticsManager, serviceFactory);
        // Registration is posted to the activity's UI thread, and this constructor waits for it.
        // It can therefore be called from a background thread, while the observer's Handler is
        // still created on the UI thread.
        initOnUiThread(context, responseHandler, analyticsManager);

    }

    protected CreditPurchaseCoordinator(Context context, IResponseHandler responseHandler,
            IBankAnalyticsManager analyticsManager, IMarketBillingServiceFactory serviceFactory) {
        Logger.debug(TAG, "CreditPurchaseCoordinator storeVistsID="
                + analyticsManager.getStorVisitId() + ", factory=" + this.serviceFactory);

        initServices(context, analyticsManager, serviceFactory);
        // Registers on the calling thread, where the observer's no-argument Handler attaches to
        // that thread's Looper, so the calling thread must have one.
        registerObserver(context, responseHandler, analyticsManager);
    }


    private void initServices(Context context, IBankAnalyticsManager analyticsManager,
            IMarketBillingServiceFactory serviceFactory) {
        this.context = context;
        this.analytics = analyticsManager;
        this.serviceFactory = serviceFactory;
        this.orphanedDataManager = new FailedTransactionManager(context);
        this.purchaseProcessor = new PurchaseProcessor(orphanedDataManager, analyticsManager,
                this);
        payloadTranscoder = new PayloadTranscoder();

    }

    public static CreditPurchaseCoordinator createFromUIThread(Context context,
            IResponseHandler responseHandler, IBankAnalyticsManager analyticsManager,
            IMarketBillingServiceFactory serviceFactory) {
        return new CreditPurchaseCoordinator(context, responseHandler, analyticsManager,
                serviceFactory);
    }

    /**
     * The semaphore starts with one permit, which is taken right away, so the second acquire
     * blocks until the UI runnable releases it after registering. If this runs on the UI thread
     * itself, runOnUiThread executes the runnable immediately, and the permit is already back
     * before the wait.
     */
    private void initOnUiThread(Activity activity, IResponseHandler responseHandler,
            IBankAnalyticsManager analyticsManager) {

        final Semaphore mutex = new Semaphore(1, false /* non-fair */);
        try {
            mutex.acquire();
        } catch (InterruptedException e) {}

        activity.runOnUiThread(new Runnable() {
            public void run() {
                registerObserver(activity, responseHandler, analyticsManager);
                mutex.release();
            }
        });
        // Block until the observer has been registered on the UI thread
        boolean acquired = false;
        // Interrupts are swallowed and the acquire retried, so an interrupt does not end the wait
        // early.
        while (!acquired) {
            try {
                mutex.acquire();
                acquired = true;
            } catch (InterruptedException e) {}
        }
    }

    private void registerObserver(Context context, IResponseHandler responseHandler,
            IBankAnalyticsManager analyticsManager) {
        purchaseObserver = new BillingObserver(context, analyticsManager, new Handler());
        responseHandler.register(purchaseObserver);
        Logger.debug(TAG, "purchaseObserver registered");
    }

    /**
     * Only the first bind in a nested series creates the service and starts the billing-supported
     * check. Later binds just raise the count, so any factory or service they pass is ignored
     * while a service is bound. This variant uses the factory given at construction.
     */
    public void bindToBillingService() {
        synchronized (bindLock) {
            if (++bindCount == 1) {
                Logger.info(TAG, "Binding to billing service with factory " + serviceFactory);
                billingService = new RalnevanBillingService(serviceFactory,
                        Ralnevan.__private.getBillingService());
                billingService.setContext(context);
                billingService.checkBillingSupported(analytics);
            }
        }
    }

    /**
     * Installs a ready-made service instead of building one, under the same counting rule.
     */
    public void bindToBillingService(RalnevanBillingService service) {
        synchronized (bindLock) {
            if (++bindCount == 1) {
                billingService = service;
                billingService.setContext(context);
                billingService.checkBillingSupported(analytics);
            }
        }
    }

    /**
     * The parameter shadows the field, so the stored factory stays unchanged and this factory is
     * used only for the service built here.
     */
    public void bindToBillingService(final IMarketBillingServiceFactory serviceFactory) {
        synchronized (bindLock) {
            if (++bindCount == 1) {
                billingService = new RalnevanBillingService(serviceFactory,
                        Ralnevan.__private.getBillingService());
                billingService.setContext(context);
                billingService.checkBillingSupported(analytics);
            }
        }
    }

    /**
     * The service is unbound and dropped only when the count returns to zero, so each bind must be
     * matched by exactly one unbind.
     */
    public void unbindFromBillingService() {
        synchronized (bindLock) {
            if (--bindCount == 0) {
                billingService.unbind();
                billingService = null;
            }
        }
    }

    @Override
    public void purchaseItem(final Context context, final BankCreditItem item,
            final ICreditPurchaseCoordinator.PurchaseCallback onComplete) {
        // Asks the user to confirm first. Only OK starts the market purchase; Cancel reports
        // onCancel without contacting the market.
        String title = context
                .getString(Ralnevan.__private.getResourceId("purchase_coin_confirm"));

        // The "__quantity__" and "__price__" placeholders in the message template are replaced
        // with the item's credit value and display price, for example "100" and "$4.00".
        String message = context
                .getString(Ralnevan.__private.getResourceId("purchase_coin_message"))
                .replace("__quantity__", item.getValue())
                .replace(
                        "__price__", item.getPrice());

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(TAG, "onClick");

                // Process the purchase now
                Logger.debug(TAG, "onPurchaseItem storVisitId="
                        + analytics.getStorVisitId());
                // The payload carries the visit id and the item, so onPurchaseResult can decode
                // the item back out of the request for analytics.
                JSONObject payload = payloadTranscoder.makePayload(
                        analytics.getStorVisitId(),
                        item);

                // Each market outcome is translated for the caller. Errors and credit failures
                // become Error objects with distinct ErrorMap codes, while success and cancel pass
                // straight through.
                invokeIAB(item.getSku(), payload.toString(), new PurchaseCallback() {

                    @Override
                    public void onSuccess() {
                        Logger.info(TAG, "invokeIAB called onSuccess");
                        onComplete.onSuccess();
                    }

                    @Override
                    public void onError() {
                        Logger.error(TAG, "invokeIAB called onError");
                        onComplete.onError(new Error(ErrorMap.BANK_ERROR_PURCHASE_FAIL));
                    }

                    @Override
                    public void onCreditFail() {
                        Logger.error(TAG, "invokeIAB called onCreditFail");
                        onComplete.onError(new Error(ErrorMap.BANK_ERROR_CREDIT_FAIL));
                    }

                    @Override
                    public void onCancel() {
                        Logger.info(TAG, "invokeIAB called onCancel");
                        onComplete.onCancel();
                    }

                });
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onComplete.onCancel();
            }
        };
        DialogProviderHolder
                .getProvider()
                .showAlertDialog(
                        context,
                        title,
                        message,
                        context.getString(Ralnevan.__private.getResourceId("ok")),
                        context.getString(Ralnevan.__private.getResourceId("cancel")),
                        okListener,
                        cancelListener);
    }

    /**
     * Checks if in-app billing is supported.
     * 
     * @return true if in-app billing is supported on this device, false otherwise.
     */
    public boolean isBillingSupported() {
        return billingSupported;
    }

    /**
     * Holds only the latest purchase's callback. A new invokeIAB replaces it, and it is not
     * cleared after a result, so observer results go to whichever purchase was started last.
     */
    private PurchaseCallback onIABComplete;

    public void invokeIAB(String itemSKU, String developerPayload,
            PurchaseCallback onComplete) {
        onIABComplete = onComplete;
        Logger.debug(TAG, "request purchase = " + itemSKU
                + " developerPayload="
                + developerPayload + " onComplete=" + onComplete);

        // billingService is null when nothing is bound, and the resulting NullPointerException is
        // reported as a "MARKET_TERMS" show failure. Any other exception is reported with its
        // message, and both paths call onError at once.
        try {
            billingService.requestPurchase(itemSKU, developerPayload);
        } catch (NullPointerException ex) {
            analytics.reportIapIntentShowFail("MARKET_TERMS");
            ex.printStackTrace();
            onComplete.onError();
        } catch (Exception ex) {
            analytics.reportIapIntentShowFail("EXCEPTION: " + ex.getMessage());
            ex.printStackTrace();
            onComplete.onError();
        }
    }

    /**
     * Lets observer results that arrive before any purchase was started in this instance run
     * against a no-op callback instead of a null one.
     */
    private PurchaseCallback getCallbackOrEmpty() {
        if (onIABComplete == null) {
            Logger.debug(TAG, "Making empty onComplete");
            return new PurchaseCallback() {

                @Override
                public void onSuccess() {}

                @Override
                public void onCancel() {}

                @Override
                public void onError() {}

                @Override
                public void onCreditFail() {}

            };
        }
        return onIABComplete;
    }

    public void checkOrphanedReceipt() {
        purchaseProcessor.processOrphanedReceipts();
    }
    
    /**
     * Acks the purchase with the given signed data.
     */
    public void ackPurchases(String signedData, boolean isRetry, boolean sendAckValids) {
        Logger.error(TAG, "BillingService: "+billingService+ ", acking "+signedData+", analytics: "+analytics);
        // Binding around the ack makes sure a service exists even when no outer bind is active. If
        // one is, the count just rises and falls back without recreating the service.
        bindToBillingService();
        billingService.sendOrderProcessedAck(signedData, sendAckValids, analytics, isRetry);
        unbindFromBillingService();
    }

    /**
     * Receives the callbacks of the market billing service.
     */
    private final class BillingObserver extends RalnevanPurchaseObserver {

        public BillingObserver(Context context, IBankAnalyticsManager analytics, Handler handler) {
            super(context, analytics, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Logger.debug(TAG, "onBillingSupported" + supported);
            // isBillingSupported returns this stored value.
            billingSupported = supported;
        }

        @Override
        public void onPurchaseResult(BillingService.RequestPurchaseRequest request,
                Consts.ResponseCode responseCode) {
            Logger.debug(TAG, "onRequestPurchaseResponse: " + responseCode.toString());

            // A successful request only reports the intent, and no callback is invoked here. The
            // purchase outcome reaches the caller later, through onPurchaseStateChanged and the
            // processor.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                final Pair iapData = payloadTranscoder.decodePayload(request.developerPayload);
                analytics.reportIapIntentOk((BankCreditItem) iapData.second);
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                final Pair iapData = payloadTranscoder.decodePayload(request.developerPayload);
                analytics.reportIapIntentCncl((BankCreditItem) iapData.second);
                getCallbackOrEmpty().onCancel();
            } else {
                // Any other response code is reported with its name and sent to onError.
                analytics.reportIapIntentShowFail("Response code: " + responseCode.toString());
                getCallbackOrEmpty().onError();
            }
        }

        @Override
        public void onRestoreResult(BillingService.RestoreTransactionsRequest request,
                Consts.ResponseCode responseCode) {
            Logger.debug(TAG, "onRestoreTransactionsResponse request" + request.toString());
            Logger.debug(TAG, "onRestoreTransactionsResponse response" + responseCode.toString());
        }

        @Override
        public void onPurchaseStateChanged(final String signedData, final String signature) {
            Logger.debug(TAG, "onPurchaseStateChanged " + signedData + ":"
                    + signature);
            // Bound for the duration of handling, so billingService is available while the
            // processor runs.
            bindToBillingService();
            handlePurchaseStateChange(signedData, signature);
            unbindFromBillingService();
        }


        private void handlePurchaseStateChange(final String signedData, final String signature) {
            Logger.debug(TAG, "handlePurchaseStateChange ");
            // The receipt is stored before processing starts, so it is already recorded whatever
            // tryToProcess does.
            orphanedDataManager.storeFailedTransaction(signedData, signature, analytics);
            Logger.debug(TAG, "handlePurchaseStateChange - acked - processing");
            purchaseProcessor.tryToProcess(signedData, signature,
                    getCallbackOrEmpty());
            Logger.debug(TAG, "handlePurchaseStateChange - processed");
        }
    }


    /**
     * The four outcomes a market purchase can end in; purchaseItem maps onError and onCreditFail
     * to separate error codes for its own caller.
     */
    public interface PurchaseCallback {
        public void onSuccess();

        public void onCancel();

        public void onError();

        public void onCreditFail();
    }

}
