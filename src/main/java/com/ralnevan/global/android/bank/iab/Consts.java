/*
 * Holds the shared constants of the in-app billing code: integer-to-enum decoding for the response
 * codes and purchase states that Android Market returns, the intent actions and extra keys used by
 * the billing service and its broadcasts, and a few flags. Everything is static and read directly
 * by the billing classes, and nothing is instantiated.
 */
package com.ralnevan.global.android.bank.iab;

import com.ralnevan.annotations.proguard.PrivateAPI;

@PrivateAPI
public class Consts {
    /**
     * Codes are decoded by position, so the declaration order must match the integers Market
     * sends; inserting or reordering constants would change every decoded code.
     */
    public static enum ResponseCode {
        RESULT_OK, // 0
        RESULT_USER_CANCELED, // 1
        RESULT_SERVICE_UNAVAILABLE, // 2
        RESULT_BILLING_UNAVAILABLE, // 3
        RESULT_ITEM_UNAVAILABLE, // 4
        RESULT_DEVELOPER_ERROR, // 5
        RESULT_ERROR; // 6
        
        /**
         * Overloads the generated valueOf(String). Any index outside 0 to 6 maps to RESULT_ERROR
         * instead of throwing, so valueOf(7) and valueOf(-1) both give RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            if (index < 0 || index >= values.length)
                return RESULT_ERROR;
            return values[index];
        }
    }

    public static enum PurchaseState {
        PURCHASED, // 0
        CANCELED, // 1
        REFUNDED; // 2
        
        /**
         * Out-of-range states fall back to CANCELED, never to PURCHASED; for example, a
         * purchaseState of 3 in the signed data decodes as CANCELED.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length)
                return CANCELED;
            return values[index];
        }
    }
    
    /**
     * Bind action that GoogleMarketBillingServiceFactory.bindService uses to reach the Market
     * billing service.
     */
    public static final String marketBindAction = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String confirmNotificationAction = "com.ralnevan.android.iab.CONFIRM_NOTIFICATION";
    public static final String getPurchaseInformationAction = "com.ralnevan.android.iab.GET_PURCHASE_INFORMATION";
    public static final String restoreTransactionsAction = "com.ralnevan.android.iab.RESTORE_TRANSACTIONS";

    public static final String inAppNotifyAction = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String responseCodeAction = "com.android.vending.billing.RESPONSE_CODE";
    public static final String purchaseStateChangedAction = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    public static final String notificationIdKey = "notification_id";
    public static final String signedDataKey = "inapp_signed_data";
    public static final String signatureKey = "inapp_signature";
    public static final String requestIdKey = "request_id";
    public static final String responseCodeKey = "response_code";

    /**
     * Upper-case keys name fields of the request bundle sent to the Market billing service and
     * must match its spelling exactly.
     */
    public static final String billingRequestKey = "BILLING_REQUEST";
    public static final String apiVersionKey = "API_VERSION";
    public static final String packageNameKey = "PACKAGE_NAME";
    public static final String itemIdKey = "ITEM_ID";
    public static final String developerPayloadKey = "DEVELOPER_PAYLOAD";
    public static final String notifyIdsKey = "NOTIFY_IDS";
    public static final String nonceKey = "NONCE";

    public static final String responseCodeExtraKey = "RESPONSE_CODE";
    public static final String purchaseIntentKey = "PURCHASE_INTENT";
    public static final String requestIdExtraKey = "REQUEST_ID";
    
    public static final String analyticsKey = "analytics";
    public static final String storeVisitIdKey = "storvisitid";

    public static long invalidRequestId = -1;

    public static final boolean enabledFlag = true;

}
