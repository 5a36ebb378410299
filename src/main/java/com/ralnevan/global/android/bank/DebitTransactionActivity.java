package com.ralnevan.global.android.bank;

import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ui.ShardHostActivity;

/**
 * Managed transactions flow activity.
 * 
 * Responsible for handling the lifecycle of 1 transaction. Creates the correct
 * DebitTransactionShard depending on whether we are creating or continuing
 * a transaction.
 */

public class DebitTransactionActivity extends ShardHostActivity {

	/**
	 * Which of three outcomes this activity could have succeeded or failed in.
	 * 
	 * CANCEL - Whether the user chose to cancel out of the transactions flow
	 * OK - Whether the user successfully completed a transaction
	 * ERROR - Whether there was an error
	 */
	public enum Result {
		/**
		 * The ordinal is what goes in the broadcast "result" extra, so reordering these constants
		 * changes the values receivers read.
		 */
		ERROR, CANCEL, OK;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// based on the intent which started the activity, we create either
		// the ContinueTransaction or CreateTransaction shard
		String transactionId = getIntent().getStringExtra("transactionId");

		// Every shard outcome ends here. The callback may come from a request thread, so finish()
		// is posted to the UI thread.
		DebitTransactionShard.FinishListener onFinish = new DebitTransactionShard.FinishListener() {

			@Override
			public void onFinished(DebitTransactionShard shard) {
				runOnUiThread(new Runnable() {
					public void run() {
						DebitTransactionActivity.this.finish();
					}
				});
			}
		};

		// No "transactionId" extra means a new purchase built from the "item" and "comment"
		// extras; otherwise the existing transaction is continued.
		if (transactionId == null) {
			final BillingItem item = (BillingItem) getIntent().getSerializableExtra("item");
			final String comment = getIntent().getStringExtra("comment");

			setLifeCycleListener(new DebitCreateTransactionShard(this, item, comment, Debit.getAnalytics(), onFinish));

			// we wait until the user has valid session tokens to show any UI
			if (Ralnevan.__private.isSessionReady()) {
				((DebitCreateTransactionShard) getLifeCycleListener()).proceed();
			} else {
				// Until the session is ready, the shard waits for the lifecycle listener's login
				// callback to call proceed().
			}
		} else {
			setLifeCycleListener(new DebitContinueTransactionShard(this, transactionId, Debit
					.getAnalytics(), onFinish));

			if (Ralnevan.__private.isSessionReady()) {
				// continue the previously started transaction
				((DebitContinueTransactionShard) getLifeCycleListener()).proceed();
			} else {
			}
		}
		super.onCreate(savedInstanceState);
	}
}
