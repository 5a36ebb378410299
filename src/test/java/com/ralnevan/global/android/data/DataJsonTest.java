/*
 * Checks that user and item data move between JSON and Android parcels without losing fields. The
 * first test parses a server user, writes it as page JSON carrying the type tag "User", and then
 * round-trips it through a Parcel that is read back with the User class loader. The second test
 * shows that ItemData takes the page's itemId as its id.
 */
package com.ralnevan.global.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.MBUUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Objects read from the server's JSON and written to a page's JSON (shared/protocol.md keys). */
@RunWith(RobolectricTestRunner.class)
public class DataJsonTest {
    @Test
    public void serverUserReachesThePageAndSurvivesAnIntentParcel() throws Exception {
        final MBUParcelableUser user = MBUParcelableUser.fromJson(new JSONObject(
            "{\"id\":\"42\",\"nickname\":\"ann\",\"displayName\":\"Ann\",\"hasApp\":true,\"email\":\"a@b.c\"}"));
        assertEquals(42L, Long.parseLong(user.getId()));
        // A server user with no thumbnail field gives an empty string, not null.
        assertEquals("", user.getThumbnailUrl());

        final JSONObject page = new JSONObject(user.toJsonStringForTunnel());
        assertEquals("42", page.getString("id"));
        assertEquals("ann", page.getString("nickname"));
        assertTrue(page.getBoolean("hasApp"));
        assertEquals("User", page.getString("__\u0ca0type"));

        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(user, 0);
        // The parcel must be rewound to position zero before reading, or the read would start
        // after the written data.
        parcel.setDataPosition(0);
        final User read = parcel.readParcelable(User.class.getClassLoader());
        parcel.recycle();
        // The parcel restores the concrete subclass, which is why the MBUUser cast for getEmail
        // below holds.
        assertTrue(read instanceof MBUParcelableUser);
        assertEquals("Ann", read.getDisplayName());
        assertEquals("a@b.c", ((MBUUser) read).getEmail());
    }

    @Test
    public void pagesItemIdIsReadUnderTheUserIdKey() throws Exception {
        // ItemData copies the page's "itemId" under User.Field.ID's key and then reads "id".
        final ItemData item = new ItemData();
        item.updateWithJsonObjectFromTunnel(new JSONObject("{\"itemId\":\"sword\",\"price\":5}"));
        assertEquals("sword", item.getId());
    }
}
