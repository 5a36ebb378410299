/*
 * Hands each lifecycle callback of this activity to an ActivityLifeCycleListener, calling the
 * matching method whose name ends in "2". The listener must be set through setLifeCycleListener
 * before any callback fires, since every override calls it without a null check. For create,
 * start, resume, restart, post-create, post-resume, state save and restore, new intent,
 * configuration change and activity result, the superclass runs first and then the listener. For
 * pause, stop, destroy and user leave hint the listener runs first, so its teardown happens before
 * the framework's.
 */
package com.ralnevan.global.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.RalnevanActivity;

/**
 * Activity that forwards its lifecycle callbacks to an
 * {@link ActivityLifeCycleListener}.
 */
@PrivateAPI
public class ShardHostActivity extends RalnevanActivity {

    /**
     * Null until setLifeCycleListener is called; a forwarded callback with no listener set throws
     * NullPointerException.
     */
    private ActivityLifeCycleListener lifeCycleListener;

    protected void setLifeCycleListener(ActivityLifeCycleListener listener) {
        this.lifeCycleListener = listener;
    }

    protected ActivityLifeCycleListener getLifeCycleListener() {
        return this.lifeCycleListener;
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only this callback also hands over the activity itself, so the listener can keep a
        // reference to its host.
        lifeCycleListener.onCreate2(savedInstanceState, this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        lifeCycleListener.onPostCreate2(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        lifeCycleListener.onPostResume2();
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Super first, so the listener adds its own entries after the framework has saved view
        // state into outState.
        lifeCycleListener.onSaveInstanceState2(outState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lifeCycleListener.onRestoreInstanceState2(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();
        lifeCycleListener.onStart2();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        lifeCycleListener.onResume2();
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        super.onRestart();
        lifeCycleListener.onRestart2();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // The listener pauses before the framework does, while the activity is still in its
        // resumed state.
        lifeCycleListener.onPause2();
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        lifeCycleListener.onStop2();
        super.onStop();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Listener cleanup runs before super.onDestroy tears the activity down.
        lifeCycleListener.onDestroy2();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        lifeCycleListener.onUserLeaveHint2();
        super.onUserLeaveHint();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        lifeCycleListener.onNewIntent2(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lifeCycleListener.onConfigurationChanged2(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The listener receives the same request code, result code and intent after the superclass
        // has handled them.
        lifeCycleListener.onActivityResult2(requestCode, resultCode, data);
    }

}
