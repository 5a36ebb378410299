/*
 * Opens a web view of keyed pages, either as a shard inside a calling activity that has a life
 * cycle emitter or, failing that, by starting this activity with the same settings packed into the
 * Intent. In the first case the emitter drives the shard and the shard's dismissal removes it as a
 * listener again. In the second, onCreate rebuilds the shard from the Intent extras, and the
 * shard's dismissal finishes the activity. Both paths write the shared static shard field, and the
 * activity path clears it on dismissal.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.ui.RalnevanWebView.Page;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard.PresentationStyle;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.support.Ref;

import java.util.HashMap;

/**
 * Shows the Ralnevan web view either inside the calling activity or in this activity. The static
 * shard field holds only the latest shard, so each launch replaces the previous reference.
 */
public class RalnevanWebViewActivity extends ShardHostActivity {

   private static RalnevanWebViewActivityShard shard;

   /**
    * Uses one presentation style for both orientations and always passes false for
    * canceledOnTouchOutside.
    */
   public static void launch(Activity activity,
            String defaultKey,
            HashMap<String, Page> pages,
            PresentationStyle presentationStyle,
            String responseId) {
      launchWithOrientations(activity, defaultKey, pages, presentationStyle, presentationStyle, responseId, false);
   }

   /**
    * Both presentation styles must be non-null on the activity path, because their name() is read
    * for the Intent; a null throws NullPointerException there.
    */
   public static void launchWithOrientations(final Activity activity,
      String defaultKey,
      HashMap<String, Page> pages,
      PresentationStyle presentationStyleLandscape,
      PresentationStyle presentationStylePortrait,
      String responseId,
      boolean canceledOnTouchOutside) {

      // Host the web view in the calling activity when it has a life cycle emitter
      final ActivityLifeCycleEmitter emitter =
         ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
      if (emitter != null) {
         Logger.debug("RalnevanWebViewActivity", "Creating Ralnevan WebView in host activity.");
         // The callback removes its own shard; the static field may hold a later one by then.
         final Ref<RalnevanWebViewActivityShard> created = new Ref<RalnevanWebViewActivityShard>();
         // The callback is built before the constructor returns, so it cannot name the new shard
         // directly; the Ref is filled by this same assignment and read later when onDismissed
         // runs.
         shard = created.value = new RalnevanWebViewActivityShard(
            activity,
            defaultKey,
            pages,
            presentationStyleLandscape,
            presentationStylePortrait,
            false,
            responseId,
            canceledOnTouchOutside,
            new IRalnevanWebViewShardCallback() {
               @Override
               public void onDismissed() {
                  // Removes the shard held in the Ref, not the static field, so a later launch's
                  // shard stays registered.
                  emitter.removeListener(created.value);
               } 

               @Override
               public void onWebViewCreated() {
               }              
            });
         shard.finishOnUiThread();
         emitter.addListener(shard);
         return;
      }

      // Otherwise, launch an activity
      Logger.debug("RalnevanWebViewActivity", "Creating Ralnevan WebView in our own activity.");
      // The extra "transparent_background" is not set here, so onCreate falls back to its default
      // of false.
      Intent i = new Intent(activity, RalnevanWebViewActivity.class);
      // These keys must match the ones onCreate reads; the map travels as a Serializable extra.
      i.putExtra("page_list", pages);
      i.putExtra("default_key", defaultKey);
      i.putExtra("response_id", responseId);
      i.putExtra("canceled_on_touch_outside", canceledOnTouchOutside);
      // Styles are sent as enum names so readPresentationStyle can turn them back with valueOf;
      // for example, a style's name() string round-trips to the same constant.
      i.putExtra("presentation_style_portrait", presentationStylePortrait.name());
      i.putExtra("presentation_style_landscape", presentationStyleLandscape.name());
      activity.startActivity(i);
   }

   @Override
   public void onBackPressed() {
      Logger.verbose("RalnevanWebViewActivity", "RalnevanWebViewActivity onBackPressed()");
      super.onBackPressed();
   }

   @Override
   public void onResume() {
      Logger.verbose("RalnevanWebViewActivity", "RalnevanWebViewActivity onResume()");
      super.onResume();
   }

   @Override
   protected void onSaveInstanceState(Bundle savedInstanceState) {
      Logger.debug("RalnevanWebViewActivity", "RalnevanWebViewActivity onSaveInstanceState()");

      // Makes sure the saved bundle is never empty.
      super.onSaveInstanceState(savedInstanceState);
      if (savedInstanceState.isEmpty()) {
         savedInstanceState.putBoolean("PleaseMagicallyFixAllBuggedAndroids", true);
      }
   }

   @Override
   public void onPause() {
      Logger.verbose("RalnevanWebViewActivity", "RalnevanWebViewActivity onPause()");
      super.onPause();
   }

   @Override
   public void onStop() {
      Logger.verbose("RalnevanWebViewActivity", "RalnevanWebViewActivity onStop()");
      super.onStop();
   }

   @Override
   public void onStart() {
      Logger.verbose("RalnevanWebViewActivity", "RalnevanWebViewActivity onStart()");
      super.onStart();
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Logger.verbose("RalnevanWebViewActivity", "RalnevanWebViewActivity onCreate()");

      final Activity activity = this;
      Intent i = getIntent();
      String defaultKey = i.getStringExtra("default_key");
      // The cast is unchecked; if the extra is absent this yields null and the shard receives a
      // null page map.
      HashMap<String, Page> pageList = (HashMap<String, Page>) i.getSerializableExtra("page_list");
      PresentationStyle presentationStyleLandscape =
         readPresentationStyle(i,  "presentation_style_landscape");
      PresentationStyle presentationStylePortrait =
         readPresentationStyle(i, "presentation_style_portrait");
      boolean transparentBackground = i.getBooleanExtra("transparent_background", false);
      String responseId = i.getStringExtra("response_id");
      // The default of true applies only to Intents built elsewhere, since launchWithOrientations
      // always sets this extra, false when called through launch.
      boolean canceledOnTouchOutside = i.getBooleanExtra("canceled_on_touch_outside", true);
      shard = new RalnevanWebViewActivityShard(
         this, defaultKey, pageList,
         presentationStyleLandscape,
         presentationStylePortrait,
         transparentBackground,
         responseId,
         canceledOnTouchOutside,         
         new IRalnevanWebViewShardCallback() {
            // Passing 0 for both animations turns off the transition animation as the web view
            // appears.
            public void onWebViewCreated() {
               Logger.debug("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onCreate()");
               RalnevanWebViewActivity.this.overridePendingTransition(0, 0);
            }

            @Override
            public void onDismissed() {
               // The isFinishing check makes a second dismissal a no-op, so finish and the field
               // reset run once per activity.
               if (!activity.isFinishing()) {
                  Logger.debug("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onFinish()");
                  RalnevanWebViewActivity.this.finish();
                  // Called right after finish so the closing transition also runs without
                  // animation.
                  RalnevanWebViewActivity.this.overridePendingTransition(0, 0);
                  shard = null;
               }
            }
         });
      // The shard is installed as the life cycle listener before super.onCreate, so it is in place
      // while the superclass's creation runs.
      setLifeCycleListener(shard);
      super.onCreate(savedInstanceState);      
   }

   /**
    * Returns null both when the extra is missing and when it names no PresentationStyle constant;
    * only the second case logs an error. For example, "FOO" logs "presentation_style_portrait:
    * Invalid presentation style requested: FOO" and yields null.
    */
   private static PresentationStyle readPresentationStyle(Intent i, String extraName) {
      PresentationStyle style = null;
      String styleAsString = i.getStringExtra(extraName);
      if (styleAsString != null) {
         try {
            // valueOf matches the exact constant name, so the string must equal what name()
            // produced.
            style = PresentationStyle.valueOf(styleAsString);
         } catch (IllegalArgumentException e) {
            Logger.error("RalnevanWebViewActivity",
               extraName + ": Invalid presentation style requested: " + styleAsString);
            style = null;
         }
      }
      return style;
   }
}
