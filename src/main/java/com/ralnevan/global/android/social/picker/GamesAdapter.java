/*
 * Shows a list of games in which row 0 can be a featured banner that cycles through a separate
 * featuredGames list. The banner moves on every 20 seconds once startRotation has run, or when the
 * user swipes it. Both paths overwrite element 0 of the backing list and then have
 * notifyDataSetChanged run on the UI thread, so the banner is redrawn from the new game. Other
 * rows show an icon, name, description and a download button, which reports a GAMECLICK analytics
 * event and opens the game in the store. featuredGames is assigned only by startRotation.
 */
package com.ralnevan.global.android.social.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Adapter which supports display of Game objects
 *
 */
public final class GamesAdapter extends ArrayAdapter<Game> {

    private List<Game>         games;
    private List<Game>         featuredGames;
    LayoutInflater             inflater;
    /**
     * Index into featuredGames of the game now held in row 0, kept within 0..size-1 by the
     * wrap-around in the timer and fling paths.
     */
    private int                featuredIndex      = 0;
    /**
     * A cancelled Timer cannot be scheduled again, so startRotation replaces this instance rather
     * than reusing it.
     */
    private Timer              rotationTimer      = new Timer();
    private Activity           activity           = null;

    /**
     * Shared with GameTouchListener, which feeds it the touch events from the featured image.
     */
    final GestureDetector      gestureDetector    = new GestureDetector(new FlingListener());

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // A leftward swipe: the finger ends more than 120 pixels left of where it started,
            // moving faster than 200 pixels per second horizontally. It advances and wraps; with
            // three featured games, index 2 becomes 3, then 3 % 3 = 0.
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                if (featuredGames.size() == 0) {
                    featuredIndex = 0;
                } else {
                    featuredIndex++;
                    featuredIndex %= featuredGames.size();

                    Logger.debug("GamesAdapter", "Next featured game: " + featuredIndex);

                    // The adapter shares this list with the caller that passed it in, so row 0 is
                    // replaced there as well.
                    games.set(0, featuredGames.get(featuredIndex));

                    activity.runOnUiThread(new NextFeaturedRunnable(GamesAdapter.this));
                }

                return false;
            } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                if (featuredGames.size() == 0) {
                    featuredIndex = 0;
                } else {
                    featuredIndex--;

                    if (featuredIndex < 0) {
                        featuredIndex = featuredGames.size() - 1;
                    }

                    featuredIndex %= featuredGames.size();

                    Logger.debug("GamesAdapter", "Previous featured game: " + featuredIndex);

                    games.set(0, featuredGames.get(featuredIndex));

                    activity.runOnUiThread(new PreviousFeaturedRunnable(GamesAdapter.this));
                }

                return false;
            }

            return false;
        }
    }

    public GamesAdapter(Activity activity, List<Game> items) {
        // Resource id 0, because getView inflates its own layouts.
        super(activity, 0, items);

        this.activity = activity;
        this.games = items;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static final class GameViewHolder
    {
        protected ImageView   iconView       = null;
        protected TextView    nameView       = null;
        protected TextView    descView       = null;
        protected Game        game           = null;
        protected ImageButton downloadButton = null;
        /**
         * The row this view was last bound to, or -1 until it is bound; getView checks it for 0 to
         * recognise a recycled banner view.
         */
        protected int         position       = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Game game = this.games.get(position);

        View v = null;
        GameViewHolder holder = new GameViewHolder();

        // A fresh view is inflated when there is nothing to recycle, when binding row 0, or when
        // the recycled view last held row 0. So row 0 never reuses a view, and a banner view is
        // never handed to an ordinary row.
        if (convertView == null || position == 0 || ((GameViewHolder) convertView.getTag()).position == 0) {
            // If row 0 is not featured, it gets the ordinary item layout.
            if (position == 0 && game.isFeatured()) {
                v = inflater.inflate(Ralnevan.__private.getLayoutResourceId("ralnevan_gameslist_headeritem"), null);

                // The header layout's first child is taken as the banner image, which is loaded at
                // the list's measured width.
                ImageView image = (ImageView) ((RelativeLayout) v).getChildAt(0);
                int width = parent.getMeasuredWidth();
                (new ImageLoader()).load(game.getFeaturedImageUrl(), image,
                        BitmapFactory.decodeResource(getContext().getResources(), Ralnevan.__private.getDrawableResourceId("no_user_icon")),
                        new ImageOptions(width));
                image.setOnTouchListener(new GameTouchListener(this));
            } else {
                v = inflater.inflate(Ralnevan.__private.getLayoutResourceId("ralnevan_gameslist_item"), null);
            }

            if (game != null) {
                holder.nameView = (TextView) v.findViewById(Ralnevan.__private.getViewResourceId("gameslist_item_name"));
                holder.descView = (TextView) v.findViewById(Ralnevan.__private.getViewResourceId("gameslist_item_desc"));
                holder.iconView = (ImageView) v.findViewById(Ralnevan.__private.getViewResourceId("gameslist_item_icon"));
                holder.downloadButton = (ImageButton) v.findViewById(Ralnevan.__private.getViewResourceId("gameslist_item_download"));
                v.setTag(holder);
            }
        } else {
            v = convertView;
            holder = (GameViewHolder) v.getTag();
            // Clears any touch listener from the root view of the reused row.
            v.setOnTouchListener(null);
        }

        if (game != null) {
            String iconUrl = game.getIconUrl();

            // Icons are loaded for every row except row 0, whichever layout row 0 uses.
            if (iconUrl != null && position != 0) {
                (new ImageLoader()).load(iconUrl, holder.iconView,
                        BitmapFactory.decodeResource(getContext().getResources(), Ralnevan.__private.getDrawableResourceId("no_user_icon")),
                        new ImageOptions(128, 0));
            }

            if (holder.nameView != null) {
                holder.nameView.setText(this.games.get(position).getName());
            }

            if (holder.descView != null) {
                holder.descView.setText(this.games.get(position).getDescription());
            }

            if (holder.downloadButton != null) {
                // A new listener is set on each bind so the click refers to the game now in this
                // row, not the one the recycled view showed before.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Report the click to analytics
                        JSONObject ref = new JSONObject();

                        // A failure here is only logged, so the store page still opens when
                        // reporting throws.
                        try {
                            ref
                                .put("appkey", game.getAppKey())
                                .put("is_featured", game.isFeatured())
                                .put("is_incented", 0)
                                .put("campaign_id", 0)
                                .put("featured_slotnum", game.getFeaturedSlotNum())
                                .put("list_slotnum", game.getListSlotNum())
                                .put("incent_amt", 0);

                            Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("GAMECLICK", ref));
                        }
                        catch (Exception ex) {
                            Logger.error("GamesAdapter", "Error reporting analytics event:", ex);
                        }

                        try {
                            // If this throws the library's Error, an alert shows that error's
                            // localized description and nothing is opened.
                            Games.openInMarket(getContext(), game);
                        }
                        catch (com.ralnevan.global.android.lang.Error clientError) {
                            Logger.error("GamesAdapter", "Game not opened.", clientError);

                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(Ralnevan.__private.getStringResourceId("error_opening_game"))
                                .setMessage(clientError.getLocalizedDescription())
                                .setPositiveButton(getContext().getString(Ralnevan.__private.getStringResourceId("ok")), null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
            }
        }

        holder.game = this.games.get(position);
        // Recorded so a later getView can tell that this view held row 0 and must not be recycled.
        holder.position = position;

        return v;
    }

    public void stopRotation()
    {
        // Cancels the current timer and drops its pending tasks; a later startRotation creates a
        // new timer.
        rotationTimer.cancel();
    }

    /**
     * Rotates row 0 through featuredGames every 20 seconds, starting 20 seconds after the call.
     * The task runs on the timer thread, so the rotation and the redraw are posted to the UI
     * thread, where the list is drawn and flung.
     */
    public void startRotation(List<Game> featuredGames)
    {
        // The fling handler cycles through this same list.
        this.featuredGames = featuredGames;

        rotationTimer = new Timer();
        rotationTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                activity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        // An empty featured list resets the index and leaves row 0 untouched.
                        if (GamesAdapter.this.featuredGames.size() == 0) {
                            featuredIndex = 0;
                        } else {
                            featuredIndex++;
                            featuredIndex %= GamesAdapter.this.featuredGames.size();

                            Logger.debug("GamesAdapter", "Next featured game: " + featuredIndex);

                            games.set(0, GamesAdapter.this.featuredGames.get(featuredIndex));

                            // This code already runs on the UI thread, so runOnUiThread executes
                            // the redraw at once.
                            activity.runOnUiThread(new NextFeaturedRunnable(GamesAdapter.this));
                        }
                    }
                });
            }
        }, 20000, 20000);    // 20 seconds
    }
}
