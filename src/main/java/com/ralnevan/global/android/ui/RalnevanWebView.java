/*
 * A WebView that loads pages from a keyed table, checks each URL with a background HTTP request
 * first, and reports progress, readiness, timeouts and errors to a WebViewCallback. The
 * constructor copies the page table, filling a cache-busting value into each URL, and presents the
 * default page. presentPage pings the URL off the UI thread. Back on the UI thread, it loads an
 * internal page and waits up to 60 seconds for a document-loaded pingback, or marks an external
 * page ready and opens it outside this view. A reused ProgressDialogFragment shows a horizontal
 * bar during loads, and its pause and resume bookkeeping lets the host hide and restore it. Back
 * presses walk the WebView history; with no history left on a loaded internal page, they hand exit
 * to the page's script.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.util.ToastMaker;
import com.ralnevan.ww.android.util.FragmentHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WebView for the generic Ralnevan web-based UI.
 */
public final class RalnevanWebView extends WebView {

    /**
     * Key in the page table of the page presented by the constructor; when it is null, no page is
     * presented at construction.
     */
    private String defaultPageKey = null;

    /**
     * Page last presented or reached by going back. handleBackPress sets it to null when the
     * previous URL matches no registered page, which then stops handleAppExit from acting.
     */
    private Page currentPage = null;
    private boolean transparentBackground = false;

    /**
     * Copy built by registerPages; presentPage does nothing while it is null.
     */
    private HashMap<String, Page> pages = null;

    /**
     * Non-null only while an internal page is waiting for its document-loaded pingback;
     * cancelTimeout stops and clears it.
     */
    private Timer timeoutTimer = null;

    /**
     * False from the start of an internal page load until markReady runs. While it is false, a
     * console error counts as a failed load.
     */
    private boolean documentLoaded = false;
    WebViewCallback callback = null;
    
    private Activity activity;
    
    /**
     * Fragment tag under which the progress dialog is shown.
     */
    private String progressDialogTag = "ralnevan_webview_progress_dialog";
    private ProgressDialogFragment progressDialog = null;

    /**
     * Set in pauseProgressDialog together with savedProgress, recording whether the dialog was up
     * and at what percentage, so resumeProgressDialog can restore it.
     */
    private boolean wasProgressShowing = false;

    private int savedProgress = 0;

    /**
     * Passes the list straight to the callback. The callback given to the constructor must be
     * non-null for this and the other reporting methods.
     */
    public final void forwardErrorResponse(List<String> errorResponse)
    {
        callback.onErrorResponse(errorResponse);
    }
    /**
     * Forwards the activity to callback.onActivitySet unchanged.
     */
    public final void notifyActivity(Activity activity)
    {
        callback.onActivitySet(activity);
    }

    /**
     * Order matters: pages must be registered before presentPage, which looks the key up in the
     * copied table. Here presentPage only shows the dialog and starts the ping thread; the load
     * itself is posted back to the UI thread once the ping returns.
     */
    public RalnevanWebView(Activity activity, String defaultPageKey,
                         HashMap<String, Page> pages, WebViewCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        this.defaultPageKey = defaultPageKey;
        if (this.defaultPageKey == null)
        {
            Logger.warn("RalnevanWebView", "Default page key passed to constructor is null!");
        }
        registerPages(pages);
        if (this.defaultPageKey != null) 
        {
            Logger.debug("RalnevanWebView", "Default page key: " + this.defaultPageKey);
            presentPage(activity, this.defaultPageKey);
        }

        final RalnevanWebView me = this;
        this.setWebViewClient(new RalnevanWebViewClient(me));
        this.setWebChromeClient(new WebChromeClient() {
            // Runs on each load progress report. A finishing activity just drops the dialog; a
            // lost connection drops it and reports NETWORK_UNAVAILABLE; otherwise the percentage
            // (0 to 100) goes to the dialog.
            public void onProgressChanged(WebView view, int progress) {      
                if(activity.isFinishing()) {
                    me.dismissProgressDialog();
                    return;
                }
                if (!Ralnevan.__private.hasNetworkConnection()) {
                    me.dismissProgressDialog();
                    callback.onError(ErrorMap.NETWORK_UNAVAILABLE.getCode(),ErrorMap.NETWORK_UNAVAILABLE.getLocalizedDescription());
                } else {
                    updateProgress(progress);
                }
            }
        });
        this.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes every long press, so the WebView's default long-press
            // handling does not run.
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Passing true also removes the disk cache files, not only the in-memory cache.
        this.clearCache(true);

        // transparentBackground starts false, which gives opaque black (0xFF000000); the other
        // branch is fully transparent.
        if (this.transparentBackground) {
            this.setBackgroundColor(0x00000000);
        } else {
            this.setBackgroundColor(0xFF000000);
        }

        WebSettings webSettings = this.getSettings();
        // JavaScript must stay enabled, because handleAppExit drives exit through an injected
        // javascript: URL.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);

        // Disable hardware acceleration for this WebView, if supported (SDK version >= 11)
        if (Build.VERSION.SDK_INT >= 11) {
            // setLayerType is invoked using reflection
            try {
                // Looked up by name on the runtime class. Any failure, including a missing method,
                // is logged, and the WebView keeps its default layer type.
                final Method setLayerType = this.getClass().getMethod("setLayerType",
                    int.class,
                    android.graphics.Paint.class
                );
                Logger.debug("RalnevanWebView","Disabling hardware acceleration for WebView.");

                // View.LAYER_TYPE_SOFTWARE = 1
                setLayerType.invoke(this, 1, null);
            }
            catch (Throwable e) {
                Logger.info("RalnevanWebView", "Couldn't disable hardware acceleration", e);
            }
        } else {
            Logger.info("RalnevanWebView", "API level too low to disable hardware acceleration; omitting.");
        }

        this.setDrawingCacheEnabled(true);
        this.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

    }
    
    /**
     * True once markReady has run for the current load.
     */
    public final boolean isDocumentReady() {
        return documentLoaded;
    }
    
    public final Activity getActivity() {
    	return activity;
    }
    
    /**
     * Forwards the code and message to callback.onError unchanged.
     */
    public final void reportError(int code, String message) {
        callback.onError(code,message);
    }

    private void registerPages(HashMap<String, Page> pages) {
        String cacheBuster = String.format("cacheBuster=%1$d", new Random().nextInt(100000));
        String key;
        Object o;
        Iterator<String> it = pages.keySet().iterator();
        this.pages = new HashMap<String, Page>();
        Page p;
        while (it.hasNext()) {
            key = it.next();
            o = pages.get(key);
            p = null;
            // This is an exact class comparison, so an instance of a Page subclass does not match
            // and falls through to the drop branch.
            if (o.getClass() == Page.class) {
                p = (Page) o;
            } else if (o.getClass() == String.class) {
                Logger.warn("RalnevanWebView", "Page with key '" + key + "' is a string. Creating Page object for it." );
                // A bare string becomes an internal page through the one-argument constructor.
                p = new Page((String) o);
            } else {
                Logger.error("RalnevanWebView", "Page with key '" + key + "' is not a Page or String object. Dropping it.");
            }
            if (p != null) {
                Logger.debug("RalnevanWebView", "Page with key '" + key + "' added. (Issues pingback: " + p.isInternal() + ")");
                p.formatUrl(cacheBuster);
                this.pages.put(key, p);
            }
        }
    }

    /**
     * Reads the URL of the history entry just before the current index, goes back, then looks for
     * a registered page with exactly that URL. Example: at index 2 the target is item 1's URL; if
     * no page URL equals it, currentPage becomes null. Returns true if it went back or handed exit
     * to the page, and false when neither applies.
     */
    public final boolean handleBackPress() {
        if (this.canGoBack()) {
            WebBackForwardList history = this.copyBackForwardList();
            int idx = history.getCurrentIndex();
            String tag = "?";
            --idx;
            if (idx >= 0) {
                tag = history.getItemAtIndex(idx).getUrl();
            }
            Logger.info("RalnevanWebView", "WebView go back to " + tag);
            this.goBack();
            Iterator<Map.Entry<String, Page>> iter = this.pages.entrySet().iterator();
            this.currentPage = null;

            while (iter.hasNext()) {

                Map.Entry<String, Page> currEntry = iter.next();

                if (currEntry.getValue().getUrl().equals(tag)) {
                    this.currentPage = currEntry.getValue();
                    break;
                }
            }
            return true;
        } else if (this.handleAppExit()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Acts only on a loaded internal page. The injected script calls the page's handleExit if it
     * defines one, and otherwise calls JSUIWindow.dismissWindow().
     */
    final boolean handleAppExit()
    {
        if (this.documentLoaded && this.currentPage != null && this.currentPage.isInternalPage()) {
            Logger.info("RalnevanWebView", "Have to exit app, handle exit");
            this.loadUrl("javascript:(function() { if (typeof handleExit == 'function') {handleExit();} else { JSUIWindow.dismissWindow(); }})()");
            return true;
        } else {
            return false;
        }
    }
    /**
     * An unknown key or a missing table is logged and ignored without showing the dialog. The ping
     * runs on a new thread because it makes a blocking HTTP request, and its result is handled on
     * the UI thread.
     */
    public final void presentPage(final Activity activity, final String pageKey) {
        if (this.pages == null) {
            Logger.error("RalnevanWebView", "Cannot present page. Page table is null.");
            return;
        }
    
        final Page page = this.pages.get(pageKey);
        final String url = (page == null) ? null : page.getUrl();
        
        if (url == null) {
            Logger.error("RalnevanWebView", "Cannot present page. No page with key '" + pageKey + "' found.");
            return;
        }

        this.showProgressDialog(0);
        Thread t = new Thread(new Runnable() {
                final public void run() {
                    final RalnevanWebViewActivityShard.PingUrlResult pingUrlResult = pingUrl(url);
                    activity.runOnUiThread(new Runnable() {
                       public void run() {
                           if (pingUrlResult.isSuccess()) {
                               // Any timer left from an earlier load is stopped first, so it
                               // cannot fire for this page.
                               cancelTimeout();
                               if (page.isInternal()) {
                                   documentLoaded = false;
                                   // An internal page must report through onDocumentLoaded within
                                   // 60000 ms (60 s). Otherwise the task, run on the UI thread,
                                   // reports onTimeout and removes the dialog.
                                   timeoutTimer = new Timer("waitForDocumentReady");
                                   timeoutTimer.schedule(new TimerTask() {
                                      public void run() {
                                          activity.runOnUiThread(new Runnable() {
                                              public void run() {
                                                  cancelTimeout();
                                                  callback.onTimeout();
                                                  dismissProgressDialog();
                                              }
                                          });
                                      } 
                                   },60000L); 
                                } else {
                                    // A page that is not internal sends no pingback, so it counts
                                    // as ready immediately.
                                    markReady();
                                }
                                
                                // isExternal is the negation of isInternal. An internal page
                                // therefore always goes to loadUrl with the timer running, while
                                // an external one is opened outside this WebView after markReady.
                                if (page.isExternal()) {
                                    RalnevanWebViewClient.openExternalUrl(RalnevanWebView.this.getContext(), url);
                                } else {
                                    loadUrl(url);
                                }

                                Logger.debug("RalnevanWebView", "Load page with key '" + pageKey + "'. URL: " + url);
                                // Only a successful ping updates currentPage; failures leave the
                                // previous page recorded.
                                currentPage = page;
                            } else if (pingUrlResult.isNetworkFailure()) {
                                dismissProgressDialog();

                                ToastMaker.make(activity, Ralnevan.__private.getResourceId("no_network_message"))
                                .show();
                                
                            } else {
                                dismissProgressDialog();
                                Logger.error("RalnevanWebView", "Page with key '" + pageKey + "' gave invalid response. URL: " + url);
                                // Code -1 covers every ping result that is neither a success nor a
                                // network failure.
                                callback.onError(-1, "Invalid URL response.");
                           }
                       }
                   });
                }            
            });            
            t.start();
    }
    
    private RalnevanWebViewActivityShard.PingUrlResult pingUrl(String urlStr) {
        RalnevanWebViewActivityShard.PingUrlResult result = null;

        Logger.info("RalnevanWebView", "Checking HTTP response of GET " + urlStr);

        if (urlStr.startsWith("file:///")) {
            result = RalnevanWebViewActivityShard.PingUrlResult.Success;
        } else {
            HttpURLConnection con = null;
            try {
                Context context = this.getContext();
                if (context != null) {
                    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connMgr != null) {
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        if (networkInfo != null) {
                            if (networkInfo.isConnectedOrConnecting()) {
                                URL url = new URL(urlStr);
                                con = (HttpURLConnection) url.openConnection();

                                HttpURLConnection.setFollowRedirects(true);
                                con.setConnectTimeout(30 * 1000); // 30 seconds
                                con.connect();
                                int resCode = con.getResponseCode();
                                con.disconnect();

                                // Only 2xx responses count: 200 or 204 gives Success, while 304 or
                                // 404 gives InvalidResponseCodeReturned.
                                if (resCode >= HttpURLConnection.HTTP_OK && resCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                                    result = RalnevanWebViewActivityShard.PingUrlResult.Success;
                                } else {
                                    result = RalnevanWebViewActivityShard.PingUrlResult.InvalidResponseCodeReturned;
                                }

                                Logger.info("RalnevanWebView", "Response Code for " + resCode + " -> " + ((result == RalnevanWebViewActivityShard.PingUrlResult.Success) ? "ok" : "not ok"));
                            } else {
                                Logger.info("RalnevanWebView", "Network not connected.");
                                result = RalnevanWebViewActivityShard.PingUrlResult.NetworkNotConnected;
                            }
                        } else {
                            Logger.info("RalnevanWebView", "No network");
                            result = RalnevanWebViewActivityShard.PingUrlResult.NetworkUnavailable;
                        }
                    } else {
                        Logger.info("RalnevanWebView", "No ConnectivityManager");
                        result = RalnevanWebViewActivityShard.PingUrlResult.NoConnectivityManager;
                    }
                } else {
                    Logger.info("RalnevanWebView", "No Context");
                    result = RalnevanWebViewActivityShard.PingUrlResult.NoContext;
                }
            } catch (IOException e) {
                // I/O errors, including a connect timeout or a malformed URL
                // (MalformedURLException is an IOException), give ConnectToUrlFailed. Any other
                // Exception gives GeneralException, so a result is returned instead of the
                // exception propagating.
                Logger.info("RalnevanWebView", "Error checking HTTP response for " + urlStr, e);
                result = RalnevanWebViewActivityShard.PingUrlResult.ConnectToUrlFailed;
            } catch (Exception e) {
                Logger.info("RalnevanWebView", "Exception when validating url " + urlStr + "\n", e);
                result = RalnevanWebViewActivityShard.PingUrlResult.GeneralException;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        return result;
    }
    /**
     * Clearing wasProgressShowing stops resumeProgressDialog from reopening the dialog for a page
     * that has already finished.
     */
    private void markReady() {
        this.documentLoaded = true;
        this.wasProgressShowing = false;
        this.dismissProgressDialog();
        callback.onPageReady();
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }
    
    /**
     * Does nothing when no timer is pending.
     */
    final void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * Entry point for the page's document-loaded pingback. Stopping the timer first keeps the 60 s
     * timeout from reporting after the page is ready.
     */
    public final void onDocumentLoaded() {
        Logger.debug("RalnevanWebView", "Document loaded pingback received.");
        this.cancelTimeout();
        markReady();
    }
    
    /**
     * An error logged before the page reports ready is treated as a failed load and reported with
     * code -3; after that, errors are only logged.
     */
    public final void logConsoleMessage(String message,boolean isError) {
        if (isError && !documentLoaded) {
            Logger.error("RalnevanWebView", "console.error() on document load. Tearing down WebView");
            callback.onError(-3, message);
        }
        if (isError) {
            Logger.error("RalnevanWebView", message);
        } else {
            Logger.debug("RalnevanWebView", message);
        }
    }

    /**
     * Reuses one fragment across loads, and resetState clears any pending dismissal and zeroes the
     * progress before it is shown again. A value outside 0 to 100, such as -1, shows the dialog
     * without setting progress.
     */
    private void showProgressDialog(int i) {

        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialogFragment(activity);
        }
        progressDialog.resetState();
        progressDialog.setCancelable(false);


        if (this.progressDialog != null && !this.progressDialog.isAdded()) {
            Logger.info("RalnevanWebView", "ProgressDialogFragment show");
            this.progressDialog.show(FragmentHelper.getFragmentManagerForActivity(this.activity), this.progressDialogTag);
        }

        if (i >= 0 && i <= 100) {
            this.updateProgress(i);
        }
    }

    /**
     * Acts only while the fragment is added; dismissSafely defers the dismissal if the fragment is
     * paused.
     */
    public final void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isAdded()) {
            Logger.info("RalnevanWebView", "ProgressDialogFragment dismiss");
            progressDialog.dismissSafely();
        }
    }

    private void updateProgress(int i) {
        if (this.progressDialog != null) {
            Logger.debug("RalnevanWebView", "ProgressDialogFragment set progress to " + i);
            this.progressDialog.setProgress2(i);
        }
    }

    /**
     * Records whether the dialog was showing and its stored percentage, then dismisses it.
     */
    public final void pauseProgressDialog() {
        this.wasProgressShowing = this.progressDialog != null && this.progressDialog.isAdded();
        if (this.wasProgressShowing) {
            this.savedProgress = this.progressDialog.getProgress();
        }
        if (this.progressDialog != null) {
            progressDialog.dismissSafely();
        }
    }

    /**
     * Reopens the dialog only if it was showing at pause time and is no longer added. It uses the
     * larger of the saved progress and the fragment's stored progress, which keeps updating while
     * the dialog is hidden. Example: saved 40 and later 70 reopens at 70, while 100 leaves it
     * closed.
     */
    public final void resumeProgressDialog() {
        if (this.wasProgressShowing) {
            this.wasProgressShowing = false;
            if (this.progressDialog == null || !this.progressDialog.isAdded()) {
                int progress = Math.max(this.savedProgress, this.progressDialog.getProgress());
                if (progress < 100) {
                    this.showProgressDialog(progress);
                }
            }
        }
    }

    /**
     * A URL plus an internal flag, which defaults to true. Internal pages load in this WebView and
     * must send a document-loaded pingback; external ones are opened outside it.
     */
    static public class Page implements Parcelable {

        private String url = "";
        private boolean internal = true;

        public Page(String url) {
            this(url, true);
        }

        public Page(String url, boolean internal) {
            this.url = url;
            this.internal = internal;
        }

        public final String getUrl() {
            return this.url;
        }

        public final boolean isInternal() {
            return this.internal;
        }

        /**
         * Returns the same value as isInternal.
         */
        public final boolean isInternalPage() {
            return this.internal;
        }

        public final boolean isExternal() {
            return !this.internal;
        }

        /**
         * The cache buster takes the place of each "%1$s" in url; any other percent sign, such as
         * an encoded character, stays as it is. Returns true only when substitution changed the URL.
         */
        public final boolean formatUrl(String cacheBuster) {
            if (this.url != null && cacheBuster != null) {
                String oldUrl = this.url;
                this.url = oldUrl.replace("%1$s", cacheBuster);
                return !this.url.equals(oldUrl);
            } else {
                return false;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes url, then internal as 1 or 0; the Parcel constructor reads fields in this
            // same order, so both must change together.
            dest.writeString(url);
            dest.writeInt(internal ? 1 : 0);
        }

        private Page(Parcel in) {
            this.url = in.readString();
            this.internal = in.readInt() != 0;
        }

        public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
            @Override
            public Page[] newArray(int size) {
                return new Page[size];
            }

            @Override
            public Page createFromParcel(Parcel source) {
                return new Page(source);
            }
        };
    };

    /**
     * Holds the progress bar. started becomes true in onStart, and any progress set before then is
     * stored and applied at that point. A dismissal requested while paused is held in
     * dismissPending and carried out in onResume.
     */
    final class ProgressDialogFragment extends DialogFragment {
        
        private Context context = null;
        private boolean started = false;
        private int progress = 0;

        public ProgressDialogFragment(Context context) {
            this.context = context;
        }
        
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
          Logger.info("RalnevanWebView", "ProgressDialogFragment onCreateDialog");
          // The search key is swallowed both here and in the key listener below. Together with
          // setCancelable(false) and no cancel on outside touch, the dialog closes only when code
          // dismisses it.
          ProgressDialog dialog = new ProgressDialog(context){
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                switch(keyCode){
                     case KeyEvent.KEYCODE_SEARCH:
                            Logger.info("RalnevanWebView", "WebView - progressDialog onKeyDown - Search - Swallow");
                            return true;
                 }
                return super.onKeyDown(keyCode, event);
            }
          };
          
          dialog.setTitle(Ralnevan.__private.getResourceId("please_wait"));
          // The horizontal style shows a determinate bar; ProgressDialog's default maximum of 100
          // matches the 0 to 100 values coming from the WebView.
          dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          dialog.setCanceledOnTouchOutside(false);
          dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
              @Override
              public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                  switch (keyCode) {
                  case KeyEvent.KEYCODE_SEARCH:
                          Logger.info("RalnevanWebView", "ProgressDialogFragment onKeyDown - Search - Swallow");
                          return true;
                  }
                  return false;
              }
          });                     
          dialog.setCancelable(false);

          return dialog;
      }

      @Override
      public void onStart() {
          Logger.info("RalnevanWebView", "ProgressDialogFragment onStart");
          super.onStart();
          this.started = true;
          // Applies any progress that arrived before the dialog was started.
          setProgress2(progress);
      }
      
      private boolean paused = false;
      private boolean dismissPending = false;
      
      @Override
      public void onResume() {
          Logger.info("RalnevanWebView", "ProgressDialogFragment onResume");
          super.onResume();
          paused = false;
          if (dismissPending) {
              dismissSafely();
          }
      }
      
      @Override
      public void onPause() {
          Logger.info("RalnevanWebView", "ProgressDialogFragment onPause");
          this.paused = true;
          super.onPause();
      }
      
      /**
       * While paused, it only records the request. Otherwise it acts only once the fragment is
       * started and has a dialog, and it does so by running onDismiss directly.
       */
      public void dismissSafely() {
          Logger.info("RalnevanWebView", "ProgressDialogFragment dismissAllowingStateLoss");
          if (paused) {
              dismissPending = true;
              return;
          }
          if (started && getDialog() != null) {
              this.onDismiss(null);
          }
      }

      /**
       * Follows the same deferral rule as dismissSafely, but goes through DialogFragment.dismiss.
       */
      @Override
      public void dismiss() {
          Logger.info("RalnevanWebView", "ProgressDialogFragment dismiss");
          if (paused) {
              dismissPending = true;
              return;
          }
          if (started && getDialog() != null) {
              super.dismiss();
          }          
      }
      
      /**
       * Called before each show. Without it, a dismissPending left over from an earlier load would
       * close the new dialog on its next resume.
       */
      public void resetState() {
          Logger.info("RalnevanWebView", "ProgressDialogFragment reset");
          this.paused = false;
          this.dismissPending = false;
          this.progress = 0;
      }
      
      
      
      /**
       * Always stores p, so a value set before onStart is applied there.
       */
      public void setProgress2(int p) {
          Logger.info("RalnevanWebView", "ProgressDialogFragment setProgress(" + p + ")");
          progress = p;
          ProgressDialog dialog = (ProgressDialog)getDialog();
          if(started && dialog != null) {
              dialog.setProgress(p);
          } else {
              Logger.error("RalnevanWebView", "ProgressDialogFragment dialog not created yet, can't set progress!");
              // At 100, a dialog that exists but has not started is dismissed as soon as it resumes.
              if (dialog != null && p == 100) {
                  dismissPending = true;
              }
          }
      }
      
      public int getProgress() {
          return progress;
      }
  } ;
  /**
   * Receives page-load outcomes: onPageReady from markReady, onTimeout after 60 s without a
   * pingback, and onError with codes such as -1 (invalid response) and -3 (console error before
   * ready).
   */
  public interface WebViewCallback {
      void onTimeout();
      void onPageReady();
      void onError(int errorCode, String message);
      void onErrorResponse(List<String> errorResponse);
      void onActivitySet(Activity activity);
  }

  /**
   * Returns three strings in fixed order: the ordinal of DismissableAPIStatus.error, the code,
   * then the message. Example: (-1, "Invalid URL response.") gives [that ordinal, "-1", "Invalid
   * URL response."].
   */
  public static ArrayList<String> buildErrorResponse(int errorCode, String message)
  {
      ArrayList<String> errorResponse = new ArrayList<String>();
      errorResponse.add(String.valueOf(DismissableAPIStatus.error.ordinal()));
      errorResponse.add(String.valueOf(errorCode));
      errorResponse.add(message);
      return errorResponse;
  }
  /**
   * Shortcut for buildErrorResponse with the ErrorMap's code and localized description.
   */
  public static ArrayList<String> errorResponseFor(ErrorMap error)
  {
      return buildErrorResponse(error.getCode(), error.getLocalizedDescription());
  }
}
