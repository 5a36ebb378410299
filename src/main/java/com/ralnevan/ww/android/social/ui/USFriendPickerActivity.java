/*
 * Runs a full-screen, two-tab friend picker in which each tab is a child activity that writes
 * picks into this activity's shared id sets. On confirm, it sends an email invite for each invited
 * id, broadcasts a COMPLETE result over LocalBroadcastManager with both id lists, and finishes.
 * openFriendPicker is the entry point: it registers a receiver keyed to a random request id, then
 * launches the picker either through the host activity's lifecycle emitter or through an
 * intermediate activity. Every result broadcast carries the responseId read from the launching
 * intent, so a receiver acts only on its own request. onDestroy always broadcasts DISMISS,
 * whatever result came before.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.activity.RalnevanTabActivity;
import com.ralnevan.global.android.support.Ref;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.ww.android.social.EmailInviteSender;
import com.ralnevan.ww.android.util.ToastMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class USFriendPickerActivity extends RalnevanTabActivity
{
    /**
     * Sent as the "resultType" extra of every Result broadcast; the receiver in openFriendPicker
     * maps COMPLETE, ERROR and DISMISS to DismissableAPIStatus success, error and dismiss.
     */
    public enum ResultType
    {
        COMPLETE,
        ERROR,
        DISMISS
    }
    
    private static String TAG = "USFriendPickerActivity";

    TextView friendsLeftTextView;
    private int maxFriendsToSelect;
    /**
     * Request id from the launching intent, echoed in every result broadcast so the matching
     * receiver can tell this picker's results from others.
     */
    private String responseId;
    private String userId;
    /**
     * Ids of picked friends who have the app; the tab activities add and remove ids here through
     * getSelectedFriendIds, and the size counts toward maxFriendsToSelect.
     */
    private Set<String> selectedFriendIds;
    /**
     * Ids of picked friends without the app; these also count toward the limit and each gets an
     * email invite on confirm.
     */
    private Set<String> invitedFriendIds;
    /**
     * Emails of invited friends, kept in step with invitedFriendIds by the tab activities.
     */
    private Set<String> invitedEmails;

    Ralnevan ralnevan;

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Ralnevan.__private.getLayoutResourceId("ralnevan_friend_picker"));
        LayoutParams lp = getWindow().getAttributes();
        lp.windowAnimations = Ralnevan.__private.getStyleResourceId("switchBackDialogAnimation");
        // Filling both dimensions makes the window cover the screen while it keeps the
        // dialog-style animation set above.
        lp.width = LayoutParams.FILL_PARENT;
        lp.height = LayoutParams.FILL_PARENT;

        getWindow().setAttributes(lp);

        ralnevan = Ralnevan.getInstance();
        // Must run before updateFriendsLeftText below, which reads the sizes of these sets.
        resetSelections();

        // Check max allowed friends to select:
        maxFriendsToSelect = getIntent().getIntExtra("maxFriendsToSelect", 10);
        Logger.debug(TAG, "maxFriendsToSelect=" + maxFriendsToSelect);
        userId = getIntent().getStringExtra("userId");
        responseId = getIntent().getStringExtra("responseId");
        
        TextView chooseUpToTv = (TextView) findViewById(Ralnevan.__private.getViewResourceId("friendPickerChooseUpToTextView"));
        String chooseUpToText = Ralnevan.__private.getString(Ralnevan.__private.getResourceId("choose_up_to"));
        // The literal "__max__" placeholder is swapped for the limit, so a limit of 10 puts "10"
        // in its place.
        chooseUpToTv.setText(chooseUpToText.replaceAll("__max__", String.valueOf(maxFriendsToSelect)));

        friendsLeftTextView = (TextView) findViewById(Ralnevan.__private.getViewResourceId("friendPickerFriendsLeftTextView"));
        updateFriendsLeftText();

        TabHost tabHost = getTabHost(); // The activity TabHost
        // Each tab gets maxFriendsToSelect and userId as extras, so the tabs must be added after
        // both are read from the intent.
        addTab(USFriendPickerRalnevanFriendsActivity.class, tabHost, "ralnevan_friends", getString(Ralnevan.__private.getResourceId("ralnevan_friends")));
        addTab(USFriendPickerCurrentGameActivity.class, tabHost, "current_game", getString(Ralnevan.__private.getResourceId("current_game")));
        
        // Switching tabs refreshes the counter and moves the highlight to the newly current label.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                updateFriendsLeftText();
                updateTabColors();
            }
        });
        // updateTabColors reads getCurrentTab, so the first tab is selected before the initial
        // styling.
        tabHost.setCurrentTab(0);
        updateTabColors();

        try
        {
            Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("FRIENDPICKERSHOW"));
        }
        catch (IEventReporter.EventReportException e1)
        {
            Logger.error("USFriendPickerActivity", "Error reporting FriendPickerEvent: " + e1);
        }
        // Confirm copies both sets into ArrayLists, which putStringArrayListExtra needs. It then
        // sends the invites, reports the pick count, broadcasts COMPLETE, clears the selections
        // and closes.
        Button confirmButton = (Button) findViewById(Ralnevan.__private.getViewResourceId("friendPickerConfirmButton"));
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                // Confirm selection
                ArrayList<String> sel = new ArrayList<String>();
                for (String friend : selectedFriendIds)
                {
                    sel.add(friend);
                }
                ArrayList<String> invitedFriends = new ArrayList<String>();
                for(String friend : invitedFriendIds)
                {
                    invitedFriends.add(friend);
                }
                // Send emails
                for (String friendId : invitedFriends)
                {
                    try
                    {
                        IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler rh = new IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler()
                        {
                            @Override
                            public void onComplete()
                            {
                                ToastMaker alert;
                                alert = ToastMaker.make(USFriendPickerActivity.this, Ralnevan.__private.getResourceId("invite_sent"));
                                alert.show();
                            }

                            @Override
                            public void onError(com.ralnevan.global.android.lang.Error error)
                            {
                                ToastMaker alert;
                                alert = ToastMaker.make(USFriendPickerActivity.this, getString(Ralnevan.__private.getResourceId("invite_error")) + error.getLocalizedDescription());
                                alert.show();
                            }
                        }; 
                        EmailInviteSender.sendFriendInvite(friendId, Ralnevan.__private.createDefaultNetworkHandler(),  Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey(), rh);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                
                try
                {
                    // The reported count covers only friends with the app; invited ids are not
                    // included.
                    Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("FRIENDPICKERPICK", sel.size()));
                }
                catch (IEventReporter.EventReportException e1)
                {
                    Logger.error("USFriendPickerActivity", "Error reporting FriendPickerEvent: " + e1);
                }
                
                HashMap<String, ArrayList<String>> params = new HashMap<String, ArrayList<String>>();
                params.put("selectedFriendUserIds", sel);
                params.put("invitedFriendUserIds", invitedFriends);
                USFriendPickerActivity.this.sendResult(ResultType.COMPLETE, params);
                // The broadcast already holds its own ArrayList copies, so replacing the sets here
                // does not change the result that was sent.
                resetSelections();
                // finish leads to onDestroy, which broadcasts DISMISS under the same responseId;
                // the receiver in openFriendPicker unregisters on the first matching broadcast it
                // handles.
                USFriendPickerActivity.this.finish();
            }
        });
    }

    /**
     * Each tab's content is a child activity started with the limit and user id; no responseId is
     * passed, so the tabs report errors through getParent and sendError instead.
     */
    private void addTab(Class<?> classType, TabHost tabHost, String id, String labelText)
    {
        Intent communityIntent = new Intent().setClass(USFriendPickerActivity.this, classType);
        communityIntent.putExtra("maxFriendsToSelect", maxFriendsToSelect);
        communityIntent.putExtra("userId", userId);

        // The tab indicator is a single label.
        LayoutInflater inflater = getLayoutInflater();
        // The label is inflated against the tab widget without being attached, since
        // tabHost.addTab attaches the indicator itself.
        TextView label = (TextView) inflater.inflate(Ralnevan.__private.getLayoutResourceId("ralnevan_friend_picker_tab_indicator"), getTabWidget(), false);
        
        label.setText(labelText);
        label.setTextColor(Color.parseColor("#ffffff"));
        
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(id).setIndicator(label).setContent(communityIntent);
        tabHost.addTab(tabSpec);
    }

    /**
     * Sets every label to dim, normal text, then makes only the current one white and bold; it
     * casts each tab widget child to the TextView inflated in addTab.
     */
    final void updateTabColors()
    {
        TabHost tabs = getTabHost();
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++)
        {
            TextView textView = (TextView) tabs.getTabWidget().getChildAt(i);
            textView.setTextColor(Color.parseColor("#DDDDDD"));
            textView.setTypeface(null, Typeface.NORMAL);
        }
        TextView textView = (TextView) tabs.getTabWidget().getChildAt(tabs.getCurrentTab());
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setTypeface(null, Typeface.BOLD);
    }

    @Override
    protected void onDestroy()
    {
    	// A failed analytics report is only logged, so the DISMISS broadcast below still goes out.
    	try
    	{
            Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("FRIENDPICKERHIDE"));
    	}
        catch (IEventReporter.EventReportException e1)
        {
            Logger.error("USFriendPickerActivity", "Error reporting FriendPickerEvent: " + e1);
        }
		// DISMISS is sent on every destroy, including after confirm or error, with the stored
		// responseId.
		LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).sendBroadcast(
		            new Intent("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result").putExtra(
		                "responseId", responseId).putExtra("resultType", ResultType.DISMISS));
        super.onDestroy();
    }

    /**
     * Returns the live set; the tab activities change it directly.
     */
    public final Set<String> getSelectedFriendIds()
    {
        return selectedFriendIds;
    }

    public final void updateFriendsLeftText()
    {
        // The remaining count subtracts both kinds of pick; with a limit of 10, 3 selected and 2
        // invited, "__numFriends__" becomes 5.
        int leftToPick = maxFriendsToSelect
            - (selectedFriendIds.size() + invitedFriendIds.size());
        String text = Ralnevan.__private.getString(Ralnevan.__private.getResourceId("friends_left"));
        friendsLeftTextView.setText(text.replaceAll("__numFriends__",
                String.valueOf(leftToPick)));
    }

    public final Set<String> getInvitedFriendIds()
    {
        return invitedFriendIds;
    }

    /**
     * Replaces the sets with new empty ones rather than clearing them, so references handed out
     * earlier keep their old contents.
     */
    public final void resetSelections()
    {
        selectedFriendIds = new HashSet<String>();
        invitedFriendIds = new HashSet<String>();
        invitedEmails = new HashSet<String>();
    }

    public final Set<String> getInvitedEmails()
    {
        return invitedEmails;
    }

    public static String getClassName()
    {
        return "com.ralnevan.ww.android.social.ui.USFriendPickerActivity";
    }
    
    /**
     * Each params entry becomes a string-array-list extra under its own key; with null params only
     * the id and type are sent.
     */
    public final void sendResult(ResultType rt, HashMap<String, ArrayList<String>> params)
    {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
        Intent intent = new Intent("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result");
        if(params != null)
        {
            for(String key : params.keySet())
            {
                intent.putStringArrayListExtra(key, params.get(key));
            }
        }
        intent.putExtra("responseId", responseId);
        intent.putExtra("resultType", rt);
        mgr.sendBroadcast(intent);
    }
    
    /**
     * The opener casts the "error" extra to com.ralnevan.global.android.lang.Error.
     */
    public final void sendError(ResultType rt, Parcelable error)
    {
        // Unlike sendResult, this carries no id lists, only the id, the type and the Parcelable
        // error.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
        Intent intent = new Intent("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result");
        intent.putExtra("responseId", responseId);
        intent.putExtra("resultType", rt);
        intent.putExtra("error", error);
        mgr.sendBroadcast(intent);
    }
    
    /**
     * Registers the result receiver before launching, so no result is broadcast before a listener
     * exists; it needs a current session user for the id lookup.
     */
    public static void openFriendPicker(final Activity activity, int maxFriendsToSelect, final Service.IOpenFriendPickerCallback callback) 
    {
    	final String userId = Ralnevan.__private.getSession().getCurrentUser().getId();
        // A fresh UUID per call keeps the results of separate picker launches apart.
        final String requestId = UUID.randomUUID().toString();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result");
        BroadcastReceiver listener = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, final Intent intent)
            {
                // Broadcasts for other request ids are skipped and leave this receiver registered.
                String rid = (String) intent.getExtras().get("responseId");
                final ResultType type = (ResultType) intent.getExtras().get("resultType");
                if (rid != null && rid.equals(requestId))
                {
                    // Unregisters on the first broadcast that matches, so this receiver stops
                    // listening once a result for its request arrives.
                    LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(this);
                    // The callback always runs on the calling activity's UI thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            switch (type)
                            {
                                case COMPLETE:
                                    // The id lists are resolved to User objects in one lookup.
                                    // Users whose id is in selectedIds go to selected and every
                                    // other returned user goes to invited; for example, selected
                                    // [a] and invited [b] yield selected [a] and invited [b].
                                    ArrayList<String> selectedIds = intent.getStringArrayListExtra("selectedFriendUserIds");
                                    ArrayList<String> invited = intent.getStringArrayListExtra("invitedFriendUserIds");
                                    People.IGetUsersCallback usersCallback = new People.IGetUsersCallback()
                                    {

                                        @Override
                                        public void onComplete(SimpleAPIStatus status,
                                                com.ralnevan.global.android.lang.Error error, List<User> users)
                                        {
                                            // Statuses other than success and error do not invoke
                                            // the callback.
                                            if(status == SimpleAPIStatus.success)
                                            {
                                                ArrayList<User> selected = new ArrayList<User>();
                                                ArrayList<User> invited = new ArrayList<User>();
                                                for(User user : users)
                                                {
                                                    if(selectedIds.contains(user.getId()))
                                                    {
                                                        selected.add(user);
                                                    }
                                                    else
                                                    {
                                                        invited.add(user);
                                                    }
                                                }
                                                callback.onComplete(DismissableAPIStatus.success, null, selected, invited);
                                            }
                                            else if(status == SimpleAPIStatus.error)
                                            {
                                                callback.onComplete(DismissableAPIStatus.error, error, null, null);
                                            }
                                        }
                                        
                                    };
                                    ArrayList<String> allUsers = new ArrayList<String>();
                                    allUsers.addAll(selectedIds);
                                    allUsers.addAll(invited);
                                    People.getUsers(allUsers, usersCallback);
                                    break;
                                case ERROR:
                                    // The cast relies on the Parcelable passed to sendError being
                                    // this Error type.
                                    com.ralnevan.global.android.lang.Error error = (com.ralnevan.global.android.lang.Error) intent.getExtras().get("error");
                                    callback.onComplete(DismissableAPIStatus.error, error, null, null);
                                    break;
                                case DISMISS:
                                    callback.onComplete(DismissableAPIStatus.dismiss, null, null, null);
                                    break;
                            }
                        }
                    });
                }
            }};
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(listener, intentFilter);
        
        // With an emitter, the launcher runs as a lifecycle listener of the calling activity;
        // without one, the picker goes through USFriendPickerIntermediateActivity, using the
        // lowercase extra keys that activity reads.
        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if(emitter == null)
        {
            activity.startActivity(new Intent(activity, USFriendPickerIntermediateActivity.class)
                .putExtra("userid", userId)
                .putExtra("responseid", requestId)
                .putExtra("maxfriends", maxFriendsToSelect));
            return;
        }
        // The Ref lets the callback reach the launcher before it is assigned, so the listener
        // can be removed once friends are picked.
        final Ref<FriendPickerLauncher> holder = new Ref<FriendPickerLauncher>();
        FriendPickerLauncher launcher = new FriendPickerLauncher(activity, userId, maxFriendsToSelect, requestId, new FriendPickerLauncher.PickerResultCallback() {

            @Override
            public void onFriendsPicked()
            {
                emitter.removeListener(holder.value);
            }
        });
        holder.value = launcher;
        launcher.start();
        // The listener is added after start and removed again in onFriendsPicked through the
        // holder.
        emitter.addListener(launcher);
        
    }
}
