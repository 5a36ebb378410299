package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.RalnevanActivity;
import com.ralnevan.global.android.support.Logger;

/*
 * Activity that starts Facebook authorization and passes its result
 * back to FacebookSession
 */
@PrivateAPI
public class FacebookInitActivity extends RalnevanActivity {

	/**
	 * Set only when onActivityResult runs. finishIfNoResult reads it.
	 */
	private boolean resultReceived = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same request code is passed to authorize and handleAuthResult, so both must stay
		// equal.
		if (savedInstanceState == null) { // freshly created
			FacebookSession.authorize(this, 12345);
		} else {
			// Manually propagate failure back to other callbacks
			Logger.info("FacebookInitActivity", "Re-created after being destroyed - skip auth");
			// A re-created activity does not restart authorization. Instead, waiting callbacks get
			// a cancelled result.
			FacebookSession.handleAuthResult(12345, Activity.RESULT_CANCELED, null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Set before handling, so a later finishIfNoResult does not finish again.
		resultReceived = true;
		// Handle the Facebook-SDK-specific result handling for the appropriate Activity
		FacebookSession.handleAuthResult(requestCode, resultCode, data);
		// kill FacebookInitActivity because it's no longer necessary
		finish();
	}
    
    /**
     * Finishes only when no result has arrived.
     */
    public void finishIfNoResult() {
        if (!resultReceived) {
            Logger.debug("FacebookInitActivity", "No FB app installed or SSO not enabled - manually finishing FacebookInitActivity");
	    finish();
	}
    }
}
