/*
 * Forwards every touch on the featured image to the adapter's gesture detector and consumes it, so
 * swipes there drive the featured rotation.
 */
package com.ralnevan.global.android.social.picker;

import android.view.MotionEvent;
import android.view.View;

final class GameTouchListener implements View.OnTouchListener {
    final GamesAdapter adapter;
    
    GameTouchListener(GamesAdapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent e)
    {
        adapter.gestureDetector.onTouchEvent(e);
        return true;
    }
}
