/*
 * An abstract ImageView, so the view handed to the game fits in any layout, while subclasses
 * supply the balance display and the tap handling.
 */
package com.ralnevan.global.android.bank.ui;

import android.content.Context;
import android.widget.ImageView;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The view that shows the user's coin balance and opens the bank when tapped, as
 * Service.getBalanceButton hands it to the game.
 */
@PublicAPI
public abstract class BalanceButton extends ImageView {
    /**
     * Subclasses must call this; no constructor taking an AttributeSet is declared here.
     */
    public BalanceButton(Context context) {
        super(context);
    }
}
