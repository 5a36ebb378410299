/*
 * Final AlertDialog subclass whose constructor only forwards the context to the platform dialog.
 */
package com.ralnevan.global.android.support;

import android.app.AlertDialog;
import android.content.Context;

public final class AppAlertDialog extends AlertDialog{

	public AppAlertDialog(Context context) {
		super(context);
	}

}
