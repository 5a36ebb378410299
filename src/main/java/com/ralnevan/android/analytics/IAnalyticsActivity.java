/*
 * Four screen lifecycle callbacks; AnalyticsActivity turns each into one fixed-name event, and
 * create and destroy have no counterpart.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;

/** Reports the lifecycle of one of the game's screens; the activity forwards its own to it. */
@PublicAPI
public interface IAnalyticsActivity {
    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
