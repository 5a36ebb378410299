/*
 * Robolectric tests of the SDK's social screens: the friend picker's two tabs, the user profile
 * and its avatar picker, the community games tab, receiver cleanup after the inviter and the
 * profile close, and messages shown after login. One static TestGame is shared, with ann (7)
 * signed in, friends bob (8) and cy (9), two games, and a badge on the first game. Robolectric
 * does not launch started activities and fakes much of TabHost, so tests build each started
 * activity by hand and pick shadows per test. TabLabels keeps Robolectric's TabHost but moves tab
 * labels into the TabWidget, while RealTabHost with RealTabSpec lets the platform's TabHost code
 * run. Helpers count LocalBroadcastManager receivers so tests can check that a closed screen
 * leaves the counts as they were.
 */
package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.TestGame;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.social.common.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 40 (friend picker), 41 (user profile, avatar picker), 42 (community games tab), 61 (messages after login). */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
    /** As the platform does, the TabHost shows each tab's label in its TabWidget (Robolectric puts it on the host). */
    @Implements(TabHost.class)
    public static class TabLabels extends ShadowTabHost {
        /**
         * The indicator view and its layout params are read before super.addTab places the view.
         * The label is then detached from wherever it went and added to the TabWidget with the
         * saved params, so the widget holds one child per tab.
         */
        @Implementation
        protected void addTab(TabHost.TabSpec spec) {
            final View label = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
            final ViewGroup.LayoutParams params = label.getLayoutParams();
            super.addTab(spec);
            ((ViewGroup) label.getParent()).removeView(label);
            getTabWidget().addView(label, params);
        }
    }

    /** The platform's own TabHost, for tabs whose content a factory builds (Robolectric's fakes them). */
    @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup { }
    @Implements(TabHost.TabSpec.class) public static class RealTabSpec { }

    private static TestGame game;

    private static TestGame game() throws Exception {
        if (game == null) {
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'email': 'a@x', 'hasApp': true,"
                    + " 'friends': ['8', '9']}, {'id': '8', 'nickname': 'bob', 'email': 'b@x', 'hasApp': true},"
                    + " {'id': '9', 'nickname': 'cy', 'email': 'c@x', 'hasApp': false, 'firstName': 'Cyrus', 'aboutMe': 'hi'}],"
                    + " 'games': [{'appKey': 'app', 'name': 'Star Run', 'description': 'Run!', 'carousel': true, 'featured': true},"
                    + " {'appKey': 'other', 'name': 'Moon Hop', 'description': 'Hop!'}]");
            game.signIn("ann", "pw");
            game.server.data.getJSONArray("games").getJSONObject(0).put("badges", new org.json.JSONArray()
                    .put(new org.json.JSONObject().put("icon_url", "http://" + game.server.host() + "/files/badges/1.png")));
        }
        return game;
    }

    /**
     * Joins the user ids in list form, for example "[8]" or "[8, 9]".
     */
    private static String ids(List<User> users) {
        final List<String> ids = new ArrayList<String>();
        for (User user : users) {
            ids.add(user.getId());
        }
        return ids.toString();
    }

    /** Opens a tab of the picker as the platform's TabHost does (its activity, child of the picker); returns its rows once loaded. */
    private static ListView tab(USFriendPickerActivity picker, int index) throws Exception {
        // Selects the tab, then reads the current TabSpec's content intent and builds that
        // activity with the picker as its parent. The list is measured and laid out at 480 by 800
        // pixels so that it creates row views; pick searches only those rows.
        picker.getTabHost().setCurrentTab(index);
        final TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(picker.getTabHost())).getCurrentTabSpec();
        final Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
        final ActivityController<? extends Activity> tab = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        shadowOf(tab.get()).setParent(picker);
        final ListView list = (ListView) tab.setup().get().findViewById(android.R.id.list);
        TestGame.idleUntil(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Clicks the checkbox of the first laid-out row whose name matches. Rows that were never laid
     * out are not searched, and an AssertionError is thrown if no row matches.
     */
    private static void pick(ListView list, String nickname) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (((TextView) row.findViewById(Ralnevan.__private.getViewResourceId("friend_picker_list_item_name"))).getText().toString().equals(nickname)) {
                ((CheckBox) row.findViewById(Ralnevan.__private.getViewResourceId("friend_picker_list_item_checkbox"))).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + nickname);
    }

    @Test
    @Config(shadows = TabLabels.class)
    public void friendPickerLoadsBothTabsAndReturnsPickedAndInvited() throws Exception {
        final TestGame game = game();
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> result = new AtomicReference<String>();
        // The callback result reads status, then the picked ids, then the invited ids, for example
        // "success [8][9]", or the error's description instead of the ids.
        Service.openFriendPicker(screen, 5, (status, error, picked, invited) ->
                result.set(status + " " + (error == null ? ids(picked) + ids(invited) : error.getDescription())));
        // The service first starts an intermediate activity, which starts the picker for a result;
        // both are built from the recorded intents.
        final Activity host = Robolectric.buildActivity(USFriendPickerIntermediateActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        final Intent pickerIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        final USFriendPickerActivity picker = Robolectric.buildActivity(USFriendPickerActivity.class, pickerIntent).setup().get();
        final ListView all = tab(picker, 0);
        // The first tab lists both friends; the second lists only bob, the friend whose data has
        // hasApp set to true.
        assertEquals(2, all.getAdapter().getCount());
        pick(all, "cy");
        final ListView players = tab(picker, 1);
        assertEquals(1, players.getAdapter().getCount());
        pick(players, "bob");
        picker.findViewById(Ralnevan.__private.getViewResourceId("friendPickerConfirmButton")).performClick();
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals("success [8][9]", result.get());
        // Picking cy, who lacks the app, produced a server invite from 7 to 9, while bob was
        // returned as picked; the whole invites array is compared, so it must hold only this
        // entry.
        assertEquals("[{\"user_id\":\"9\",\"from\":\"7\"}]", game.server.data.optJSONArray("invites").toString());
        // The picker's host closes when the picker returns.
        shadowOf(host).receiveResult(pickerIntent, Activity.RESULT_OK, null);
        assertTrue(host.isFinishing());
    }

    @Test
    @Config(shadows = TabLabels.class)
    public void friendPickerShowsWhichTabIsSelected() throws Exception {
        game();
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Service.openFriendPicker(screen, 5, (status, error, picked, invited) -> result.set(status));
        final Activity host = Robolectric.buildActivity(USFriendPickerIntermediateActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        final ActivityController<USFriendPickerActivity> shown = Robolectric.buildActivity(USFriendPickerActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        final USFriendPickerActivity picker = shown.get();
        // As the platform's TabHost does on a switch (Robolectric's does not).
        picker.getTabWidget().setCurrentTab(1);
        assertEquals(Ralnevan.__private.getDrawableResourceId("ralnevan_userprofile_tab_normal"),
                shadowOf(picker.getTabWidget().getChildAt(0).getBackground().getCurrent()).getCreatedFromResId());
        assertEquals(Ralnevan.__private.getDrawableResourceId("ralnevan_userprofile_tab_selected"),
                shadowOf(picker.getTabWidget().getChildAt(1).getBackground().getCurrent()).getCreatedFromResId());
        // Destroying the picker is what ends the open call, which the wait then checks.
        shown.destroy();
        TestGame.idleUntil(() -> result.get() != null);
    }

    private static View view(Dialog dialog, String id) {
        return dialog.findViewById(Ralnevan.__private.getViewResourceId(id));
    }

    /** Opens the profile screen from a game's screen through open, and returns its dialog once shown. */
    private static Dialog showProfile(java.util.function.Consumer<Activity> open) throws Exception {
        // The profile activity may be started only after some work in the background, so the test
        // waits for it before building it. The profile is the first showing dialog that holds a
        // tabhost; if there is none, the helper fails.
        game();
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        open.accept(screen);
        TestGame.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Robolectric.buildActivity(USUserProfileTabActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(android.R.id.tabhost) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no profile shown");
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void ownProfileIsEditedAndSavedWithAnAvatarFromThePicker() throws Exception {
        final AtomicReference<String> result = new AtomicReference<String>();
        final Dialog profile = showProfile(screen -> Service.openUserProfile(screen, "7", (status, error) -> result.set(status + " " + error)));
        // The profile's owner activity is the one that starts the avatar picker, so its started
        // intents are read later.
        final Activity host = profile.getOwnerActivity();
        assertEquals("ann", ((TextView) view(profile, "username")).getText().toString());
        ((EditText) view(profile, "firstName")).setText("Ann");
        view(profile, "changeButton").performClick();

        // The change button starts the avatar picker from the profile's activity. The picker's
        // grid is the first child of the content view of the latest dialog.
        final Activity picker = Robolectric.buildActivity(USAvatarPickerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        final GridView avatars = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The server's badges join the picker's own entries.
        final String badge = "http://" + game.server.host() + "/files/badges/1.png";
        // Two entries are expected: the picker's own at position 0, which opens the gallery below,
        // and the badge URL at position 1.
        TestGame.idleUntil(() -> avatars.getCount() == 2 && avatars.getAdapter().getItem(1).equals(badge));
        // The player takes a picture from the gallery.
        avatars.getAdapter().getView(0, null, avatars).findViewById(Ralnevan.__private.getViewResourceId("icon")).performClick();
        final Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 200 by 100 PNG, served by the content resolver at a content URI, acts as the gallery
        // photo; the result intent hands that URI back.
        final java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        final android.net.Uri photo = android.net.Uri.parse("content://media/photo/1");
        shadowOf(picker.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();

        view(profile, "saveButton").performClick();
        // Saving is asynchronous, so the wait polls the session's current user for the new first
        // name.
        TestGame.idleUntil(() -> "Ann".equals(Ralnevan.__private.getSession().getCurrentUser().getFirstName()));
        // The picture was uploaded, and the profile names its address.
        final String avatar = game.server.data.getJSONArray("users").getJSONObject(0).getString("thumbnailUrl");
        // The photo was uploaded and replaced ann's thumbnailUrl with an address under
        // /files/avatars/7/, where 7 is her user id.
        assertTrue(avatar, avatar.startsWith("http://" + game.server.host() + "/files/avatars/7/"));
        assertEquals(host.getString(Ralnevan.__private.getResourceId("profile_saved")), ShadowToast.getTextOfLatestToast());
        profile.dismiss();
        TestGame.idleUntil(() -> result.get() != null);
        // Dismissing the profile reports "dismiss" with a null error.
        assertEquals("dismiss null", result.get());
    }

    /** Taps the profile's change button, then answers as the avatar picker does, and saves. */
    private static String saveWithAvatar(Dialog profile, String picked) throws Exception {
        // The local broadcast answers in the avatar picker's place, carrying the picked URL.
        // Toasts are reset so that the wait sees only this save's toast, whose text is returned.
        view(profile, "changeButton").performClick();
        android.support.v4.content.LocalBroadcastManager.getInstance(profile.getContext())
                .sendBroadcast(new Intent("ACTION_SHOW_AVATAR_PICKER").putExtra("RESULT_EXTRA_URL", picked));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        view(profile, "saveButton").performClick();
        TestGame.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void aBadgeIsKeptAndAMissingPickedImageIsNotSaved() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final Dialog profile = showProfile(screen -> Service.openUserProfile(screen, "7", (status, error) -> result.set(status)));
        final String badge = "http://" + game.server.host() + "/files/badges/1.png";
        // A badge URL is saved as is: the success toast shows, and the server's thumbnailUrl
        // equals the badge.
        assertEquals(profile.getOwnerActivity().getString(Ralnevan.__private.getResourceId("profile_saved")), saveWithAvatar(profile, badge));
        assertEquals(badge, game.server.data.getJSONArray("users").getJSONObject(0).getString("thumbnailUrl"));
        // A local file that does not exist ends the save with the description of
        // NETWORK_UNAVAILABLE, and the session keeps the earlier badge.
        assertEquals(new com.ralnevan.global.android.lang.Error(com.ralnevan.global.android.lang.ErrorMap.NETWORK_UNAVAILABLE)
                .getLocalizedDescription(), saveWithAvatar(profile, "/data/data/com.example/files/gone.png"));
        assertEquals(badge, Ralnevan.__private.getSession().getCurrentUser().getThumbnailUrl());
        // The unsaved avatar holds the profile open until the player discards it.
        profile.dismiss();
        // The alert's negative button discards the unsaved avatar, after which the profile closes
        // and the callback runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestGame.idleUntil(() -> result.get() != null);
    }

    /** A 450x800 screen: Robolectric draws a dialog without its frame, so this stands for a 480x800 one. */
    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class}, qualifiers = "w300dp-h533dp-hdpi")
    public void profileSettingsIconAndAvatarsFitASmallScreen() throws Exception {
        // At hdpi the density is 1.5, so w300dp by h533dp comes to 450 by about 800 pixels.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final Dialog profile = showProfile(screen -> Service.openUserProfile(screen, "7", (status, error) -> result.set(status)));
        shadowOf(Looper.getMainLooper()).idle();
        final float dp = profile.getContext().getResources().getDisplayMetrics().density;
        // The settings tab's icon is drawn at least 16dp high; a word squeezed to the tab's width is not.
        final View settings = ((ViewGroup) ((TabHost) profile.findViewById(android.R.id.tabhost)).getTabWidget()
                .findViewWithTag("settings")).getChildAt(0);
        // The icon's height inside its padding must be at least 16 dp, which at density 1.5 is 24
        // pixels.
        assertTrue(settings.getHeight() - settings.getPaddingTop() - settings.getPaddingBottom() >= 16 * dp);

        // The change button starts the avatar picker from the profile's activity, and that
        // activity is built here.
        view(profile, "changeButton").performClick();
        Robolectric.buildActivity(USAvatarPickerActivity.class, shadowOf(profile.getOwnerActivity()).getNextStartedActivity()).setup();
        final GridView avatars = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        TestGame.idleUntil(() -> avatars.getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Each cell's first child must end within the cell, and each cell within the grid's width.
        for (int i = 0; i < avatars.getChildCount(); i++) {
            final ViewGroup cell = (ViewGroup) avatars.getChildAt(i);
            assertTrue(cell.getChildAt(0).getRight() <= cell.getWidth() && cell.getRight() <= avatars.getWidth());
        }
        profile.dismiss();
        TestGame.idleUntil(() -> result.get() != null);
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void anotherUsersProfileIsReadOnly() throws Exception {
        final AtomicReference<String> result = new AtomicReference<String>();
        final Dialog profile = showProfile(screen -> Service.openUserProfile(screen, "9", (status, error) -> result.set(status + " " + error)));
        // Another user's profile is filled from the server's data for user 9. The save button is
        // hidden, and the comment field cannot take focus.
        assertEquals("cy", ((TextView) view(profile, "username")).getText().toString());
        assertEquals("Cyrus", ((TextView) view(profile, "firstName")).getText().toString());
        assertEquals(View.GONE, view(profile, "saveButton").getVisibility());
        assertEquals(false, view(profile, "comment").isFocusable());
        profile.dismiss();
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals("dismiss null", result.get());
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void communityOpensOnTheGamesTab() throws Exception {
        final AtomicReference<String> result = new AtomicReference<String>();
        final Dialog community = showProfile(screen -> Service.showCommunityUI(screen, (status, error) -> result.set(status + " " + error)));
        // Opening the community selects the tab tagged "games".
        assertEquals("games", ((TabHost) community.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        final ListView games = (ListView) community.findViewById(android.R.id.list);
        TestGame.idleUntil(() -> games.getAdapter() != null);
        // The carousel game heads the list as well.
        assertEquals(3, games.getAdapter().getCount());
        // Star Run, the carousel game, is the first item.
        assertEquals("Star Run", ((com.ralnevan.global.android.data.Game) games.getAdapter().getItem(0)).getName());
        community.dismiss();
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals("dismiss null", result.get());
    }

    /** How many receivers the SDK's local broadcasts reach for each of these actions. */
    private static List<Integer> receivers(String... actions) throws Exception {
        // Reads LocalBroadcastManager's private mActions map, which maps each action to its list
        // of receiver records, by reflection; this depends on the support library keeping that
        // field name. An action missing from the map counts as 0.
        final java.lang.reflect.Field byActionField = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mActions");
        byActionField.setAccessible(true);
        final java.util.Map<?, ?> byAction = (java.util.Map<?, ?>) byActionField.get(
                android.support.v4.content.LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()));
        final List<Integer> counts = new ArrayList<Integer>();
        for (String action : actions) {
            counts.add(byAction.containsKey(action) ? ((List<?>) byAction.get(action)).size() : 0);
        }
        return counts;
    }

    @Test
    public void playerInviterKeepsNoReceiverOnceItAnswers() throws Exception {
        game();
        // Counts are taken before the inviter opens, so the check compares with this baseline
        // rather than with zero.
        final String action = com.ralnevan.global.android.ui.RalnevanWebViewActivityShard.getResultAction();
        final List<Integer> before = receivers(action);
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> result = new AtomicReference<String>();
        com.ralnevan.ww.android.social.Service.openPlayerInviter(screen, (status, error) -> result.set(status + " " + error));
        Robolectric.buildActivity(com.ralnevan.global.android.ui.RalnevanWebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        // The web window is cancelled instead of quitting from the page, and the call must still
        // report success with a null error.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (TestGame.find(shown.getWindow().getDecorView()) != null) {
                shown.cancel();
            }
        }
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals("success null", result.get());
        assertEquals(before, receivers(action));
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void aClosedProfileLeavesNoReceiversBehind() throws Exception {
        game();
        // The profile's result action plus the three user actions it listens for.
        final String[] actions = {USUserProfileTabActivity.getActivityClassName() + ".Result", "User_Saved",
                "UserChangedSettings", "UserProfileTabChanged"};
        final List<Integer> before = receivers(actions);
        // The player closes the profile.
        final AtomicReference<Object> closed = new AtomicReference<Object>();
        // First path: the profile dialog is dismissed.
        showProfile(screen -> Service.openUserProfile(screen, "9", (status, error) -> closed.set(status))).dismiss();
        TestGame.idleUntil(() -> closed.get() != null);
        assertEquals(before, receivers(actions));
        // The profile's screen is destroyed while it shows.
        final AtomicReference<Object> destroyed = new AtomicReference<Object>();
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Service.openUserProfile(screen, "9", (status, error) -> destroyed.set(status));
        TestGame.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Second path: the profile activity is destroyed right after setup, with the dialog never
        // dismissed; the callback must still run and the counts must return to the baseline.
        Robolectric.buildActivity(USUserProfileTabActivity.class, shadowOf(screen).getNextStartedActivity()).setup().destroy();
        TestGame.idleUntil(() -> destroyed.get() != null);
        assertEquals(before, receivers(actions));
    }

    @Test
    public void messagesAfterLoginAreShownOneAfterTheOther() throws Exception {
        game();
        // The first sign-in's message fetch has been answered (the stand-in answers one call at a time).
        TestGame.idleUntil(() -> game.server.received.stream().anyMatch(r -> r.optString("path").equals("messages")));
        synchronized (game.server) {
            // One system message with an empty link and one offer message with its own button
            // labels; the queue shows the system message first, then the offer.
            game.server.data.put("system_messages", new org.json.JSONArray("[{'title': 'Maintenance', 'text': 'Down at noon', 'link_url': ''}]"));
            game.server.data.put("messages", new org.json.JSONArray("[{'key': 'com.ralnevan.cpi.offer', 'data': {'id': 'c1',"
                    + " 'message_key': 'offer-1', 'title': 'Moon Hop', 'text': 'Play it for 10 coins', 'game_id': 'other',"
                    + " 'positive_button': 'Get it', 'negative_button': 'No thanks'}}]"));
        }
        // The game's current screen, which it hands the SDK as it starts, then the player signs in again.
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Initializing with this screen is what makes the message queue activity start from it
        // after the next sign-in.
        Ralnevan.getInstance().initialize(screen, com.ralnevan.global.android.ServerMode.SANDBOX, "app", "1.0", "key", "secret");
        game.signIn("ann", "pw");
        TestGame.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        final Activity queue = Robolectric.buildActivity(USMessageQueueActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();

        final List<String> shown = new ArrayList<String>();
        // For each message, the loop waits for the latest alert to show, records its title and
        // text, checks that the expected button carries the expected label, and presses it. OK is
        // the system message's positive button, and "No thanks" is the offer's negative button.
        for (String button : new String[] {"OK", "No thanks"}) {
            TestGame.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            final android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            final ShadowAlertDialog message = shadowOf(alert);
            shown.add(message.getTitle() + ": " + message.getMessage());
            final android.widget.Button pressed = alert.getButton(button.equals("OK") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE);
            assertEquals(button, pressed.getText().toString());
            pressed.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The queue activity finishes once its last message is answered.
        TestGame.idleUntil(queue::isFinishing);
        assertEquals("[Maintenance: Down at noon, Moon Hop: Play it for 10 coins]", shown.toString());
        // The offer's display and its dismissal are each sent to the server as a ping, in that
        // order.
        TestGame.idleUntil(() -> game.server.data.optJSONArray("cpi_pings") != null && game.server.data.optJSONArray("cpi_pings").length() >= 2);
        final org.json.JSONArray pings = game.server.data.getJSONArray("cpi_pings");
        assertEquals("display dismiss", pings.getJSONObject(0).getString("event") + " " + pings.getJSONObject(1).getString("event"));
    }
}
