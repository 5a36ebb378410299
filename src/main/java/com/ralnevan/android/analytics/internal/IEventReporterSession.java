/*
 * Adds the current analytics session id and a name-only shortcut; the factory's implementation
 * wraps that name in an AnalyticsEvent with no payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IEventReporter;

/** A reporter whose events carry the current analytics session id. */
public interface IEventReporterSession extends IEventReporter {
    String getSessionId();

    /** Reports an event that has a name only. */
    void reportEvent(String eventName) throws IEventReporter.EventReportException;
}
