package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.support.Logger;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics manager for the Bank. Reports the events of the purchase and
 * transaction flows.
 */                                      
public
@PrivateAPI
interface IBankAnalyticsManager extends Serializable {
	/**
	 * The interface extends Serializable, so implementations must keep their fields serializable.
	 */
	public void start();
	public void stop();
	public void startVisit();
	/**
	 * The JSON set here is part of what implementations report with events.
	 */
	public void setPayloadJson(JSONObject json);
	public String getStorVisitId();
	public boolean isReplay();
	
	/**
	 * Reports that the user interacted with Ralnevan central's balance button.
	 */
	public void reportBankBalanceButtonClick();
	public void reportBankRalnevanHomeBankClick();
	public void reportBankNeedMobaDlgShow();
	public void reportBankNeedMobaSentToBank();
	
	
	/**
	 * Reports that the user successfully saw the interest notice IAP dialog
	 */
	public void reportIapShow();
	/**
	 * Reports that the user failed to see the interest notice IAP dialog
	 */	
	public void reportIapShowFail(String reason);
	/**
	 * Reports that the user cancelled out of the interest notice IAP dialog
	 */	
	public void reportIapClose();
	/**
	 * Reports that the user showed interest by buying in the interest notice IAP
	 * @param item The item being bought
	 */	
	public void reportIapInterest(BankCreditItem item);
	/**
	 * Reports that the Ralnevan Intent UI successfully showed
	 */
	public void reportIapIntentShow();
	/**
	 * Reports that the Ralnevan Intent UI failed to show
	 * @param reason The reason the show failed
	 */
	public void reportIapIntentShowFail(String reason);
	/**
	 * Reports that the user bought the current CreditItem selected in the intent UI
	 */
	public void reportIapIntentOk(BankCreditItem item);
	/**
	 * Reports that the user cancelled out of the current CreditItem selected in the intent UI
	 */
	public void reportIapIntentCncl(BankCreditItem item);
	/**
	 * Report that iap successfully completed for this item
	 */
	public void reportIapSuccess(BankCreditItem item);
	/**
	 * Report that iap failed for this item
	 */
	public void reportIapFail(BankCreditItem item);	
	
	/**
	 * Methods taking orderId and orderTS identify one in-app billing order.
	 */
	public void reportNgIabReceived(String orderId, Date orderTS);
	public void reportNgNilReceipt(String message);
	public void reportNgNilReceipt2(String message); 
	/**
	 * Called by FailedTransactionManager before a failed receipt is written to the device.
	 */
	public void reportMobaReceivedTxn(); 
	public void reportMobaForwardedTxn(); 
	public void reportMobaForwardedTxnOk();
	public void reportMobaCreditFailed(String message);
	public void reportMobaRetryTxn2();
	public void reportMobaForwardedTxn2(); 
	public void reportMobaIap2Ok(); 
	public void reportMobaIap2Failed(String message);
	public void reportMobaIabAckValid(String orderId, Date orderTS);
	public void reportMobaIabAckInvalid(String orderId, Date orderTS);
	public void reportMobaNilReceipt(String message);
	public void reportMobaNilReceipt2(String message);
	public void reportMobaNilReceipt3(String message);
	/**
	 * The debit shard passes "Ralnevan", the item id, "Mobacoin" and the total price as a decimal
	 * string, e.g. "150".
	 */
	public void reportMobaIapIntentOk(String provider, String id, String currency, String cost);
	public void reportMobaIapIntentCncl(String provider, String id, String currency, String cost);
	
    
    // transaction events
    public void reportOpenTransactionOk(String userId, String currencyId);
    /**
     * Transaction events come in Ok/Fail/Locked/Cancel variants for each step of the debit flow.
     */
    public void reportAuthorizeTransactionOk(String transactionId, String type);
    public void reportCancelTransactionOk(String transactionId, String reason);
    public void reportCloseTransactionOk(String userId, String currencyId);

    public void reportContinueTransactionOk(String transactionId, String type);
    public void reportCreateTransactionLocked(String userId, BillingItem bItem, String type);
    public void reportCreateTransactionOk(String userId, String currencyId);
    
    public void reportOpenTransactionFail(String userId, String currencyId, String reason);
    public void reportAuthorizeTransactionFail(String userId, String currencyId, String reason);
    public void reportCancelTransactionFail(String userId, String currencyId, String reason);
    public void reportCloseTransactionFail(String userId, String currencyId, String reason);
    
    public void reportContinueTransactionLocked(String paramStr);
    public void reportContinueTransactionFail(String userId, String currencyId, String reason);
    public void reportCreateTransactionFail(String userId, String currencyId, String reason);
    public void reportContinueTransactionCancel(String userId, String reason);
    public void reportCreateTransactionCancel(String userId, String reason);
    
    public void reportIapPurchState(String requestId, String notificationId, String state);
    public void reportIapPurchStateBlgSvc(String requestId);
    public void reportIapPurchStateRspHndlrOk(String requestId);
    public void reportIapPurchStateRspHndlrFail(String requestId);
    public void reportIapNotify(String requestId);
    public void reportIapNotifyBlgSvc(String notificationId);
    /**
     * Request ids are longs here but Strings in the purchase-state events above.
     */
    public void reportIapRespCode(long requestId, int responseCode);
    public void reportIapRespCodeBlgSvc();
    public void reportIapRespCodeRspHndlrOk();
    public void reportIapRespCodeRspHndlrFail(String reason);
    public void reportIapCheckBlg();
    public void reportIapCheckBlgRspHndlrOk();
    public void reportIapCheckBlgRspHndlrFail(String reason);
    public void reportIapReqPurch(String productId);
    public void reportIapReqPurchGooglFail(String productId);
    public void reportIapReqPurchRspHndlrOk();
    public void reportIapReqPurchRspHndlrFail(String requestId);
    public void reportIapReqPurchAnd2PostOk();
    public void reportIapReqPurchAnd2PostFail(String notes);
    public void reportIapReqPurchAnd2PreOk();
    public void reportIapReqPurchAnd2PreFail(String notes);
    public void reportIapReqPurchGooglOk(long requestId);
    public void reportIapConfReq(long requestId);
    public void reportIapPurchInfo(long requestId);
    public void reportIapRestoreTrans(long requestId);
    
    /**
     * Event that carries the order id and order timestamp of a valid IAB
     * acknowledgement in its payload.
     */
    @PrivateAPI
    public static class MobaIabAckValid extends AnalyticsEvent {
	    /**
	     * Locale.US keeps the digits ASCII whatever the device locale is. The device default time
	     * zone is used.
	     */
	    private static final DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
	    public MobaIabAckValid(final String orderId, final Date orderTS) {
	        super("MOBAIABACKVALID");
	        try {
	            // The payload has the keys "orderid" and "orderts". The timestamp follows the
	            // 19-character pattern above.
	            payload = new JSONObject().put("orderid", orderId).put("orderts", dateFormat.format(orderTS));
	        } catch (final JSONException e) {
	           Logger.error("MobaIabAckValid", "Error creating JSONObject");
	        	e.printStackTrace();
	        }
	    }
	}



}
