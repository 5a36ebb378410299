package com.ralnevan.ww.android.bank.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.TestGame;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.FailedTransactionManager;
import com.ralnevan.global.android.bank.iab.RalnevanBillingService;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.stubs.market.StoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 55-58: the player opens the bank, buys coins through the store, and sees the balance button. */
@RunWith(RobolectricTestRunner.class)
public class BankTest {
    /**
     * Shared by all tests. The sign-in and the bank configuration happen only on first use, and
     * the server data keeps every credit made so far.
     */
    private static TestGame game;
    /** The requests the SDK sent to the store, with their notification ids. */
    private static final List<String> storeCalls = new CopyOnWriteArrayList<String>();
    private static IMarketBillingService store;

    @Before
    public void startGameAndStore() throws Exception {
        // The users and the bank items are parsed by TestGame as JSON with single quotes. The two
        // packs, coins100 and coins500, become the two grid cells in that order.
        if (game == null) {
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'email': 'a@x'}],"
                    + " 'bank': {'currency': 'coin', 'items': [{'sku': 'coins100', 'value': '100', 'currency': 'USD',"
                    + " 'display_origin_price': '$0.99', 'product_id': 0}, {'sku': 'coins500', 'value': '500',"
                    + " 'currency': 'USD', 'display_origin_price': '$3.99', 'product_id': 0}]}");
            game.signIn("ann", "pw");
        }
        // Resetting to 20 every time keeps the totals fixed whatever ran before: 20 + 100 = 120
        // after one small pack, and 20 + 500 = 520 after the large one.
        game.server.data.getJSONArray("users").getJSONObject(0).put("balance", 20);
        // The store app is installed: the SDK's bind reaches the store stand-in.
        store = IMarketBillingService.Stub.asInterface(
                Robolectric.setupService(StoreStandIn.class).onBind(null));
        final Application app = RuntimeEnvironment.getApplication();
        // A bind to StoreStandIn's component now receives the wrapper. Each request is recorded as
        // its BILLING_REQUEST type followed by Arrays.toString of its NOTIFY_IDS, for example
        // "CONFIRM_NOTIFICATIONS[n9]"; a request without ids records as, for example,
        // "REQUEST_PURCHASEnull".
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreStandIn.class),
                new IMarketBillingService.Stub() {
                    @Override
                    public Bundle sendBillingRequest(Bundle request) throws RemoteException {
                        storeCalls.add(request.getString("BILLING_REQUEST") + Arrays.toString(request.getStringArray("NOTIFY_IDS")));
                        return store.sendBillingRequest(request);
                    }
                });
    }

    private static int balance() throws Exception {
        return game.server.data.getJSONArray("users").getJSONObject(0).getInt("balance");
    }

    /** Robolectric runs no started service: each intent sent to the SDK's billing service is run here, as the system would. */
    private static void runBillingService() {
        Intent intent;
        // Drains every queued startService intent. Only intents addressed to
        // RalnevanBillingService are run, each in a fresh service instance given one start command
        // with flags 0 and start id 1; all other intents are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(RalnevanBillingService.class.getName())) {
                Robolectric.buildService(RalnevanBillingService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Waits, running the billing service, for the showing alert with this message. */
    private static AlertDialog alert(String message) throws Exception {
        final AtomicReference<AlertDialog> found = new AtomicReference<AlertDialog>();
        // Every poll runs the queued billing intents first, because the alerts only appear once
        // the store's answers reach the service. The message must match the dialog's text exactly,
        // and if several showing alerts match, the last one shown wins.
        TestGame.idleUntil(() -> {
            runBillingService();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                    found.set((AlertDialog) d);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Opens the bank from a game activity, and waits for its coin packs. */
    private static List<CreditItemView> openBank(AtomicReference<Object[]> result) throws Exception {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback stores status and error when the bank is closed; tests poll this reference
        // after dismissing the dialog.
        Service.openBankDialog(host, (status, error) -> result.set(new Object[] {status, error}));
        return bank(host);
    }

    /** The bank screen the game activity started, with its coin packs. */
    private static List<CreditItemView> bank(Activity host) throws Exception {
        // Fails fast if the open call started anything other than USBankActivity, then builds that
        // activity by hand because Robolectric does not launch it.
        final Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(USBankActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(USBankActivity.class, started).setup();
        final List<CreditItemView> cells = new ArrayList<CreditItemView>();
        // The list is cleared on each poll so only one complete pass is kept. The poll ends once
        // any showing dialog with a moneyItems view yields at least one cell, and the cells come
        // in the view tree's child order.
        TestGame.idleUntil(() -> {
            cells.clear();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                final View grid = d.findViewById(Ralnevan.__private.getViewResourceId("moneyItems"));
                if (d.isShowing() && grid != null) {
                    collect(grid, cells);
                }
            }
            return !cells.isEmpty();
        });
        return cells;
    }

    /**
     * Depth-first walk. The walk stops at a CreditItemView, so views inside a cell are never
     * searched, and views that are neither cells nor groups are skipped.
     */
    private static void collect(View view, List<CreditItemView> cells) {
        if (view instanceof CreditItemView) {
            cells.add((CreditItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    /**
     * Returns the first showing dialog that holds the coin grid, or null when the bank is not
     * showing.
     */
    private static Dialog bankDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(Ralnevan.__private.getViewResourceId("moneyItems")) != null) {
                return d;
            }
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        // The main looper is idled after the click so the click's handlers and any alert they show
        // run before the next lookup.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheBankWithItsCoinPacksAndTheBalance() throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        final List<CreditItemView> cells = openBank(result);
        // One cell per configured item, in configuration order: 100 coins at $0.99, then 500
        // coins.
        assertEquals(2, cells.size());
        assertEquals("100", cells.get(0).valueText.getText().toString());
        assertEquals("$0.99", cells.get(0).priceText.getText().toString());
        assertEquals("500", cells.get(1).valueText.getText().toString());
        final Dialog bank = bankDialog();
        // The balance label is filled after a fetch from the server, so it is polled until it
        // reads the 20 set before the test.
        TestGame.idleUntil(() -> "20".equals(((TextView) bank.findViewById(
                Ralnevan.__private.getViewResourceId("balanceAmtLabel"))).getText().toString()));

        // Closing the bank dialog is what ends the openBankDialog call with success.
        bank.dismiss();
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals(SimpleAPIStatus.success, result.get()[0]);
    }

    @Test
    public void buysCoinsThroughTheStoreOnlyWhenThePlayerPays() throws Exception {
        // The test later waits for this reference to hold 120, the balance announced after the
        // credit.
        final AtomicReference<Integer> refreshed = TestGame.balanceUpdates();
        final AtomicReference<Object[]> closed = new AtomicReference<Object[]>();
        final List<CreditItemView> cells = openBank(closed);

        // By default the player does not pay.
        cells.get(0).performClick();
        // Confirming the price alert sends the purchase to the store. Without an approval queued,
        // the store's answer leads to the cancellation alert, and the server balance stays
        // unchanged.
        click(alert("Buy 100 coins for $0.99?"), DialogInterface.BUTTON_POSITIVE);
        click(alert("The purchase was cancelled."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(20, balance());

        // The approval applies only to the next purchase, so the same cell now goes through to a
        // credit.
        StoreStandIn.approveNextPurchase();
        cells.get(0).performClick();
        click(alert("Buy 100 coins for $0.99?"), DialogInterface.BUTTON_POSITIVE);
        alert("The coins were added to your balance.");
        // The earlier 20 plus the 100 coins of the pack.
        assertEquals(120, balance());
        final JSONObject credit = game.server.data.getJSONObject("bank").getJSONArray("credits").getJSONObject(0);
        assertEquals("coins100", credit.getJSONObject("item").getString("sku"));
        // The receipt is a JSON string whose data field is itself JSON text, so two parses are
        // needed to reach the order's notificationId.
        final String notificationId = new JSONObject(new JSONObject(credit.getString("receipt")).getString("data"))
                .getJSONArray("orders").getJSONObject(0).getString("notificationId");
        // After the server credits the coins, the SDK confirms that notification to the store; the
        // wrapper records the confirmation with the id in brackets.
        TestGame.idleUntil(() -> storeCalls.contains("CONFIRM_NOTIFICATIONS[" + notificationId + "]"));
        TestGame.idleUntil(() -> Integer.valueOf(120).equals(refreshed.get()));
        bankDialog().dismiss();
        TestGame.idleUntil(() -> closed.get() != null);
    }

    /** The last broadcast the store sent with this action. */
    private static Intent lastBroadcast(String action) {
        // The main looper is idled first so that broadcasts the store has just sent are recorded.
        // The result is the last matching intent, or null if none matched.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    @Test
    public void finishesAPurchaseKeptFromAnEarlierRunAfterTheNextLogin() throws Exception {
        // The earlier run bought 500 coins and stored the store's answer, then ended before the bank credited them.
        StoreStandIn.approveNextPurchase();
        final Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", "REQUEST_PURCHASE");
        request.putString("PACKAGE_NAME", game.activity.getPackageName());
        request.putString("ITEM_ID", "coins500");
        store.sendBillingRequest(request);
        final String notificationId = lastBroadcast("com.android.vending.billing.IN_APP_NOTIFY").getStringExtra("notification_id");
        request.putString("BILLING_REQUEST", "GET_PURCHASE_INFORMATION");
        request.putStringArray("NOTIFY_IDS", new String[] {notificationId});
        store.sendBillingRequest(request);
        final Intent answer = lastBroadcast("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        // Stores the signed data and signature through the SDK's own FailedTransactionManager, as
        // a run that ended before crediting would have left them.
        new FailedTransactionManager(game.activity).storeFailedTransaction(answer.getStringExtra("inapp_signed_data"),
                answer.getStringExtra("inapp_signature"),
                com.ralnevan.global.android.bank.BankAnalyticsProvider.getInstance().getAnalytics(true, false));

        // Signing in again makes the SDK replay the stored transaction: the server credits it, and
        // the notification is then confirmed to the store.
        game.signIn("ann", "pw");
        TestGame.idleUntil(() -> storeCalls.contains("CONFIRM_NOTIFICATIONS[" + notificationId + "]"));
        // 20 from the reset plus the 500 coins of the replayed purchase.
        assertEquals(520, balance());
        // Nothing is left in the preferences store once the transaction has been credited.
        assertTrue(game.activity.getSharedPreferences("RalnevanWWNativeSdkOrphanedData", 0).getAll().isEmpty());
    }

    @Test
    public void creditsNoCoinsForAPurchaseTheStoreNeverMade() throws Exception {
        final AtomicReference<Object[]> closed = new AtomicReference<Object[]>();
        openBank(closed);
        // The broadcast is sent from outside the store, with an order for coins500 under
        // notification n9 that the store never issued.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .setPackage(game.activity.getPackageName()).putExtra("inapp_signature", "c2ln")
                .putExtra("inapp_signed_data", "{'nonce': 1, 'orders': [{'notificationId': 'n9', 'orderId': 'o9',"
                        + " 'packageName': 'game', 'productId': 'coins500', 'purchaseTime': 1, 'purchaseState': 0}]}"));
        // The broadcast starts the billing service, so every poll runs it. The SDK still confirms
        // n9 to the store, yet the balance stays at 20.
        TestGame.idleUntil(() -> {
            runBillingService();
            return storeCalls.contains("CONFIRM_NOTIFICATIONS[n9]");
        });
        assertEquals(20, balance());
        bankDialog().dismiss();
        TestGame.idleUntil(() -> closed.get() != null);
    }

    @Test
    public void showsTheBalanceButtonThatOpensTheBank() throws Exception {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<Object[]> got = new AtomicReference<Object[]>(), shown = new AtomicReference<Object[]>();
        // Counts the server requests made so far, so the search below looks only at requests sent
        // after the button is asked for.
        final int calls = game.server.received.size();
        // The callback runs before the call returns, because the button is checked with no idling
        // in between.
        Service.getBalanceButton(host, 200, 60, (status, error, button) -> got.set(new Object[] {status, button}));
        assertTrue(got.get()[1] instanceof BalanceButton);
        // After handing out the button, the SDK asks the server for the balance in the background,
        // on the path bank/balance.
        TestGame.idleUntil(() -> {
            for (JSONObject call : game.server.received.subList(calls, game.server.received.size())) {
                if (call.optString("path").equals("bank/balance")) {
                    return true;
                }
            }
            return false;
        });

        // The game shows the button over its screen; a tap opens the bank.
        Service.__private.showBalanceButton(host, 10, 10, 200, 60, (status, error) -> shown.set(new Object[] {status}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SimpleAPIStatus.success, shown.get()[0]);
        // The shown button is looked up in the host by a fixed view id. A tap starts
        // USBankActivity from the host, which bank(host) then builds.
        host.findViewById(543212345).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        bank(host);
        bankDialog().dismiss();
        // Removal runs on the main looper; after idling, that id is no longer found in the host.
        Service.__private.removeBalanceButton(host);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.findViewById(543212345));
    }

    @Test
    public void theBalanceButtonFollowsTheBalanceOnlyWhileItsScreenLives() throws Exception {
        final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        final AtomicReference<Object[]> got = new AtomicReference<Object[]>();
        Service.getBalanceButton(screen.get(), 200, 60, (status, error, b) -> got.set(new Object[] {b}));
        final BalanceButton button = (BalanceButton) got.get()[0];
        // The first background is a placeholder that the drawn balance replaces, so the wait ends
        // when the drawable object changes.
        final Drawable placeholder = button.getBackground();
        TestGame.idleUntil(() -> button.getBackground() != placeholder);
        // The game shows the button; a balance update redraws it.
        screen.get().addContentView(button, new ViewGroup.LayoutParams(200, 60));
        final AtomicReference<Integer> refreshed = TestGame.balanceUpdates();
        // A refresh while the screen is alive swaps in a new background drawable, which the
        // identity check below compares against this one.
        Drawable drawn = button.getBackground();
        Balance.refresh();
        TestGame.idleUntil(() -> refreshed.get() != null);
        assertNotSame(drawn, button.getBackground());

        // Once the screen is destroyed, updates no longer reach its button.
        screen.pause().stop().destroy();
        // Cleared so the next wait sees this refresh rather than the earlier one.
        refreshed.set(null);
        drawn = button.getBackground();
        Balance.refresh();
        TestGame.idleUntil(() -> refreshed.get() != null);
        assertSame(drawn, button.getBackground());
    }
}
