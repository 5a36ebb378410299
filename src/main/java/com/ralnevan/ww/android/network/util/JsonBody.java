/*
 * Passes the text straight to StringEntity with HttpCore's APPLICATION_JSON content type. Nothing
 * here parses or checks the JSON.
 */
package com.ralnevan.ww.android.network.util;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import java.io.UnsupportedEncodingException;

/** A JSON request body, sent as application/json in UTF-8. */
public class JsonBody extends StringEntity {
    public JsonBody(String json) throws UnsupportedEncodingException {
        super(json, ContentType.APPLICATION_JSON);
    }
}
