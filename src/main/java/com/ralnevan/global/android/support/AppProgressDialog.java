/*
 * Final ProgressDialog subclass whose constructor only forwards the context to the platform
 * dialog.
 */
package com.ralnevan.global.android.support;

import android.app.ProgressDialog;
import android.content.Context;

public final class AppProgressDialog extends ProgressDialog{

	public AppProgressDialog(Context context) {
		super(context);
	}
}
