/*
 * ListActivity form of RalnevanActivity: on create it runs the shared restore and then the network
 * check, it saves the same encrypted init data, and it forwards pause and resume to Ralnevan.
 */
package com.ralnevan.global.android.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;

public class RalnevanListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore must come first, because the network check skips an SDK that is not initialized.
        RalnevanActivity.restoreInitData(this, savedInstanceState);
        RalnevanActivity.checkNetworkConnection(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RalnevanActivity.saveInitData(this, outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Ralnevan.getInstance().onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Ralnevan.getInstance().onResume();
	}
}
