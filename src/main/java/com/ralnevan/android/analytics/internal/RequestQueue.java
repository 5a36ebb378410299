/*
 * Posts every batch as a JSON array: one event for send, and all kept events at once for a retry.
 * Failed posts come back through the failure handler to keep, which appends to the single file.
 * retryFailedRequests takes that file's whole content and posts it. keep and the load-and-delete
 * step of a retry share the object lock, so events kept during a retry land in a new file rather
 * than being deleted unsent.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.support.DiskCache;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseHandler;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.network.util.JsonBody;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Posts analytics events to analytics/events on the social host. Events that get no answer, or
 * a server failure, are kept on disk (DiskCache) and sent again by retryFailedRequests().
 */
public class RequestQueue {
    static final String FAILED_EVENTS_FILE = "ralnevan_failed_events";

    private final Context context;
    private final ServerMode serverMode;

    RequestQueue(Context context, ServerMode serverMode) {
        this.context = context;
        this.serverMode = serverMode;
    }

    /**
     * Wraps the one event in a one-element array, the same body shape that a retry sends.
     */
    void send(JSONObject event) {
        post(new JSONArray().put(event));
    }

    /** Sends the kept events again; those that fail again are kept again. */
    public void retryFailedRequests() throws IEventReporter.EventReportException {
        final JSONArray events;
        synchronized (this) {
            try {
                events = load();
            } catch (Exception e) {
                throw new IEventReporter.EventReportException(e);
            }
            // Reached only after a successful load; if loading throws, the file stays for the next
            // retry.
            context.deleteFile(FAILED_EVENTS_FILE);
        }
        // With nothing kept, no request is made.
        if (events.length() > 0) {
            post(events);
        }
    }

    private void post(JSONArray events) {
        final HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setPath("analytics/events");
        try {
            request.setBody(new JsonBody(events.toString()));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        new HttpClient(AuthUtils.createCredentials(serverMode.getSocialServerUrl(), null), null).send(request,
                new HttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable error, String body) {
                        // No body means no answer came back, and a status of 500 or more is a
                        // server failure, so both keep the events for a retry. Any other status,
                        // such as 400, means the server refused them, so they are logged and
                        // dropped.
                        if (body == null || ((HttpResponseException) error).getStatusCode() >= 500) {
                            keep(events);
                        } else {
                            Logger.error("RequestQueue", "Analytics events refused: " + body, error);
                        }
                    }
                });
    }

    /**
     * Reads the kept array, appends the new events and writes the array back whole: with two
     * events kept and one failing, the file then holds three. If any step fails, the new events
     * are logged and lost.
     */
    private synchronized void keep(JSONArray events) {
        try {
            final JSONArray kept = load();
            for (int i = 0; i < events.length(); i++) {
                kept.put(events.get(i));
            }
            DiskCache.save(context, FAILED_EVENTS_FILE, kept.toString());
        } catch (Exception e) {
            Logger.error("RequestQueue", "Could not keep analytics events", e);
        }
    }

    private JSONArray load() throws IOException, JSONException {
        try {
            // A file that cannot be read back (empty after a cut-off write) holds no events.
            final String kept = (String) DiskCache.load(context, FAILED_EVENTS_FILE);
            return kept == null ? new JSONArray() : new JSONArray(kept);
        } catch (FileNotFoundException e) {
            // A missing file, as after a retry deleted it, also reads as no events.
            return new JSONArray();
        }
    }
}
