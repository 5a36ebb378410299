/*
 * Presents an in-app credit store as a dialog on top of a host activity, whose lifecycle callbacks
 * arrive through the onCreate2-style overrides. onCreate2 builds the dialog and takes the
 * inventory, purchase coordinator, analytics and billing factory from the launch intent, falling
 * back to defaults. It then binds billing, loads the balance and requests the item list behind a
 * progress dialog. refreshItemGrid rebuilds the balance area and a fixed six-cell grid of purchase
 * buttons when items arrive, when loading fails or when the orientation changes. DismissListener
 * and PurchaseClickListener read this shard's package-visible fields directly.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalyticsFactory;
import com.ralnevan.global.android.bank.BankAnalyticsProvider;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.CreditInventory;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.GoogleResponseHandler;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ICreditInventory;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.util.ToastMaker;

import java.util.ArrayList;

/**
 * Shows the bank dialog with the purchasable credit items as buttons and starts a purchase when one is tapped.
 */
public final class BankActivityShard extends ActivityLifeCycleListener {
    /**
     * Callback run by DismissListener as its last step once the bank dialog has been dismissed; it
     * may be null, in which case nothing is called.
     */
    public interface CloseListener {
        public void onClose();
    }

    /**
     * Package-visible so the listener classes in this package can read the host activity, dialog,
     * coordinator, analytics and close listener.
     */
    Activity activity;
    /**
     * Empty string means no load error; a non-empty description is shown in the grid while
     * creditItems is still null.
     */
    String errorMessage = "";
    Dialog purchaseDialog;
    ICreditPurchaseCoordinator creditPurchaseCoordinator;
    IBankAnalyticsManager bankAnalytics;
    private ICreditInventory creditInventory;
    /**
     * Stays null until the inventory reports items; refreshItemGrid treats null as not loaded yet.
     */
    ArrayList<BankCreditItem> creditItems;
    CloseListener closeListener;
    private ProgressDialog progressDialog;
    /**
     * Set on each grid refresh, 3 in landscape and 2 in portrait; it also picks the portrait image
     * prefix for the buttons.
     */
    private int gridColumns;
    /**
     * Carries the optional serializable extras that are read in onCreate2.
     */
    private Intent launchIntent;

    public BankActivityShard(Activity activity, Intent startIntent, CloseListener listener) {
        launchIntent = startIntent;
        closeListener = listener;
        this.activity = activity;
    }

    /**
     * Get the string resource corresponding to the id.
     *
     * @param id id of the string resource.
     * @return A String.
     */
    String getResourceString(int id) {
        return activity.getString(id);
    }

    /**
     * Find the view with the given id
     *
     * @param id The id of the view to be searched.
     * @return A View object.
     */
    private View findDialogView(int id) {
        return purchaseDialog.findViewById(id);
    }

    /**
     * Posts onCreate2 to the UI thread with a null saved state, so it can be called from any
     * thread; nothing is built if the activity is already finishing when the post runs.
     */
    public final void showDialogOnUiThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    BankActivityShard.this.onCreate2(null, activity);
                }
            }
        });
    }


    @Override
    public final void onCreate2(Bundle savedInstanceState, final Activity activity) {
        super.onCreate2(savedInstanceState, activity);

        // Create the dialog
        Dialog dialog = new Dialog(this.activity, Ralnevan.__private.getStyleResourceId("Theme.Transparent"));

        // Associate the dialog with the original activity.
        dialog.setOwnerActivity(this.activity);

        // Tap outside to dismiss/cancel.
        dialog.setCanceledOnTouchOutside(true);
        // Any dismissal, including a tap outside, runs DismissListener, which tears down analytics
        // and billing for this session.
        dialog.setOnDismissListener(new DismissListener(this));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(Ralnevan.__private.getLayoutResourceId("ralnevan_bank"));
        // Views are looked up only after the content view is set and the dialog shown, because
        // findDialogView searches this dialog.
        this.purchaseDialog = dialog;
        purchaseDialog.show();
        TextView topBarText = (TextView) findDialogView(Ralnevan.__private.getViewResourceId("topBarText"));
        // Reparses the text loaded from the layout as HTML so markup in it renders; the support
        // link below gets the same treatment.
        topBarText.setText(Html.fromHtml((String) topBarText.getText()));
        TextView customerSupportLink = (TextView) findDialogView(Ralnevan.__private.getViewResourceId("customerSupportLink"));
        customerSupportLink.setText(Html.fromHtml((String) customerSupportLink.getText()));
        // Tapping the support link opens a fixed help page with ACTION_VIEW in whichever app
        // handles it.
        customerSupportLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://support.vendor.example/help");
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        // Each extra is optional; a missing one comes back null and is replaced below with a
        // default.
        creditInventory = (ICreditInventory) launchIntent.getSerializableExtra("inventory");
        creditPurchaseCoordinator = (ICreditPurchaseCoordinator) launchIntent.getSerializableExtra("creditPurchaseCoordinator");
        bankAnalytics = (IBankAnalyticsManager) launchIntent
            .getSerializableExtra("analytics");
        IMarketBillingServiceFactory testFactory = (IMarketBillingServiceFactory) launchIntent.getSerializableExtra("factory");
        // Analytics is resolved first because the default coordinator is constructed with it and
        // both loadBalance and getItems report through it.
        if (bankAnalytics == null) {
            BankAnalyticsFactory bankAnalyticsProvider = BankAnalyticsProvider.getInstance();
            bankAnalytics = bankAnalyticsProvider.getAnalytics(true, false);
        }
        bankAnalytics.start();

        if (creditPurchaseCoordinator == null) {
            Logger.debug("USBankActivityShard",
                "Intent does not contain ICreditPurchaseCoordinator instance 'creditPurchaseCoordinator' - using the standard CreditPurchaseCoordinator");
            // The default coordinator still receives testFactory, which is null here unless the
            // intent supplied one.
            creditPurchaseCoordinator = new CreditPurchaseCoordinator(
                activity, new GoogleResponseHandler(), bankAnalytics, testFactory);
        }

        if (creditInventory == null) {
            Logger.debug("USBankActivityShard",
                "Intent does not contain IBankCreditInventory instance 'inventory' - using the standard BankCreditInventoryImpl");
            creditInventory = new CreditInventory();
        }
        // A supplied billing factory is passed to the bind call; otherwise the coordinator binds
        // with its own default.
        if (testFactory == null) {
            creditPurchaseCoordinator.bindToBillingService();
        } else {
            creditPurchaseCoordinator.bindToBillingService(testFactory);
        }
        loadBalance();

        // Non-cancelable, so it stays up until an items callback or the dialog's dismissal calls
        // dismissProgressDialog.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(Ralnevan.__private.getStringResourceId("getting_items")));
        progressDialog.setMessage(activity.getString(Ralnevan.__private.getStringResourceId("please_wait")));
        progressDialog.setCancelable(false);
        progressDialog.show();

        creditInventory.getItems(bankAnalytics, new ICreditPurchaseCoordinator.ItemsListener() {
            @Override
            public void onError(Error error) {
                // On failure the toast shows the localized text, while the grid shows the plain
                // description stored in errorMessage.
                dismissProgressDialog();
                ToastMaker.make(activity, activity.getString(Ralnevan.__private.getStringResourceId("bank_get_item_fail")) + ": " + error.getLocalizedDescription()).show();
                errorMessage = error.getDescription();
                bankAnalytics.reportIapShowFail("Couldn't get inventory items: " + error.getMessage());
                refreshItemGrid();
            }

            @Override
            public void onItemsLoaded(ArrayList<BankCreditItem> items) {
                dismissProgressDialog();
                // The list is stored before refreshItemGrid so that the posted layout pass sees
                // the items.
                creditItems = items;
                errorMessage = "";
                refreshItemGrid();
            }
        });

        // Draws the layout for the current orientation straight away; if the items have not
        // arrived yet and there is no error, the grid is left empty under the progress dialog.
        refreshItemGrid();
    }


    @Override
    public final void onConfigurationChanged2(Configuration newConfig) {
        super.onConfigurationChanged2(newConfig);
        // Rebuilds the grid so an orientation change switches between 3 and 2 columns and the
        // matching images.
        refreshItemGrid();
    }

    /**
     * Destroy the progressDialog.
     */
    final void dismissProgressDialog() {
        // Setting the field to null afterwards makes a second call, from an items callback and
        // then from dismissal, do nothing.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * These lifecycle overrides only log and then delegate to the base listener.
     */
    @Override
    public final void onStop2() {
        Logger.info("USBankActivityShard", "onStop");
        super.onStop2();
    }

    @Override
    public final void onDestroy2() {
        Logger.info("USBankActivityShard", "onDestroy");
        super.onDestroy2();
    }

    @Override
    public final void onStart2() {
        Logger.info("USBankActivityShard", "onStart");
        super.onStart2();
    }

    @Override
    public final void onRestart2() {
        Logger.info("USBankActivityShard", "onRestart");
        super.onRestart2();
    }


    // Rebuilds the balance area and the credit item grid for the current orientation.
    private void refreshItemGrid() {
        // Nothing is rebuilt for a finishing activity.
        if (activity.isFinishing()) {
            return;
        }

        final LinearLayout itemsGrid = (LinearLayout) findDialogView(Ralnevan.__private.getViewResourceId("moneyItems"));
        // Lay out on the view's UI thread.
        itemsGrid.post(new Runnable() {
            @Override
            public void run() {
                // Display size drives the padding below; orientation comes from the resource
                // configuration, not from comparing width and height.
                Display dpy = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Boolean isLandscape = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                Logger.debug("USBankActivityShard", "Device orientation: " + activity.getResources().getConfiguration().orientation);
                LinearLayout balanceArea = (LinearLayout) findDialogView(Ralnevan.__private.getViewResourceId("balanceArea"));
                LinearLayout balanceAreaRow2 = (LinearLayout) findDialogView(Ralnevan.__private.getViewResourceId("balanceAreaRow2"));
                if (isLandscape) {
                    balanceArea.setOrientation(LinearLayout.HORIZONTAL);
                    balanceAreaRow2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    // Landscape puts the balance rows side by side at wrap-content width and uses
                    // 3 columns; portrait stacks them at full width and uses 2.
                    gridColumns = 3;
                } else {
                    balanceArea.setOrientation(LinearLayout.VERTICAL);
                    balanceAreaRow2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                    gridColumns = 2;
                }
                ((ImageView) findDialogView(Ralnevan.__private.getViewResourceId("lotsOCoins")))
                    .setImageResource(Ralnevan.__private.getDrawableResourceId("bank_" + (isLandscape ? "" : "p_") + "lotsocoins"));

                LinearLayout itemsGrid = (LinearLayout) findDialogView(Ralnevan.__private.getViewResourceId("moneyItems"));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemsGrid.getLayoutParams();
                // Bottom padding is 12.5% of the display height minus the grid's vertical margins,
                // plus 10; side padding is 1% of the width minus its horizontal margins. Example:
                // height 800 with margins of 20 and 20 gives 760 * 0.125 = 95, so 105 at the
                // bottom; width 480 with margins of 10 and 10 gives 4.6, cast to 4.
                int heightMargin = (int) ((dpy.getHeight() - params.topMargin - params.bottomMargin) * 0.125);
                int widthMargin = (int) ((dpy.getWidth() - params.leftMargin - params.rightMargin) * 0.01);
                int heightPadding = isLandscape ? 20 : 40;
                itemsGrid.setPadding(widthMargin, heightPadding, widthMargin, heightMargin + 10);
                // The grid is rebuilt from scratch on each call, so repeated refreshes never stack
                // duplicate rows.
                itemsGrid.removeAllViews();
                if (creditItems == null) {
                    // With no items, an error message fills the grid if one was stored; with an
                    // empty message the grid stays blank while loading.
                    if ((errorMessage != null) && (errorMessage.compareTo("") != 0)) {
                        TextView errorText = new TextView(activity);
                        errorText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                        errorText.setGravity(android.view.Gravity.CENTER);
                        errorText.setText("Error: " + errorMessage);
                        errorText.setPadding(7, 7, 7, 7);
                        itemsGrid.addView(errorText);
                    }
                } else {
                    // Credit items to display           
                    Logger.debug("USBankActivityShard", "Laying out bank grid with " + creditItems.size() + " items");

                    // The grid always has six cells, 3 rows of 2 in portrait or 2 rows of 3 in
                    // landscape, so only the first six items can ever be shown.
                    int cellCount = 6;
                    int numColumns = gridColumns;
                    int numRows = cellCount / numColumns;
                    // Now create the rows to contain the grid items.
                    for (int i = 0; i < numRows; i++) {
                        Logger.debug("USBankActivityShard", "Creating row: " + i);
                        // Layout parameters for each row.
                        LinearLayout.LayoutParams rowParam =
                            new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
                        // Row Layout
                        LinearLayout rowLayout = new LinearLayout(activity);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rowLayout.setLayoutParams(rowParam);
                        for (int j = 0; j < numColumns; j++) {
                            // Row-major index: in landscape, row 1 column 2 is item 1*3+2 = 5;
                            // indexes past the item count get an empty cell instead.
                            int idx = (i * numColumns) + j;
                            if (idx < creditItems.size()) {
                                Logger.debug("USBankActivityShard", "Adding item at index " + idx + "!");
                                CreditItemView itemView = new CreditItemView(activity);

                                // Set up the credit item details
                                itemView.priceText.setText(creditItems.get(idx).getPrice());
                                itemView.valueText.setText(creditItems.get(idx).getValue());

                                String colStr = (gridColumns == 2) ? "p_" : "";
                                // The background is chosen by grid position, not by item: portrait
                                // index 0 uses bank_p_moneybtn_1 and landscape index 2 uses
                                // bank_moneybtn_3.
                                String bgImageName = "bank_" + colStr + "moneybtn_" + (idx + 1);
                                // Set up the button background
                                ((RelativeLayout) itemView.findViewById(Ralnevan.__private.getViewResourceId("bankButton")))
                                    .setBackgroundResource(Ralnevan.__private.getDrawableResourceId(bgImageName));

                                LinearLayout.LayoutParams llp =
                                    new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
                                        0.5f);
                                llp.setMargins(7, 7, 7, 7);

                                itemView.setLayoutParams(llp);                                

                                Logger.debug("USBankActivityShard", "Item details:" + " Price: "
                                    + creditItems.get(idx).getPrice() + " Value: " + creditItems.get(idx).getValue()
                                    + " Image: " + bgImageName);

                                itemView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                    LayoutParams.FILL_PARENT, 0.5f));
                                itemView.setPadding(7, 7, 7, 7);
                                BankCreditItem item = creditItems.get(idx);
                                // Each button gets its own listener bound to this item, which
                                // starts the purchase when tapped.
                                itemView.setOnClickListener(new PurchaseClickListener(BankActivityShard.this, item, activity));
                                rowLayout.addView(itemView);
                            } else {
                                // No item. Add an empty view.
                                LinearLayout.LayoutParams emptyItemParams =
                                    new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
                                        0.5f);
                                // Empty cells carry the same 0.5 weight as buttons, so the
                                // occupied cells keep the same width.
                                LinearLayout emptyView = new LinearLayout(activity);
                                emptyView.setLayoutParams(emptyItemParams);
                                rowLayout.addView(emptyView);
                            }
                        }
                        Logger.debug("USBankActivityShard", "Row done: children: " + rowLayout.getChildCount()
                            + " orientation: " + rowLayout.getOrientation());
                        rowLayout.requestLayout();
                        itemsGrid.addView(rowLayout);
                    }

                }
            }
        });
    }

    /**
     * Load the Balance.
     */
    final void loadBalance() {
        // The balance label shows "-" on error and the integer balance on success; the currency and
        // its icon URL are not used.
        Balance.getBalance(bankAnalytics, new Balance.GetBalanceCallback() {
            // Both callbacks write into the dialog's balance label, so the dialog's content view
            // must exist when they run.
            @Override
            public void onError(Error error) {
                Logger.debug("USBankActivityShard", "GetBalance error: " + error.toString());
                ((TextView) findDialogView(Ralnevan.__private.getViewResourceId("balanceAmtLabel"))).setText("-");
            }

            @Override
            public void onSuccess(int balance, String currency, String currencyIconURL) {
                Logger.debug("USBankActivityShard", "GetBalance success");
                ((TextView) findDialogView(Ralnevan.__private.getViewResourceId("balanceAmtLabel"))).setText(String.valueOf(balance));
            }
        });
    }

    /**
     * Sends an in-process local broadcast with action USBankActivity.Result and the result type as
     * the resultType extra; DismissListener uses it to report DISMISS.
     */
    public static void sendResultBroadcast(USFriendPickerActivity.ResultType resultType) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
        Intent intent = new Intent("USBankActivity.Result");
        intent.putExtra("resultType", resultType);

        lbm.sendBroadcast(intent);
    }
}
