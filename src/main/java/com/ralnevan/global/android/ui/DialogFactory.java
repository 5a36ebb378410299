/*
 * Builds the SDK's stock dialogs: a two-button confirm dialog, an immediately shown alert, a
 * purchase confirmation and a wait spinner, and hands the bank dialog off to Service. The confirm,
 * alert and wait dialogs built here are non-cancelable and share one key listener that swallows
 * the search key. createPurchaseDialog only fills localized text templates and then asks whatever
 * DialogService DialogProviderHolder currently returns to build the dialog. createConfirmDialog
 * returns its dialog unshown, while createWaitDialog shows its dialog before returning it.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.DialogProviderHolder;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.support.AppAlertDialog;
import com.ralnevan.global.android.support.AppProgressDialog;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * This class is responsible of creating and customizing Ralnevan default dialogs.
 *
 */
public final class DialogFactory implements DialogService {
	
	// Do nothing on search key
	private static final DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener() {
		// Returning true consumes the search key so the dialog ignores it; every other key returns
		// false and keeps its default handling.
		public final boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
			return false;
		}
	};
	
	@Override
	public final AppAlertDialog createConfirmDialog(Activity activity,
			String title, String message, String positiveButton,
			String negativeButton, DialogInterface.OnClickListener okButtonListener,
			DialogInterface.OnClickListener cancelButtonListener) {
	    
	    // The dialog is returned without being shown, so the caller must call show().
	    final AppAlertDialog dialog = new AppAlertDialog(activity);
	    dialog.setTitle(title);
	    dialog.setMessage(message);
	    dialog.setButton(positiveButton, okButtonListener);
	    dialog.setButton2(negativeButton, cancelButtonListener);
	    // Non-cancelable, so back or an outside touch cannot dismiss it and the user must pick one
	    // of the two buttons.
	    dialog.setCancelable(false);
	    dialog.setOnKeyListener(searchKeyBlocker);
	    return dialog;
	}

	@Override
	public final void showAlertDialog(Context context, String title, String message, String okButtonText, String cancelButtonText, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnClickListener cancelButtonListener) {
		// Built and shown in one chain and not returned, so only the button listeners see it
		// closing.
		new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(okButtonText, okButtonListener)
        .setNegativeButton(cancelButtonText, cancelButtonListener)
        .setOnKeyListener(searchKeyBlocker)
        .show();
	}

	@Override
    public final void openBankDialog(Activity activity, IRalnevanHttpResponseHandler.OnDialogResponseHandler handler) {
		// All bank dialog work, including the server round trip behind the handler, is left to
		// Service.
		Service.openBankDialog(activity, handler);
	}
	
	@Override
	public final AppAlertDialog createPurchaseDialog(Activity activity, BillingItem item, ItemData itemData, int currencyBalance, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnClickListener cancelButtonListener) {
	    String title;
	    String message;
	    final int price = itemData.getPrice();
	    // itemAmount is the total cost shown as __price__, for example quantity 3 at price 50
	    // gives 150.
	    final int itemAmount = item.getQuantity() * price;
	    final String itemName = itemData.getName();
	    
	    // Compose the title and message for the dialog
	    title = Ralnevan.__private.getString(Ralnevan.__private.getResourceId("purchase_item_title")).replace("__item__", itemName);
        // The quantity is shown only above 1: quantity 3 inserts "3 " before the name, while
        // quantity 1 inserts nothing so the text reads just the item name.
        message = Ralnevan.__private.getString(Ralnevan.__private.getResourceId("purchase_item_message"))
                .replace("__quantity__", item.getQuantity() > 1 ? item.getQuantity() + " " : "") //"1 HBX" => "HBX"
                .replace("__item__", itemName)
                .replace("__price__", String.valueOf(itemAmount))
                .replace("__balance__", String.valueOf(currencyBalance));
    
	    // Creates the purchase dialog with two buttons bound to the user action listeners
	    final DialogService dialogProvider = DialogProviderHolder.getProvider();
	    // Created through the registered provider rather than this instance, so a custom provider
	    // also decides how the purchase dialog looks.
	    return dialogProvider.createConfirmDialog(activity, title, message, Ralnevan.__private.getString(Ralnevan.__private.getResourceId("purchase")), Ralnevan.__private.getString(Ralnevan.__private.getResourceId("cancel")), okButtonListener, cancelButtonListener);
	}
	
	@Override
    public final AppProgressDialog createWaitDialog(Activity activity) {
		final AppProgressDialog waitDialog = new AppProgressDialog(activity);
        // The title is passed the resource id itself, while the message is the string that the
        // same id resolves to.
        waitDialog.setTitle(Ralnevan.__private.getResourceId("please_wait"));
        waitDialog.setMessage(activity.getString(Ralnevan.__private.getResourceId("please_wait")));
        waitDialog.setCancelable(false);
        waitDialog.setOnKeyListener(searchKeyBlocker);
        // show wait dialog
        waitDialog.show();
        return waitDialog;
	}
	
}
