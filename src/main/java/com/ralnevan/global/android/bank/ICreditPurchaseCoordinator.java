/*
 * Declares the contract for buying bank credit items through the market billing service: binding
 * and unbinding, a purchase entry point whose outcome arrives through PurchaseCallback, and a
 * listener for loaded item lists or a load error.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;

import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;

import java.io.Serializable;
import java.util.ArrayList;

public interface ICreditPurchaseCoordinator extends Serializable {

	public static interface ItemsListener {
		public void onItemsLoaded(ArrayList<BankCreditItem> items);
		public void onError(com.ralnevan.global.android.lang.Error error);
	}

	public static interface PurchaseCallback {
		public void onSuccess();
		public void onError(com.ralnevan.global.android.lang.Error error);
		public void onCancel();
	}
	
	public void bindToBillingService();

	/**
	 * This overload takes an IMarketBillingServiceFactory, so the caller chooses how the billing
	 * service is created.
	 */
	public void bindToBillingService(IMarketBillingServiceFactory factory);

	public void unbindFromBillingService();

	public void purchaseItem(Context context, BankCreditItem item, PurchaseCallback callback);
}
