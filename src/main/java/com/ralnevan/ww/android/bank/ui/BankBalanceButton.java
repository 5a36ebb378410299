/*
 * Draws a bank balance button into an off-screen bitmap and keeps the shown balance current.
 * initialize sets the bounds, allocates the bitmap, draws a placeholder, starts an asynchronous
 * balance fetch and installs a click listener. Every draw goes through drawBalance, which lays out
 * a fixed design, scales it to the button and sets the bitmap as the background. New balances come
 * from update's callback and from the receiver registered while the view is attached. A refresh
 * also follows when the bank screen opened by a click reports a dismiss or an error.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalyticsProvider;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.ww.android.util.ToastMaker;

public final class BankBalanceButton extends BalanceButton {
    private Activity activity;
    /**
     * Bitmap of the full button size, created in initialize. drawBalance paints into it and reads
     * bounds, so drawBalance and the receiver's redraws depend on initialize having run.
     */
    Bitmap buffer;
    /**
     * Decoded lazily by getCoinBitmap. coinRect is set at the same moment to the bitmap's full
     * size and serves as the source rect when the coin is drawn.
     */
    Bitmap coinBitmap;
    Rect coinRect;
    /**
     * Registered on the app-wide manager while the button is attached to a window; the window of
     * a destroyed activity detaches it.
     */
    private final BroadcastReceiver receiver = new BalanceUpdateReceiver(this);
    /**
     * Button area set in initialize, never smaller than 100 by 50 pixels.
     */
    Rect bounds;

    /**
     * Opens the bank screen for the host activity and refreshes the balance when that screen
     * reports back.
     */
    class BalanceClickListener implements View.OnClickListener {
        final Activity hostActivity;

        class DialogResponseHandler implements IRalnevanHttpResponseHandler.OnDialogResponseHandler {
            /**
             * Only a network-unavailable error also shows a toast. Every error and every dismiss
             * triggers a new balance fetch.
             */
            public final void onError(Error error) {
                if (error.getCode() == ErrorMap.NETWORK_UNAVAILABLE.getCode()) {
                    ToastMaker.make(BankBalanceButton.this.activity, Ralnevan.__private.getResourceId("no_network_message")).show();
                }
                BankBalanceButton.this.update();
            }

            public final void onDismiss() {
                BankBalanceButton.this.update();
            }
        }

        BalanceClickListener(Activity activity) {
            this.hostActivity = activity;
        }

        public final void onClick(View v) {
            // Each click gets analytics from the provider and starts a visit on it. It records the
            // click before the same analytics object is passed to openBankWithManager.
            IBankAnalyticsManager analytics = BankAnalyticsProvider.getInstance().getAnalytics(true, false);
            analytics.startVisit();
            analytics.reportBankBalanceButtonClick();
            Service.__private.openBankWithManager(this.hostActivity, analytics, new DialogResponseHandler());
        }
    }

    /**
     * Holds sizes in a design space 148 units wide. drawBalance fills in the numbers and then
     * multiplies each one by the same scale factor.
     */
    private class ButtonLayout {
        public LayoutSpec background;
        public LayoutSpec balanceText;
        public float cornerRadius;
        public LayoutSpec coinIcon;
        public LayoutSpec coinLabel;
        public int strokeWidth;

        private class LayoutSpec {
            public float height;
            public RectF padding;
            public float textSize;
            public float width;

            private LayoutSpec() {
                this.textSize = 0.0f;
                this.width = 0.0f;
                this.height = 0.0f;
                this.padding = new RectF();
            }

            /**
             * Scales every length, including all four paddings, in place. It must run once per
             * layout, since a second call would multiply again.
             */
            public final void scale(float factor) {
                this.textSize *= factor;
                this.width *= factor;
                this.height *= factor;
                this.padding.top *= factor;
                this.padding.left *= factor;
                this.padding.bottom *= factor;
                this.padding.right *= factor;
            }
        }

        private ButtonLayout() {
            this.background = new LayoutSpec();
            this.coinIcon = new LayoutSpec();
            this.coinLabel = new LayoutSpec();
            this.balanceText = new LayoutSpec();
        }
    }

    public BankBalanceButton(Activity activity) {
        super(activity);
        this.coinBitmap = null;
        this.coinRect = null;
        this.activity = activity;
    }

    public final void initialize(int width, int height) {
        Logger.debug("USBalanceButton", "init");
        // Sizes below 100 by 50 are raised to those minimums before the bitmap is allocated.
        width = Math.max(width, 100);
        height = Math.max(height, 50);
        this.bounds = new Rect(0, 0, width, height);
        setFrame(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom);
        setAlpha(229);
        this.buffer = Bitmap.createBitmap(this.bounds.width(), this.bounds.height(), Bitmap.Config.ARGB_8888);
        // The placeholder is drawn before the asynchronous fetch starts, so the button has an
        // image until a balance arrives.
        drawBalance("---");
        update();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnClickListener(new BalanceClickListener(this.activity));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("BalanceMightBeUpdated");
        // Each attach registers the receiver, and onDetachedFromWindow unregisters it on the same
        // application-wide manager, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(this.receiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(this.receiver);
        super.onDetachedFromWindow();
    }

    /**
     * Fetches asynchronously. Success draws the number and failure draws "-", and either way the
     * whole bitmap is redrawn. It can be called repeatedly.
     */
    public final void update() {
        Balance.getBalance(new Balance.GetBalanceCallback() {
            public final void onSuccess(int balance, String currency, String currencyIconURL) {
                Logger.info("USBalanceButton", "getBalance is successed! balance=" + balance + ", currency=" + currency + ", currencyIconURL=" + currencyIconURL);
                BankBalanceButton.this.drawBalance(Integer.toString(balance));
            }

            public final void onError(Error error) {
                Logger.error("USBalanceButton", "getBalance error:" + error.toString());
                BankBalanceButton.this.drawBalance("-");
            }
        });
    }

    public final Bitmap getImage() {
        return this.buffer;
    }

    /**
     * Rebuilds the layout and repaints the full bitmap from scratch on each call. No state carries
     * over between draws except the cached coin bitmap.
     */
    void drawBalance(String balanceString) {
        Logger.info("USBalanceButton", "draw button");
        Canvas c = new Canvas(this.buffer);
        ButtonLayout l = new ButtonLayout();
        l.background.width = 85.0f;
        l.background.height = 40.0f;
        l.background.padding.left = 5.0f;
        l.background.padding.bottom = 2.0f;
        l.background.padding.right = 3.0f;
        l.background.padding.top = 3.0f;
        l.coinIcon.width = 42.0f;
        l.coinIcon.height = 42.0f;
        l.coinIcon.padding.top = 3.0f;
        l.coinIcon.padding.right = 5.0f;
        l.coinIcon.padding.bottom = 1.0f;
        l.coinLabel.height = 15.0f;
        l.coinLabel.padding.bottom = 3.0f;
        l.coinLabel.textSize = 14.0f;
        l.balanceText.textSize = 14.0f;
        l.cornerRadius = 6.0f;
        l.strokeWidth = 2;
        // Fit a centered 3:1 area inside the button bounds.
        int height = this.bounds.height();
        int width = this.bounds.width();
        // With bounds of 100 by 50, 3*50 = 150 > 100, so height becomes 100/3 = 33 and the area is
        // 100 by 33 at top (50-33)/2 = 8. With bounds of 300 by 60, height stays 60, width narrows
        // to 180, and left is (300-180)/2 = 60.
        if (3 * height > width) {
            height = width / 3;
        } else {
            width = 3 * height;
        }
        Rect reduced = new Rect();
        reduced.top = (this.bounds.height() - height) / 2;
        reduced.left = (this.bounds.width() - width) / 2;
        reduced.bottom = reduced.top + height;
        reduced.right = reduced.left + width;
        // Maps the 148-unit design width onto the fitted area: 100 px gives about 0.676 and 180 px
        // about 1.216. The stroke is truncated to int, so at 0.676 a width of 2 becomes 1.
        float scale = reduced.width() / 148.0f;
        l.background.scale(scale);
        l.coinIcon.scale(scale);
        l.coinLabel.scale(scale);
        l.balanceText.scale(scale);
        l.cornerRadius *= scale;
        l.strokeWidth = (int) (l.strokeWidth * scale);
        // The left slice is the background padding plus its width (5+85+3 = 93 units) and holds
        // the text. The remaining right part holds the coin.
        Rect[] split = splitHorizontal(reduced, (int) Math.floor(l.background.padding.left + l.background.width + l.background.padding.right));
        Rect iconArea = split[1];
        // Peels the text box out of the left slice. It keeps left padding plus width, then top
        // padding plus height, then drops the left padding and the top padding, leaving the 85 by
        // 40 unit inner area.
        Rect textArea = splitVertical(splitHorizontal(splitVertical(splitHorizontal(split[0], (int) Math.floor(l.background.padding.left + l.background.width))[0], (int) Math.floor(l.background.padding.top + l.background.height))[0], (int) Math.floor(l.background.padding.left))[1], (int) Math.floor(l.background.padding.top))[1];
        // The coin square takes the first coin-width columns of the icon area. Its rows run from
        // the top padding down to padding plus width, so it is as tall as it is wide.
        Rect coinRectTmp = splitVertical(splitVertical(splitHorizontal(iconArea, (int) Math.floor(l.coinIcon.width))[0], (int) Math.floor(l.coinIcon.padding.top + l.coinIcon.width))[0], (int) Math.floor(l.coinIcon.padding.top))[1];
        // The top band of the text box is the label height plus its bottom padding, and the
        // balance text gets everything below it.
        split = splitVertical(textArea, (int) Math.floor(l.coinLabel.height + l.coinLabel.padding.bottom));
        Rect balanceTextRect = split[1];
        Rect coinLabelRect = splitVertical(split[0], (int) Math.floor(l.coinLabel.height))[0];
        createTintPaint(Color.BLACK);
        createTintPaint(Color.RED);
        createTintPaint(Color.BLUE);
        createTintPaint(-39424);
        createTintPaint(-13312);
        c.drawARGB(0, 0, 0, 0);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-14460497, -14862496});
        background.setCornerRadius(l.cornerRadius);
        background.setStroke(l.strokeWidth, -16774635);
        // The gradient fills the full bounds, not only the fitted 3:1 area that the other pieces
        // use.
        background.setBounds(this.bounds);
        background.setAlpha(255);
        background.draw(c);
        // getCoinBitmap is evaluated as an argument before this.coinRect, so on the first draw the
        // source rect is already set when it is read.
        c.drawBitmap(getCoinBitmap(), this.coinRect, coinRectTmp, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize((int) l.coinLabel.textSize);
        labelPaint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));
        // The baseline is raised by the font's bottom metric so descenders stay inside the label
        // rect.
        c.drawText("MobaCoin", coinLabelRect.left, coinLabelRect.bottom - labelPaint.getFontMetricsInt().bottom, labelPaint);
        Paint balancePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        balancePaint.setColor(-534000);
        balancePaint.setTextSize((int) l.balanceText.textSize);
        balancePaint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));
        // The font's top metric is negative, so subtracting it puts the baseline one ascent below
        // the rect top and the text hangs from the rect's upper edge.
        c.drawText(balanceString, balanceTextRect.left, balanceTextRect.top - balancePaint.getFontMetricsInt().top, balancePaint);
        // Each draw wraps the same bitmap in a new drawable and sets it as the background.
        setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), this.buffer));
    }

    private static void setWidth(Rect rect, int newWidth) {
        rect.right = rect.left + newWidth;
    }

    private static void growWidth(Rect rect, int delta) {
        rect.right += delta;
    }

    private static void setHeight(Rect rect, int newHeight) {
        rect.bottom = rect.top + newHeight;
    }

    private static void growHeight(Rect rect, int delta) {
        rect.bottom += delta;
    }

    // Splits the rect at the given x offset (from the right if negative); returns {left part, right part}.
    private static Rect[] splitHorizontal(Rect source, int position) {
        // On a rect from 0 to 100, position 30 gives {0..30, 30..100} and position -30 gives
        // {70..100, 0..70}. The first element is always the slice of the requested size, on the
        // left for positive positions and on the right for negative ones.
        Rect part1 = new Rect(source);
        Rect part2 = new Rect(source);
        if (position < 0) {
            setWidth(part2, -position);
            growWidth(part1, position);
            part2.offset(part1.width(), 0);
        } else {
            setWidth(part2, position);
            part1.offset(position, 0);
            growWidth(part1, -position);
        }
        return new Rect[]{part2, part1};
    }

    // Splits the rect at the given y offset (from the bottom if negative); returns {top part, bottom part}.
    private static Rect[] splitVertical(Rect source, int position) {
        // Works the same way vertically. On a rect from 0 to 60, position 20 gives {0..20, 20..60}
        // and -20 gives {40..60, 0..40}.
        Rect part1 = new Rect(source);
        Rect part2 = new Rect(source);
        if (position < 0) {
            setHeight(part2, -position);
            growHeight(part1, position);
            part2.offset(0, part1.height());
        } else {
            setHeight(part2, position);
            part1.offset(0, position);
            growHeight(part1, -position);
        }
        return new Rect[]{part2, part1};
    }

    private static void createTintPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(51);
    }

    private Bitmap getCoinBitmap() {
        // Decoded once and then reused for every later draw of this view.
        if (this.coinBitmap == null) {
            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            this.coinBitmap = BitmapFactory.decodeResource(getContext().getResources(), Ralnevan.__private.getDrawableResourceId("ralnevan_coin_white"), decodeOpts);
            this.coinRect = new Rect(0, 0, this.coinBitmap.getWidth(), this.coinBitmap.getHeight());
        }
        return this.coinBitmap;
    }
}
