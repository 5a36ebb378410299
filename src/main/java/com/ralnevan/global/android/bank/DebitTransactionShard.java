package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.DialogProviderHolder;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;

/**
 * Base representation of a transaction flow hosted by an activity.
 * 
 * Responsible for broadcasting the result of the transaction, which is
 * determined by the subclasses, to the DebitTransactionActivity's receiver.
 * 
 */
public class DebitTransactionShard extends
		ActivityLifeCycleListener {

	/**
	 * An interface for the DebitTransactionActivity to retrieve the response of
	 * the transaction shard.
	 */
	public interface FinishListener {
		public void onFinished(DebitTransactionShard shard);
	}

	/**
	 * Called by showNoMobaCoinDialog when the bank dialog is dismissed, so the subclass can
	 * restart its flow.
	 */
	public interface CompletionCallback {
		public void onComplete();
	}

	/**
	 * No-op here. showNoMobaCoinDialog calls it on the finishing and cancel paths, so subclasses
	 * put their teardown in it.
	 */
	protected void cleanup() {
	}

	/**
	 * Broadcasts the cancel status.
	 * 
	 * @param activity
	 *            The underlying DebitTransactionActivity
	 */
	protected static void sendCancelResult(Activity activity) {
		// The action string and the "result" ordinal must match what the receiver of
		// "transactionActivityComplete" expects.
		Intent intent = new Intent("transactionActivityComplete");
		intent.putExtra("result", DebitTransactionActivity.Result.CANCEL.ordinal());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	/**
	 * Broadcasts the success status.
	 * 
	 * @param activity
	 *            The underlying DebitTransactionActivity
	 * @param transaction
	 *            The successful transaction
	 */
	protected static void sendSuccessResult(Activity activity, Transaction transaction) {
		Intent intent = new Intent("transactionActivityComplete");
		intent.putExtra("result", DebitTransactionActivity.Result.OK.ordinal());
		// The transaction is sent as a JSON string, not as an object.
		intent.putExtra("transaction", transaction.toJsonObject().toString());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	/**
	 * Broadcasts the error status.
	 * 
	 * @param activity
	 *            The underlying DebitTransactionActivity
	 * @param error
	 *            The error of the transaction
	 */
	protected static void sendErrorResult(Activity activity, com.ralnevan.global.android.lang.Error error) {
		Intent intent = new Intent("transactionActivityComplete");
		intent.putExtra("result", DebitTransactionActivity.Result.ERROR.ordinal());
		// The cast throws ClassCastException unless the Error instance is Parcelable.
		intent.putExtra("error", (Parcelable) error);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	/**
	 * Prompts the user to buy mobacoins. It is a dialog that does not continue
	 * unless the user accepts.
	 * 
	 * @param activity
	 *            The underlying DebitTransactionActivity
	 * @param balance
	 *            The user's current balance
	 * @param billingItem
	 *            The BillingItem used to populate the dialog with item info
	 * @param analytics
	 *            The analytics manager to report the no mobacoin scenario
	 * @param notificationHandler
	 *            Receives the user's response
	 */
	protected final boolean showNoMobaCoinDialog(final Activity activity, final int balance,
			final BillingItem billingItem, final IBankAnalyticsManager analytics,
			final CompletionCallback notificationHandler) {
		Logger.verbose("DebitTransactionShard", "showNoMobaCoinDialog - start");

		// Fills the __price__ and __balance__ placeholders. Price 40, quantity 2 and balance 30
		// give "80" and "30". The price comes from BillingItem, not from ItemData.
		String needmoreCoins = activity.getString(Ralnevan.__private
				.getStringResourceId("need_more_coins"));
		final String msg = activity
				.getString(Ralnevan.__private.getStringResourceId("need_more_coins_msg"))
				.replace("__price__",
						"" + (billingItem.getItem().getPrice() * billingItem.getQuantity()))
				.replace("__balance__", String.valueOf(balance));

		// Reported before the finishing check, so it counts even when no dialog is shown.
		analytics.reportBankNeedMobaDlgShow();

		// If the activity is finishing, don't show the dialog.
		if (activity.isFinishing()) {
			Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - activity finishing");
			// Callers get false only after cleanup has run, so they must not clean up again.
			this.cleanup();
			return false;
		} 

		DebitDialog.showNeedCoinsDialog(activity, needmoreCoins, msg,
				// on ok
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {
						analytics.reportBankNeedMobaSentToBank();
						Logger.verbose("DebitTransactionShard", "showNoMobaCoinDialog - show");
						// Dismissing the bank dialog restarts the caller's flow through
						// notificationHandler.
						DialogProviderHolder.getProvider().openBankDialog(activity,
								new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {

									public void onDismiss() {
										notificationHandler.onComplete();
									}

									@Override
									public void onError(com.ralnevan.global.android.lang.Error error) {
										// An error from the bank dialog reaches the game as a
										// cancel, not as an error.
										Logger.info("DebitTransactionShard",
												"showNoMobaCoinDialog - error", error);
										cleanup();
										sendCancelResult(activity);
									}
								});

					}
				}, 
				// on cancel
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - cancel mobacoins");
						cleanup();
						sendCancelResult(activity);
					}
				});
		
		return true;
	}

	/**
	 * Holds at most one dialog of each kind in static fields shared by all activities. Every show
	 * and dismiss is posted to the UI thread.
	 */
	@PrivateAPI
	static class DebitDialog {
		
		private static ProgressDialog progressDialog;
		private static AlertDialog confirmDialog;
		private static AlertDialog needCoinsDialog;
		
		public static void showProgressDialog(final Activity activity) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The first call only creates the dialog through the provider and does not
					// call show() itself. Later calls re-show the existing one if it is hidden.
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					} else if (progressDialog == null ) {
						progressDialog = DialogProviderHolder.getProvider().createWaitDialog(activity);	
					}
				}
			});
		}

		public static void showConfirmDialog(final Activity activity, final BillingItem item, final ItemData itemData,
				final int balance, final DialogInterface.OnClickListener onOk, final DialogInterface.OnClickListener onCancel)
		{
			activity.runOnUiThread(new Runnable() {
				public void run() {
					confirmDialog = DialogProviderHolder.getProvider().createPurchaseDialog(activity,
							item,
							itemData,
							balance,
							onOk,
							onCancel);
					// The provider may return null, in which case nothing is shown.
					if (confirmDialog != null) { confirmDialog.show(); }
				}
			});
		}

		public static void showNeedCoinsDialog(final Activity activity, final String title, final String message,
				final DialogInterface.OnClickListener onOk, final DialogInterface.OnClickListener onCancel )
		{
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The argument order pairs "later" with onCancel and "get_coins" with onOk.
					needCoinsDialog = DialogProviderHolder.getProvider().createConfirmDialog(activity, title, message, activity.getString(Ralnevan.__private
									.getStringResourceId("later")), activity.getString(Ralnevan.__private
											.getStringResourceId("get_coins")),
											onCancel, onOk );
					needCoinsDialog.show();
				}
			});
		}
		public static void dismissProgressDialog(Activity activity) {
			// The field is cleared at once on the calling thread. The posted dismissal still holds
			// its own reference to the dialog.
			dismissDialog(activity, progressDialog);
			progressDialog = null;
		}
		
		public static void dismissConfirmDialog(Activity activity) {
			dismissDialog(activity,confirmDialog);
			confirmDialog = null;
		}
		
		public static void dismissNeedCoinsDialog(Activity activity) {
			dismissDialog(activity,needCoinsDialog);
			needCoinsDialog = null;
		}
		
		protected static void dismissDialog(Activity activity, final Dialog dialog) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Null or already hidden dialogs are skipped.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
