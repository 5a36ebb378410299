/*
 * Drives one debit purchase through a small state machine in which proceed() either starts the
 * item-and-balance fetch or re-shows the dialog for the current state. Results flow from the fetch
 * into checkMobaCoins, which leads either to the confirm dialog or to the need-coins prompt.
 * Confirming authorizes through DebitCreateTransaction, and cancelling cancels the debit. The
 * send*ToGame methods broadcast the outcome and then call cleanup(), which tears down dialogs, the
 * TransactionLock and the lifecycle registration before notifying the FinishListener.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;

/**
 * Handle the debit transactions lifecycle of the underlying activity.
 * 
 * The DebitCreateTransactionShard takes the user through the create, confirm, and authorize
 * operations of a debit transaction. The operations are confined to calling DebitCreateTransaction
 * methods.
 */
public final class DebitCreateTransactionShard extends
		DebitTransactionShard {

	private Activity activity;
	private FinishListener callback;
	private DebitCreateTransaction creator;
	private BillingItem billingItem;
	protected IBankAnalyticsManager analytics;
	int balance;
	ItemData itemData;

	/**
	 * START means nothing has been fetched yet. CREATING covers the item-and-balance fetch.
	 * CONFIRM is set once that data has arrived. AUTHORIZING follows the user's OK. NO_MOBACOIN is
	 * set when createTransaction reports too little balance.
	 */
	enum State {
		START, CREATING, CONFIRM, AUTHORIZING, NO_MOBACOIN
	}

	private State state = State.START;
	
	/**
	 * Synchronized on the shard, the same monitor proceed() holds, so state changes from callbacks
	 * are not interleaved with a proceed() call.
	 */
	private synchronized void setState(State newState) {
		Logger.debug("DebitCreateTransactionShard", "CreateTransaction state set to: " + newState);
		this.state = newState;
	}
	
	public DebitCreateTransactionShard(final Activity activity, final BillingItem item,
			final String comment, final IBankAnalyticsManager analytics, FinishListener listener) {
		this.creator = new DebitCreateTransaction(activity, item, comment, analytics);
		this.activity = activity;
		this.callback = listener;
		this.billingItem = item;
		this.analytics = analytics;
		
		// Registered so that onResume2 and onBackPressed drive proceed(). It is removed again in
		// cleanup, on cancel, and while the need-coins prompt is up.
		Ralnevan.__private.addLifeCycleListener(this);
	}

	/**
	 * Only START starts network work; every other state just re-displays UI, so repeated calls
	 * from onResume2 and onBackPressed do not refetch. For example, a pause in CONFIRM dismisses
	 * the confirm dialog, and the next proceed() rebuilds it from the stored itemData and balance.
	 */
	public final synchronized void proceed() {
		
		switch(state) {
		case START: 
			setState(State.CREATING);
			showProgressDialog();
			// kick off the transaction creation
			creator.fetchItemAndBalance(new DebitCreateTransaction.ItemCallback() {

				@Override
				public void onBalance(ItemData data, int balance) {
					setState(State.CONFIRM);
					
					// Stored on the shard because showConfirmDialog and promptForMobaCoins read
					// them later, including when proceed() re-displays after a pause.
					itemData = data;
					DebitCreateTransactionShard.this.balance = balance;
					checkMobaCoins();
				}
			
				@Override
				public void onError(com.ralnevan.global.android.lang.Error error) {
					sendErrorToGame(error);
				}
				
			});
			break;
		case CREATING: 
			showProgressDialog();
			break;
		case CONFIRM:
			showConfirmDialog();
			break;
		case AUTHORIZING: 
			showProgressDialog();
			break;
		case NO_MOBACOIN:
			promptForMobaCoins();
			break;
		}
	}

	/**
	 * Dismisses all three dialogs before the listener's onFinished; in DebitTransactionActivity
	 * that listener finishes the activity, and the dismissals run through runOnUiThread.
	 */
	@Override
	protected final void cleanup() {
		DebitDialog.dismissProgressDialog(activity);
		DebitDialog.dismissConfirmDialog(activity);
		DebitDialog.dismissNeedCoinsDialog(activity);
		TransactionLock.unlock();
		Ralnevan.__private.removeLifeCycleListener(this);

		callback.onFinished(this);
	}

	protected final void sendErrorToGame(final com.ralnevan.global.android.lang.Error error) {
		Logger.error("DebitCreateTransactionShard", "sendErroToGame called");
		sendErrorResult(activity, error);
		cleanup();
	}

	protected final void sendCancelToGame() {
		Logger.debug("DebitCreateTransactionShard", "sendCancelToGame called");
		sendCancelResult(activity);
		cleanup();
	}
	
	protected final void sendSuccessToGame(Transaction transaction) {
		Logger.debug("DebitCreateTransactionShard", "sendSuccessToGame called");
		sendSuccessResult(activity, transaction);
		cleanup();
	}

	private boolean showProgressDialog() {
		DebitDialog.showProgressDialog(activity);
		return true;
	}

	/**
	 * Dismisses any existing confirm dialog first, so a re-display from proceed() replaces it
	 * rather than stacking a second one.
	 */
	protected final void showConfirmDialog() {
		Logger.error("DebitCreateTransactionShard", "showConfirmDialog called");
		
		DebitDialog.dismissConfirmDialog(activity);
		
		// The total is the unit price times the quantity; for example, price 50 and quantity 3
		// gives 150, reported to analytics as "150".
		final int totalPrice = itemData.getPrice() * billingItem.getQuantity();
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				analytics.reportMobaIapIntentOk("Ralnevan", billingItem.getItem().getId(),
						"Mobacoin", ""+totalPrice);
				Logger.debug("DebitCreateTransactionShard", "respondOk - auth");

				// Moving to AUTHORIZING before confirmTransaction means a resume during
				// authorization shows only the progress dialog and never the confirm dialog again.
				setState(State.AUTHORIZING);
				showProgressDialog();
				creator.confirmTransaction(new DebitCreateTransaction.TransactionCallback() {
					@Override
					public void onSuccess(Transaction transaction) {
						sendSuccessToGame(transaction);
					}
					
					@Override
					public void onError(com.ralnevan.global.android.lang.Error error) {
						sendErrorToGame(error);
					}
				});	
			}
		};
		
		DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.debug("DebitCreateTransactionShard", "confirmDialog - User selected cancel");
				analytics.reportMobaIapIntentCncl("Ralnevan", billingItem.getItem().getId(),
						"Mobacoin", ""+totalPrice);
				// Unregistered before cancelDebit because the state is still CONFIRM, and a
				// lifecycle-driven proceed() would otherwise re-show the confirm dialog while the
				// cancel is pending.
				Ralnevan.__private.removeLifeCycleListener(DebitCreateTransactionShard.this);

				creator.cancelDebit(new DebitCreateTransaction.CancelCallback() {

					@Override
					public void onSuccess() {
						sendCancelToGame();
					}
					
					@Override
					public void onError(com.ralnevan.global.android.lang.Error error) {
						sendErrorToGame(error);
					}
				});
			}
		};

		Logger.debug("DebitCreateTransactionShard", "createTransaction - show confirm");

		// Returning here leaves the state at CONFIRM, so a later proceed() shows the dialog again.
		if (activity.isFinishing()) {
			Logger.error("DebitCreateTransactionShard",
					"Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
			return;
		}

		DebitDialog.showConfirmDialog(activity, billingItem, itemData, balance, onOk, onCancel);
	}
	
	/**
	 * Outcomes of createTransaction are mapped as follows: success leads to the confirm dialog,
	 * insufficient balance to NO_MOBACOIN and the need-coins prompt, and an error to the error
	 * broadcast and cleanup.
	 */
	protected final void checkMobaCoins() {
	
		creator.createTransaction(new DebitCreateTransaction.CreateCallback() {

			@Override
			public void onSuccess() {
				// we have enough mobacoins to continue
				// show the purchase dialog
				showConfirmDialog();
			}
			
			@Override
			public void onInsufficientBalance() {
				setState(State.NO_MOBACOIN);
				promptForMobaCoins();
			}
			
			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				sendErrorToGame(error);
			}
		});
	}
	
	/**
	 * The lifecycle listener is removed while the prompt is up. When the bank dialog is dismissed,
	 * the handler resets to START and calls proceed(), so the item and balance are fetched again
	 * rather than reusing the old balance.
	 */
	protected final void promptForMobaCoins() {
		DebitDialog.dismissNeedCoinsDialog(activity);
		Ralnevan.__private.removeLifeCycleListener(this);

		CompletionCallback notificationHandler = new CompletionCallback() {

			@Override
			public void onComplete() {
				setState(State.START);
				proceed();
			}
		};

		// A false result means the activity was finishing; showNoMobaCoinDialog has then already
		// run cleanup().
		if (!showNoMobaCoinDialog(activity, balance, billingItem, analytics, notificationHandler)) {
			Logger.debug("DebitCreateTransactionShard", "createTransaction - shard finishing");
		}
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		Logger.debug("DebitCreateTransactionShard", "onRalnevanLogin has been called");
		proceed();
	}
	
	@Override
	public final void onResume2() {
		super.onResume2();
		// Without a ready session nothing is shown; onBackPressed, which Ralnevan calls after a
		// login, calls proceed() once the session is ready.
		if (Ralnevan.__private.isSessionReady()) {
			proceed();
		}
	}
	
	/**
	 * Only the dialogs are dismissed here; the state is kept, so proceed() can rebuild the right
	 * dialog on return.
	 */
	@Override
	public final void onPause2() {
		DebitDialog.dismissProgressDialog(activity);
		DebitDialog.dismissConfirmDialog(activity);
		DebitDialog.dismissNeedCoinsDialog(activity);

		super.onPause2();
	}
}
