/*
 * Picker tab that lists only the user's friends who have the current game, using
 * People.getFriendsWithGame.
 */
package com.ralnevan.ww.android.social.ui;

import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

public class USFriendPickerCurrentGameActivity extends USFriendPickerBaseActivity
{
    final String TAG = "USFriendPickerCurrentGameActivity";

    @Override
    protected final void loadFriends( String userId,  IRalnevanHttpResponseHandler.OnGetUsersResponseHandler handler)
    {
        People.getFriendsWithGame(userId, null, handler);
    }
}
