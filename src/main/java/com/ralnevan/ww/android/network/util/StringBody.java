/*
 * Passes the text to StringEntity with a text/plain content type built with an explicit UTF-8
 * charset, so the encoded bytes and the declared charset agree.
 */
package com.ralnevan.ww.android.network.util;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import java.io.UnsupportedEncodingException;

/** A plain text request body in UTF-8. */
public class StringBody extends StringEntity {
    public StringBody(String text) throws UnsupportedEncodingException {
        super(text, ContentType.create("text/plain", Consts.UTF_8));
    }
}
