/*
 * Provides the shared behaviour of the picker tabs, and each subclass supplies only loadFriends.
 * On the first resume it loads the friends into a FriendPickerAdapter; the adapter's check
 * listener writes picks straight into the parent picker's shared sets and enforces the limit
 * across both tabs. On later resumes, such as switching back to a tab, refreshSelectionMap
 * rebuilds the checked states and the count from the parent sets, so picks made in the other tab
 * show and count here. Load failures go to the parent's sendError.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.activity.RalnevanListActivity;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.social.picker.FriendPickerAdapter;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.util.ToastMaker;

import java.util.Iterator;
import java.util.List;

abstract public class USFriendPickerBaseActivity extends RalnevanListActivity
{

    /**
     * Picks across both tabs, rebuilt from the parent sets by refreshSelectionMap and then tracked
     * by the check listener.
     */
    int noOfSelectedItems;
    int maxFriendsToSelect;
    USFriendPickerActivity parentPicker;
    private String userId;
    private ProgressDialog progressDialog;

    /**
     * Fetches the friends to list for the user and reports through the handler, which builds the
     * adapter on success or reports the error.
     */
    abstract protected void loadFriends( String userId, IRalnevanHttpResponseHandler.OnGetUsersResponseHandler handler);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Ralnevan.__private.getLayoutResourceId("ralnevan_friends"));
        // Assumes this activity is the content of a USFriendPickerActivity tab; getParent returns
        // that hosting activity.
        parentPicker = (USFriendPickerActivity) getParent();
        maxFriendsToSelect = getIntent().getIntExtra("maxFriendsToSelect", 10);
        Logger.debug("USFriendPickerBaseActivity", "maxFriendsToSelect=" + maxFriendsToSelect);

        userId = getIntent().getStringExtra("userId");
        // A missing user id is only logged; loading still goes ahead with it.
        if (userId == null || userId.length() == 0)
        {
            Logger.error("USFriendPickerBaseActivity", "No userId in the session.");
        }
        if (!Ralnevan.isInitialized())
        {
            Logger.error("USFriendPickerBaseActivity", "Ralnevan is not initialzed, tearing down the friend picker.");
            // Finishing inside onCreate skips onResume, so no friend load is attempted.
            finish();
            return;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        dismissProgressDialog();
        super.onDestroy();
    }
    
    private void dismissProgressDialog()
    {
        // The dialog is dismissed and dropped only when it is showing.
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        dismissProgressDialog();
        final FriendPickerAdapter existingAdapter = (FriendPickerAdapter) getListAdapter();
        // An existing adapter means this tab already loaded its friends, so only the checked
        // states are resynced.
        if (existingAdapter != null)
        {
            refreshSelectionMap(existingAdapter);
            return;
        }

        loadFriends(userId, new IRalnevanHttpResponseHandler.OnGetUsersResponseHandler()
        {
            @Override
            public void onComplete(List<User> friends, PageOptionsResult pofr) {

                final FriendPickerAdapter adapter = new FriendPickerAdapter(USFriendPickerBaseActivity.this,
                        Ralnevan.__private.getLayoutResourceId("ralnevan_friend_picker_list_item"), friends);
                

                adapter.setSelectionListener(new FriendPickerAdapter.SelectionListener()
                {
                    public void onSelectionChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        Logger.debug("USFriendPickerBaseActivity", "maxFriendsToSelect=" + maxFriendsToSelect
                                + " noOfSelectedItem=" + noOfSelectedItems);
                        // Unchecking is always accepted; checking is accepted only below the
                        // limit. For example, with a limit of 3 and 3 picks, checking a fourth
                        // goes to the else branch and is undone.
                        if (maxFriendsToSelect > noOfSelectedItems || !isChecked)
                        {
                            // The row's tag holds the MBUUser. Whether the user has the app
                            // decides if the id goes to the selected set or to the invited set
                            // with its email.
                            MBUUser user = (MBUUser) buttonView.getTag();
                            String id = user.getId();
                            adapter.getCheckedStates().put(user.getId(), isChecked);
                            if (isChecked)
                            {
                                noOfSelectedItems++;
                                if (user.isHasApp())
                                {
                                    parentPicker.getSelectedFriendIds().add(id);
                                } else
                                {
                                    parentPicker.getInvitedFriendIds().add(id);
                                    // also populate emails set
                                    parentPicker.getInvitedEmails().add(user.getEmail());
                                }
                            } else
                            {
                                noOfSelectedItems--;
                                if (user.isHasApp())
                                {
                                    parentPicker.getSelectedFriendIds().remove(id);
                                } else
                                {
                                    parentPicker.getInvitedFriendIds().remove(id);
                                    // also remove email from invitedEmails set
                                    parentPicker.getInvitedEmails().remove(user.getEmail());
                                }
                            }
                            // Keeps the parent's remaining-count text in step with each accepted
                            // change.
                            parentPicker.updateFriendsLeftText();
                        } else
                        {
                            // Limit reached: undo the check without triggering this listener again
                            adapter.setSelectionListener(null);
                            buttonView.setChecked(false);
                            adapter.setSelectionListener(this);
                        }
                    }
                });
                setListAdapter(adapter);
                // A newly built adapter is synced at once with picks already held by the parent,
                // such as those made in the other tab.
                refreshSelectionMap(adapter);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error)
            {
                ToastMaker builder = ToastMaker.make(USFriendPickerBaseActivity.this, Ralnevan.__private.getResourceId("friend_retrieve_fail"));
                builder.show();
                Logger.error("USFriendPickerBaseActivity", "friend_retrieve_fail: '" + error.getDescription()+"'- cause of the error was:", error.getCause());
                // The parent broadcasts ERROR for this failure, while the picker itself stays
                // open.
                parentPicker.sendError(USFriendPickerActivity.ResultType.ERROR, error);
            }
        });
    }
    
    /**
     * Counts every id in both parent sets, including ids from the other tab that may not be rows
     * here. With 2 selected and 1 invited, the count becomes 3 even if this list shows none of
     * them.
     */
    private void refreshSelectionMap(final FriendPickerAdapter adapter)
    {
        // Reset the state map
        noOfSelectedItems = 0;
        adapter.getCheckedStates().clear();

        // For already selected friends, mark the corresponding rows in this
        // view as selected
        Iterator<String> selectedIdsIterator = parentPicker.getSelectedFriendIds().iterator();
        while (selectedIdsIterator.hasNext())
        {
            String userId = selectedIdsIterator.next();
            adapter.getCheckedStates().put(userId, true);
            noOfSelectedItems++;
        }

        // Do the same for the invites
        Iterator<String> inviteIdsIterator = parentPicker.getInvitedFriendIds().iterator();
        while (inviteIdsIterator.hasNext())
        {
            String userId = inviteIdsIterator.next();
            adapter.getCheckedStates().put(userId, true);
            noOfSelectedItems++;
        }
        // Redraws the rows so their check boxes match the rebuilt states.
        adapter.notifyDataSetChanged();
    }
}
