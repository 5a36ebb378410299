/*
 * Declares what a billing service exposes: sending billing requests (billing support check,
 * purchase, restore) plus the Android Service and ServiceConnection lifecycle callbacks. Callers
 * can drive an implementation without depending on a concrete class.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * Interface to send IAB requests.
 *
 */
@PublicAPI
public interface IBillingService {

    /**
     * Handles the billing command contained in the given intent.
     *
     * @param intent the intent containing the request
     */
    public void handleCommand(Intent intent, int startId);

    /**
     * Checks if in-app billing is supported.
     * @return true if the Android Market app supports in-app billing
     */
    public boolean checkBillingSupported(IBankAnalyticsManager analyticsManager);

    /**
     * Requests purchase of the specified content id.
     * @param itemId the id of the item to purchase
     * @param developerPayload a payload that is associated with a given
     * purchase, if null, no payload is sent to the server
     * @return true if the request was sent successfully
     */
    public boolean requestPurchase(String itemId, String developerPayload);

    /**
     * Requests the latest purchase information.
     */
    public boolean restoreTransactions();

    /**
     * These have the same signatures as ServiceConnection's callbacks, so an implementation can
     * serve as the connection handed to IMarketBillingServiceFactory.bindService.
     */
    public void onServiceConnected(ComponentName name, IBinder service);

    public void onServiceDisconnected(ComponentName name);
	
    /**
     * These have the same signatures as the Android Service lifecycle methods onStart, onBind and
     * onDestroy.
     */
    public void onStart(Intent intent, int startId);
    
    public IBinder onBind(Intent intent);
    
    public void onDestroy();

	public void setContext(Context context);

	public void unbind();
}
