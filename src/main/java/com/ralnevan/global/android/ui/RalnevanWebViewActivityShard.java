/*
 * Shows a RalnevanWebView inside a Dialog laid over a host activity and turns the outcome into a
 * local broadcast. The constructor picks a presentation style for each orientation, and onCreate2
 * builds the web view, registers it with WebViewBridge and, when a network is present, builds a
 * dialog that is shown and hidden at once. onPageReady later lays the view out and shows the
 * dialog, and the container's onSizeChanged re-runs fixLayout. Errors, timeouts, cancel and
 * onActivitySet all go through finishWithResults, whose finished flag lets only the first result
 * through until onCreate2 resets it, and the dismiss listener then calls broadcastResults.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts a RalnevanWebView in a Dialog over the given activity. Each show ends in one result
 * broadcast on the local broadcast manager, which receivers match by getResultAction() and
 * "responseId".
 */
public final class RalnevanWebViewActivityShard extends ActivityLifeCycleListener
		implements RalnevanWebView.WebViewCallback {

	/**
	 * onWebViewCreated fires in onCreate2 right after the web view is built and handed to
	 * WebViewBridge; onDismissed fires as the last step of broadcastResults.
	 */
	@PrivateAPI
	public interface IRalnevanWebViewShardCallback {
		public void onWebViewCreated();
		public void onDismissed();
	}

	/**
	 * Used for either orientation whose style was passed as null.
	 */
	private final static PresentationStyle defaultPresentationStyle = PresentationStyle.FullScreen;

	/**
	 * Never null after construction, because a null argument is replaced with a no-op
	 * implementation.
	 */
	private IRalnevanWebViewShardCallback callback = null;
	private Activity activity = null;
	/**
	 * Package-private, and replaced with a new view by each onCreate2 call.
	 */
	RalnevanWebView webView = null;
	private RelativeLayout container = null;
	/**
	 * Sent back in the "responseId" extra so a receiver can match the result to its request; may
	 * be null.
	 */
	private String responseId = null;
	private String defaultPageKey;
	private HashMap<String, RalnevanWebView.Page> pages;
	/**
	 * Makes finishWithResults act only once per dialog; onCreate2 sets it back to false when it
	 * creates a new dialog.
	 */
	private boolean finished = false;
	/**
	 * Held between finishWithResults and broadcastResults, then cleared, so a broadcast with
	 * nothing stored sends defaultResults().
	 */
	private ArrayList<String> results = null;
	private Dialog dialog = null;
	/**
	 * When true, a click that reaches the container around the web view cancels the dialog.
	 */
	private boolean cancelableOnTouchOutside = true;
	/**
	 * Set by applyOrientation from the two styles below; drives the sizes in fixLayout and the
	 * window animation.
	 */
	private PresentationStyle currentPresentationStyle = null;
	private PresentationStyle landscapePresentationStyle = null;
	private PresentationStyle portraitPresentationStyle = null;
	/**
	 * Selects the translucent dialog theme instead of the opaque one in createDialog.
	 */
	private boolean transparentBackground = false;

	/**
	 * Outcomes of a URL ping, grouped by the helpers: isFailure is true for every value but
	 * Success, and GeneralException belongs to none of the network, local or ping groups.
	 */
	protected enum PingUrlResult {

		NoConnectivityManager, NoContext, NetworkUnavailable, NetworkNotConnected, Success, InvalidResponseCodeReturned, ConnectToUrlFailed, GeneralException;

		public boolean isSuccess() {
			return (this == Success);
		}

		public boolean isFailure() {
			return (this != Success);
		}

		public boolean isNetworkFailure() {
			return (this == NetworkUnavailable || this == NetworkNotConnected);
		}

		public boolean isLocalFailure() {
			return (this == NoConnectivityManager || this == NoContext);
		}

		public boolean isPingFailure() {
			return (this == ConnectToUrlFailed || this == InvalidResponseCodeReturned);
		}
	}

	/**
	 * The activity must be non-null, since its configuration is read below to pick the starting
	 * style; a null one is only logged before that read.
	 */
	public RalnevanWebViewActivityShard(Activity activity, String defaultPageKey, HashMap<String, RalnevanWebView.Page> pages,
			PresentationStyle landscapePresentationStyle, PresentationStyle portraitPresentationStyle,
			boolean transparentBackground, String responseId, boolean canceledOnTouchOutside,
			IRalnevanWebViewShardCallback callback) {
		super();

		this.activity = activity;
		this.defaultPageKey = defaultPageKey;
		this.pages = pages;
		if (callback == null) {
			callback = new IRalnevanWebViewShardCallback() {
				@Override
				public void onWebViewCreated() {
				}

				@Override
				public void onDismissed() {
				}
			};
		}
		this.callback = callback;
		if (activity == null) {
			Logger.d("RalnevanWebViewActivity", "Activity passed to constructor is null!");
		}

		// Set up presentation styles
		this.landscapePresentationStyle = landscapePresentationStyle;
		if (this.landscapePresentationStyle == null) {
			this.landscapePresentationStyle = defaultPresentationStyle;
		}
		this.portraitPresentationStyle = portraitPresentationStyle;
		if (this.portraitPresentationStyle == null) {
			this.portraitPresentationStyle = defaultPresentationStyle;
		}
		// Gives currentPresentationStyle a value before any layout pass, so createDialog already
		// has a style to log and use.
		applyOrientation(this.activity.getResources().getConfiguration().orientation);

		this.responseId = responseId;
		this.transparentBackground = transparentBackground;
		this.cancelableOnTouchOutside = canceledOnTouchOutside;
	}

	/**
	 * Posts onCreate2 and then onStart2 to the UI thread with no saved state, building the web
	 * view and dialog; does nothing if the activity is already finishing by the time it runs.
	 */
	public void finishOnUiThread() {
		final Activity activity = this.activity;
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (!activity.isFinishing()) {
					RalnevanWebViewActivityShard.this.onCreate2(null, activity);
					RalnevanWebViewActivityShard.this.onStart2();
				}
			}
		});
	}

	/**
	 * Any orientation other than landscape, including undefined, uses the portrait style.
	 */
	private void applyOrientation(int orientation) {
		boolean landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		if (landscape) {
			currentPresentationStyle = landscapePresentationStyle;
		} else {
			currentPresentationStyle = portraitPresentationStyle;
		}
	}

	/**
	 * width and height are the container size; zero or negative means measure the decor view's
	 * visible display frame instead. Does nothing until both the dialog and the web view exist.
	 */
	public void fixLayout(int orientation, int width, int height) {
		applyOrientation(orientation);
		if (currentPresentationStyle != null && this.dialog != null && this.webView != null) {
			Logger.v("RalnevanWebViewActivity", "Fixing layout for " + this.currentPresentationStyle
					+ ", orientation " + orientation);
			Display display = activity.getWindowManager().getDefaultDisplay();
			LayoutParams layoutParams = null;
			// These MATCH_PARENT values stay for FullScreen and any unlisted style.
			int layoutWidth = LayoutParams.MATCH_PARENT, layoutHeight = LayoutParams.MATCH_PARENT;
			// Get container size
			if (width <= 0 || height <= 0) {
				// Fall back to the visible display frame if no size was
				// passed in.
				Rect rect = new Rect();
				Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);
				width = rect.width();
				height = rect.height();
			}
			int alignmentRule;
			// Little bit odd looking - we translate PresentationStyle into
			// LayoutParams here.
			String paramsString = "center in parent";
			// Example with density 2.0: FloatingWindow asks for 640 x 768 px (320*2 and
			// 480*2*0.8), clamped to the container, so a 600 px wide container gives 600 x 768; a
			// 1080 px wide container gives DrawerDockLeft a width of 864 px and full height.
			switch (currentPresentationStyle) {
			case FloatingWindow:
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				// The cast truncates, so fractional pixels are dropped.
				layoutWidth = (int) (320 * dm.density);
				layoutHeight = (int) (480 * dm.density * 0.8f);
				// Make sure the window fits into the available
				// width/height!
				layoutWidth = Math.min(layoutWidth, width);
				layoutHeight = Math.min(layoutHeight, height);
				alignmentRule = RelativeLayout.CENTER_IN_PARENT;
				break;
			case DrawerDockLeft:
				layoutWidth = (int) (width * 0.8f);
				layoutHeight = LayoutParams.MATCH_PARENT;
				alignmentRule = RelativeLayout.ALIGN_PARENT_LEFT;
				paramsString = "align parent left";
				break;
			case DrawerDockRight:
				layoutWidth = (int) (width * 0.8f);
				layoutHeight = LayoutParams.MATCH_PARENT;
				alignmentRule = RelativeLayout.ALIGN_PARENT_RIGHT;
				paramsString = "align parent right";
				break;
			case DrawerDockTop:
				layoutWidth = LayoutParams.MATCH_PARENT;
				layoutHeight = (int) (height * 0.8f);
				alignmentRule = RelativeLayout.ALIGN_PARENT_TOP;
				paramsString = "align parent top";
				break;
			case DrawerDockBottom:
				layoutWidth = LayoutParams.MATCH_PARENT;
				layoutHeight = (int) (height * 0.8f);
				alignmentRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
				paramsString = "align parent bottom";
				break;
			case FullScreen:
			default:
				alignmentRule = RelativeLayout.CENTER_IN_PARENT;
			}
			Logger.d("RalnevanWebViewActivity xyzzy", String.format("Positioning WebView at [%4d x %4d]\n"
					+ "                within [%4d x %4d], " + paramsString, layoutWidth, layoutHeight, width,
					height));
			// The single alignment rule anchors the view to the side, or centre, chosen in the
			// switch above.
			layoutParams = new LayoutParams(layoutWidth, layoutHeight);
			layoutParams.addRule(alignmentRule, RelativeLayout.TRUE);
			layoutParams.alignWithParent = true;
			// Apply the layout and animations shortly after, on the UI thread.
			final LayoutParams layoutParamsFinal = layoutParams;
			// A one-shot timer with a 1 ms delay defers the change until after the current call
			// returns, which may be onSizeChanged during a layout pass, and then hops back to the
			// UI thread because views may only be changed there.
			final java.util.Timer timer = new java.util.Timer();
			timer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
					// Cancelling inside the task stops the timer's background thread after this
					// single run.
					timer.cancel();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Reads the webView and dialog fields when the task runs, not when it
							// was scheduled.
							webView.setLayoutParams(layoutParamsFinal);
							dialog.getWindow().setWindowAnimations(
									Ralnevan.__private.getStyleResourceId(currentPresentationStyle
											.getAnimations()));
						}
					});
				}
			}, 1);
		}
	}

	@Override
	public void onCreate2(Bundle savedInstanceState, Activity activity) {
		// The web view is built and handed to WebViewBridge and the callback before the super
		// call, so the shared lifecycle code already sees it.
		Logger.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onCreate()");
		webView = new RalnevanWebView(activity, defaultPageKey, pages, this);
		WebViewBridge.setWebView(webView);
		callback.onWebViewCreated();
		super.onCreate2(savedInstanceState, activity);
		Logger.v("RalnevanWebViewActivity", "onCreate");

		boolean hasNetwork = Ralnevan.__private.hasNetworkConnection();

		// Without a network the show ends at once with a NETWORK_UNAVAILABLE error; on a first
		// creation no dialog exists, so finishWithResults broadcasts straight away.
		if (!hasNetwork) {
			Logger.i("RalnevanWebViewActivity", "Broadcast and dismiss with network unavailable message");
			List<String> errorResponse = RalnevanWebView
					.errorResponseFor(ErrorMap.NETWORK_UNAVAILABLE);
			onErrorResponse(errorResponse);
		} else {
			// If we have network, create the dialog
			Logger.v("RalnevanWebViewActivity", "Transparent background: "
					+ this.transparentBackground);
			createDialog(currentPresentationStyle);

			// Reset so this new dialog can deliver its own result.
			finished = false;
		}
	}

	@Override
	public void onResume2() {
		Logger.d("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onResume()");
		// Points the bridge back at this shard's web view each time the activity resumes.
		WebViewBridge.setWebView(webView);
		super.onResume2();
	}

	@Override
	public void onStart2() {
		Logger.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onStart()");
		Logger.v("RalnevanWebViewActivity", "onStart. Document loaded: " + webView.isDocumentReady()
				+ ". " + "Has network: " + Ralnevan.__private.hasNetworkConnection() + ".");
		super.onStart2();
		// Only a page that has not finished loading is abandoned when the network is gone; a
		// loaded page stays up.
		if (!webView.isDocumentReady()) {
			boolean hasNetwork = Ralnevan.__private.hasNetworkConnection();
			if (!hasNetwork) {
				Logger.i("RalnevanWebViewActivity", "Broadcast and dismiss with network unavailable message");
				List<String> errorResponse = RalnevanWebView
						.errorResponseFor(ErrorMap.NETWORK_UNAVAILABLE);
				onErrorResponse(errorResponse);
			}
		}
	}

	public final static String getResultAction() {
		// Uses RalnevanWebViewActivity's name, not this class's. Receivers must register for this
		// exact action string.
		return RalnevanWebViewActivity.class.getCanonicalName() + ".Result";
	}

	/**
	 * Two entries: the ordinal of DismissableAPIStatus.dismiss as a string, then null. Used on
	 * cancel, on onActivitySet, for a null error response and when nothing was stored.
	 */
	public final static ArrayList<String> defaultResults() {
		ArrayList<String> results = new ArrayList<String>();
		results.add(String.valueOf(DismissableAPIStatus.dismiss.ordinal()));
		results.add(null);
		return results;
	}

	/**
	 * The first call wins. With a dialog, results are stored before dismissing because the dismiss
	 * listener reads them in broadcastResults; without one the broadcast happens here.
	 */
	public void finishWithResults(ArrayList<String> results) {
		if (!finished) {
			finished = true;
			this.results = results;
			if (this.dialog != null) {
				this.dialog.dismiss();
			} else {
				broadcastResults();
			}
		}
	}

	/**
	 * Sends through LocalBroadcastManager on the application context, so only receivers in this
	 * process get it, with "responseId" and the string list under "array". Needs webView to be
	 * non-null.
	 */
	public void broadcastResults() {
		webView.cancelTimeout(); // Stop the load timeout
		ArrayList<String> results = this.results;
		if (results == null) {
			results = defaultResults();
		}
		Logger.v("RalnevanWebViewActivity", "Broadcasting array to receivers.");
		Intent i = new Intent(RalnevanWebViewActivityShard.getResultAction());
		i.putExtra("responseId", responseId);
		i.putStringArrayListExtra("array", results);
		LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).sendBroadcast(i);
		// Cleared so a later broadcast without a new finishWithResults falls back to
		// defaultResults().
		this.results = null;
		callback.onDismissed();
	}

	@Override
	public void onPause2() {
		Logger.d("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPause()");
		// The web view's progress dialog is paused here and resumed in onPostResume2 across an
		// activity pause.
		webView.pauseProgressDialog();
		super.onPause2();
	}

	@Override
	public void onPostResume2() {
		Logger.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPostResume()");
		super.onPostResume2();
		webView.resumeProgressDialog();
	}

	/**
	 * Called by the web view once its page is ready: lays out with size 0,0, which means measure
	 * the visible frame, sets the animation for the current style and shows the dialog that
	 * createDialog left hidden. Requires the dialog, which exists only when onCreate2 found a
	 * network.
	 */
	public void onPageReady() {
		this.fixLayout(this.activity.getResources().getConfiguration().orientation, 0, 0);
		this.dialog.getWindow().setWindowAnimations(
				Ralnevan.__private.getStyleResourceId(this.currentPresentationStyle.getAnimations()));
		dialog.show();
	}

	public void onTimeout() {
		Logger.e("RalnevanWebViewActivity", "Document failed to load (no pingback (via JSUIWindow.documentLoaded()))");
		// The error response, with code -2 and a fixed message, is delivered on the UI thread,
		// where the dialog is dismissed.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				onErrorResponse(RalnevanWebView
						.buildErrorResponse(-2,
								"No pingback from document."));
			}
		});
	}

	public void onError(int errorCode, String description) {
		Logger.i("RalnevanWebViewActivity", "Broadcast and dismiss with network unavailable message");
		// Wraps the web view's code and description in an error response and ends the show with
		// it.
		List<String> errorResponse = RalnevanWebView.buildErrorResponse(
				errorCode, description);
		onErrorResponse(errorResponse);
	}

	/**
	 * A null response ends with defaultResults(); otherwise the list is copied into an ArrayList,
	 * the type finishWithResults stores and the broadcast extra needs.
	 */
	public void onErrorResponse(List<String> errorResponse) {
		if (errorResponse == null) {
			finishWithResults(defaultResults());
		} else {
			finishWithResults(new ArrayList<String>(errorResponse));
		}
	}

	/**
	 * Moves the activity's task to the back and ends the show with defaultResults(); with a null
	 * activity only the error below is logged.
	 */
	public void onActivitySet(Activity activity) {
		Logger.i("RalnevanWebViewActivity", "Quitting application (send to back)");
		boolean result = false;
		if (activity != null) {
			result = activity.moveTaskToBack(true);
			finishWithResults(defaultResults());
		}
		// Reached as well when moveTaskToBack returned false.
		if (!result) {
			Logger.e("RalnevanWebViewActivity", "Couldn't move task to back");
		}
	}

	/**
	 * From here to onActivityResult2 each lifecycle hook only logs and forwards to
	 * ActivityLifeCycleListener.
	 */
	@Override
	public void onSaveInstanceState2(Bundle outState) {
		Logger.i("RalnevanWebViewActivity xyzzy",
				"RalnevanWebViewActivityShard - onSaveInstanceState()");
		super.onSaveInstanceState2(outState);
	}

	@Override
	public void onRestoreInstanceState2(Bundle savedInstanceState) {
		Logger.i("RalnevanWebViewActivity xyzzy",
				"RalnevanWebViewActivityShard - onRestoreInstanceState()");
		super.onRestoreInstanceState2(savedInstanceState);
	}

	@Override
	public void onPostCreate2(Bundle savedInstanceState) {
		Logger.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPostCreate()");
		super.onPostCreate2(savedInstanceState);
	}

	@Override
	public void onRestart2() {
		Logger.d("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onRestart()");
		super.onRestart2();
	}

	@Override
	public void onStop2() {
		Logger.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onStop()");
		super.onStop2();
	}

	@Override
	public void onDestroy2() {
		Logger.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onDestroy()");
		super.onDestroy2();
	}

	@Override
	public void onUserLeaveHint2() {
		Logger.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onUserLeaveHint()");
		super.onUserLeaveHint2();
	}

	@Override
	public void onNewIntent2(Intent intent) {
		Logger.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onNewIntent()");
		super.onNewIntent2(intent);
	}

	@Override
	public void onConfigurationChanged2(Configuration newConfig) {
		Logger.i("RalnevanWebViewActivity xyzzy",
				"RalnevanWebViewActivityShard - onConfigurationChanged()");
		super.onConfigurationChanged2(newConfig);
	}

	@Override
	public void onActivityResult2(int requestCode, int resultCode, Intent data) {
		Logger.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onActivityResult()");
		super.onActivityResult2(requestCode, resultCode, data);
	}

	/**
	 * Builds the dialog, wraps the web view in a container that re-runs fixLayout, copies the
	 * fullscreen flag, wires cancel and dismiss to the result path, then shows and hides it.
	 */
	private void createDialog(final PresentationStyle style) {
		Logger.v("RalnevanWebViewActivity", "Create WebView dialog with presentation style "
				+ style.toString());
		String themeName = "WebView.Opaque";
		if (this.transparentBackground)
			themeName = "WebView.Translucent";

		// The theme is looked up by name through getStyleResourceId.
		dialog = new Dialog(activity, Ralnevan.__private.getStyleResourceId(themeName)) {
			// Per dialog instance: after the first back or search press has gone to Dialog's own
			// handling, later presses of that key are swallowed.
			private boolean backHandled = false;
			private boolean searchHandled = false;

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Logger.i("RalnevanWebViewActivity",
							"WebView dialog onKeyDown - Back pressed");
				}
				// If the web view reports that it handled back, nothing else happens and
				// backHandled stays unset.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (webView != null) {
						if (webView.handleBackPress()) {
							return true;
						}
					}
				}
				// Locks on the dialog instance while the two flags are read and set.
				synchronized (this) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (backHandled) {
							Logger.i("RalnevanWebViewActivity",
									"WebView dialog onKeyDown - Back - Swallow");
							return true;
						} else {
							Logger.i("RalnevanWebViewActivity",
									"WebView dialog onKeyDown - Back - Send to super");
							backHandled = true;
							return super.onKeyDown(keyCode, event);
						}
					case KeyEvent.KEYCODE_SEARCH:
						if (searchHandled) {
							Logger.i("RalnevanWebViewActivity",
									"WebView dialog onKeyDown - Search - Swallow");
							return true;
						} else {
							Logger.i("RalnevanWebViewActivity",
									"WebView dialog onKeyDown - Search - Send to super");
							searchHandled = true;
							return super.onKeyDown(keyCode, event);
						}
					default:
						Logger.i("RalnevanWebViewActivity",
								"WebView dialog onKeyDown - Other - Send to super");
						return super.onKeyDown(keyCode, event);
					}
				}
			}

			@Override
			public void onBackPressed() {
				Logger.i("RalnevanWebViewActivity", "WebView dialog onBackPressed");
				super.onBackPressed();
			}

			@Override
			public boolean onSearchRequested() {
				Logger.i("RalnevanWebViewActivity",
						"WebView dialog onSearchRequested - Blocking");
				// Returning false keeps the system search UI from opening.
				return false;
			}

			@Override
			public void cancel() {
				// When the web view claims the exit, the dialog stays open and no result is sent.
				if (!webView.handleAppExit()) {
					// Only cancel if not handled by app
					super.cancel();
				}
			}
		};
		// Captured as a final local for the container's click listener.
		final Dialog webDialog = this.dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window is top-left and full size, the container fills it, and fixLayout places the
		// web view inside it.
		dialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		dialog.setOwnerActivity(activity);
		// Every size change, such as a rotation, re-runs fixLayout with the container's real size.
		container = new RelativeLayout(activity) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				Logger.e("RalnevanWebViewActivity xyzzy", "Frame - onSizeChanged(" + oldw + " x "
						+ oldh + " -> " + w + " x " + h + ")");
				super.onSizeChanged(w, h, oldw, oldh);
				RalnevanWebViewActivityShard.this.fixLayout(this.getResources().getConfiguration().orientation, w, h);
			}
		};
		dialog.setContentView(container, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Dimming is always on; FLAG_FULLSCREEN is added only when the host activity's window has
		// it, so the dialog matches that state.
		int flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		final Activity activity = this.activity;
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				if (layoutParams != null) {
					flags |= (layoutParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		}
		dialog.getWindow().setFlags(flags, flags);
		// The area behind the dialog is darkened to 60%.
		dialog.getWindow().getAttributes().dimAmount = 0.6f;
		container.addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		if (cancelableOnTouchOutside) {
			// A click reaching the container cancels the dialog, which leads to onCancel and then
			// to defaultResults().
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Logger.i("RalnevanWebViewActivity", "WebView frame onClick");
					webDialog.cancel();
				}
			});
		}
		// cancel also dismisses, so this listener stores defaultResults() and the dismiss listener
		// broadcasts them; the finished flag keeps a second call from replacing them.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.i("RalnevanWebViewActivity", "WebView dialog onCancel");
				finishWithResults(defaultResults());
			}
		});
		// Every dismissal ends in broadcastResults, including one started by finishWithResults;
		// loading, the timeout and JavaScript are stopped first.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Logger.i("RalnevanWebViewActivity", "WebView dialog onDismiss");
				webView.dismissProgressDialog();
				webView.stopLoading();
				webView.cancelTimeout();
				if (webView != null) {
					webView.getSettings().setJavaScriptEnabled(false);
				}
				broadcastResults();
			}
		});
		webView.setDrawingCacheEnabled(true);
		webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		this.dialog = webDialog;
		// Showing then hiding creates the dialog's window while keeping it invisible until
		// onPageReady shows it.
		this.dialog.show();
		this.dialog.hide();
	}

	/**
	 * Each style carries the name of a window-animation style resource, resolved with
	 * getStyleResourceId in fixLayout and onPageReady; several styles share the same name.
	 */
	public enum PresentationStyle {
		FullScreen("switchBackDialogAnimationNoFade"), FloatingWindow(
				"switchBackDialogAnimationNoFade"), DrawerDockBottom(
				"bottomDrawerDialogAnimationNoFade"), DrawerDockTop(
				"topDrawerDialogAnimationNoFade"), DrawerDockLeft(
				"afterShowDialogAnimationNoFade"), DrawerDockRight(
				"switchBackDialogAnimationNoFade");

		String animations;

		PresentationStyle(String animations) {
			this.animations = animations;
		}

		public String getAnimations() {
			return this.animations;
		}
	}

}
