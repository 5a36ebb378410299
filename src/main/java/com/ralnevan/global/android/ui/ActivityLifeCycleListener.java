/*
 * Base class of no-op lifecycle hooks: a listener subclasses it, overrides only the callbacks it
 * needs and registers with an ActivityLifeCycleEmitter, which calls the "2"-suffixed methods from
 * the host activity's matching callbacks.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;

@PrivateAPI
public class ActivityLifeCycleListener {

    /* Lifecycle management */
    public void onCreate2(Bundle savedInstanceState, Activity hostActivity) {}
    public void onSaveInstanceState2(Bundle outState) {}
    public void onRestoreInstanceState2(Bundle inState) {}
    public void onPostCreate2(Bundle savedInstanceState) {}

    /**
     * Every hook has an empty body, so any hook a subclass does not override is silently ignored.
     */
    public void onPostResume2() {}
    public void onStart2() {}
    public void onResume2() {}
    public void onRestart2() {}
    public void onPause2() {}
    public void onStop2() {}
    public void onDestroy2() {}
    public void onUserLeaveHint2() {}
    public void onNewIntent2(Intent intent) {}
    public void onConfigurationChanged2(Configuration newConfig) {}
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {}
    
    public void onBackPressed() {}
    
    public void onLowMemory() {}

}
