/*
 * Builds the content of a tab that lists games. createTabContent inflates the layout, shows a
 * progress dialog and asks Games.getGames for games with the arguments 5000 and 0. On success the
 * callback numbers each game for the list and for the carousel, and puts the first carousel game
 * at the top of the list. It then reports a CAROUSELDISPLAY analytics event and sets a
 * GamesAdapter on the list, starting rotation over the carousel games. The constructor registers a
 * receiver for the profile activity's ".Result" action, which closes the dialog and stops that
 * rotation; release unregisters it.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.social.picker.GamesAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GamesListTab implements TabHost.TabContentFactory {

    /**
     * The same list object the callback received, which is changed in place when the carousel head
     * is inserted.
     */
    List<Game> games;
    private final long timeoutMillis = 20000L;
    /**
     * Starts empty and is replaced on each successful load with the games whose isCarousel is
     * true, in list order.
     */
    ArrayList<Game> carouselGames = new ArrayList<Game>();
    GamesAdapter adapter;
    private ProgressDialog progressDialog;
    Activity activity = null;
    private View contentView = null;
    ListView listView = null;
    private BroadcastReceiver resultReceiver;

    /**
     * The receiver stays registered, holding this tab and its activity, until release is called.
     */
    GamesListTab(final Activity activity) {
        this.activity = activity;
        // when a result is broadcast, dismiss the progress dialog and
        // stop the carousel rotation
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(resultReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        dismissProgress();
                        // A result can arrive before loading has finished, or after a failed load,
                        // when no adapter exists yet.
                        if (adapter != null) {
                            adapter.stopRotation();
                        }
                    }
                },
                        new IntentFilter(USUserProfileTabActivity.getActivityClassName() + ".Result"));
    }

    @Override
    public View createTabContent(String tag) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(Ralnevan.__private.getLayoutResourceId("ralnevan_gameslist"), null);
        listView = (ListView) contentView.findViewById(android.R.id.list);

        // Closes any dialog left from an earlier call so that two are never shown at once.
        dismissProgress();
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setTitle(Ralnevan.__private.getResourceId("please_wait"));
        this.progressDialog.setMessage(activity.getString(Ralnevan.__private.getResourceId("loading_data")));
        this.progressDialog.show();

        // get the data from the SDK and load it into the adapter
        Games.getGames(5000, 0, new Games.IGetGamesCallback() {

            @Override
            public void onComplete(SimpleAPIStatus status, Error error, List<Game> gameList, int startIndex, int total) {
                // Runs before the status and finishing checks, so the dialog closes on failure and
                // on shutdown too.
                dismissProgress();

                // if the activity is finishing, don't setup the adapter or carousel timer
                if (activity.isFinishing()) {
                    Logger.debug("USGamesListActivity",
                            "We're finishing, so we don't need to setup our adapter or carousel timer");
                    return;
                }

                // For any other status nothing more happens, and the list is left without an
                // adapter.
                if (status == SimpleAPIStatus.success) {
                    games = gameList;
                    // Pull out any games for the carousel
                    carouselGames = new ArrayList<Game>();
                    int carouselCount = 0;
                    int listIndex = 0;
                    // For [A carousel, B, C carousel], A gets carousel index 0 and list index 0, B
                    // gets list index 1, and C gets carousel index 1 and list index 2.
                    for (Game game : games) {
                        if (game.isCarousel()) {
                            game.setCarouselIndex(carouselCount++);
                            carouselGames.add(game);
                        }
                        // List indexes are set before the head is inserted, so after insertion the
                        // game at position i+1 carries list index i.
                        game.setListIndex(listIndex++);
                    }

                    if (carouselGames.size() > 0) {
                        // Yes, we have carousel games. Add one to the games list and track the display.
                        games.add(0, carouselGames.get(0));
                        String[] appKeys = new String[carouselGames.size()];
                        for (int iAppKey = 0; iAppKey < carouselGames.size(); iAppKey++) {
                            appKeys[iAppKey] = carouselGames.get(iAppKey).getAppKey();
                        }
                        // Now, join together the appkeys into one comma separated string
                        String joinedKeys = "";
                        // App keys "k1" and "k2" are joined as "k1, k2".
                        for (int i = 0; i < appKeys.length; i++) {
                            if (i > 0) joinedKeys = joinedKeys + ", ";
                            joinedKeys = joinedKeys + appKeys[i];
                        }

                        JSONObject displayedEvent = new JSONObject();
                        // Catches Exception because JSONObject.put can throw JSONException and
                        // report can throw its own exception.
                        try {
                            displayedEvent.put("displayed_appkeys", joinedKeys);
                            Ralnevan.__private.getEventReporter()
                                    .report(new AnalyticsEvent("CAROUSELDISPLAY", displayedEvent));
                        } catch (Exception e) {
                            Logger.error("USGamesListActivity", "Error reporting analytics event:", e);
                        }
                    } else {
                        // With no carousel games the event is still reported, with a null payload.
                        try {
                            Ralnevan.__private.getEventReporter()
                                    .report(new AnalyticsEvent("CAROUSELDISPLAY", null));
                        } catch (IEventReporter.EventReportException e) {
                            Logger.error("USGamesListActivity", "Error reporting analytics event:", e);
                        }

                    }
                    adapter = new GamesAdapter(activity, games);
                    listView.setAdapter(adapter);
                    adapter.startRotation(carouselGames);
                }
            }
        });

        return contentView;
    }

    /** Called by the profile dialog once it has sent its result: removes the result receiver. */
    final void release() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(resultReceiver);
    }

    /**
     * Clearing the field makes later calls from the callback, the receiver or createTabContent do
     * nothing.
     */
    final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

}
