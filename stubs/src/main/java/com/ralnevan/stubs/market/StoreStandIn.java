package com.ralnevan.stubs.market;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's in-app billing service (the store is not rebuilt), answering the
 * requests the SDK sends through IMarketBillingService: billing is supported, and the user cancels
 * every purchase unless a test called {@link #approveNextPurchase()} first. A paid purchase is then
 * announced (IN_APP_NOTIFY), its signed data handed out on GET_PURCHASE_INFORMATION
 * (PURCHASE_STATE_CHANGED), and it is forgotten on CONFIRM_NOTIFICATIONS. The store signs that data
 * (inapp_signature) with a key pair made when this class loads and kept nowhere else;
 * {@link #confirms} tells the bank server's stand-in whether a signature is the store's.
 * The broadcasts go to the requesting package once the request returned.
 * Under Robolectric a test registers the binder for the SDK's bind:
 * shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreStandIn.class),
 * Robolectric.setupService(StoreStandIn.class).onBind(null)).
 */
public class StoreStandIn extends Service {
    private static final int OK = 0, USER_CANCELED = 1, DEVELOPER_ERROR = 5;

    /** The store's signing key, made when the class loads. */
    private static final KeyPair KEYS;
    private static boolean approveNext;
    private static long lastId;
    /** Paid orders not yet confirmed, by notification id. */
    private static final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();

    static {
        try {
            // A new key is made each time the class loads; the store signs with the key pair of
            // the developer's account, whose public key the app carries.
            KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** The user pays for the next purchase instead of cancelling it. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IMarketBillingService.Stub() {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                try {
                    synchronized (StoreStandIn.class) {
                        return answer(request);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    private Bundle answer(Bundle request) throws JSONException {
        String method = request.getString("BILLING_REQUEST");
        String pkg = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", OK);
        // Billing is always reported as supported; the store's service can answer
        // RESULT_BILLING_UNAVAILABLE here.
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        }
        long requestId = ++lastId;
        response.putLong("REQUEST_ID", requestId);
        int code = OK;
        Intent then = null;
        if ("REQUEST_PURCHASE".equals(method)) {
            // The checkout screen: nothing answers it here, as the user decides at once.
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(this, (int) requestId,
                    new Intent("com.ralnevan.stubs.market.CHECKOUT").setPackage(pkg), PendingIntent.FLAG_IMMUTABLE));
            if (approveNext) {
                approveNext = false;
                String notificationId = String.valueOf(++lastId);
                orders.put(notificationId, new JSONObject().put("notificationId", notificationId)
                        .put("orderId", "order-" + notificationId).put("packageName", pkg)
                        .put("productId", request.getString("ITEM_ID"))
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
                then = new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId);
            } else {
                code = USER_CANCELED;
            }
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            JSONArray found = new JSONArray();
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                if (orders.containsKey(id)) {
                    found.put(orders.get(id));
                }
            }
            String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", found).toString();
            then = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                    .putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", sign(signedData));
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                orders.remove(id);
            }
        } else {
            // RESTORE_TRANSACTIONS, which the store's service accepts, also lands here and gets
            // DEVELOPER_ERROR.
            code = DEVELOPER_ERROR;
            response.putInt("RESPONSE_CODE", code);
        }
        send(pkg, new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
                .putExtra("response_code", code), then);
        return response;
    }

    /** Broadcasts to the package once the current request has returned, in order. */
    private void send(String pkg, Intent... intents) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Intent intent : intents) {
                    if (intent != null) {
                        sendBroadcast(intent.setPackage(pkg));
                    }
                }
            }
        });
    }

    private static String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KEYS.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the store signed this data with this signature (base64). */
    public static boolean confirms(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KEYS.getPublic());
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
