/*
 * Exercises the bank API for one signed-in user, id 7 (ann), whose balance game(balance) resets in
 * server.data before each test. Purchases start either with Debit.createTransactionForItem, which
 * runs in a DebitTransactionActivity started from a plain host, or with Debit.continueTransaction,
 * which shows its dialogs inside a HostActivity registered with registerAsUIHostingActivity.
 * Dialogs are found by title and clicked. Flow results come back as (status, error, transaction)
 * triples stored in AtomicReferences. The server's debits array and the user's balance are checked
 * afterwards. The SDK's state is static, so one game is shared and each test adds debits under its
 * own ids.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralnevan.global.android.Answer;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.TestGame;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.ww.android.bank.ui.BankActivityShard;
import com.ralnevan.ww.android.bank.ui.USBankActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 46-54: a game spends the player's coins on its items, and looks up debits, items and the balance. */
@RunWith(RobolectricTestRunner.class)
public class DebitTest {
    /**
     * Shared by every test in the class because the SDK starts once per JVM; the first game call
     * creates it.
     */
    private static TestGame game;

    /** A game activity that shows the SDK's screens inside itself (job 4). */
    public static class HostActivity extends Activity {
    }

    /**
     * The first call starts the game with one user and a bank holding one 30-coin sword, then
     * signs ann in. Every call then overwrites user 0's balance, so no test sees another test's
     * spending.
     */
    private static TestGame game(int balance) throws Exception {
        if (game == null) {
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'email': 'a@x'}],"
                    + " 'bank': {'currency': 'coin', 'debits': [], 'items': [{'sku': 'sword', 'value': 30,"
                    + " 'display_name': 'Sword', 'description': 'sharp', 'product_id': 1}]}");
            game.signIn("ann", "pw");
        }
        game.server.data.getJSONArray("users").getJSONObject(0).put("balance", balance);
        return game;
    }

    /**
     * The balance the server now holds, after any debits it applied.
     */
    private static int balance() throws Exception {
        return game.server.data.getJSONArray("users").getJSONObject(0).getInt("balance");
    }

    /** The debits on the server, newest last. */
    private static JSONArray debits() throws Exception {
        return game.server.data.getJSONObject("bank").getJSONArray("debits");
    }

    /** A debit that the game's own server opened for the player: one sword. */
    private static void addDebit(String id) throws Exception {
        // Appended in state new for user 7 with one sword at price 30, so continuing it costs 30
        // coins.
        debits().put(new JSONObject("{'id': '" + id
                + "', 'userId': '7', 'state': 'new', 'comment': '', 'published': '1', 'updated': '1', 'items': [{'quantity':"
                + " 1, 'item': {'id': 'sword', 'name': 'Sword', 'price': 30}}]}"));
    }

    /** The game looks its item up first (job 53). */
    private static ItemData sword() throws Exception {
        final Answer item = new Answer();
        // The lookup's callback values go into item; the ItemData is the third of them.
        Inventory.getItem("sword", item::set);
        return (ItemData) item.get()[2];
    }

    /** Waits for the showing dialog with this title. */
    private static AlertDialog dialog(String title) throws Exception {
        final AtomicReference<AlertDialog> found = new AtomicReference<AlertDialog>();
        // Polls every dialog shown so far and keeps one that is still showing, is an AlertDialog
        // and has exactly this title; if several match, the last one in the list wins.
        TestGame.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found.set((AlertDialog) d);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main looper before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The game's activity has no emitter: the purchase runs in the SDK's own transaction activity. */
    private static Activity transactionActivity(Activity host) {
        // Builds the activity the SDK started from host, using the SDK's own intent, so the flow
        // goes on as if the system had launched it.
        final Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(DebitTransactionActivity.class, started).setup().get();
    }

    @Test
    public void buysAGameItemWithCoinsAndRefusesASecondPurchaseMeanwhile() throws Exception {
        game(100);
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // second is read with no wait because the refusal below arrives at once: the first
        // transaction is already open before its activity is even built.
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>(), second = new AtomicReference<Object[]>();
        final ItemData sword = sword();
        Debit.createTransactionForItem(host, sword, 2, "two swords", (s, e, t) -> result.set(new Object[] {s, e, t}));
        Debit.createTransactionForItem(host, sword, 1, null, (s, e, t) -> second.set(new Object[] {s, e, t}));
        assertEquals(CancelableAPIStatus.error, second.get()[0]);
        assertEquals(ErrorMap.BANK_ERROR_OPEN_TRANSACTION.getCode(), ((Error) second.get()[1]).getCode());

        transactionActivity(host);
        final AlertDialog confirm = dialog("Buy Sword?");
        // Quantity 2 at price 30 makes 60, against the 100 set by game(100).
        assertEquals("Buy 2 Sword for 60 coins?\nYour balance: 100 coins", shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        TestGame.idleUntil(() -> result.get() != null);

        assertEquals(CancelableAPIStatus.success, result.get()[0]);
        final Transaction transaction = (Transaction) result.get()[2];
        assertEquals(Transaction.TransactionState.STATE_AUTHORIZED, transaction.getState());
        // The new debit is the last one on the server, and it has moved to authorized.
        assertEquals(transaction.getId(), debits().getJSONObject(debits().length() - 1).getString("id"));
        assertEquals("authorized", debits().getJSONObject(debits().length() - 1).getString("state"));
        assertEquals("two swords", transaction.getComment());
        assertEquals(2, transaction.getItems().get(0).getQuantity());
        // 100 - 60 = 40 once the debit is authorized.
        assertEquals(40, balance());
    }

    @Test
    public void withTooFewCoinsOffersTheBankThenConfirmsAndCancels() throws Exception {
        game(10);
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        Debit.createTransactionForItem(host, sword(), 1, null, (s, e, t) -> result.set(new Object[] {s, e, t}));
        final Activity flow = transactionActivity(host);
        final AlertDialog needCoins = dialog("Not enough coins");
        // One sword at 30 against a balance of 10.
        assertEquals("This costs 30 coins and you have 10. Get more coins?", shadowOf(needCoins).getMessage().toString());
        // In this flow the negative button opens the bank, USBankActivity, rather than cancelling.
        click(needCoins, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(USBankActivity.class.getName(), shadowOf(flow).getNextStartedActivity().getComponent().getClassName());

        // The player buys coins on the bank screen and closes it: the purchase goes on.
        game.server.data.getJSONArray("users").getJSONObject(0).put("balance", 50);
        // The bank screen reports DISMISS after the balance has been raised to 50, and the flow
        // asks again with the new balance.
        BankActivityShard.sendResultBroadcast(USFriendPickerActivity.ResultType.DISMISS);
        final AlertDialog confirm = dialog("Buy Sword?");
        assertEquals("Buy Sword for 30 coins?\nYour balance: 50 coins", shadowOf(confirm).getMessage().toString());
        // Held before the click; it is the live server record, so the state read after cancelling
        // is current.
        final JSONObject debit = debits().getJSONObject(debits().length() - 1);
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        TestGame.idleUntil(() -> result.get() != null);

        assertEquals(CancelableAPIStatus.cancel, result.get()[0]);
        // Cancelling marks the debit canceled and leaves the 50 coins untouched.
        assertEquals("canceled", debit.getString("state"));
        assertEquals(50, balance());
    }

    @Test
    public void continuesADebitInsideTheGameActivity() throws Exception {
        game(100);
        addDebit("G1");
        final Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // With an emitter registered, the dialogs show inside host instead of in
        // DebitTransactionActivity, and the emitter's onPause and onResume drive the flow.
        final ActivityLifeCycleEmitter emitter = Ralnevan.registerAsUIHostingActivity(host);
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        Debit.continueTransaction(host, "G1", (s, e, t) -> result.set(new Object[] {s, e, t}));
        AlertDialog confirm = dialog("Buy Sword?");
        // The game is paused and resumed: the confirmation comes back.
        emitter.onPause();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pausing hides the confirmation; resuming shows a new one, which is why confirm is looked
        // up again.
        assertFalse(confirm.isShowing());
        emitter.onResume();
        confirm = dialog("Buy Sword?");
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        TestGame.idleUntil(() -> result.get() != null);

        assertEquals(CancelableAPIStatus.success, result.get()[0]);
        assertEquals(Transaction.TransactionState.STATE_AUTHORIZED, ((Transaction) result.get()[2]).getState());
        // 100 - 30 = 70.
        assertEquals(70, balance());
        // The finished flow does not come back at the next login.
        final int shown = ShadowDialog.getShownDialogs().size();
        game.signIn("ann", "pw");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void continuingADebitOfTwoItemsNeedsCoinsForBoth() throws Exception {
        // 59 is one coin short of 2 × 30 = 60, the total of the G4 debit added below.
        game(59);
        debits().put(new JSONObject("{'id': 'G4', 'userId': '7', 'state': 'new', 'comment': '', 'published': '1',"
                + " 'updated': '1', 'items': [{'quantity': 2, 'item': {'id': 'sword', 'name': 'Sword', 'price': 30}}]}"));
        final Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Ralnevan.registerAsUIHostingActivity(host);
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        Debit.continueTransaction(host, "G4", (s, e, t) -> result.set(new Object[] {s, e, t}));
        final AlertDialog needCoins = dialog("Not enough coins");
        assertEquals("This costs 60 coins and you have 59. Get more coins?", shadowOf(needCoins).getMessage().toString());
        // On this in-game dialog the positive button ends the flow as cancel, and nothing is
        // charged.
        click(needCoins, DialogInterface.BUTTON_POSITIVE);
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals(CancelableAPIStatus.cancel, result.get()[0]);
        assertEquals(59, balance());
    }

    @Test
    public void leavingThePurchaseScreenWhileTheDebitIsCreatedCancelsIt() throws Exception {
        game(100);
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        final JSONArray debits = debits();
        // The index the debit created below will take, since it is appended after the existing
        // ones.
        final int before = debits.length();
        Debit.createTransactionForItem(host, sword(), 1, null, (s, e, t) -> result.set(new Object[] {s, e, t}));
        // The player leaves the screen before the server has answered.
        transactionActivity(host).finish();
        // Leaving the screen reports USER_CANCELLED to the game first; the server-side debit is
        // canceled later, hence the second wait.
        TestGame.idleUntil(() -> result.get() != null);

        assertEquals(CancelableAPIStatus.error, result.get()[0]);
        assertEquals(ErrorMap.USER_CANCELLED.getCode(), ((Error) result.get()[1]).getCode());
        TestGame.idleUntil(() -> "canceled".equals(debits.optJSONObject(before).optString("state")));
        // The balance stays at 100 because the debit was canceled, not authorized.
        assertEquals(100, balance());
    }

    @Test
    public void aDebitWithoutItemsEndsInAnError() throws Exception {
        game(100);
        // An empty items array, which continueTransaction must reject with INVALID_DATA.
        debits().put(new JSONObject("{'id': 'G5', 'userId': '7', 'state': 'new', 'comment': '', 'published': '1',"
                + " 'updated': '1', 'items': []}"));
        final Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Ralnevan.registerAsUIHostingActivity(host);
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        Debit.continueTransaction(host, "G5", (s, e, t) -> result.set(new Object[] {s, e, t}));
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals(CancelableAPIStatus.error, result.get()[0]);
        assertEquals(ErrorMap.INVALID_DATA.getCode(), ((Error) result.get()[1]).getCode());
    }

    @Test
    public void aDebitStaysTheOnlyOneUntilItEndsThoughAnEarlierOneEndedJustBefore() throws Exception {
        game(100);
        addDebit("G6");
        addDebit("G7");
        final Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Ralnevan.registerAsUIHostingActivity(host);
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        // Reference time for the two sleeps below.
        final long start = System.currentTimeMillis();
        Debit.continueTransaction(host, "G6", (s, e, t) -> result.set(new Object[] {s, e, t}));
        // G6 is declined at once, so its flow has ended before G7 starts.
        click(dialog("Buy Sword?"), DialogInterface.BUTTON_NEGATIVE);
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals(CancelableAPIStatus.cancel, result.getAndSet(null)[0]);

        // A second debit starts two seconds after the first and waits for the player past the
        // first one's ten seconds: a third is still refused.
        Thread.sleep(Math.max(0, start + 2000 - System.currentTimeMillis()));
        Debit.continueTransaction(host, "G7", (s, e, t) -> result.set(new Object[] {s, e, t}));
        final AlertDialog confirm = dialog("Buy Sword?");
        // Sleeps until 10.5 s after start: half a second past ten seconds from G6's start, while
        // G7's confirmation is still open.
        Thread.sleep(Math.max(0, start + 10500 - System.currentTimeMillis()));
        final AtomicReference<Object[]> third = new AtomicReference<Object[]>();
        Debit.createTransactionForItem(host, sword(), 1, null, (s, e, t) -> third.set(new Object[] {s, e, t}));
        // Refused at once, as in the first test, while G7 still waits for the player.
        assertEquals(CancelableAPIStatus.error, third.get()[0]);
        assertEquals(ErrorMap.BANK_ERROR_OPEN_TRANSACTION.getCode(), ((Error) third.get()[1]).getCode());

        // Declining G7 leaves no open flow behind when the test ends.
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals(CancelableAPIStatus.cancel, result.get()[0]);
    }

    @Test
    public void opensClosesGetsCancelsAndListsDebits() throws Exception {
        game(100);
        addDebit("G2");
        addDebit("G3");
        // Registered before any call, so a broadcast sent during the calls below is caught.
        final AtomicReference<Integer> refreshed = TestGame.balanceUpdates();
        final Answer r = new Answer();
        Debit.getPendingTransactions(r::set);
        // The pending list holds debit ids as strings.
        assertTrue(((List<?>) r.await()[2]).containsAll(java.util.Arrays.asList("G2", "G3")));
        Debit.openTransaction("G2", r::set);
        assertEquals(Transaction.TransactionState.STATE_OPEN, ((Transaction) r.await()[2]).getState());
        Debit.closeTransaction("G2", r::set);
        assertEquals(Transaction.TransactionState.STATE_CLOSED, ((Transaction) r.await()[2]).getState());
        // Closing is followed by a BalanceMightBeUpdated broadcast that carries the current
        // balance, 100.
        TestGame.idleUntil(() -> refreshed.get() != null);
        assertEquals(100, refreshed.get().intValue());
        Debit.getTransaction("G2", r::set);
        final Transaction got = (Transaction) r.await()[2];
        assertEquals("closed", got.getStateString());
        assertEquals("Sword", got.getItems().get(0).getItem().getName());
        assertEquals(30, got.getItems().get(0).getItem().getPrice());
        Debit.cancelTransaction("G3", r::set);
        assertEquals(Transaction.TransactionState.STATE_CANCELED, ((Transaction) r.await()[2]).getState());
        // Closed and canceled debits both drop out of the pending list.
        Debit.getPendingTransactions(r::set);
        final List<?> pending = (List<?>) r.await()[2];
        assertFalse(pending.contains("G2"));
        assertFalse(pending.contains("G3"));
    }

    @Test
    public void aDebitWhoseCancelFailedIsDead() throws Exception {
        game(100);
        final Answer r = new Answer();
        // G9 was never added, so the cancel fails.
        Debit.cancelTransaction("G9", r::set);
        assertEquals(SimpleAPIStatus.error, r.await()[0]);
        // After its failed cancel, G9 is expected to be refused as dead, with
        // BANK_ERROR_DEAD_TRANSACTION.
        Debit.openTransaction("G9", r::set);
        r.failed(ErrorMap.BANK_ERROR_DEAD_TRANSACTION);
    }

    @Test
    public void looksUpAnItemAndTheBalance() throws Exception {
        game(100);
        final ItemData item = sword();
        assertEquals("Sword", item.getName());
        assertEquals(30, item.getPrice());
        assertEquals("sharp", item.getDescription());
        final Answer r = new Answer();
        // There is no shield among the bank's items, so the lookup reports an error.
        Inventory.getItem("shield", r::set);
        assertEquals(SimpleAPIStatus.error, r.await()[0]);

        // onSuccess stores the balance and the currency as the first two values and ignores
        // iconUrl.
        Balance.getBalance(new Balance.GetBalanceCallback() {
            public void onSuccess(int balance, String currency, String iconUrl) {
                r.set(balance, currency);
            }

            public void onError(Error error) {
                r.set(error);
            }
        });
        assertEquals(100, r.get()[0]);
        assertEquals("coin", r.get()[1]);
    }
}
