package com.ralnevan.global.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;

import java.net.URLDecoder;
import java.util.StringTokenizer;

public final class RalnevanWebViewClient extends WebViewClient {
    private static final String TAG = "RalnevanWebViewClient";
    private RalnevanWebView webView;

    public RalnevanWebViewClient(RalnevanWebView ralnevanWebView) {
        this.webView = ralnevanWebView;
    }

    /**
     * Handles "mbg-bridge:" URLs as batches of bridge messages, taken only from a page on the
     * server mode's webview host, and sends mailto links out of the app. Every other URL gets the
     * default WebView handling.
     */
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Logger.debug(TAG, new StringBuilder("WebView request: ").append(url).toString());
        // Only the second ':'-separated token is decoded. Text after any further raw colon is not
        // read.
        StringTokenizer stringTokenizer = new StringTokenizer(url, ":");
        String nextToken = stringTokenizer.nextToken();
        if ("mbg-bridge".equalsIgnoreCase(nextToken)) {
            String page = webView.getUrl();
            if (page == null || !Ralnevan.getInstance().getServerMode().getWebviewUrl().equalsIgnoreCase(Uri.parse(page).getAuthority())) {
                Logger.error(TAG, new StringBuilder("Bridge request refused from page: ").append(page).toString());
                return true;
            }
            String messages;
            try {
                // The first three characters of the decoded token are dropped. The rest is handed
                // on as the message list.
                messages = URLDecoder.decode(stringTokenizer.nextToken(), "utf-8").substring(3);
            } catch (Exception e) {
                Logger.error(TAG, new StringBuilder("Unreadable bridge request: ").append(e).toString());
                webView.loadUrl("javascript:Router.unblockLocationChange();");
                return true;
            }
            Logger.debug(TAG, new StringBuilder("Ralnevan request with messages: ").append(messages).toString());
            // Dispatch failures are only logged, so the page still gets unblocked below.
            try {
                JsApiTunnel.dispatchMessages(this.webView, this.webView.getActivity(), messages);
            } catch (Exception e2) {
                Logger.error(TAG, new StringBuilder("Exception: ").append(e2).toString(), e2);
            }
            // Returning true stops the WebView from navigating to the bridge URL. The page is told
            // to resume location changes on every bridge path from an SDK page.
            webView.loadUrl("javascript:Router.unblockLocationChange();");
            return true;
        } else if ("mailto".equalsIgnoreCase(nextToken)) {
            return openExternalUrl(webView.getContext(), url);
        } else {
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    /**
     * Returns false when no installed activity can handle the URL. The package name extra lets a
     * browser reuse the window it opened for this app.
     */
    public static boolean openExternalUrl(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.getPackageName());
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // The owning view is told about the error before the default handling runs.
        this.webView.reportError(errorCode, description);
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    /**
     * message is spliced raw into a JavaScript array literal, so it must already be valid JSON. A null
     * message sends an empty array.
     */
    public static void sendMessage(WebView webView, String message) {
        Logger.debug(TAG, new StringBuilder("Ralnevan webview sendMessage: ").append(message).toString());
        webView.loadUrl(new StringBuilder("javascript:Router.incomingMessages([").append(message == null ? "" : message).append("]);").toString());
    }
}
