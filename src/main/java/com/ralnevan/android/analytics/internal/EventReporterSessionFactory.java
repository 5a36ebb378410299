/*
 * Builds reporters that share one request queue and one mutable context, the session id and user,
 * held by the factory. A reporter from createSession adds only its own session name. describe
 * merges that name, the event and the factory's current context into one JSON object under the
 * factory lock, and the queue posts it. setUser and refreshSession change every reporter's later
 * events at once, because no reporter copies the context.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.ServerMode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Makes the reporters of one game. Every event goes out with the game's app key, build and SDK
 * version, the analytics session id and the signed-in user, to the social host of the target's
 * server mode.
 */
public class EventReporterSessionFactory {

    /**
     * Maps the lower-case target names onto ServerMode values; the queue needs only the mode, to
     * find the social host.
     */
    public enum TargetServer {
        sandbox(ServerMode.SANDBOX), staging(ServerMode.STAGING), production(ServerMode.PRODUCTION);

        final ServerMode serverMode;

        TargetServer(ServerMode serverMode) {
            this.serverMode = serverMode;
        }
    }

    private final String serverVersion;
    private final String appId;
    private final String buildId;
    private final String sdkVersion;
    private final RequestQueue requestQueue;
    /**
     * Random at construction, so events carry a session id even if refreshSession is never called.
     */
    private String sessionId = UUID.randomUUID().toString();
    private Long userId;
    private String nickname;

    public EventReporterSessionFactory(TargetServer target, String serverVersion, String appId,
            String buildId, String sdkVersion, Context context) {
        this.serverVersion = serverVersion;
        this.appId = appId;
        this.buildId = buildId;
        this.sdkVersion = sdkVersion;
        // Using the application context keeps the long-lived queue from holding on to an activity.
        this.requestQueue = new RequestQueue(context.getApplicationContext(), target.serverMode);
    }

    /** A reporter whose events name the given session (the SDK, or a screen). */
    public IEventReporterSession createSession(String name) {
        return new IEventReporterSession() {
            @Override
            public String getSessionId() {
                synchronized (EventReporterSessionFactory.this) {
                    return sessionId;
                }
            }

            @Override
            public void report(AnalyticsEvent event) throws IEventReporter.EventReportException {
                try {
                    requestQueue.send(describe(name, event));
                } catch (JSONException e) {
                    throw new IEventReporter.EventReportException(e);
                }
            }

            @Override
            public void reportEvent(String eventName) throws IEventReporter.EventReportException {
                report(new AnalyticsEvent(eventName));
            }
        };
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /** The user the following events are about. */
    public synchronized void setUser(long userId, String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }

    /** Starts a new analytics session: the events from now on carry a new session id. */
    public synchronized void refreshSession() {
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Shares the lock with setUser, refreshSession and getSessionId, so one event never mixes an
     * old session id with a new user. putOpt leaves payload, user_id and nickname out while they
     * are null. Before setUser, an event carries only name, time, session, session_id, app_key,
     * build, sdk_version and server_version.
     */
    private synchronized JSONObject describe(String session, AnalyticsEvent event) throws JSONException {
        return new JSONObject().put("name", event.name).put("time", event.time).putOpt("payload", event.payload)
                .put("session", session).put("session_id", sessionId).put("app_key", appId).put("build", buildId)
                .put("sdk_version", sdkVersion).put("server_version", serverVersion).putOpt("user_id", userId)
                .putOpt("nickname", nickname);
    }
}
