/*
 * Concrete billing service built on BillingService. It picks its binding factory, logs response
 * codes, turns a null restart intent into a stop, hands purchase state broadcasts to
 * ResponseHandler and acknowledges processed orders. The static default factory is read when each
 * instance is constructed, so changing it affects only services created afterwards.
 * sendOrderProcessedAck parses the signed data, reports each order, collects its notification id
 * and sends one confirmation covering them all.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Intent;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.bank.BankAnalyticsProvider;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Billing service that logs billing responses and acknowledges processed orders.
 */
@PublicAPI
public class RalnevanBillingService extends BillingService
        implements OrderAckSender {

    /**
     * Initialized once at class load from Ralnevan.__private and used whenever a constructor
     * receives no factory.
     */
    private static IMarketBillingServiceFactory defaultServiceFactory = 
            Ralnevan.__private.getBillingServiceFactory();
            
    public static IMarketBillingServiceFactory getDefaultServiceFactory() {
    	return defaultServiceFactory;
    }
    
    public static void setDefaultServiceFactory(IMarketBillingServiceFactory serviceFactory) {
    	defaultServiceFactory = serviceFactory;
		Logger.debug("RalnevanBillingService", "Setting defaultServiceFactory to " + serviceFactory);
    }
    
    public RalnevanBillingService(
            IMarketBillingServiceFactory serviceFactory,
            NonceGenerator purchaseVerifier) {
        
        // A null factory falls back to the default that is current at construction time.
        super(serviceFactory == null ? defaultServiceFactory
        		: serviceFactory, purchaseVerifier);
		// Logs the argument as passed, so a null here means the default factory was chosen.
		Logger.debug("RalnevanBillingService", "Constructed with serviceFactory " + serviceFactory + " and defaultServiceFactory " +
				defaultServiceFactory);
        
    }
    
    /**
     * Constructor, using the default serviceFactory and the default PurchaseVerifier.
     */
    public RalnevanBillingService() {
        // The nonce generator comes from Ralnevan.__private.getBillingService().
        super(defaultServiceFactory, Ralnevan.__private.getBillingService());
    }

    @Override
    protected void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        Logger.debug("RalnevanBillingService", "checkResponseCode " + requestId + ": " + responseCode);
        // Fetched before delegating to the superclass; it only gates the logging below.
        BillingRequest sentRequest = getSentRequest(requestId);
        super.checkResponseCode(requestId, responseCode);
        if(sentRequest == null) {
            Logger.debug("RalnevanBillingService", "no request ");
            return;
        }
        
        if(responseCode == Consts.ResponseCode.RESULT_OK) {
            Logger.debug("RalnevanBillingService", "RESULT_OK ");
            return;
        }
        // This string is only logged: RESULT_USER_CANCELED gives "cancelled", and any other non-OK
        // code gives, for example, "failed:RESULT_ITEM_UNAVAILABLE".
        String err = "failed:" + responseCode.toString();
	    if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
		    err = "cancelled";
	    }
	    
	   Logger.debug("RalnevanBillingService", "err: " + err);
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	Logger.info("RalnevanBillingService", "Received start id " + startId + ": " + intent);
        // If the service restarted due to killing a process, null will be passed here.
        if (intent == null) {
		    Logger.warn("RalnevanBillingService", "Stopping self service as null intent was received.");
  	    	// A null intent carries no command to handle, so the service stops instead of calling
  	    	// super.onStart.
  	    	stopSelf();
        }
        else {
        	super.onStart(intent, startId);
        }
    }

    /**
     * Passes a purchase state change to the {@link ResponseHandler}.
     *
     * @param signedData the signed JSON string (signed by the server)
     * @param signature the signature for the signed data
     */
    @Override
    protected void purchaseStateChanged(int startId, String signedData, String signature) {
        Logger.info("RalnevanBillingService", "purchaseStateChanged called back with data: " + signedData);
    	// startId is not used; ResponseHandler parses the data on its own thread, so this method
    	// returns at once.
    	ResponseHandler.handlePurchaseStateChanged(signedData, signature);
    }

    /**
     * Sends an IAB ACK to Market. To do this, it verifies the receipt, and for each one, uses the notificationId to ACK it.
     * */
    public void sendOrderProcessedAck(
            final String signedData, 
            final boolean sendMobaIabAckValidEvents,
            IBankAnalyticsManager analyticsManager, 
            final boolean isRetry) {
        Logger.debug("RalnevanBillingService", "send IAB ACK");
        // Filled by the callback in the order the orders appear in the signed data.
        final List<String> notificationIds = new LinkedList<String>();
        // False means nothing was parsed; the nil-receipt event is reported, but the confirmation
        // below is still sent.
        if(!PurchaseVerifier.verifyAndNotify(signedData, new PurchaseVerifier.PurchaseCallback() {
               @Override
               public void onPurchaseVerified(
                       PurchaseVerifier.VerifiedPurchase p, 
                       String userId, 
                       BankCreditItem creditItem) {
                   // Each order reports to the analytics manager chosen by its decoded user id and
                   // the retry flag.
                   IBankAnalyticsManager m = 
                           BankAnalyticsProvider
                           .getInstance()
                           .getAnalyticsForPayload(userId, isRetry);
                   if(sendMobaIabAckValidEvents) {
                       m.reportMobaIabAckValid(
                               p.orderId, 
                               new Date(p.purchaseTime));
                   }
                   // Added as parsed, so an order without a notificationId contributes a null
                   // entry.
                   notificationIds.add(p.notificationId);
               }
        })) {
            Logger.verbose("RalnevanBillingService", "purchase is null");
            analyticsManager.reportMobaNilReceipt2("purchase is null");
        }
        String[] ids = notificationIds.toArray(new String[notificationIds.size()]);
        Logger.debug("BillingService", "confirm notification");
        // Runs even with an empty id array, passing the caller's analytics manager and the raw
        // signed data.
        new ConfirmNotificationsRequest(analyticsManager, ids, signedData).run();
    }
}
