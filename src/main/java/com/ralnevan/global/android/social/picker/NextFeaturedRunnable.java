/*
 * Runnable posted after row 0 moves on to the next featured game; it redraws the list through
 * notifyDataSetChanged.
 */
package com.ralnevan.global.android.social.picker;

final class NextFeaturedRunnable implements Runnable {
    final GamesAdapter adapter;
    
    NextFeaturedRunnable(GamesAdapter adapter) {
        this.adapter = adapter;
    }
    
    public void run()
    {
        adapter.notifyDataSetChanged();
    }
}
