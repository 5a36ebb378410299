/*
 * Supplies a dialog fragment that shows an untitled, indeterminate spinner with the please_wait
 * string and cannot be cancelled by the user.
 */
package com.ralnevan.ww.android.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.Window;

public final class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    public ProgressDialogFragment() {
        super();
        // Set in the no-argument constructor, so instances the framework recreates are also
        // non-cancelable.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(ResourceIds.getStringId(getActivity(), "please_wait")));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the search key keeps it from acting while the dialog is up; every
                // other key is handled as usual.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true; // pretend we processed it
                }
                return false; // any other keys are still processed as normal
            }
        });
        return progress;
    }

    /**
     * Be aware that this will call {@link #onDismiss(android.content.DialogInterface)} with null as its
     * argument.
     */
    public void dismissQuietly() {
        // Goes straight to DialogFragment.onDismiss instead of calling dismiss().
        super.onDismiss(null);
    }
}
