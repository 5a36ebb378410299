package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.support.AppAlertDialog;
import com.ralnevan.global.android.support.AppProgressDialog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * An interface to give instance of Ralnevan dialogs.
 *
 */
public interface DialogService {
	
	/**
	 * Create a purchase confirm dialog.
	 * 
	 * @param activity
	 *            The parent activity which the dialog belongs to.
	 * @param okButtonListener
	 *            The listener that is executed when users tap the purchase button.
	 * @param cancelButtonListener
	 *            The listener that is executed when users tap the cancel button.
	 */
	AppAlertDialog createPurchaseDialog(Activity activity, BillingItem item, ItemData itemData, int currencyBalance, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnClickListener cancelButtonListener);

	/**
     * Opens a bank dialog.
     * 
     * @param activity
     *            The parent activity which the dialog belongs to.
     * @param handler
     *            The callback describes what to do depends on the server-side
     *            response.
     */
    void openBankDialog(Activity activity, IRalnevanHttpResponseHandler.OnDialogResponseHandler handler);

	/**
	 * Creates a confirm dialog.
	 * 
	 * @return the dialog that is created
	 */
	AppAlertDialog createConfirmDialog(Activity activity, String title, String message, String okButtonText, String cancelButtonText, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnClickListener cancelButtonListener);

	/**
     * Show an alert dialog with two buttons.
     * 
     * @param context
     *            The parent context which the dialog belongs to.
     * @param title
     *            The title string of the dialog.
     * @param message
     *            The message string of the dialog.
     * @param okButtonText
     *            The text showed on the ok button.
     * @param cancelButtonText
     *            The text showed on the cancel button.
     * @param okButtonListener
     *            The listener that is executed when users tap the ok button.
     * @param cancelButtonListener
     *            The listener that is executed when users tap the cancel button.
     */
    void showAlertDialog(Context context, String title, String message, String okButtonText, String cancelButtonText, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnClickListener cancelButtonListener);
    
    /**
     * Create and show a wait dialog.
     * 
     * @param activity
     *            - Activity for using in wait dialog
     */
    AppProgressDialog createWaitDialog(Activity activity);
}
