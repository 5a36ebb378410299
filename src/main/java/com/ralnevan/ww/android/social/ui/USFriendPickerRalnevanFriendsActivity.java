/*
 * Supplies the base tab with the user's friends by calling People.getFriends, with no further
 * filter argument.
 */
package com.ralnevan.ww.android.social.ui;

import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * Picker tab listing all of the user's Ralnevan friends.
 */
public class USFriendPickerRalnevanFriendsActivity extends USFriendPickerBaseActivity
{
    final String TAG = "USFriendPickerRalnevanFriendsActivity";

    @Override
    protected final void loadFriends( String userId,  IRalnevanHttpResponseHandler.OnGetUsersResponseHandler handler)
    {
        People.getFriends(userId, null, handler);
    }
}
