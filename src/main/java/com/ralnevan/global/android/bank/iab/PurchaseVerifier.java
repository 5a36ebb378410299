/*
 * Parses the server-signed purchase JSON into per-order records and hands out request nonces.
 * Nonces come from a stack refilled ten at a time. nextNonce records each handed-out value in
 * usedNonces, and parseSignedData releases the nonce carried in the data it parses. The static
 * verifyAndNotify parses with a new instance and calls a callback for each order, with the
 * developer payload decoded into a user id and credit item. collectPurchases gathers those calls
 * into a list, and the billing service, observer and ResponseHandler all go through
 * verifyAndNotify.
 */
package com.ralnevan.global.android.bank.iab;

import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.support.Pair;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.PayloadTranscoder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses signed purchase data and manages the pool of request nonces.
 */
public final class PurchaseVerifier implements NonceGenerator {
    private final SecureRandom secureRandom = new SecureRandom();
 
    /**
     * A stack is LIFO, so the most recently generated nonce is handed out first.
     */
    private Stack<Long> noncePool = new Stack<Long>();
    
    /**
     * Seeded with the current time; supplies the sub-millisecond offsets in generateNonces.
     */
    private Random random = new Random(new Date().getTime());
    /**
     * The set of nonces that have been handed out but not yet released.
     */
    protected HashSet<Long> usedNonces = new HashSet<Long>();

    /**
     * Releases a nonce that was handed out.
     */
    public void releaseNonce(long nonce) {
    	// Removing a nonce that was never handed out, or that is already released, changes
    	// nothing.
    	usedNonces.remove(Long.valueOf(nonce));
    }

    /**
     * Holds one order from the signed data. orderId is empty, and notificationId or
     * developerPayload is null, when the JSON lacks them; state falls back to CANCELED for unknown
     * codes.
     */
    public final static class VerifiedPurchase {
    	public Consts.PurchaseState state;
    	public String notificationId;
    	public String productId;
    	public String orderId;
    	public long purchaseTime;
    	public String developerPayload;

    	public VerifiedPurchase(Consts.PurchaseState state, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload) {
    		this.state = state;
    		this.notificationId = notificationId;
    		this.productId = productId;
    		this.orderId = orderId;
    		this.purchaseTime = purchaseTime;
    		this.developerPayload = developerPayload;
    	}
    }
    
    /**
     * Pairs a purchase with the user id and credit item decoded from its developer payload, as
     * built by collectPurchases.
     */
    public static final class VerifiedPurchaseItem {
        private VerifiedPurchase purchase;
        private String userId;
        private BankCreditItem creditItem;
        
        public VerifiedPurchaseItem(VerifiedPurchase purchase, String userId, BankCreditItem creditItem) {
            this.purchase = purchase;
            this.userId = userId;
            this.creditItem = creditItem;
        }

        public VerifiedPurchase getPurchase() {
            return purchase;
        }

        public String getUserId() {
            return userId;
        }

        public BankCreditItem getCreditItem() {
            return creditItem;
        }
    }
    
    /**
     * verifyAndNotify calls this once per parsed order, in order, on the caller's thread.
     */
    public static interface PurchaseCallback {
        void onPurchaseVerified(
                VerifiedPurchase purchase,
                String userId,
                BankCreditItem creditItem);
    }

    /**
     * Adds ten nonces to the nonce pool.
     */    
    private void generateNonces() {
        for (int i = 0; i < 10; i++) {
            // Millisecond timestamp scaled by 1000 plus a random offset below 1000.
            long timestamp = new Date().getTime() * 1000;
            // For example, a getTime() of 5,000 gives 5,000,000, and an offset of 417 gives nonce
            // 5,000,417; the offset never reaches the next millisecond's range.
            long nonce = timestamp + (long) random.nextInt(1000);
            Logger.debug("PurchaseVerifier", "Generated nonce: " + nonce);
            noncePool.push(Long.valueOf(nonce));
        }
    }
    
    /**
     * Gets the next nonce.
     * @return A nonce.
     */
    @Override
    public long nextNonce() {
        // The pool starts empty, so the first call always takes this branch and logs an error
        // before filling it.
        if(noncePool.size() <= 0) {
        	Logger.error("PurchaseVerifier", "Nonce pool has no available nonces");
        	generateNonces();
        }
        long nonce = noncePool.pop().longValue();
        // The nonce stays recorded until releaseNonce is called with the same value.
        usedNonces.add(Long.valueOf(nonce));
        Logger.debug("PurchaseVerifier", "Nonce pool has " + noncePool.size() + " nonces");
        // The refill keeps at least five in reserve: the first call leaves 9, calls two to five
        // leave 8 down to 5, and the sixth call drops the pool to 4 and refills it to 14.
        if(noncePool.size() < 5) {
        	generateNonces();
        }
        return nonce;
    }

    /**
     * Returns true only when at least one order was passed to the callback; null, empty or
     * malformed data and an empty orders array all return false.
     */
    public static boolean verifyAndNotify(String signedData, PurchaseCallback callback) {
        boolean foundSomething = false;
        ArrayList<PurchaseVerifier.VerifiedPurchase> purchases =
            new PurchaseVerifier().parseSignedData(signedData);
        if(purchases != null) {
        	for(PurchaseVerifier.VerifiedPurchase p: purchases) {
                foundSomething = true;
        		// The payload decodes into a Pair whose first element is cast to the user id and
        		// whose second is cast to the credit item.
        		Pair d = new PayloadTranscoder().decodePayload(p.developerPayload);
                callback.onPurchaseVerified(
                        p, 
        				(String) d.first,
        				(BankCreditItem) d.second);
        	}
        }
        else {
			Logger.info("PurchaseVerifier", "purchases is null");
        }
        return foundSomething;
    }

    /**
     * Collects purchases into a list.
     */
    public static List<VerifiedPurchaseItem> collectPurchases(String signedData) {
        // Final so that the anonymous callback can append to it.
        final List<VerifiedPurchaseItem> items = new ArrayList<VerifiedPurchaseItem>();
        verifyAndNotify(
                signedData, 
                new PurchaseCallback() {
                    public void onPurchaseVerified(VerifiedPurchase purchase, String userId,
                            BankCreditItem creditItem) {
                        items.add(
                                new VerifiedPurchaseItem(purchase, userId, creditItem));
                    }
                });
        // Never null; the list is empty when nothing was parsed.
        return items;
    }

    /**
     * Parses the signed JSON data into purchases and releases its nonce.
     * Returns null if the data is missing or malformed.
     * @param data the signed JSON string (signed by the server)
     * @return Parsed response data.
     */
    public ArrayList<VerifiedPurchase> parseSignedData(String data) {
        // Missing data returns null, which verifyAndNotify treats as no purchases.
        if (data == null || data == "" || data.length() == 0) {
			Logger.error("PurchaseVerifier", "data is null");
            return null;
        }

        int numTransactions = 0;
        long nonce = 0L;
        JSONArray orders = null;
        Logger.info("PurchaseVerifier", "signedData: " + data);
        try {
            JSONObject jObject = new JSONObject(data);
            // optLong yields 0 when the nonce is absent, and 0 is then the value that gets
            // released.
            nonce = jObject.optLong("nonce");
            Logger.debug("PurchaseVerifier", "nonce: " + nonce);
            // A missing orders array is not an error: the loop runs zero times and an empty list
            // is returned.
            orders = jObject.optJSONArray("orders");
            if (orders != null) {
                numTransactions = orders.length();
            }
            Logger.debug("PurchaseVerifier", "numTransactions: " + numTransactions);
        } catch (JSONException e) {
        	Logger.info("PurchaseVerifier", "Signed data decode error", e);
            return null;
        }

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();

        try {
            for (int i = 0; i < numTransactions; i++) {
                Logger.debug("PurchaseVerifier", "Transaction:# " + i);
                JSONObject jElement = orders.getJSONObject(i);

                // purchaseState, productId, packageName and purchaseTime are required. One bad
                // order throws, and the catch below discards the whole batch, including orders
                // already parsed.
                int response = jElement.getInt("purchaseState");
                Logger.debug("PurchaseVerifier", "  response: " + response);
                // Decoded with the fallback in Consts, so a state of 5 becomes CANCELED.
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                // Read only for logging, yet its absence still fails the parse.
                String packageName = jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notificationId = null;
                if (jElement.has("notificationId")) {
                    notificationId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);
                Logger.debug("PurchaseVerifier", "  productId: " + productId);
                Logger.debug("PurchaseVerifier", "  packageName: " + packageName);
                Logger.debug("PurchaseVerifier", "  purchaseTime: " + purchaseTime);
                Logger.debug("PurchaseVerifier", "  orderId: " + orderId);
                Logger.debug("PurchaseVerifier", "  notifyId: " + notificationId);
                Logger.debug("PurchaseVerifier", "  developerPayload: " + developerPayload);

                purchases.add(new VerifiedPurchase(purchaseState, notificationId, productId,
                        orderId, purchaseTime, developerPayload));
            }
        } catch (JSONException e) {
        	Logger.info("PurchaseVerifier", "JSON exception: ", e);
            return null;
        }
        // Reached only when every order parsed; on any failure the nonce is not released.
        releaseNonce(nonce);
        return purchases;
    }
    
}
