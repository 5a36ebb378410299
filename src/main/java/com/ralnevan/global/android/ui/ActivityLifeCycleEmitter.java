/*
 * Fans Android activity lifecycle and result callbacks out to any number of
 * ActivityLifeCycleListener objects. It also keeps a process-wide table from a host's
 * ComponentName to its emitter. Constructing an emitter registers it in that table, so code that
 * holds only the Activity or its ComponentName can later fetch the same emitter and add listeners.
 * The host activity is expected to call each onXxx method from its matching callback. Each call
 * walks the current listeners in the order they were added and invokes the listener method of the
 * same name with a "2" suffix.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.support.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class for delivering Activity lifecycle and result messages to multiple
 * listeners. Each emitter is registered under the ComponentName of its host
 * activity, so it can be looked up again via getEmitterForHostActivity or
 * getEmitterForComponentName.
 */
@PublicAPI
public class ActivityLifeCycleEmitter {
    
    /**
     * Holds one emitter per ComponentName and is accessed only through the static synchronized
     * methods below. Registering a second emitter for the same component logs an error and then
     * replaces the first, so lookups return the newest one.
     */
    private static Map<ComponentName, ActivityLifeCycleEmitter> instancesByComponent = new HashMap<ComponentName, ActivityLifeCycleEmitter>();
    
    /**
     * Registers under the activity's ComponentName, so the activity must be non-null.
     */
    public ActivityLifeCycleEmitter(Activity host) {
        registerHost(host.getComponentName(), this);
    }
    
    public ActivityLifeCycleEmitter(ComponentName componentName) {
        registerHost(componentName,this);
    }
    
    // List of actual listeners
    private List<ActivityLifeCycleListener> listeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
    
    /* Lifecycle management */
    public synchronized void onCreate(Bundle savedInstanceState, Activity hostActivity) {
        // The listener list is copy-on-write, so each dispatch loop iterates over a snapshot. A
        // listener that adds or removes listeners from inside its callback neither disturbs the
        // loop in progress nor triggers a ConcurrentModificationException; the change takes effect
        // from the next event. The emitter's lock is reentrant, so such calls from the same thread
        // do not block.
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onCreate2(savedInstanceState, hostActivity);
        }
    }
    
    public synchronized void onSaveInstanceState(Bundle outState) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onSaveInstanceState2(outState);
        }
    }
    
    public synchronized void onRestoreInstanceState(Bundle inState) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onRestoreInstanceState2(inState);
        }
    }
    
    public void onPostCreate(Bundle savedInstanceState) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onPostCreate2(savedInstanceState);
        }
    }
    
    public synchronized void onStart() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onStart2();
        }
    }
    
    public synchronized void onResume() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onResume2();
        }
    }
    
    public synchronized void onPostResume() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onPostResume2();
        }
    }
    
    public synchronized void onRestart() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onRestart2();
        }
    }
    
    public synchronized void onPause() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onPause2();
        }
    }
    
    public synchronized void onStop() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onStop2();
        }
    }
    
    public synchronized void onDestroy() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onDestroy2();
        }
    }
    
    public synchronized void onUserLeaveHint() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onUserLeaveHint2();
        }
    }
    
    public synchronized void onNewIntent(Intent intent) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onNewIntent2(intent);
        }
    }
    
    /**
     * Passes requestCode, resultCode and data unchanged to every listener, so each listener must
     * itself check whether the requestCode belongs to a request it started.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onActivityResult2(requestCode, resultCode, data);
        }
    }
    
    /**
     * There is no duplicate check: a listener added twice receives each event twice, and each
     * removeListener call removes only one occurrence. The listener must be non-null because its
     * class name is logged.
     */
    public synchronized void addListener(ActivityLifeCycleListener listener) {
        Logger.info("ActivityLifeCycleEmitter", "Adding listener of class " +  listener.getClass().getSimpleName());
        listeners.add(listener);
    }
    
    public synchronized void removeListener(ActivityLifeCycleListener listener) {
        Logger.info("ActivityLifeCycleEmitter", "Removing listener of class " + listener.getClass().getSimpleName());
        listeners.remove(listener);
    }
    
    /**
     * Called from both constructors. Constructing two emitters for the same activity leaves the
     * map pointing at the second, so listeners added to the first can no longer be reached through
     * the lookup methods.
     */
    private static synchronized void registerHost(ComponentName componentName, ActivityLifeCycleEmitter instance) {
        if (instancesByComponent.containsKey(componentName)) {
            Logger.error("ActivityLifeCycleEmitter", "Activity (" + componentName.flattenToString() + ") already registered as host activity. Use getEmitter instead!");
        }
        instancesByComponent.put(componentName, instance);
    }
 
    /**
     * Returns null when no emitter was constructed for this activity's component.
     */
    public static synchronized ActivityLifeCycleEmitter getEmitterForHostActivity(Activity activity) {
        return instancesByComponent.get(activity.getComponentName());
    }

    public static synchronized ActivityLifeCycleEmitter getEmitterForComponentName(ComponentName componentName) {
        return instancesByComponent.get(componentName);
    }
}
