/*
 * Shows a user's profile as a tabbed panel inside a transparent dialog over the host activity,
 * with tabs for games, an empty spacer, the profile and, for the logged-in user only, settings.
 * onCreate2 reads the user and helper interfaces from the launch intent, builds the dialog and
 * tabs, and registers two local broadcast receivers that set or clear the shared settingsChanged
 * flag. While that flag is set, switching tabs or closing the dialog first asks the user to
 * discard the changes. Dismissal or destruction broadcasts a DISMISS result, unregisters the
 * receivers and releases tab content.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.util.ImageLoader;

/**
 * Lifecycle hooks arrive from the host through onCreate2, onConfigurationChanged2 and onDestroy2;
 * onCreate2 must run before any other method, because the others reach the dialog and tab host it
 * creates.
 */
public final class USUserProfileTabShard extends ActivityLifeCycleListener {
	/**
	 * Told after the dialog is dismissed, once the result has been broadcast and the receivers
	 * released; may be null.
	 */
	Callback callback;
	/**
	 * Copied from the launch intent's "responseId" extra and echoed in every result broadcast;
	 * null if the extra is absent.
	 */
	private String responseId;
	/**
	 * Serves as the content for both the games tab and the spacer tab.
	 */
	private GamesListTab gamesTab;
	private USUserProfileContentFactory profileContentFactory;
	private USUserSettingsContentFactory settingsContentFactory;
	/**
	 * Replaced by a new dialog each time onCreate2 runs, including through reopen.
	 */
	private Dialog dialog;
	private Intent intent;
	/** Set when the user changed settings that have not been saved yet. */
	boolean settingsChanged = false;
	Activity activity;
	/**
	 * Clears settingsChanged on any "User_Saved" broadcast, whatever its page.
	 */
	private BroadcastReceiver saveBroadcastReceiver;
	/**
	 * Sets settingsChanged on any "UserChangedSettings" broadcast.
	 */
	private BroadcastReceiver settingsChangedReceiver;

	public interface Callback {
		void onDismissed();
	}

	public enum ResultType {
		ERROR, DISMISS;
	}

	/** Dialog that asks for confirmation before closing while there are unsaved changes. */
	final class ConfirmDismissDialog extends Dialog {
		public ConfirmDismissDialog(Activity owner, int theme) {
			super(owner, theme);
		}

		@Override
		public void dismiss() {
			// Cancelling, including a touch outside the dialog, also ends up here, because
			// Dialog.cancel calls dismiss.
			if (!USUserProfileTabShard.this.settingsChanged) {
				super.dismiss();
				return;
			}
			USUserProfileTabShard.this.showLeaveConfirmation(new PendingAction() {
				public void execute() {
					// Calls Dialog.dismiss directly, skipping this override, so a confirmed close
					// does not ask again. The discarded changes are no longer pending.
					USUserProfileTabShard.this.settingsChanged = false;
					ConfirmDismissDialog.super.dismiss();
				}
			});
		}
	}

	interface PendingAction {
		void execute();
	}

	public USUserProfileTabShard(Activity activity, Intent intent, Callback callback) {
		super();
		this.activity = activity;
		this.callback = callback;
		this.intent = intent;
	}

	@Override
	public void onCreate2(Bundle savedInstanceState, Activity creatingActivity) {
		// The dialog must exist before getTabHost, updateWindowLayout or hideKeyboard can work,
		// since they all read its window or views.
		this.dialog = new ConfirmDismissDialog(this.activity,
				Ralnevan.__private.getStyleResourceId("Theme.Transparent"));
		// A window feature must be requested before setContentView.
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// x and y in updateWindowLayout are offsets from the top-left corner.
		this.dialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		this.dialog.setOwnerActivity(this.activity);
		this.dialog.setCanceledOnTouchOutside(true);
		// Dismissal is the normal way out: report DISMISS, drop receivers and tab resources, then
		// notify the callback, in that order.
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				USUserProfileTabShard.this.sendResult(ResultType.DISMISS);
				USUserProfileTabShard.this.releaseReceivers();
				if (USUserProfileTabShard.this.callback != null) {
					USUserProfileTabShard.this.callback.onDismissed();
				}
			}
		});
		this.dialog.setContentView(Ralnevan.__private.getLayoutResourceId("ralnevan_userprofile_tabs"));
		final TabHost tabHost = this.getTabHost();
		// Posted so the layout is applied after show() has attached the decor view, whose visible
		// frame the landscape branch reads for its top inset.
		tabHost.post(new Runnable() {
			public void run() {
				USUserProfileTabShard.this.updateWindowLayout(USUserProfileTabShard.this.activity.getResources().getConfiguration().orientation);
			}
		});
		final MBUParcelableUser user = this.intent.getParcelableExtra("user");
		final boolean loggedInUser = this.intent.getBooleanExtra("currentUser", false);
		final USUserProfileContentFactory.IUSUserProfileActivity profileActivity = (USUserProfileContentFactory.IUSUserProfileActivity) this.intent
				.getSerializableExtra("profile_interface");
		final USAvatarPickerActivity.IUSAvatarPickerActivity avatarActivity = (USAvatarPickerActivity.IUSAvatarPickerActivity) this.intent
				.getSerializableExtra("avatar_interface");
		final USUserSettingsContentFactory.IUSUserSettingsActivity settingsActivity = (USUserSettingsContentFactory.IUSUserSettingsActivity) this.intent
				.getSerializableExtra("settings_interface");
		this.responseId = this.intent.getStringExtra("responseId");
		// Missing "page" opens the profile tab; the value must match a tab tag given in setupTabs.
		String targettab = this.intent.getStringExtra("page");
		if (targettab == null) {
			targettab = "profile";
		}
		// Shown before the tabs are filled; setupTabs and the touch listeners only need the
		// content view set above.
		this.dialog.show();
		this.setupTabs(this.activity, tabHost, user, loggedInUser, profileActivity, avatarActivity, settingsActivity,
				this.activity.getResources());
		tabHost.setCurrentTabByTag(targettab);
		// Must follow setupTabs, since a listener is attached only to tabs that already exist.
		this.setTabTouchListeners();
		IntentFilter filter = new IntentFilter();
		filter.addAction("User_Saved");
		this.saveBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String page = intent.getStringExtra("page");
				if (page == "profile") {
					User savedUser = intent.getParcelableExtra("user");
					TabWidget tabs = USUserProfileTabShard.this.getTabHost().getTabWidget();
					// Tabs were added as games, spacing, profile, settings, so index 2 is the
					// profile indicator, and its child 0 is the ImageView built in
					// createTabIndicator.
					ImageView userIcon = ((ImageView) ((LinearLayout) tabs.getChildAt(2)).getChildAt(0));
					// A bitmap sent with the broadcast is used directly; otherwise the thumbnail
					// is fetched from the saved user's URL with the no-user icon as placeholder.
					Bitmap icon = intent.getParcelableExtra("bmp");
					if (icon != null) {
						userIcon.setImageBitmap(icon);
					} else {
						new ImageLoader()
								.load(savedUser.getThumbnailUrl(),
										userIcon,
										BitmapFactory.decodeResource(USUserProfileTabShard.this.activity.getResources(),
												Ralnevan.__private.getDrawableResourceId("no_user_icon")),
										new ImageOptions(128, 0));
					}
				}
				USUserProfileTabShard.this.settingsChanged = false;
			}
		};
		LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext())
				.registerReceiver(saveBroadcastReceiver, filter);
		IntentFilter settingsFilter = new IntentFilter();
		settingsFilter.addAction("UserChangedSettings");
		this.settingsChangedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				USUserProfileTabShard.this.settingsChanged = true;
			}
		};
		LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(
				settingsChangedReceiver, settingsFilter);
	}

	private void setupTabs(Activity hostActivity, TabHost tabHost, MBUParcelableUser user, boolean loggedInUser,
			USUserProfileContentFactory.IUSUserProfileActivity profileActivity,
			USAvatarPickerActivity.IUSAvatarPickerActivity avatarActivity,
			USUserSettingsContentFactory.IUSUserSettingsActivity settingsActivity, Resources resources) {
		tabHost.setup();
		// Fall back through the available user images, then to the default badge icon.
		String thumbnailUrl = user.getThumbnailUrl();
		if (thumbnailUrl.length() == 0) {
			thumbnailUrl = user.getAvatarUrl();
		}
		if (thumbnailUrl.length() == 0) {
			thumbnailUrl = user.getImageUrl();
		}
		if (thumbnailUrl.length() == 0 || thumbnailUrl.compareTo("null") == 0) {
			thumbnailUrl = "http://" + Ralnevan.getInstance().getServerMode().getAssetsServerUrl()
					+ "/system/badges/icons/000/000/001/small/1.png?1326307162";
		}
		// Written back so the profile intent below and the indicator image both carry the chosen
		// URL.
		user.setThumbnailUrl(thumbnailUrl);
		// Tab weights total 0.75 either way: 0.25 + 0.25 + 0.125 + 0.125 with settings, or 0.25 +
		// 0.375 + 0.125 without, the spacer taking the missing settings share.
		LinearLayout gamesIndicator = this.createTabIndicator("games", 0.25F);
		gamesIndicator.setBackgroundDrawable(null);
		ImageView gamesIcon = (ImageView) gamesIndicator.getChildAt(0);
		gamesIcon.setImageDrawable(hostActivity.getResources().getDrawable(
				Ralnevan.__private.getDrawableResourceId("ralnevan_btn")));
		gamesIcon.setPadding(0, 0, 0, 0);
		this.gamesTab = new GamesListTab(hostActivity);
		tabHost.addTab(tabHost.newTabSpec("games").setIndicator(gamesIndicator).setContent(this.gamesTab));
		LinearLayout spacingIndicator = this.createTabIndicator("spacing", loggedInUser ? 0.25F : 0.375F);
		spacingIndicator.setBackgroundDrawable(null);
		// The spacer tab only pads the row; it reuses gamesTab as content rather than building its
		// own.
		tabHost.addTab(tabHost.newTabSpec("spacing").setIndicator(spacingIndicator).setContent(this.gamesTab));
		Intent profileIntent = new Intent().setClass(hostActivity, USUserProfileContentFactory.class)
				.putExtra("user", user).putExtra("currentUser", loggedInUser)
				.putExtra("profile_interface", profileActivity).putExtra("avatar_interface", avatarActivity);
		LinearLayout profileIndicator = this.createTabIndicator("profile", 0.125F);
		new ImageLoader().load(user.getThumbnailUrl(), (ImageView) profileIndicator.getChildAt(0),
				BitmapFactory.decodeResource(resources,
						Ralnevan.__private.getDrawableResourceId("no_user_icon")),
				new ImageOptions(128, 0));
		this.profileContentFactory = new USUserProfileContentFactory(hostActivity, profileIntent);
		tabHost.addTab(tabHost.newTabSpec("profile").setIndicator(profileIndicator).setContent(this.profileContentFactory));
		// Only the logged-in user gets a settings tab, so a "settings" page request has no
		// matching tab for anyone else.
		if (loggedInUser) {
			Intent settingsIntent = new Intent().setClass(hostActivity, USUserSettingsContentFactory.class)
					.putExtra("user", user).putExtra("currentUser", loggedInUser)
					.putExtra("settings_interface", settingsActivity);
			LinearLayout settingsIndicator = this.createTabIndicator("settings", 0.125F);
			((ImageView) settingsIndicator.getChildAt(0)).setImageDrawable(hostActivity.getResources().getDrawable(
					Ralnevan.__private.getDrawableResourceId("ic_user_profile_settings")));
			this.settingsContentFactory = new USUserSettingsContentFactory(hostActivity, settingsIntent);
			tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(settingsIndicator)
					.setContent(this.settingsContentFactory));
		}
	}

	/**
	 * Builds a fresh dialog and registers new receivers on the UI thread; skipped when the
	 * activity is finishing, when showing a dialog would fail.
	 */
	public void reopen() {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (!USUserProfileTabShard.this.activity.isFinishing()) {
					USUserProfileTabShard.this.onCreate2(null, USUserProfileTabShard.this.activity);
				}
			}
		});
	}

	private String getStringById(int resId) {
		return this.activity.getString(resId);
	}

	/**
	 * Looks up the view in the dialog, so it returns the current dialog's tab host only after
	 * setContentView in onCreate2.
	 */
	final TabHost getTabHost() {
		return ((TabHost) this.dialog.findViewById(android.R.id.tabhost));
	}

	/**
	 * The tag set here is what the touch listeners compare against the current tab tag, so each
	 * caller passes the same string as its TabSpec tag.
	 */
	private LinearLayout createTabIndicator(String tag, float weight) {
		LinearLayout indicator = new LinearLayout(this.activity);
		indicator.setBackgroundResource(Ralnevan.__private
				.getDrawableResourceId("ralnevan_userprofile_tab"));
		// Width 0 with MATCH_PARENT height, so the weight alone decides each tab's width.
		LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		indicatorParams.weight = weight;
		indicatorParams.gravity = Gravity.CENTER;
		indicator.setTag(tag);
		indicator.setLayoutParams(indicatorParams);
		ImageView logo = new ImageView(this.activity);
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		logoParams.weight = 1.0F;
		logo.setLayoutParams(logoParams);
		logo.setAdjustViewBounds(true);
		// Padding is in raw pixels, not scaled for screen density.
		logo.setPadding(20, 5, 20, 10);
		indicator.addView(logo);
		return indicator;
	}

	@Override
	public void onConfigurationChanged2(Configuration newConfig) {
		this.updateWindowLayout(newConfig.orientation);
		super.onConfigurationChanged2(newConfig);
	}

	/** Places the dialog on the right side in landscape and as a bottom drawer in portrait. */
	private void updateWindowLayout(int orientation) {
		Display display = this.activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Updates the current window attributes and applies them with setAttributes at the end;
		// the animation style is set in both orientations.
		WindowManager.LayoutParams attributes = this.dialog.getWindow().getAttributes();
		attributes.windowAnimations = Ralnevan.__private
				.getStyleResourceId("bottomDrawerDialogAnimationNoFade");
		// The swap makes width the long side whatever the display
		// reports. For a 1280x720 display, the panel is 720 wide at x = 560, and its height is 720
		// minus the top inset.
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			if (height > width) {
				int swap = height;
				height = width;
				width = swap;
			}
			Rect decorFrame = new Rect();
			this.dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(decorFrame);
			int deco_top = decorFrame.top;
			attributes.x = width - height;
			attributes.y = 0;
			attributes.height = height - deco_top;
			attributes.width = height;
		} else {
			// Portrait makes height the long side with an XOR swap. For a 720x1280 display, y =
			// 256 (20% of 1280), height is 1024 and width 720, leaving the top fifth of the screen
			// uncovered.
			if (width > height) {
				width ^= height;
				height ^= width;
				width ^= height;
			}
			attributes.x = 0;
			attributes.y = (int) (height * 0.2);
			attributes.height = height - attributes.y;
			attributes.width = width;
		}
		this.dialog.getWindow().setAttributes(attributes);
	}

	@Override
	public void onDestroy2() {
		// Covers the host being destroyed while the dialog is still up, so a result is broadcast
		// even without a dismiss.
		this.sendResult(ResultType.DISMISS);
		this.releaseReceivers();
		super.onDestroy2();
	}

	/**
	 * Removes the receivers this dialog and its tabs registered. The result just sent still reaches
	 * them, as the broadcast manager takes a broadcast's receivers when it is sent.
	 */
	private void releaseReceivers() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Ralnevan.__private
				.getAppContext());
		lbm.unregisterReceiver(this.saveBroadcastReceiver);
		lbm.unregisterReceiver(this.settingsChangedReceiver);
		// The games tab is null until setupTabs has run; the settings content factory is not
		// released here.
		if (this.gamesTab != null) {
			this.gamesTab.release();
			this.profileContentFactory.release();
		}
	}

	public void sendResult(ResultType type) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Ralnevan.__private
				.getAppContext());
		// Action name is the tab activity's class name plus ".Result"; the result type travels as
		// a serializable enum extra.
		Intent intent = new Intent(USUserProfileTabActivity.getActivityClassName() + ".Result");
		intent.putExtra("responseId", this.responseId);
		intent.putExtra("resultType", type);
		lbm.sendBroadcast(intent);
	}

	private void setTabTouchListeners() {
		final TabHost tabHost = this.getTabHost();
		TabWidget tabWidget = tabHost.getTabWidget();
		int i = 0;
		// The listener is set on each tab view, including the spacer, by walking the tab widget's
		// children in order.
		while (i < tabWidget.getTabCount()) {
			tabWidget.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					boolean consumed = true;
					// Only ACTION_UP is checked. Returning false lets TabHost switch tabs as
					// usual; returning true holds the current tab until the user confirms.
					if (event.getAction() != MotionEvent.ACTION_UP) {
						consumed = false;

						return consumed;
					}
					// Comparing tags keeps a tap on the current tab from asking for confirmation.
					String currentTabTag = tabHost.getCurrentTabTag();
					final String selectedTabId = ((String) view.getTag());
					if (currentTabTag.equals(selectedTabId)) {
						Logger.debug("USUserProfileTabActivity", "Ignore switch to same tab (" + selectedTabId + ").");
						consumed = false;

						return consumed;
					}
					// With nothing unsaved, the tab switches normally and the keyboard opened for
					// the old tab is closed.
					if (!USUserProfileTabShard.this.settingsChanged) {
						USUserProfileTabShard.this.hideKeyboard();
						consumed = false;

						return consumed;
					}
					// Unsaved changes: switch only after the user agrees to discard them.
					USUserProfileTabShard.this.showLeaveConfirmation(new PendingAction() {
						public void execute() {
							// Runs before the switch, so the broadcast names the tab being left,
							// with save false, and clears settingsChanged.
							USUserProfileTabShard.this.broadcastTabChange();
							tabHost.setCurrentTabByTag(selectedTabId);
							USUserProfileTabShard.this.hideKeyboard();
						}
					});

					// True here consumes the ACTION_UP, so TabHost does not switch until the user
					// picks discard.
					return consumed;
				}
			});
			i++;
		}
	}

	/**
	 * Only the discard button runs the action; cancel, the back key or a touch outside leave the
	 * current tab, the dialog and settingsChanged unchanged.
	 */
	private void showLeaveConfirmation(final PendingAction action) {
		new AlertDialog.Builder(this.activity).setTitle(this.getStringById(Ralnevan.__private
				.getResourceId("profile_nav_away_title"))).setMessage(
				this.getStringById(Ralnevan.__private.getResourceId("profile_nav_away_body"))).setNegativeButton(
				this.getStringById(Ralnevan.__private.getResourceId("profile_nav_away_discard")),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						action.execute();
					}
				}).setNeutralButton(
				this.getStringById(Ralnevan.__private.getResourceId("cancel")),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		}).show();
	}

	private void hideKeyboard() {
		final TabHost tabHost = this.getTabHost();
		InputMethodManager keyboardMgr = ((InputMethodManager) this.activity
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		// Uses the tab host's window token, so the keyboard is hidden for the dialog window, not
		// the host activity.
		keyboardMgr.hideSoftInputFromWindow(tabHost.getWindowToken(), 0);
	}

	private void broadcastTabChange() {
		String tabId = this.getTabHost().getCurrentTabTag();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Ralnevan.__private
				.getAppContext());
		// Listeners get the tab being left in "page"; "save" false tells them its changes are
		// being dropped.
		Intent intent = new Intent("UserProfileTabChanged");
		intent.putExtra("save", false);
		intent.putExtra("page", tabId);
		lbm.sendBroadcast(intent);
		this.settingsChanged = false;
	}
}
