/*
 * Turns each of the four lifecycle callbacks into a fixed-name event sent through one session
 * created in the constructor, so every event from this instance carries the screen's name as its
 * session.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.support.Logger;

/** Reports a screen's lifecycle as events of a session named after the screen. */
public class AnalyticsActivity implements IAnalyticsActivity {
    private final IEventReporterSession session;

    public AnalyticsActivity(String activityName, EventReporterSessionFactory factory) {
        session = factory.createSession(activityName);
    }

    @Override
    public void onStart() {
        report("ACTIVITYSTART");
    }

    @Override
    public void onResume() {
        report("ACTIVITYRESUME");
    }

    @Override
    public void onPause() {
        report("ACTIVITYPAUSE");
    }

    @Override
    public void onStop() {
        report("ACTIVITYSTOP");
    }

    /**
     * A failed report is logged and dropped, so a lifecycle callback never throws back into the
     * activity that forwards it.
     */
    private void report(String eventName) {
        try {
            session.reportEvent(eventName);
        } catch (IEventReporter.EventReportException e) {
            Logger.error("AnalyticsActivity", "Could not report " + eventName, e);
        }
    }
}
