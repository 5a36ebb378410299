package com.ralnevan.global.android.bank.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.bank.BankAnalyticsProvider;
import com.ralnevan.global.android.bank.PayloadTranscoder;

import java.util.ArrayList;
import java.util.Set;

/**
 * A {@link BroadcastReceiver} that receives in-app billing Intents from the
 * Android Market application and forwards them to {@link RalnevanBillingService}.
 */
@PublicAPI
public class BillingReceiver extends BroadcastReceiver {

    private static final String TAG = "BillingReceiver";

    /**
     * This is the entry point for all asynchronous Billing messages sent by
     * Market.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	
        Logger.debug(TAG, "onReceive started.");

        String action = intent.getAction();
        // Forwards the signed data and signature to RalnevanBillingService unchanged; verification
        // happens there.
        if (Consts.purchaseStateChangedAction.equals(action)) {
            Logger.debug(TAG, "ACTION_PURCHASE_STATE_CHANGED.");
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(context, signedData, signature);
        } else if (Consts.inAppNotifyAction.equals(action)) {
            Bundle extras = intent.getExtras();        
            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                	Logger.debug(TAG, "Extra[" + key + "] = " + extras.get(key));
                }
            }
            
            String notifyId = intent.getStringExtra(Consts.notificationIdKey);
            // A missing or empty notification id stops here: nothing is reported and the service
            // is not started.
            if (notifyId == null || (notifyId.length() == 0)) {
            	Logger.warn(TAG, "onReceive IN_APP_NOTIFY, but notification_id is blank.");
            	return;
            }
            
            Logger.info(TAG, "notifyId: " + notifyId);
            notify(context, notifyId);
        } else if (Consts.responseCodeAction.equals(action)) {
            Logger.debug(TAG, "ACTION_RESPONSE_CODE.");
            // A missing request_id arrives as -1, and a missing response_code is treated as
            // RESULT_ERROR.
            long requestId = intent.getLongExtra(Consts.requestIdKey, -1);
            int responseCodeIndex = intent.getIntExtra(Consts.responseCodeKey,
                    Consts.ResponseCode.RESULT_ERROR.ordinal());
            checkResponseCode(context, requestId, responseCodeIndex);
        } else {
        	Logger.warn(TAG, "unexpected action: " + action);
        }
        
    }

    /**
     * This is called when we receive a PURCHASE_STATE_CHANGED Intent from
     * Android Market.
     * 
     * @param context The context for the receiver.
     * @param signedData The signed JSON string containing purchase information.
     * @param signature The signature of the signedData string.
     */
    private void purchaseStateChanged(Context context, String signedData, String signature) {
    	
    	Logger.debug(TAG, "purchaseStateChanged: " + signedData);
    	
        Intent intent = new Intent(Consts.purchaseStateChangedAction);
        intent.setClass(context, RalnevanBillingService.class);
        intent.putExtra("inapp_signed_data", signedData);
        intent.putExtra("inapp_signature", signature);
        
        // Purchase states are reported from the receiver before the service starts, separately
        // from the service's own verification.
        reportPurchaseStates(signedData);
        
        context.startService(intent);
    }

    private static void reportPurchaseStates(String signedData) {
    	// With no signed data nothing is reported, but purchaseStateChanged still forwards the
    	// intent.
    	if (signedData == null || signedData.length() == 0) {
    		return;
    	}
    	
    	ArrayList<PurchaseVerifier.VerifiedPurchase> purchases = 
    		new PurchaseVerifier().parseSignedData(signedData);
        
        // A null parse result means there is nothing to report.
        if (purchases == null) {
        	return;
        }
        
        for (PurchaseVerifier.VerifiedPurchase vp : purchases) {
			// Only the first part of the decoded payload selects the analytics manager; the raw
			// encoded payload is what gets reported.
			String payload = 
				new PayloadTranscoder().decodePayload(vp.developerPayload).first;
			
			BankAnalyticsProvider.
				getInstance().
				getAnalyticsForPayload(payload, false).
				reportIapPurchState(vp.orderId, vp.state.toString(), vp.developerPayload);
        }
	}

	/**
     * This is called when we receive an IN_APP_NOTIFY Intent from
     * Android Market.
     * 
     * @param context The context for the receiver.
     * @param notifyId The notifyId to send via the intent.
     */
    private void notify(Context context, String notifyId) {
        Logger.debug(TAG, "notify: " + notifyId);
        Intent intent = new Intent(Consts.getPurchaseInformationAction);
        intent.setClass(context, RalnevanBillingService.class);
        intent.putExtra(Consts.notificationIdKey, notifyId);
        // The notification is reported before the service starts.
        BankAnalyticsProvider.getInstance().getAnalytics(true, false).reportIapNotify(notifyId);
        context.startService(intent);
    }

    /**
     * This is called when we receive a RESPONSE_CODE Intent from
     * Android Market in response to our request.
     * 
     * @param context The context for the receiver.
     * @param requestId The request identifier to send via the intent.
     * @param responseCodeIndex The response code to send via the intent.
     */
    private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
        Logger.debug(TAG, "checkResponseCode: " + requestId);
        Intent intent = new Intent(Consts.responseCodeAction);
        intent.setClass(context, RalnevanBillingService.class);
        intent.putExtra(Consts.requestIdKey, requestId);
        intent.putExtra(Consts.responseCodeKey, responseCodeIndex);
        
        // The response code is passed on as the raw index; the service converts it to a
        // ResponseCode.
        BankAnalyticsProvider.getInstance().getAnalytics(true, false).reportIapRespCode(requestId, responseCodeIndex);
        
        context.startService(intent);
    }
}
