/*
 * Collects name-value pairs in a list, and duplicate names are kept: put("a","1") then
 * put("a","2") sends both. getParams returns that list itself, so changing it changes the params.
 */
package com.ralnevan.ww.android.network.util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Form parameters, in the order they were put: the body of a POST or PUT, the query of any other
 * method.
 */
public class RequestParams {
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    public void put(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
    }

    public List<NameValuePair> getParams() {
        return params;
    }
}
