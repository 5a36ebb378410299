/*
 * Checks error objects. Once ErrorMap.Init has run, every ErrorMap entry must give text other than
 * its own constant name. A ServerError must keep its code and message through a Parcel round trip
 * and in page JSON tagged "Error".
 */
package com.ralnevan.global.android.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorTest {
    @Test
    public void sdkErrorHasItsResourceText() {
        // Init is given the application before any description is read, so the entries can resolve
        // their resource text.
        ErrorMap.Init(RuntimeEnvironment.getApplication());
        for (ErrorMap map : ErrorMap.values()) {
            assertNotEquals(map.name(), map.getLocalizedDescription());
        }
    }

    @Test
    public void serverErrorKeepsCodeAndMessageThroughParcelAndTunnel() throws Exception {
        final ServerError error = new ServerError(106, "bank.errors.invalid_payment", new RuntimeException());
        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(error, 0);
        parcel.setDataPosition(0);
        final Error read = parcel.readParcelable(Error.class.getClassLoader());
        parcel.recycle();
        assertEquals(106, read.getCode());
        // For a server error, the description is the message string exactly as the server gave it,
        // not a looked-up resource.
        assertEquals("bank.errors.invalid_payment", read.getLocalizedDescription());

        final JSONObject json = new JSONObject(error.toJsonStringForTunnel());
        assertEquals(106, json.getInt("code"));
        assertEquals("bank.errors.invalid_payment", json.getString("description"));
        assertEquals("Error", json.getString("__\u0ca0type"));
    }
}
