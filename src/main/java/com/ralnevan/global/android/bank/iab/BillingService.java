package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.bank.BankAnalyticsProvider;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.PayloadTranscoder;
import com.ralnevan.global.android.bank.iab.Consts.ResponseCode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * This is a class that exposes the general interface that is needed to
 * communicate with Android Market's in-app billing service.
 */
public abstract class BillingService extends Service implements ServiceConnection, IBillingService {
    private static final String TAG = "BillingService";

    /**
     * The service connection to the remote MarketBillingService.
     */
    private IMarketBillingService marketService;

    /**
     * Supplies the nonces sent with GET_PURCHASE_INFORMATION and RESTORE_TRANSACTIONS, and takes
     * them back when the send fails.
     */
    protected NonceGenerator purchaseVerifier;
    
    private IMarketBillingServiceFactory serviceFactory;
    
    /**
     * The factory both binds to Market and turns the binder into an IMarketBillingService;
     * bindMarketService dereferences it.
     */
    public BillingService(IMarketBillingServiceFactory factory, NonceGenerator v) {
        Logger.debug(TAG, "BillingService constructed with factory: " + (factory == null ? "null" : factory.getClass().getSimpleName()));
    	this.serviceFactory = factory;
        this.purchaseVerifier = v;
    }
    
    /**
     * Gives this service a base context so getPackageName and unbindService work when it was not
     * started by the system. ContextWrapper allows this only once per instance.
     */
    public void setContext(Context baseContext) {
    	Logger.debug(TAG, "BillingService setContext");
    	this.attachBaseContext(baseContext);
    }
    
    /**
     * Binding is not supported; always returns null.
     */
    public IBinder onBind(Intent i){
    	Logger.debug(TAG, "BillingService onBind");
    	return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.info(TAG, "BillingService started");
        handleCommand(intent, startId);
    }

    /**
     * Handles the billing command carried by the given intent.
     * @param intent the command to handle
     * @param startId an ID unique to the starting request, to be passed to
     *      {@link #stopSelf(int)}
     */
    public void handleCommand(Intent intent, int startId) {
        String action = intent.getAction();
        Logger.info(TAG, "handleCommand() action: " + action);
        if (Consts.getPurchaseInformationAction.equals(action)) {
        	Logger.debug(TAG, "ACTION_GET_PURCHASE_INFORMATION");
        	String notifyId = intent.getStringExtra(Consts.notificationIdKey);
        	// The single notification id is wrapped in an array because the request sends a list;
        	// it may be null if the extra was absent.
        	String[] notifyIds = { notifyId };
        	
        	IBankAnalyticsManager analytics = BankAnalyticsProvider.getInstance().getAnalytics(true, false);
        	analytics.reportIapNotifyBlgSvc(notifyId);
        	
        	Logger.debug(TAG, "getPurchaseInformation.");
            new PurchaseInformationRequest(analytics, startId, notifyIds).run();
        } else if (Consts.purchaseStateChangedAction.equals(action)) {
        	Logger.debug(TAG, "ACTION_PURCHASE_STATE_CHANGED");
            String signedData = intent.getStringExtra("inapp_signed_data");
            final String signature = intent.getStringExtra("inapp_signature");
            // The callback reports analytics once for each purchase the verifier accepts, while
            // purchaseStateChanged below runs whether or not any purchase verified.
            PurchaseVerifier.verifyAndNotify(
            		signedData, 
            		new PurchaseVerifier.PurchaseCallback() {
						public final void onPurchaseVerified(PurchaseVerifier.VerifiedPurchase purchase, String payload, BankCreditItem creditItem) {
			              BankAnalyticsProvider.getInstance().getAnalyticsForPayload(payload, false).reportIapPurchStateBlgSvc(signedData);
						}
            		});

            purchaseStateChanged(startId, signedData, signature);
        } else if (Consts.responseCodeAction.equals(action)) {
        	long requestId = intent.getLongExtra(Consts.requestIdKey, -1);
            
            // This looks up the request only to report analytics and leaves it in sentRequests;
            // checkResponseCode removes it.
            try {
                requestLock.acquireUninterruptibly();
                BillingRequest request = sentRequests.get(requestId);
                if (request != null) {
                	request.analytics.reportIapRespCodeBlgSvc();
                }
            }
            finally {
                // The lock must be released here because checkResponseCode acquires it again, and
                // the single-permit Semaphore is not reentrant.
                requestLock.release();
            }
            
        	int responseCodeIndex = intent.getIntExtra(Consts.responseCodeKey,
                    ResponseCode.RESULT_ERROR.ordinal());
            ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
        	Logger.debug(TAG, "ACTION_RESPONSE_CODE with code "
                + responseCodeIndex + "(" + responseCode + ") for request id " + requestId);
            checkResponseCode(requestId, responseCode);
        }
        Logger.debug(TAG, "handleCommand done");
    }

    /**
     * Binds to the MarketBillingService through the service factory and
     * returns true if the bind succeeded.
     * 
     * @return true if the bind succeeded; false otherwise
     */
    private boolean bindMarketService() {
    	// A SecurityException from binding counts as a failed bind, not a crash.
    	try {
        	Logger.info(TAG, "binding to Market billing service using factory " + this.serviceFactory.getClass().getSimpleName());
        	
        	// True means only that a connection is pending; onServiceConnected later runs the
        	// queued requests.
        	if (this.serviceFactory.bindService(this, this)) {
        		return true;
        	}
        	else {
        	    Logger.error(TAG, "Could not bind to service.");
            }
        }
        catch (SecurityException e) {
            Logger.error(TAG, "Security exception: " + e);
        }
        return false;
    }

    /**
     * The return value says whether the request ran or was queued, not whether billing is
     * supported. That answer goes to ResponseHandler.handleBillingSupported.
     */
    public boolean checkBillingSupported(IBankAnalyticsManager analytics) {
    	Logger.debug(TAG, "Start checkBillingSupported.");
    	return new CheckBillingSupportedRequest(analytics).run();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
    	Logger.debug(TAG, "requestPurchase. developerPayload=" + developerPayload);
    	// The decoded payload picks the analytics manager, but Market receives the original
    	// encoded developerPayload.
    	String payload = new PayloadTranscoder().decodePayload(developerPayload).first;
    	return new RequestPurchaseRequest(BankAnalyticsProvider.getInstance().getAnalyticsForPayload(payload, false), productId, developerPayload).run();
    }

    public boolean restoreTransactions() {
    	Logger.debug(TAG, "restoreTransactions.");
    	// Restores are reported with the replay flag set.
    	return new RestoreTransactionsRequest(BankAnalyticsProvider.getInstance().getAnalytics(true, true)).run();
    }

    /**
     * Listener for the PURCHASE_STATE_CHANGED intent.
     *
     * @param startId an identifier for the invocation instance of this service
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data
     */
    protected abstract void purchaseStateChanged(int startId, String signedData, String signature);

    /**
     * Process the response code from a request and forget the request.
     * 
     * @param requestId the request identifier
     * @param responseCode the response code for the given request
     */
    protected void checkResponseCode(long requestId, ResponseCode responseCode) {
    	
    	// The request is removed even when it is unknown, so each request id gets one response
    	// code. onResponseCode runs with requestLock held. A handler that calls getSentRequest or
    	// checkResponseCode on the same thread would therefore block forever.
    	Logger.debug(TAG, "checkResponseCode: " + requestId);
    	
        try {
            // Find the right BillingRequest.
            requestLock.acquireUninterruptibly();
            BillingRequest request = sentRequests.get(requestId);
            if (request != null) {
            	Logger.debug(TAG, "Checking response code for " + request.getClass().getSimpleName() + ": " + responseCode);
            	request.onResponseCode(responseCode);
            }
            else {
            	Logger.debug(TAG, "Unexpectedly received response code " +  responseCode + " for unknown request " + requestId);
            }
            Logger.debug(TAG, "mSentRequests.remove: " + requestId);
            sentRequests.remove(requestId);
        }
        finally {
            requestLock.release();
        }
    }

    /**
     * Runs any pending requests that are waiting for a connection to the
     * service to be established.
     */
    private void runPendingRequests() {
    	Logger.debug(TAG, "runPendingRequests.");
    	
        // Only requests with a non-negative startId count toward stopping. Requests started with
        // -1 never stop the service. stopSelf(int) stops it only if maxStartId is the latest
        // start.
        int maxStartId = -1;
        
        BillingRequest request;
        // The head is peeked and removed only after it runs, so a request that fails stays first
        // in line for the next connection.
        while ((request = pendingRequests.peek()) != null) {
        	
        	Logger.debug(TAG, "Got request.");
        	
            if (request.runIfConnected()) {
            	Logger.debug(TAG, "runPendingRequests - removing");
                pendingRequests.remove();
                if (maxStartId < request.getStartId()) {
                    maxStartId = request.getStartId();
                }
            } 
            else {
            	// Wait for the service to connect; the request stays in the queue.
            	bindMarketService();
            	return;
            }
        }
        
        Logger.debug(TAG, "runPendingRequests - done");
        
        if (maxStartId >= 0) {
        	Logger.info(TAG, "stopping service, startId: " + maxStartId);
        	stopSelf(maxStartId);
        }
    }

    /**
     * Gets information about the purchases with the given notification IDs.
     */
    final class PurchaseInformationRequest extends BillingRequest {
        /**
         * The nonce is kept so onRemoteException can release the one this send used.
         */
        long nonce;
        final String[] notifyIds;
        
        public PurchaseInformationRequest(IBankAnalyticsManager analytics, int startId,
                String[] notifyIds) {
            super(analytics, startId);
            this.notifyIds = notifyIds;
        }

        @Override
        protected final long sendRequest() throws RemoteException {
            // The nonce is taken before sending and released again only on a RemoteException.
            nonce = purchaseVerifier.nextNonce();
            Bundle request = newRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", nonce);
            request.putStringArray(Consts.notifyIdsKey, notifyIds);
            Bundle response = marketService.sendBillingRequest(request);
            logResponseCode("getPurchaseInformation", response);
            // Without a REQUEST_ID the request gets Consts.invalidRequestId. runIfConnected tracks
            // only ids >= 0.
            long requestId = response.getLong(Consts.requestIdExtraKey, Consts.invalidRequestId);
            analytics.reportIapPurchInfo(requestId);
            return requestId;
        }

        @Override
        protected final void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            purchaseVerifier.releaseNonce(nonce);
        }
    }

    /**
     * Requests transaction information for all managed items.
     */
    public final class RestoreTransactionsRequest extends BillingRequest {
        long nonce;

        public RestoreTransactionsRequest(IBankAnalyticsManager analytics) {
            // startId -1 keeps this request out of runPendingRequests' stopSelf decision.
            super(analytics, -1);
        }

        @Override
        protected final long sendRequest() throws RemoteException {
            nonce = purchaseVerifier.nextNonce();
            Bundle request = newRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", nonce);
            Bundle response = marketService.sendBillingRequest(request);
            logResponseCode("restoreTransactions", response);
            long requestId = response.getLong(Consts.requestIdExtraKey, Consts.invalidRequestId);          
            analytics.reportIapRestoreTrans(requestId);
            return requestId;
        }

        @Override
        protected final void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            purchaseVerifier.releaseNonce(nonce);
        }

        @Override
        protected final void onResponseCode(ResponseCode responseCode) {
            ResponseHandler.handleRestoreResponse(analytics, this, responseCode);
        }
    }

    /**
     * The answer arrives in the response bundle itself, so this returns Consts.invalidRequestId
     * rather than an id to await.
     */
    final class CheckBillingSupportedRequest extends BillingRequest {
        public CheckBillingSupportedRequest(IBankAnalyticsManager analytics) {
            super(analytics, -1);
        }

        @Override
        protected final long sendRequest() throws RemoteException {
            analytics.reportIapCheckBlg();
            Bundle request = newRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = marketService.sendBillingRequest(request);         
            // Bundle.getInt yields 0 when RESPONSE_CODE is absent.
            int responseCode = response.getInt(Consts.responseCodeExtraKey);
            Logger.info(TAG, "CheckBillingSupported response code: " +
                    ResponseCode.valueOf(responseCode));
            boolean billingSupported = (responseCode == ResponseCode.RESULT_OK.ordinal());
            ResponseHandler.handleBillingSupported(analytics, billingSupported);
            return Consts.invalidRequestId;
        }
    }

    /**
     * Requests a purchase for the given item through Android Market.
     * 
     */
    public final class RequestPurchaseRequest extends BillingRequest {
    	
    	public final String itemId;
    	public final String developerPayload;

    	public RequestPurchaseRequest(IBankAnalyticsManager analytics, 
	    		String itemId, 
	    		String developerPayload) {
	        super(analytics, -1);
	        this.itemId = itemId;
	        this.developerPayload = developerPayload;
	        Logger.info(TAG, "RequestPurchase developerPayload=" + this.developerPayload);
	    }

	    @Override
	    protected final long sendRequest() throws RemoteException {
	        Bundle request = newRequestBundle("REQUEST_PURCHASE");
	        request.putString(Consts.itemIdKey, itemId);
	
	        // DEVELOPER_PAYLOAD is left out entirely when null rather than sent empty.
	        if (developerPayload != null) {
	            request.putString(Consts.developerPayloadKey, developerPayload);
	        }
	        
	        Bundle response;
	        
	        Logger.error(TAG, "RequestPurchase:" + request.toString());
	
	        try {
	        	analytics.reportIapReqPurch(itemId);
	        	
				response = marketService.sendBillingRequest(request);
			} catch (NullPointerException e) {
				analytics.reportIapReqPurchGooglFail("Google threw NullPointerException when trying to purchase. Perhaps Market has not been used yet on this phone?");
				Logger.error(TAG, "Google threw NullPointerException when trying to purchase. Perhaps Market has not been used yet on this phone?");
				throw e;
			}
	
	        PendingIntent pendingIntent
	                = response.getParcelable(Consts.purchaseIntentKey);
	        // With no PURCHASE_INTENT, no request id is tracked. runIfConnected still returns
	        // true, so the failure shows only in analytics.
	        if (pendingIntent == null) {
	        	Logger.error(TAG, "Error with requestPurchase");
	        	analytics.reportIapReqPurchGooglFail("pendingIntent was null");
	        	return Consts.invalidRequestId;
	        }
	
	        Intent intent = new Intent();
	        // The empty Intent is handed to ResponseHandler together with the pending intent.
	        ResponseHandler.handlePurchaseIntent(analytics, pendingIntent, intent);
	        long requestId = response.getLong(Consts.requestIdExtraKey, Consts.invalidRequestId);
	        
	        analytics.reportIapReqPurchGooglOk(requestId);
	        
	        return requestId;
	    }

	    @Override
	    protected final void onResponseCode(ResponseCode responseCode) {
	        ResponseHandler.handlePurchaseResponse(analytics, this, responseCode);
	    }
	}

    /**
     * Confirms receipt of purchase state changes for the given
     * notification IDs.
     */
    final class ConfirmNotificationsRequest extends BillingRequest {
        final String[] notifyIds;
        final String developerPayload;
        
        public ConfirmNotificationsRequest(IBankAnalyticsManager analytics, String[] notifyIds, String developerPayload) {
            super(analytics, -1);
            this.notifyIds = notifyIds;
            this.developerPayload = developerPayload;
        }

        @Override
        protected final long sendRequest() throws RemoteException {
            Bundle request = newRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.notifyIdsKey, notifyIds);
            Bundle response = marketService.sendBillingRequest(request);
            logResponseCode("confirmNotifications", response);
            final long requestId = response.getLong(Consts.requestIdExtraKey, Consts.invalidRequestId);
            
            // replay and requestId are final so the anonymous callback can capture them.
            final boolean replay = analytics.isReplay();
            
            // The confirmation is reported once for each purchase the verifier yields from
            // developerPayload.
            PurchaseVerifier.verifyAndNotify(
            		developerPayload, 
            		new PurchaseVerifier.PurchaseCallback() {
                		
						public final void onPurchaseVerified(PurchaseVerifier.VerifiedPurchase purchase, String payload, BankCreditItem creditItem) {
                            BankAnalyticsProvider.getInstance().getAnalyticsForPayload(payload, replay).reportIapConfReq(requestId);
						}
                		
            		});
            
            return requestId;
        }
    }

    protected BillingRequest getSentRequest(long requestId) {
    	Logger.debug(TAG, "getSentRequest.");
        try {
            requestLock.acquireUninterruptibly();
            return sentRequests.get(Long.valueOf(requestId));
        }
        finally {
            requestLock.release();
        }
    }


    /**
     * Implements {@link ServiceConnection#onServiceConnected} to establish a
     * connection to IMarketBillingService and then run any pending
     * requests.
     *
     * @param name the component name of the service that has been connected
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.debug(TAG, "Billing service connected");
        // makeService may return null. runPendingRequests then sees no service, rebinds and leaves
        // the queue intact.
        this.marketService = this.serviceFactory.makeService(service);
        
        if (this.marketService == null) {
        	Logger.info(TAG, "mService is null");
        }
        else {
        	Logger.debug(TAG, "Made service " + this.marketService.getClass().getSimpleName() + " using factory " + this.serviceFactory.getClass().getSimpleName());
        }
        
        this.runPendingRequests();
    }

    /**
     * Implements {@link ServiceConnection#onServiceDisconnected} to handle a
     * disconnection from IMarketBillingService.
     *
     * @param name the component name of the service that has been disconnected
     */
    public void onServiceDisconnected(ComponentName name) {
        Logger.warn(TAG, "Billing service disconnected");
        // With marketService null, the next runIfConnected fails, so requests are queued and a
        // rebind is attempted.
        this.marketService = null;
    }

    /**
     * Disconnects from the Android Market billing service.
     *
     * @see #bindMarketService()
     */    
    public void unbind() {
    	
    	Logger.debug(TAG, "unbind.");
    	
    	try {
    		// unbindService throws IllegalArgumentException when not bound; that is swallowed so
    		// onDestroy works for a service that never bound.
    		unbindService(this);
        	Logger.debug(TAG, "Service was unbinded.");
    	}
        catch (IllegalArgumentException e) {
            return;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbind();
    }
    
    /**
     * Base for one Market call. sendRequest does the IPC, and a non-negative result is recorded in
     * sentRequests until its RESPONSE_CODE arrives.
     */
    abstract class BillingRequest {
        protected long requestId;
        protected IBankAnalyticsManager analytics;
        private final int startId;

        public BillingRequest(IBankAnalyticsManager analytics, int startId) {
            this.startId = startId;
            this.analytics = analytics;
            // analytics must not be null; the constructor dereferences it.
            Logger.debug(TAG, "Got analytics for visit: " + analytics.getStorVisitId());
        }

        /**
         * @return the startId associated with this request
         */
        public int getStartId() {
            return startId;
        }
        
        /**
         * Run the request, starting the connection if necessary.
         * 
         * @return true if the request was executed or queued; false if the
         *     request could not be executed
         */
        public boolean run() {
        	
        	Logger.debug(TAG, "runRequest");
                	
            if (runIfConnected()) {
            	Logger.debug(TAG, "runRequest - connected & run request id: " + requestId);
                return true;
            }
            
            Logger.debug(TAG, "runRequest - binding: " + requestId);
            
            // The request is queued before binding so it is already waiting when
            // onServiceConnected runs. It is dequeued if the bind fails.
            pendingRequests.add(this);
            if (bindMarketService()) {
                // Service is being bound, request is queued
                return true;
            }
            
            pendingRequests.remove(this);
            Logger.error(TAG, "No network connection and No binding market billing service");
            return false;
        }

        /**
         * Try running the request directly if the service is already connected.
         * 
         * @return true if the request ran successfully; false if the service
         *     needs to be connected or if the request failed
         */
        public boolean runIfConnected() {
        	
        	Logger.debug(TAG, "runIfConnected");
        	
            if (marketService != null) {
                try {
                    requestId = sendRequest();

                    Logger.debug(TAG, "request id: " + requestId);
                    
                    // Only non-negative ids are tracked. A repeated id replaces the earlier
                    // request, which then never sees its response code.
                    if (requestId >= 0) {
                        try {
                            requestLock.acquireUninterruptibly();
                            Logger.debug(TAG, "mSentRequests.put: " + requestId + " => " + this.getClass().getSimpleName());
                            BillingRequest oldRequest = sentRequests.put(requestId, this);
                            if (oldRequest != null) {
                            	Logger.error(TAG, "mSentRequests.put overwrote: " + requestId + " => " + oldRequest.getClass().getSimpleName());
                            }
                        }
                        finally {
                            requestLock.release();
                        }
                    }
                    // Reached for any id, so true means the IPC call returned, not that Market
                    // accepted the request.
                    return true;
                }
                catch (RemoteException e) {
                    onRemoteException(e);
                }
            }
            
            Logger.debug(TAG, "Service is not connected.  request id: " + requestId);
            
            return false;
        }

        /**
         * This is called when sendBillingRequest throws a RemoteException.
         */
        protected void onRemoteException(RemoteException e) {
            Logger.warn(TAG, "remote billing service crashed");
            // Clearing the connection makes later requests queue and rebind instead of calling a
            // dead binder.
            marketService = null;
        }

        /**
         * The derived class calls the IMarketBillingService API from this method.
         * 
         * @return the request identifier corresponding to the call to sendBillingRequest
         * @throws RemoteException if there is a problem connecting to the
         *     IMarketBillingService
         */
        protected abstract long sendRequest() throws RemoteException;

        /**
         * The derived class overrides this method to handle Response Codes.
         * 
         * @param responseCode the ResponseCode from the market
         */
        protected void onResponseCode(ResponseCode responseCode) {}       

        protected final Bundle newRequestBundle(String method) {
        	Bundle bundle = new Bundle();
        	bundle.putString(Consts.billingRequestKey, method);
            // Every request declares billing API version 1 and this app's package name.
            bundle.putInt(Consts.apiVersionKey, 1);
            bundle.putString(Consts.packageNameKey, BillingService.this.getPackageName());
            return bundle;
        }
        
        protected final void logResponseCode(String method, Bundle response) {
            // A missing RESPONSE_CODE reads as 0.
            ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.responseCodeExtraKey));
            Logger.info(TAG, method + " received " + responseCode.toString());
        }
    }

    /**
     * Requests that are pending because the service hasn't been connected yet.
     */
    private LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

    /**
     * Both requestLock and sentRequests are static. They are shared by every BillingService
     * instance in the process, so a RESPONSE_CODE can still be matched to a request sent by an
     * earlier instance. The lock has one permit and is not reentrant. pendingRequests is per
     * instance and is not guarded by it.
     */
    private static Semaphore requestLock = new Semaphore(1);

    /**
     * The requests that have been sent to the MarketBillingService
     * and are awaiting RESPONSE_CODE IPC messages.  Access is guarded by
     * requestLock.
     */
    private static HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();
}
