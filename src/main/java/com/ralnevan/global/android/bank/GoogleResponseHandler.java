package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.iab.PurchaseObserverBase;
import com.ralnevan.global.android.bank.iab.ResponseHandler;

/**
 * Registers and unregisters a purchase observer with the in-app billing
 * response handler.
 */
@PublicAPI
public class GoogleResponseHandler implements IResponseHandler {
	/**
	 * Register a <code>PurchaseObserverBase</code> with the IAB.
	 * 
	 * @param observer the <code>PurchaseObserverBase</code> to be registered
	 */
	public void register(PurchaseObserverBase observer) {
		// Delegates to the static ResponseHandler.
		ResponseHandler.registerObserver(observer);
	}
	
	/**
	 * Unregister the registered purchase observer from the IAB.
	 */	
	public void unregister(PurchaseObserverBase observer) {
		// The observer argument is not passed on; unregisterObserver takes no observer.
		ResponseHandler.unregisterObserver();
	}

}
