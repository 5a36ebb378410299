package com.ralnevan.ww.android.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.ralnevan.global.android.support.Logger;

/**
 * Creates short toasts shown at the top center of the screen
 */
public final class ToastMaker
{
    Toast toast;

    /**
     * getString throws Resources.NotFoundException for an id that does not exist.
     */
    private ToastMaker(final Context context, final int stringId) {
        this(context, context.getString(stringId));
    }

    private ToastMaker(final Context context, final String message)
    {
        Logger.verbose("MBToast", "Creating toast: " + message);
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Zero offsets put the toast flush against the top edge, centered horizontally.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Every call shows the same Toast instance. A new message needs a new ToastMaker.
     */
    public void show() {
        toast.show();
    }

    /**
     * Creates a toast from a string id
     */
    public static ToastMaker make(final Context context, final int stringId) {
        return new ToastMaker(context, stringId);
    }

    /**
     * Creates a toast from a literal string
     */
    public static ToastMaker make(final Context context, final String message) {
        return new ToastMaker(context, message);
    }

}
