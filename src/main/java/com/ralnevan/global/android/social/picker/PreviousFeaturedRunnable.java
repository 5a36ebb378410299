/*
 * Runnable posted after a rightward swipe moves row 0 back to the previous featured game; it
 * redraws the list.
 */
package com.ralnevan.global.android.social.picker;

final class PreviousFeaturedRunnable implements Runnable {
    final GamesAdapter adapter;
    
    PreviousFeaturedRunnable(GamesAdapter adapter) {
        this.adapter = adapter;
    }

    public void run()
    {
        adapter.notifyDataSetChanged();
    }
}
