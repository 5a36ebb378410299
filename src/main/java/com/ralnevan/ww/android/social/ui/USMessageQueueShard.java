/*
 * Drains the app-wide queue of pending messages held by MessageQueueController, one at a time,
 * turning each into a non-cancelable alert shown over the host activity while a progress dialog
 * sits behind it. checkMessage takes the next message, builds its dialog and hands it to
 * queueAlert, which moves to the UI thread. onAlertReady then shows the alert at once if the
 * activity is resumed, or parks it in nextAlertBuilder until onPostResume2. The checkInProgress
 * flag keeps one message in flight; button handlers and dismissals decide whether scheduleCheck
 * advances the queue. An empty queue closes the progress dialog and calls onQueueEmpty.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.social.common.Games.IGetGameCallback;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.us.android.data.QueuedMessage;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class USMessageQueueShard extends ActivityLifeCycleListener {

	/**
	 * Called on every check that finds the queue empty, including checks started again by later
	 * resumes.
	 */
	@PrivateAPI
	public static interface IUSMessageQueueCallback {
		void onQueueEmpty();
	}

	/**
	 * Shared by both message types; only title and text are copied, and buttons are added by the
	 * caller.
	 */
	private static void applyMessage(Builder builder, QueuedMessage qm) {
		builder.setTitle(qm.getTitle());
		builder.setMessage(qm.getText());
	}

	/**
	 * Passed as the source argument of every CPI display, click and dismiss ping. It is
	 * package-private, so same-package code can change it before checks run.
	 */
	String source = "startup";

	/**
	 * True from the moment checkMessage starts handling a message until scheduleCheck, an empty
	 * queue, an opened link or market page, or onDestroy2 clears it.
	 */
	private AtomicBoolean checkInProgress = new AtomicBoolean();
	private QueuedMessage currentMessage;
	private ProgressDialogFragment progressDialog;
	Activity activity;

	/**
	 * The one alert waiting to be shown, with its flag in advanceOnDismiss; null means nothing is
	 * waiting.
	 */
	private AlertDialog.Builder nextAlertBuilder;
	private AlertFragment currentAlert;

	private boolean advanceOnDismiss;

	/**
	 * True between onResume2 and onPause2. It also serves as the lock, so the flag and the pending
	 * alert change together.
	 */
	private AtomicBoolean resumed = new AtomicBoolean();

	private IUSMessageQueueCallback callback;

	public USMessageQueueShard(Activity hostActivity, IUSMessageQueueCallback callback) {
		this.activity = hostActivity;
		this.callback = callback;
	}

	/**
	 * Runs the same steps as a real resume: it marks the shard resumed, shows any parked alert,
	 * then starts a check.
	 */
	public final void resumeQueue() {
		this.onResume2();
		this.onPostResume2();
	}

	/**
	 * Returns true with currentMessage set, or false with it null. peek is checked first so the
	 * blocking take is only reached when a message is present.
	 */
	private boolean takeNextMessage() {
		currentMessage = null;
		BlockingQueue<QueuedMessage> messageQueue = MessageQueueController.getInstance().getMessageQueue();
		if (messageQueue.peek() != null) {
			// Get the next message
			try {
				currentMessage = messageQueue.take();
			} catch (InterruptedException ie) {
				Logger.error("USMessageQueueShard", "Interrupted", ie);
			}
		}

		if (currentMessage != null) {
			return true;
		} else {
			return false;
		}
	}

	final void clearChecking() {
		checkInProgress.set(false);
	}

	/**
	 * The gate is cleared first so the posted checkMessage passes its compareAndSet. Posting
	 * through runOnUiThread keeps checks on the UI thread even when a ping callback calls this.
	 */
	final void scheduleCheck() {
		clearChecking();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkMessage();
			}
		});
	}

	/**
	 * Example: with two SystemMessages queued, the first without a link, OK dismisses the first.
	 * onDismiss schedules a check, and the second is taken. The next check finds the queue empty,
	 * closes the progress dialog and calls onQueueEmpty.
	 */
	final void checkMessage() {
		Logger.debug("USMessageQueueShard", "checkMessage");
		// A second call while a message is in flight returns here without taking anything.
		if (!checkInProgress.compareAndSet(false, true)) {
			return; // we are already checking.
		}

		boolean handled = false;
		if (!takeNextMessage()) {
			Logger.debug("USMessageQueueShard", "checkMessage no more messages");
			// Clearing the gate here lets a later resume start a fresh check.
			clearChecking();
			if (progressDialog != null) {
				// A failed dismissal is only logged, so onQueueEmpty is still called.
				try {
					progressDialog.dismissQuietly();
				} catch (Exception e) {
					Logger.error("USMessageQueueShard", "Exception when dismissing dialog", e);
				}
			}
			callback.onQueueEmpty();
			return;
		}

		// Created once and reused across messages; the isVisible test avoids showing it twice.
		if (progressDialog == null) {
			progressDialog = ProgressDialogFragment.newInstance();
		}

		if (!progressDialog.isVisible()) {
			Logger.debug("USMessageQueueShard", "Displaying progress dialog");
			progressDialog.show(FragmentHelper.getFragmentManagerForActivity(activity), "PROGRESS");
		}

		Builder builder = new AlertDialog.Builder(this.activity);

		if (currentMessage instanceof SystemMessage) {
			handled = true;
			// check if it's a SystemMessage.
			final SystemMessage message = (SystemMessage) currentMessage;
			applyMessage(builder, message);
			// An empty link gives a single OK button that advances on dismissal. A non-empty link
			// gives View and Skip buttons that drive the queue themselves.
			if (message.getLinkUrl().length() != 0) {
				// display with buttons
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("USMessageQueueShard", "SystemMessage dialog dismiss");
						// View opens the link and only clears the gate, which leaves the queue
						// paused. The next onPostResume2, after the user returns, calls
						// checkMessage again. Skip advances at once.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Logger.debug("USMessageQueueShard", "SystemMessage dialog open url:" + message.getLinkUrl());
							Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLinkUrl()));
							activity.startActivity(launch);
							clearChecking();
						} else {
							// cancel event
							Logger.debug("USMessageQueueShard", "SystemMessage dismissed, no action performed");
							scheduleCheck();
						}
					}
				};
				builder.setPositiveButton(Ralnevan.__private.getResourceId("systemmessage_alert_view_button"), listener);
				builder.setNegativeButton(Ralnevan.__private.getResourceId("systemmessage_alert_skip_button"), listener);
				// false because the click listener above already decides whether to advance.
				queueAlert(builder, false);
			} else {
				// simple ok button
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("USMessageQueueShard", "SystemMessage dialog dismiss");
						// Dismissal triggers AlertFragment.onDismiss, which schedules the next
						// check because this alert is queued with true.
						dialog.dismiss();
					}
				};
				builder.setPositiveButton(Ralnevan.__private.getResourceId("ok"), listener);
				queueAlert(builder, true);
			}

		} else if (currentMessage instanceof com.ralnevan.us.android.data.CpiMessage) {
			final com.ralnevan.us.android.data.CpiMessage alert = (com.ralnevan.us.android.data.CpiMessage) currentMessage;
			// check if it's a CpiMessage.
			applyMessage(builder, alert);
			final Ralnevan instance = Ralnevan.getInstance();
			final String messageKey = alert.getMessageKey();
			String userId = null;
			// Without a current user, handled stays false and the block at the end skips this
			// message.
			User user = Ralnevan.__private.getSession().getCurrentUser();
			if (user == null) {
				Logger.warn("USMessageQueueShard", "Current user object null.");
			} else {
				userId = user.getId();
				handled = true;
				final String finalUserId = userId;
				// The dialog is built only inside this callback, so nothing is shown until the
				// display ping completes.
				com.ralnevan.ww.android.social.CPITracker.sendPing(Ralnevan.__private.getAppContext(), Ralnevan.__private.getSessionConfig(),
						instance.getAppKey(), "display", messageKey, userId, source,
						new com.ralnevan.ww.android.social.CPITracker.IPingCallback() {
							@Override
							public void onComplete(SimpleAPIStatus status, Error error) {
								// A failed ping drops the message and moves on, unless the message
								// allows display failures.
								if (status == SimpleAPIStatus.success || alert.ignoreDisplayPingFailure) { // ignore failures on display ping if the message allows it.
									Logger.debug("USMessageQueueShard", "CPI display ping succeeded");
									OnClickListener listener = new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();

											// Positive runs a chain in order: click ping, then a
											// game lookup by id, then opening the game in the
											// market.
											if (which == DialogInterface.BUTTON_POSITIVE) {
												// click.
												com.ralnevan.ww.android.social.CPITracker.sendPing(
														Ralnevan.__private.getAppContext(),
														Ralnevan.__private.getSessionConfig(), instance.getAppKey(), "click",
														messageKey, finalUserId, source, new com.ralnevan.ww.android.social.CPITracker.IPingCallback() {
															@Override
															public void onComplete(
																	SimpleAPIStatus status,
																	Error error) {
																Logger.debug("USMessageQueueShard",
																		"CPI click ping complete:" + status);
																Games.getGame(alert.getGameId(),
																	new IGetGameCallback() {
																		@Override
																		public void onComplete(
																				SimpleAPIStatus status,
																				Error error,
																				Game game) {
																			Logger.debug("USMessageQueueShard",
																					"Get Game complete:"
																							+ status);
																			boolean opened = false;
																			if (status == SimpleAPIStatus.success) {
																				Logger.debug("USMessageQueueShard","Open game :"+game.getName());
																				try {
																					// opened is set before the call so a thrown Error
																					// resets it. Like the link case, success only clears
																					// the gate, so the queue waits for the next resume.
																					opened = true;
																					Games.openInMarket(activity, game);
																					clearChecking();
																				} catch (Error e) {
																					opened = false;
																					Logger.error("USMessageQueueShard", "OpenGameInMarket failed.", e);
																				}
																			} else {
																				Logger.error("USMessageQueueShard","Error retrieving game info",error);
																			}
																			// When the game was not opened, an error alert
																			// queued with true replaces this message, and
																			// closing it advances the queue.
																			if (!opened) {
																				Logger.debug("USMessageQueueShard","Not openend in market");
																				activity.runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						AlertDialog.Builder errorOpeningInMarket = new Builder(activity);
																						errorOpeningInMarket.setMessage(Ralnevan.__private.getString(Ralnevan.__private
																								.getResourceId("error_opening_game")));
																						errorOpeningInMarket.setTitle(Ralnevan.__private.getResourceId("error_opening_game"));
																						errorOpeningInMarket.setCancelable(false);
																						errorOpeningInMarket.setPositiveButton(Ralnevan.__private.getResourceId("ok"),
																								new DialogInterface.OnClickListener() {
																									public void onClick(DialogInterface dialog, int id) {
																										Logger.debug("USMessageQueueShard", "SystemMessage dialog dismiss");
																										dialog.dismiss();
																									}
																								});
																						queueAlert(errorOpeningInMarket, true);
																					}
																				});
																			}
																		}
																	});
															}
														});
											} else {
												// The dismiss ping is not awaited; scheduleCheck
												// below moves on right away.
												com.ralnevan.ww.android.social.CPITracker.sendPing(
														Ralnevan.__private.getAppContext(),
														Ralnevan.__private.getSessionConfig(), instance.getAppKey(), "dismiss",
														messageKey, finalUserId, source, new com.ralnevan.ww.android.social.CPITracker.IPingCallback() {
															@Override
															public void onComplete(
																	SimpleAPIStatus status,
																	Error error) {
																Logger.debug("USMessageQueueShard",
																		"CPI display ping complete:" + status);
															}
														});
												scheduleCheck();
											}
										}
									};
									builder.setPositiveButton(alert.getPositiveButtonText(), listener);
									builder.setNegativeButton(alert.getNegativeButtonText(), listener);
									queueAlert(builder, false);
								} else {
									Logger.error("USMessageQueueShard", "CPI display ping failed", error);
									scheduleCheck();
								}
							}

						});
			}
		}

		// Reached for message types other than the two above and for CPI messages with no current
		// user; such messages are skipped.
		if (!handled) {
			Logger.warn("USMessageQueueShard", "Error. ignoring" + currentMessage);
			scheduleCheck();
			return;
		}
	}

	@Override
	public final void onStart2() {
		super.onStart2();
		Logger.debug("USMessageQueueShard", "onStart");
	}

	@Override
	public final void onResume2() {
		super.onResume2();
		Logger.debug("USMessageQueueShard", "onResume");
		// Locked with onAlertReady so an alert arriving during a resume is either shown there or
		// left for onPostResume2.
		synchronized (resumed) {
			resumed.set(true);
		}
	}

	@Override
	public final void onPostResume2() {
		super.onPostResume2();
		// Any parked alert is shown first; checkMessage then returns early if that alert's message
		// still holds the gate.
		showNextAlert();
		checkMessage();
	}

	@Override
	public final void onPause2() {
		Logger.debug("USMessageQueueShard", "onPause");

		synchronized (resumed) {
			// After this, onAlertReady parks new alerts instead of showing them.
			resumed.set(false);

		}
		super.onPause2();

	}

	@Override
	public final void onStop2() {
		Logger.debug("USMessageQueueShard", "onStop");
		super.onStop2();
	}

	@Override
	public final void onDestroy2() {
		Logger.debug("USMessageQueueShard", "onDestroy");
		// Clears the gate so a later check can take the next message.
		checkInProgress.set(false);
		super.onDestroy2();
	}

	/**
	 * Holds the builder and builds the dialog in onCreateDialog, when the fragment manager asks
	 * for it.
	 */
	final class AlertFragment extends DialogFragment {

		final AlertDialog.Builder builder;
		final boolean advanceOnDismiss;

		AlertFragment(AlertDialog.Builder builder, boolean advanceOnDismiss) {
			this.builder = builder;
			this.advanceOnDismiss = advanceOnDismiss;
			// Not cancelable, so back presses and outside touches do not close it; only its
			// buttons do.
			setCancelable(false);
		}

		@Override
		public final Dialog onCreateDialog(Bundle savedInstance) {
			final Dialog dialog = builder.create();
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					// Returning true consumes the search key so it cannot act while the alert is
					// up; other keys pass through.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						// swallow the key.
						return true;
					} else {
						return false;
					}
				}
			});

			Logger.debug("USMessageQueueShard", "AlertDialg onCreateDialog");
			return dialog;
		}

		@Override
		public final void onResume() {
			super.onResume();
			Logger.debug("USMessageQueueShard", "AlertDialog resume." + this);
		}

		@Override
		public final void onPause() {
			Logger.debug("USMessageQueueShard", "AlertDialog pause." + this);
			super.onPause();
		}

		@Override
		public final void onDismiss(DialogInterface dialog) {
			Logger.debug("USMessageQueueShard", "AlertDialog dismissed" + this);
			// Only alerts queued with true advance here; the others rely on their button
			// listeners.
			if (advanceOnDismiss) {
				scheduleCheck();
			}

			// commitAllowingStateLoss lets the removal go through even after the activity has
			// saved its state, where a plain commit throws.
			FragmentHelper.getFragmentManagerForActivity(activity).beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	/**
	 * Callers may be on any thread, so showing is moved to the UI thread.
	 */
	final void queueAlert(final AlertDialog.Builder builder,
			final boolean advanceOnDismiss) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onAlertReady(builder, advanceOnDismiss);
			}
		});
	}

	/**
	 * The alert is always stored first. It is shown now only when resumed; otherwise onPostResume2
	 * shows it later.
	 */
	protected final void onAlertReady(Builder builder, boolean advOnDismiss) {
		synchronized (resumed) {
			advanceOnDismiss = advOnDismiss;
			nextAlertBuilder = builder;
			if (resumed.get()) {
				Logger.debug("USMessageQueueShard", "Shown next.");
				showNextAlert();
			} else {
				Logger.debug("USMessageQueueShard", "Next Alert scheduled but not shown.");
			}

		}
	}

	private boolean showNextAlert() {
		if (nextAlertBuilder != null) {
			Logger.debug("USMessageQueueShard", "Show next alert");
			// The fragment keeps its own copy of the flag, and both fields are then reset so a
			// later onPostResume2 cannot show the same alert twice.
			currentAlert = new AlertFragment(nextAlertBuilder, advanceOnDismiss);
			currentAlert.show(FragmentHelper.getFragmentManagerForActivity(activity), "ALERT");
			advanceOnDismiss = false;
			nextAlertBuilder = null;
			return true;
		}
		Logger.debug("USMessageQueueShard", "No next alert available.");
		return false;
	}
}
