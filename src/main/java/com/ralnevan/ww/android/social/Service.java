package com.ralnevan.ww.android.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.ui.RalnevanWebView;
import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.webhelpers.WebviewUrlBuilder;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Service class represents the overall service instance.
 */
@PublicAPI
public class Service extends CommonAPIBase {

    /**
     * This is the same AtomicBoolean as Ralnevan.__private.uiActivityShowing, so any code that sets
     * that flag also blocks the inviter.
     */
    static final AtomicBoolean inviterShowing = Ralnevan.__private.uiActivityShowing;

    /** Callback interface for openPlayerInviter. */
    @PublicAPI
    public interface IOpenPlayerInviterCallback {

        /**
         * Callback for Service.openPlayerInviter method.
         * 
         * @param status
         *            A SimpleAPIStatus indicating the success of the method.
         * @param error
         *            If a failure occurs, will contain the error details.
         */
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Opens the Ralnevan Player Inviter UI.
     * 
     * @param activity
     *            The Activity to launch the Player Inviter from
     * @param callback
     *            The callback to notify when the method completes.
     */
    public static void openPlayerInviter(Activity activity, final IOpenPlayerInviterCallback callback) {

        // Session and network are checked before the flag is claimed, so these early failures
        // leave it clear.
        if (!__private.isSessionValid()) {
            callback.onComplete(SimpleAPIStatus.error, __private.createInvalidSessionError());
            return;
        }

        if (!Ralnevan.__private.hasNetworkConnection()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
            return;
        }

        // Atomic claim of the shared flag: only one caller gets past it. The flag is cleared only
        // by the receiver below, when a matching result arrives. Until then, later calls fail with
        // UI_ACTIVITY_ALREADY_SHOWING.
        if (!inviterShowing.compareAndSet(false, true)) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
            return;
        }

        // The random id is passed to the launched activity. The receiver acts only on a result
        // broadcast carrying this same id and ignores results from other launches.
        final String responseId = UUID.randomUUID().toString();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RalnevanWebViewActivityShard.getResultAction());

        BroadcastReceiver receiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                String intentResponseId = intent.getStringExtra("responseId");
                if (intentResponseId != null && intentResponseId.equals(responseId)) {

                    Log.v("Service", "Received broadcast result.");
                    LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(this);
                    inviterShowing.set(false);
                    callback.onComplete(SimpleAPIStatus.success, null);
                }
            }
        };
        // The receiver is registered before the UI is launched, so the result broadcast cannot
        // arrive before anyone is listening.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(receiver, filter);

        final String eventName = "FacebookPlayerInviter";
        try {
            // The event is reported before launching. If reporting fails, the failure is only
            // logged and the UI is still launched.
            Ralnevan.__private.getEventReporter().report(new AnalyticsEvent(eventName));
        } catch (IEventReporter.EventReportException e) {
            Logger.error("Service", "Error constructing event", e);
        }

        HashMap<String, RalnevanWebView.Page> buttons = new HashMap<String, RalnevanWebView.Page>();
        // One of the two keys equals eventName, which is also passed to launchWithOrientations.
        buttons.put("FacebookPlayerInviter", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("player_inviter_facebook.html"),
                true));
        buttons.put("RalnevanPlayerInviter", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("player_inviter_ralnevan.html"), true));

        RalnevanWebViewActivity.launchWithOrientations(activity, eventName, buttons, RalnevanWebViewActivityShard.PresentationStyle.DrawerDockRight,
                RalnevanWebViewActivityShard.PresentationStyle.DrawerDockBottom, responseId, true);

    }

    public static final int RESULT_CODE_SHOW_BANK_UI = 11000;

}
