/*
 * Builds a bank grid cell in code, without a layout file. A RelativeLayout filling the frame holds
 * the coin value in the center and the price at the bottom center, both in white. The two text
 * views are kept in fields so their text can be set for each item after construction.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;

/**
 * A cell of the bank's item grid: the button area "bankButton" (its background is set per cell)
 * with the coins the item gives and, below them, its price.
 */
final class CreditItemView extends FrameLayout {
    final TextView valueText;
    final TextView priceText;

    CreditItemView(Activity activity) {
        super(activity);
        RelativeLayout button = new RelativeLayout(activity);
        // The id is looked up by name at run time, which lets other code find the button area and
        // give it a background.
        button.setId(Ralnevan.__private.getViewResourceId("bankButton"));
        valueText = new TextView(activity);
        valueText.setTextColor(Color.WHITE);
        // Sizes are in scaled pixels, because setTextSize(float) takes sp; the value is 22 and the
        // price 16.
        valueText.setTextSize(22);
        valueText.setTypeface(Typeface.DEFAULT_BOLD);
        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        valueParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.addView(valueText, valueParams);
        priceText = new TextView(activity);
        priceText.setTextColor(Color.WHITE);
        priceText.setTextSize(16);
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        priceParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Layout margins are raw pixels, so this 6-pixel gap does not scale with screen density.
        priceParams.bottomMargin = 6;
        button.addView(priceText, priceParams);
        // MATCH_PARENT makes the button fill the cell, so the grid's cell size decides its size.
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
