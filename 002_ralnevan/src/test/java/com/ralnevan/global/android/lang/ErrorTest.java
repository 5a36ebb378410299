package com.ralnevan.global.android.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorTest {
    @Test
    public void sdkErrorHasItsResourceTextAndTheOrdinalThatCallersCompare() {
        ErrorMap.Init(RuntimeEnvironment.getApplication());
        for (final ErrorMap map : ErrorMap.values()) {
            assertNotEquals(map.name(), map.getLocalizedDescription());
        }
        // BankHttpResponseHandler compares getCode() with NO_AUTH_TOKEN.ordinal(); the web pages
        // send codes that RalnevanWebView maps back through getCode().
        final Error error = new Error(ErrorMap.NO_AUTH_TOKEN);
        assertEquals(ErrorMap.NO_AUTH_TOKEN.ordinal(), error.getCode());
        assertEquals(ErrorMap.NO_AUTH_TOKEN.getLocalizedDescription(), error.getMessage());
        final IllegalStateException cause = new IllegalStateException();
        error.setCause(cause);
        assertSame(cause, error.getCause());
    }

    @Test
    public void serverErrorKeepsCodeAndMessageThroughParcelAndTunnel() throws Exception {
        final ServerError error = new ServerError(106, "bank.errors.invalid_payment", new RuntimeException());
        assertEquals(106, error.getCode());
        assertEquals("bank.errors.invalid_payment", error.getMessage());
        assertEquals("bank.errors.invalid_payment", error.getDescription());

        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(error, 0);
        parcel.setDataPosition(0);
        final Error read = parcel.readParcelable(Error.class.getClassLoader());
        parcel.recycle();
        assertEquals(106, read.getCode());
        assertEquals("bank.errors.invalid_payment", read.getLocalizedDescription());

        final JSONObject json = new JSONObject(error.toJsonStringForTunnel());
        assertEquals(106, json.getInt("code"));
        assertEquals("bank.errors.invalid_payment", json.getString("description"));
        assertEquals("Error", json.getString("__\u0ca0type"));
    }

    @Test
    public void statusOrdinalsFollowTheOrderThePagesUse() {
        assertEquals(1, SimpleAPIStatus.error.ordinal());
        assertEquals(2, CancelableAPIStatus.cancel.ordinal());
        assertEquals(DismissableAPIStatus.dismiss, DismissableAPIStatus.values()[2]);
    }
}
