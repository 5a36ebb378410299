package com.ralnevan.global.android.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to a shared {@link RalnevanWebView}. Every call is ignored
 * while no web view is set.
 */
public final class WebViewBridge {

    /**
     * Static, so one web view is shared process-wide and held until replaced.
     */
    private static RalnevanWebView webView = null;

    /**
     * Set the shared web view.
     * 
     * @param webView
     *            The web view that the other calls are forwarded to.
     */
    public static void setWebView(RalnevanWebView webView) {
        // Passing null turns every other call in this class into a no-op.
        WebViewBridge.webView = webView;
    }

    /**
     * Open a page with the shared web view. See
     * {@link com.ralnevan.global.android.ui.RalnevanWebView#presentPage(Activity, String)}.
     * 
     * @param activity
     *            The activity used to launch the webview.
     * @param pageKey
     *            The key of the page that is opened.
     */
    public static void presentPage(Activity activity, String pageKey) {
        if (webView != null) {
            webView.presentPage(activity, pageKey);
        }
    }

    /**
     * Passes the default results of the web view activity shard to the shared
     * web view.
     */
    public static void dismissWindow() {
        if (webView != null) {
            // No activity is started here; the shard's default results are passed on as an error
            // response.
            webView.forwardErrorResponse(RalnevanWebViewActivityShard.defaultResults());
        }
    }

    /**
     * Passes a copy of the given list to the shared web view.
     * 
     * @param results
     *            the list to pass on
     */
    public static void dismissWithResults(List<String> results) {
        if (webView != null) {
            // The copy keeps later changes to the caller's list away from the web view. A null
            // list throws here, but only while a web view is set.
            webView.forwardErrorResponse(new ArrayList<String>(results));
        }
    }

    /**
     * Notifies the shared web view that the document is loaded.
     */
    public static void documentLoaded() {
        if (webView != null) {
            webView.onDocumentLoaded();
        }
    }

    /**
     * Passes the given activity to the shared web view.
     * 
     * @param activity
     *            The activity handed to the web view.
     */
    public static void quitApplication(Activity activity) {
        if (webView != null) {
            webView.notifyActivity(activity);
        }
    }
}
