/*
 * Entry activity built on RalnevanActivity; the extra must be set before super.onCreate reads it,
 * and the activity finishes when it is not its task's root.
 */
package com.ralnevan.global.android.activity;

import android.os.Bundle;

public class RalnevanMainActivity extends RalnevanActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The main activity skips the network check
		getIntent().putExtra("RalnevanActivityCheckNetwork", false);
        super.onCreate(savedInstanceState);
        RalnevanActivity.finishIfNotRoot(this);
	}
}
