package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;

/**
 * Opened from a notification. It relaunches the app's launch intent carrying the notification
 * extras, then finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The first intent takes the same path as later ones.
        onNewIntent( this.getIntent() );
    }

    @Override
    protected void onNewIntent( Intent newIntent ) {

        // Entry point when opening to the Activity from a notification
        if ( null != newIntent ) {
            super.onNewIntent( newIntent );

            Intent launchApplicationIntent = this.getPackageManager().getLaunchIntentForPackage( this.getPackageName() );

            // Just bring it forward, as if the player had tapped the icon in 'home'.
            launchApplicationIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

            // Append the original 'newIntent' to the extras of 'launchApplicationIntent'
            launchApplicationIntent.putExtras( newIntent );

            // Make sure Ralnevan gets initialized, we need it!
            if ( !Ralnevan.isInitialized() ) {

                // Ralnevan needs reinitialization
                try {
                    // If restoring fails, only a log entry is left and the flow continues.
                    Ralnevan.__private.restoreInitParams( this.getApplicationContext() );
                } catch ( Exception e ) {
                    Logger.e( "NotificationActivity", "Could not initialize Ralnevan. Therefore an analytics event could not be fired." );
                }
            }

            // Fire analytics event
            NotificationIntentListener listener = new NotificationIntentListener();
            // Gets the relaunch intent, which carries the notification extras.
            listener.onNewIntent2( launchApplicationIntent );

            this.startActivity( launchApplicationIntent );
            // Finishing keeps this activity out of the back stack.
            this.finish();

        } else {
            Logger.e( "NotificationActivity", "Received empty intent" );
        }
    }

}
