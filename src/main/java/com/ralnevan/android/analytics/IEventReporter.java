/*
 * One reporting method and its checked exception; the callers shown here, AnalyticsActivity and
 * BankAnalyticsManager, catch it and only log, so a lost event never breaks the game.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.annotations.proguard.PublicAPI;

/** Reports analytics events to the platform. Reporting never waits for the network. */
@PublicAPI
public interface IEventReporter {

    /** An event that could not be reported or a kept event that could not be read back. */
    class EventReportException extends Exception {
        private static final long serialVersionUID = 1L;

        public EventReportException(Throwable cause) {
            super(cause);
        }
    }

    void report(AnalyticsEvent event) throws EventReportException;
}
