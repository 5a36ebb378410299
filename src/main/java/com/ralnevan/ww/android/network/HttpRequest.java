/*
 * A mutable bag that HttpClient reads directly through package fields. The method defaults to GET,
 * and every other part is optional.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.RequestParams;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * One call to a server: method, path under the client's host (or none: the client's URL as is),
 * query parameters and a body. HttpClient builds the request afresh on each send, so the same
 * request can be sent again.
 */
public class HttpRequest {
    String method = "GET";
    String path;
    HttpEntity body;
    RequestParams params;
    /**
     * Kept in insertion order, and duplicate keys are all sent: adding "id" with 1 and then 2
     * yields ?id=1&id=2.
     */
    final List<NameValuePair> query = new ArrayList<NameValuePair>();

    public void setMethod(String method) {
        this.method = method;
    }

    /** The path may carry a query of its own. */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * An entity and RequestParams can both be set, and HttpClient hands both to the request
     * builder.
     */
    public void setBody(HttpEntity body) {
        this.body = body;
    }

    /** Sent as a form body with POST and PUT, as query parameters with other methods. */
    public void setBody(RequestParams params) {
        this.params = params;
    }

    public void addQueryParam(String key, String value) {
        query.add(new BasicNameValuePair(key, value));
    }
}
