package com.ralnevan.ww.android.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.support.Logger;

import java.lang.reflect.Method;

@PublicAPI
public class FragmentHelper {
    /*
     * Given an activity, finds a support fragment manager for it.
     */
    public static android.support.v4.app.FragmentManager getFragmentManagerForActivity(Activity context) {
        // Checked in order: FragmentActivity, then the interface, then reflection as a last
        // resort.
        if (context instanceof FragmentActivity) {
            return ((FragmentActivity) context).getSupportFragmentManager();
        }

        if (context instanceof IFragmentManagerContainer) {
            return ((IFragmentManagerContainer) context).getSupportFragmentManager();
        }

        // Otherwise, look up a getFragmentManager method by reflection.
        try {
            // Lists every public method in the debug log, to show why the lookup below fails.
            for (Method m : context.getClass().getMethods()) {
                Logger.debug("FragmentHelper", "Found method " + m.toString());
            }
            Logger.debug("FragmentHelper",
                    "Looking for getFragmentManager in class " + context.getClass().getName());
            // getMethod finds only a public no-argument method. Its result must be a support
            // FragmentManager; any other type fails the cast and ends in the RuntimeException
            // below.
            Method m = context.getClass().getMethod("getFragmentManager");
            return (android.support.v4.app.FragmentManager) m.invoke(context);
        } catch (Exception ex) {
            throw new RuntimeException("Couldn't find a way to get a FragmentManager for class " + context.getClass(), ex);
        }
    }

    @PublicAPI
    /*
     * Any activity class can implement this interface and
     * supply its fragment manager to fragments contained
     * by the activity.
     *
     * Otherwise, Activities derived from FragmentActivity
     * will return the support fragment manager.
     *
     */
    public interface IFragmentManagerContainer {
        public android.support.v4.app.FragmentManager getSupportFragmentManager();
    }
}
