/*
 * Keeps the SDK's process-wide state in static fields of a nested helper class and exposes it
 * through an enum with a single constant. startSession saves the init parameters to shared
 * preferences and runs configureServices, which builds the session config, credentials, analytics
 * reporter and analytics activity. It then tries to resume a saved login, installs the network and
 * billing factories, registers for push and initializes the Facebook session. restoreInitParams
 * reruns configureServices from the saved preferences with a new context. Username, token,
 * registration and validation calls share one lazily built SessionAuthenticator, and two atomic
 * flags allow only one login flow and one web UI at a time.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsActivity;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.BankAnalyticsProvider;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.GoogleResponseHandler;
import com.ralnevan.global.android.bank.iab.GoogleMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.NonceGenerator;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.c2dm.DeviceTokenRegistrar;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnLinkUserResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.global.android.ui.DialogFactory;
import com.ralnevan.global.android.ui.RalnevanWebView;
import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.webhelpers.WebviewUrlBuilder;
import com.ralnevan.us.android.data.CpiMessage;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.QueuedMessage;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.SessionConfig;
import com.ralnevan.ww.android.network.HttpNetworkHandler;
import com.ralnevan.ww.android.network.NetworkHandler;
import com.ralnevan.ww.android.network.NetworkHandlerFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.MessageFetcher;
import com.ralnevan.ww.android.social.SessionAuthenticator;
import com.ralnevan.ww.android.social.SessionAuthenticator.AuthCallback;
import com.ralnevan.ww.android.social.SessionAuthenticator.FocusCallback;
import com.ralnevan.ww.android.util.ToastMaker;
import com.ralnevan.ww.android.util.ResourceIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single constant gives one shared instance per class loader. The constructor runs once, when
 * the enum class initializes, and getInstance returns that constant.
 */
@PublicAPI public enum Ralnevan {

   /**
    * The only constant. Its one instance field is serverMode. All other state lives in static
    * fields of __private.
    */
   INSTANCE;

   /**
    * Log tag used by most Logger calls in this class. The push-registration messages use their own
    * tag.
    */
   public static final String TAG = "Ralnevan";

	/**
	 * Installs the default HTTP handler factory as soon as the enum loads, so network handlers can
	 * be created before startSession runs.
	 */
	private Ralnevan() {
		__private.initNetworkFactory();
	}

	/**
	 * Entry point for the host game. It records the activity, runs startSession with no custom
	 * factories, then logs the SDK version. Only the first call configures anything. Both checked
	 * exceptions come from startSession.
	 */
	public final void initialize(Activity currentActivity, ServerMode serverMode,
                                 String gameId, String gameVersion, String consumerKey,
                                 String consumerSecret) throws IEventReporter.EventReportException, InvalidParameterException {

		// Set before startSession so the development alert and the receipt check after login have
		// an activity. A repeat initialize() still replaces the activity even though startSession
		// then returns early.
		__private.currentActivity = currentActivity;

		// With null factories, startSession keeps the current billing factory and resets the
		// network factory to the default HTTP one.
		__private.startSession(currentActivity, serverMode, gameId, gameVersion, consumerKey, consumerSecret,
				null, null);

		// This logs after startSession because getString returns "" until appContext is set.
		Logger.info(TAG, "Initializing ralnevan NDK version: "
				+ getSDKVersion());
	}

   /**
    * Each lifecycle hook forwards to the analytics activity that configureServices creates. The
    * field has no initializer, so calling a hook before configureServices throws
    * NullPointerException.
    */
   public final void onPause() {
      __private.analyticsActivity.onPause();
	}	

	public final void onResume() {
      __private.analyticsActivity.onResume();
	}

   public final void onStop() {
      __private.analyticsActivity.onStop();
   }

   /**
    * onDestroy forwards onStop, so the analytics activity gets the same call here as from
    * onStop().
    */
   public final void onDestroy() {
      __private.analyticsActivity.onStop();
   }

   /**
    * onRestart maps to onStart on the analytics activity. configureServices also calls onStart
    * once when it creates the activity.
    */
   public final void onRestart() {
      __private.analyticsActivity.onStart();
   }

   /**
    * Always returns false and does nothing else.
    */
   public final boolean onBackPressed() {
	   return false;
   }

	/**
	 * The version comes from a string resource looked up by name through appContext, not from the
	 * package info.
	 */
	public final String getSDKVersion() {
		return __private.getString(__private.getResourceId("sdkVersion"));
	}
		
	/**
	 * Both getters read sessionConfig, which has no initializer. Before configureServices they
	 * throw NullPointerException.
	 */
	public final String getAppVersion() {
		return __private.sessionConfig.getAppVersion();
	}
		
	public final String getAppKey() {
		return __private.sessionConfig.getAppKey();
	}

	/**
	 * Returns the single constant. Whether the SDK is set up is tracked separately, by
	 * isInitialized.
	 */
	public static Ralnevan getInstance() {
		return INSTANCE;
	}

	/**
	 * True from the moment the first startSession call begins, even while its setup is still
	 * running.
	 */
	public static boolean isInitialized() {
		return __private.initialized.get();
	}

   /**
    * The no-argument form passes an empty activity name.
    */
   public final IAnalyticsActivity newAnalyticsActivity() {
      return newAnalyticsActivity("");
   }
   
   /**
    * Get the IAnalyticsActivity object for a specified activity
    * @param activityName the name of the activity
    * @return the IAnalyticsActivity object for a specified activity
    */
   public final IAnalyticsActivity newAnalyticsActivity(String activityName) {
      return __private.createAnalyticsActivity(activityName);
   }
   
   /** Get the server mode this app runs in
    * @return the server mode
    */

    public final ServerMode getServerMode() {
        // Null until configureServices stores the mode. Mode checks elsewhere see null before
        // then.
        return serverMode;
    }

   /**
    * The only instance field of the enum constant. It is written only by configureServices,
    * through getInstance().
    */
   private ServerMode serverMode;


	/**
	 * An activity that already has an emitter gets the same one back, so registering twice does
	 * not add a second emitter.
	 */
	public static ActivityLifeCycleEmitter registerAsUIHostingActivity(Activity activity) {
		ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
		if(emitter != null) {
			return emitter;
		}
		return new ActivityLifeCycleEmitter(activity);
	}
	
    /**
     * This class is meant for internal use
     */
    @PrivateAPI public static class __private {

		/**
		 * Each run of configureServices replaces this config. It holds the app key, version,
		 * server URLs and consumer key and secret. loadAppVersion adds the version code and name.
		 */
		private static SessionConfig sessionConfig;

    	/**
    	 * Set to a new PurchaseVerifier by startSession and returned by getBillingService. It is
    	 * null before that.
    	 */
    	private static NonceGenerator billingService;
    	
		/**
		 * The context given to startSession, restoreInitParams or setAppContext. Resources, system
		 * services and broadcasts all use it. startSession stores the caller's context here, not
		 * its application context.
		 */
		private static Context appContext;
        /**
         * Set only by the compareAndSet in startSession. Nothing in this class sets it back to
         * false.
         */
        private static AtomicBoolean initialized = new AtomicBoolean(false);
        /**
         * One final Session for the whole process. configureServices and the login callbacks
         * update it in place; it is never replaced.
         */
        final static Session session = new Session();
        /**
         * Package-private, and also replaceable through setEventReporterFactory. Readers are
         * createAnalyticsActivity, retryFailedEvents, the analytics-user login callback and the
         * focus callback.
         */
        static EventReporterSessionFactory eventReporterFactory;

        /**
         * The enum constructor fills this through initNetworkFactory. startSession may replace it
         * later. getSocialSession passes whatever it holds at the first call.
         */
        private static NetworkHandlerFactory networkFactory;
        /**
         * Defaults to the Google factory. startSession replaces it only when given a non-null
         * factory.
         */
        private static IMarketBillingServiceFactory billingServiceFactory = new GoogleMarketBillingServiceFactory();

    	/**
    	 * Created by configureServices from the factory. getEventSessionId, reportEvent and
    	 * createNetworkHandler dereference it without a null check.
    	 */
    	private static IEventReporterSession eventReporterSession;
    	private static IAnalyticsActivity analyticsActivity;
        /**
         * Filled by readDeviceId during each configureServices run. It is passed to the
         * authenticator only when that is first built.
         */
        private static String deviceId;
        /**
         * Set by initialize before startSession runs. The development alert, the orphaned-receipt
         * check and the message queue use it. It stays null if startSession is called directly,
         * without initialize.
         */
        static Activity currentActivity = null;
        /**
         * Copy-on-write lists let listeners be added or removed while the lists are being
         * iterated, without ConcurrentModificationException.
         */
        static List<ActivityLifeCycleListener> lifeCycleListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
        /**
         * Background listeners get onLowMemory() from the authenticator's second focus callback
         * each time focus changes.
         */
        static List<ActivityLifeCycleListener> backgroundListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
        
		public static void initializeSdk(Activity activity, ServerMode serverMode,
                                         String gameId, String gameVersion, String consumerKey,
                                         String consumerSecret)
		{
			// catch (Exception) also catches unchecked exceptions from initialize, so those arrive
			// wrapped in another RuntimeException.
			try {
				Ralnevan.getInstance().initialize(activity, serverMode, gameId,
                        gameVersion, consumerKey, consumerSecret);
			} catch (Exception ex) {
				// Both checked exceptions from initialize() are rethrown unchecked, with the
				// original as the cause.
				throw new RuntimeException(ex);
			}
		}

         /**
          * At most one SDK web UI may show at a time. It is set when the login page launches and
          * cleared by the result receiver.
          */
         public static final AtomicBoolean uiActivityShowing = new AtomicBoolean(false);
         /**
          * showLoginDialog sets this when a login flow starts, and each path that ends the flow
          * clears it.
          */
         public static final AtomicBoolean loginInFlight = new AtomicBoolean(false);

         /**
          * Builds all per-configuration state from its arguments: the server mode, session config,
          * device id, error map, a fresh session, the analytics factory and session, and the
          * analytics activity. startSession and restoreInitParams both call it, and each run
          * replaces these objects. appContext must already be set.
          */
         public static void configureServices(ServerMode serverMode, String gameId, String gameVersion, String consumerKey, String consumerSecret) throws InvalidParameterException, IEventReporter.EventReportException {
        try {
            Ralnevan.getInstance().serverMode = serverMode;
        } catch(Exception ex) {
            Logger.info(TAG, "Received exception", ex);
            throw new InvalidParameterException(__private.getResourceId("missing_server_mode"));
        }

        // sessionConfig must be filled before createCredentials() below, which reads the consumer
        // key and secret from it.
        sessionConfig = new SessionConfig();
        sessionConfig.setAppKey(gameId);
        sessionConfig.setAppVersion(gameVersion);
        // A null server mode throws NullPointerException here, before the mode-to-target mapping
        // below is reached.
        sessionConfig.setSocialServerUrl(Ralnevan.getInstance().getServerMode().getSocialServerUrl());
        sessionConfig.setBankServerUrl(Ralnevan.getInstance().getServerMode().getBankServerUrl());
        sessionConfig.setConsumerKey(consumerKey);
        sessionConfig.setConsumerSecret(consumerSecret);

        // appContext must already be set, because this reads system services from it.
        readDeviceId(appContext);

        // Runs on every configureServices call, so a restore re-initializes the error map with the
        // new context.
        ErrorMap.Init(appContext);

        // Starts with a fresh, empty cookie store and no user. Login callbacks fill in the user
        // later.
        session.update(createCredentials(), null, new BasicCookieStore());

        // A fixed session name and server version are passed to the analytics factory and session
        // on every run.
        final String sessionName = "Ralnevan";
        final String serverVersion = "US";

        EventReporterSessionFactory.TargetServer targetServer;
        // Only these three modes map to an analytics target. Any other mode throws here, after
        // sessionConfig and the session have already been replaced.
        if(ServerMode.SANDBOX == Ralnevan.getInstance().getServerMode()) {
            targetServer = EventReporterSessionFactory.TargetServer.sandbox;
        } else if(ServerMode.STAGING == Ralnevan.getInstance().getServerMode()) {
            targetServer = EventReporterSessionFactory.TargetServer.staging;
        } else if(ServerMode.PRODUCTION == Ralnevan.getInstance().getServerMode()) {
            targetServer = EventReporterSessionFactory.TargetServer.production;
        } else {
            throw new InvalidParameterException(__private.getResourceId("invalid_server_mode"));
        }

        // The SDK version is read from resources through appContext, so it depends on the context
        // set before this call.
        eventReporterFactory = new EventReporterSessionFactory(targetServer, serverVersion, gameId, gameVersion, Ralnevan.getInstance().getSDKVersion(), appContext);

        // Replaces any earlier reporter session. getSocialSession passes a session id only when it
        // first builds the authenticator, so a later replacement here does not reach an
        // authenticator that already exists.
        eventReporterSession = eventReporterFactory.createSession(sessionName);

        // This needs eventReporterFactory, which was set just above. createAnalyticsActivity
        // throws while it is null.
        analyticsActivity = Ralnevan.getInstance().newAnalyticsActivity("Game");

        // The analytics activity starts here, during setup. Later lifecycle forwarding calls
        // onStart, onPause, onResume or onStop on this same object.
        analyticsActivity.onStart();

        // A failed boot event is logged, not thrown, so setup still completes.
        try {
            eventReporterSession.report(new AnalyticsEvent("ralnevanBoot"));
        } catch (IEventReporter.EventReportException e) {
            Logger.error(TAG, e.getMessage());
        }

    }

    /**
     * This reads back the values startSession saved, with the given context as appContext, which
     * configureServices uses.
     */
    public static void restoreInitParams(Context context) throws InvalidParameterException, IEventReporter.EventReportException {
        // The context is stored before preferences are read. configureServices and its device-id
        // lookup then use it, even though the restore may still throw below.
        appContext = context;
        SharedPreferences prefs = context.getSharedPreferences("initParams", Context.MODE_PRIVATE);
        // -1 marks a missing mode. The stored ordinal indexes ServerMode.values() directly.
        int ordinalServerMode = prefs.getInt("serverMode", -1);
        String gameId = prefs.getString("appKey", null);
        String gameVersion = prefs.getString("appVersion", null);
        String consumerKey = prefs.getString("socialConsumerKey", null);
        String consumerSecret = prefs.getString("socialConsumerSecret", null);
        // Any one missing value rejects the whole restore with a bare InvalidParameterException,
        // and nothing is configured.
        if(ordinalServerMode != -1 && gameId != null && gameVersion != null && consumerKey != null && consumerSecret != null) {
             // values()[ordinal] has no range check. If ServerMode has three constants (indices 0
             // to 2), a stored 3 throws ArrayIndexOutOfBoundsException.
             configureServices(ServerMode.values()[ordinalServerMode], gameId, gameVersion, consumerKey, consumerSecret);
        } else {
            throw new InvalidParameterException();
        }
    }

    /**
     * Runs the one-time setup. It saves the init parameters, configures services, reports a setup
     * event and tries to resume a saved login. It then shows a development alert, installs the
     * factories and dialog provider, registers for push and initializes Facebook. Later calls
     * return at the flag check and do nothing.
     */
    public static void startSession(Context currentContext, ServerMode serverMode,
                                    String gameId, String gameVersion, String consumerKey,
                                    String consumerSecret, IMarketBillingServiceFactory billingServiceFactory, NetworkHandlerFactory networkFactory)
            throws IEventReporter.EventReportException, InvalidParameterException {

        // The flag flips before any setup work runs, so only the first call configures the SDK.
        // Every later call returns at once and ignores its arguments. If a step below throws, the
        // flag stays true and isInitialized() still reports true.
        if (!initialized.compareAndSet(false, true))
        {
            return;
        }



        // appContext must be set before configureServices, which reads the device id, the error
        // map and resources through it.
        appContext = currentContext;
        Context context = currentContext.getApplicationContext();

        // Uses the same preferences file and keys that restoreInitParams reads. Renaming a key
        // means changing it in both methods.
        SharedPreferences prefs = context.getSharedPreferences("initParams", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();

        // The server mode is stored as its ordinal. Reordering or inserting ServerMode constants
        // changes what a stored value means when restoreInitParams reads it back.
        edit.putInt("serverMode", serverMode.ordinal());
        edit.putString("appKey", gameId);
        edit.putString("appVersion", gameVersion);
        edit.putString("socialConsumerKey", consumerKey);
        edit.putString("socialConsumerSecret", consumerSecret);

        // commit() writes synchronously, so the saved values exist before configureServices runs
        // and before anything can call restoreInitParams.
        edit.commit();

        // The billing verifier is created once per process, on the first start. restoreInitParams
        // does not recreate it.
        billingService = new PurchaseVerifier();

        // configureServices must run before the reporter, the authenticator and the server-mode
        // check below, because each of them reads what it sets.
        configureServices(serverMode, gameId, gameVersion, consumerKey, consumerSecret);

        try {
            // Reported through the reporter session that configureServices just created, after its
            // boot event.
            getEventReporter().report(new AnalyticsEvent("InitialSetupSession"));
        } catch (IEventReporter.EventReportException e) {
            Logger.info(TAG, e.getMessage(), e);
        }

        // The result is ignored here. Session state, analytics user, receipts, messages and
        // device-token work all happen in the callbacks that getSocialSession registers.
        loginWithExistingSession(new SessionAuthenticator.AuthCallback() {
            @Override
            public void onComplete(SessionData sessionData, Credentials credentials, CookieStore cookieStore) {}

            public void onError(com.ralnevan.global.android.lang.Error error) {}

            public void onCancel() {}
        });

        // The alert appears only outside production and only when initialize() supplied an
        // activity. runOnUiThread lets this work when startSession is called off the UI thread.
        if(Ralnevan.getInstance().getServerMode() != ServerMode.PRODUCTION && currentActivity != null) {
            // Copied into a final local so the Runnable keeps this activity even if
            // currentActivity changes before the Runnable runs.
            final Activity activity = currentActivity;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ToastMaker.make(activity, __private.getResourceId("development_build")).show();
                }
            });

        }


        // This runs after loginWithExistingSession, which has already built the cached social
        // session with whatever networkFactory was set at that moment. A factory passed in here
        // affects only handlers created afterwards. A null factory resets to the default,
        // replacing any earlier setNetworkFactory call.
        if(billingServiceFactory != null) {
            __private.billingServiceFactory = billingServiceFactory;
        }
        if(networkFactory != null) {
            __private.networkFactory = networkFactory;
        } else {
            initNetworkFactory();
        }
        // Installs a new DialogFactory as the dialog provider on each first start. Nothing in this
        // class reads it back.
        DialogProviderHolder.setProvider(new DialogFactory());

        // register for push notifications
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            // Android API level 7 (ECLAIR_MR1) and below skip push registration with only an error
            // log.
            Logger.error("C2DMReceiver", "Android API Level needs to be 8 or higher for push notifications to work - disabeling");
        } else if (currentContext.getPackageManager().checkPermission("com.google.android.c2dm.permission.RECEIVE",
                currentContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            // Builds the legacy C2DM registration intent and targets it at the services framework
            // package. The manifest must grant the receive permission checked above.
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            registrationIntent.setPackage("com.google.android.gsf");
            // C2DM reads the "app" extra, a PendingIntent, to identify the registering package.
            // The wrapped Intent carries no data.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(currentContext, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", "push-sender@portal.example");
            // startService returns at once. Any registration result comes back asynchronously, not
            // to this method.
            currentContext.startService(registrationIntent);
            Logger.debug("C2DMReceiver", "Started registration intent");
        } else {
            Logger.error("C2DMReceiver", "Expected to have permission com.google.android.c2dm.permission.RECEIVE");
        }

        // The Facebook app id depends on the server mode, so configureServices must have set the
        // mode first.
        FacebookSession.init(currentContext, getFacebookAppId(), (String[]) null);
    }



        /**
         * Each listener added here gets onBackPressed() when a login completes, from the last
         * registration callback in getSocialSession.
         */
        public static void addLifeCycleListener(ActivityLifeCycleListener listener) {
            lifeCycleListeners.add(listener);
        }

        public static void removeLifeCycleListener(ActivityLifeCycleListener listener) {
            lifeCycleListeners.remove(listener);
        }

        /**
         * Background listeners get onLowMemory() on every focus change the authenticator reports.
         */
        public static void addBackgroundListener(ActivityLifeCycleListener listener) {
            backgroundListeners.add(listener);
        }

        public static void removeBackgroundListener(ActivityLifeCycleListener listener) {
            backgroundListeners.remove(listener);
        }
         
    /**
     * Internal do not use
     */
    public static void setAppContext(Context context) {
		// Replaces only the context. It does not rerun configureServices or reread the device id.
		appContext = context;
    }

	/**
	 * Requires both system services from the given context. If either getSystemService call
	 * returns null, the next line throws NullPointerException.
	 */
	public static void readDeviceId(Context context) {
		// read telephony ID, if present
		TelephonyManager  telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		// The local shadows the static field, so the writes below name __private.deviceId
		// explicitly.
		String deviceId = null;
		// The id comes from the telephony id if present, else the Wi-Fi MAC, else a fixed
		// constant. All devices that reach the fallback share the same id.
		if ((deviceId = telephonyManager.getDeviceId()) != null) {
			__private.deviceId = deviceId;       
		} else {

			// read wifi MAC id, if present
			WifiManager wifiManager = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String macAddress = null;
			if ((macAddress = wifiInfo.getMacAddress()) != null) {
				__private.deviceId = macAddress;
			} else {
				Logger.error(TAG, "device has no Telephony or Wifi id"); 
				__private.deviceId = "DEAD-BEEF"; 
			}
		}
    }


    /**
     * Builds new Credentials and sets only the consumer key and secret from sessionConfig. Before
     * configureServices, sessionConfig is null and this throws NullPointerException.
     */
    public static Credentials createCredentials() {
            
        Credentials creds = new Credentials();

        creds.setConsumerKey(sessionConfig.getConsumerKey());
        creds.setConsumerSecret(sessionConfig.getConsumerSecret());

        return creds;
    }

        /**
         * Replacing the factory after configureServices leaves eventReporterSession and
         * analyticsActivity built from the old factory.
         */
        public static void setEventReporterFactory(EventReporterSessionFactory factory) {
            eventReporterFactory = factory;
        }

        public static EventReporterSessionFactory getEventReporterFactory() {
            return eventReporterFactory;
        }

        /**
         * Returns the reporter session typed as IEventReporter. It is null before
         * configureServices.
         */
        public static IEventReporter getEventReporter() {
            return eventReporterSession;
        }

        /**
         * Asks the authenticator to resume a saved session and forwards the outcome to the
         * caller's callback. On success it first reports a returning-user event and logs the
         * nickname.
         */
        public static void loginWithExistingSession(final SessionAuthenticator.AuthCallback callback) {
        Logger.debug(TAG, "Attempting to login with existing session");

            try {
                // On the first use, getSocialSession builds the authenticator here. This is how
                // startSession first creates it.
                getSocialSession().resumeSession(new SessionAuthenticator.AuthCallback() {

                    @Override
                    public void onComplete(final SessionData data, final Credentials cred, CookieStore cookieStore) {
                        // data.user is dereferenced for this log, so a completion with a null user
                        // throws before the caller's callback runs.
                        Logger.debug(TAG, "User from existing session was " + data.user.getNickname());
                        try {
                            getEventReporter().report(new AnalyticsEvent("ReturningUserLoggedIn"));
                        } catch (IEventReporter.EventReportException e) {
                            Logger.error(TAG, e.getMessage());
                        }
                        callback.onComplete(data, cred, cookieStore);
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        Logger.error(TAG, "Failed to login with existing session - " + error.getDescription());
                        callback.onError(error);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
            } catch (InvalidConfigurationException e) {
                    Logger.error(TAG, "Error, no consumer key at - " + e);
                    // InvalidConfigurationException reaches the caller through onError with
                    // NO_CONSUMER_KEY instead of being thrown.
                    callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NO_CONSUMER_KEY, e));
            }
        }

    	/**
    	 * Only PRODUCTION uses the production id. Every other mode uses the staging id.
    	 */
    	public static String getFacebookAppId() {
		    if(Ralnevan.getInstance().getServerMode() == ServerMode.PRODUCTION){
			    return "YOUR_PRODUCTION_FACEBOOK_APP_ID";
		    }
		    // A null server mode, before configureServices, also falls through to the staging id.
		    return "YOUR_STAGING_FACEBOOK_APP_ID";
	    }

        /**
         * Installs an anonymous factory that builds an HttpNetworkHandler from its arguments. The
         * enum constructor calls this, and so does startSession when given no factory. Each call
         * replaces the current factory.
         */
        public static void initNetworkFactory() {
            networkFactory = new NetworkHandlerFactory() {

                @Override
                public NetworkHandler create(Credentials creds, CookieStore cookieStore, String eventSessionId,
                                            String endpoint, String gameId, String gameVersion, String sdkVersion) {
                    return new HttpNetworkHandler(creds, cookieStore, eventSessionId, endpoint, gameId, gameVersion, sdkVersion);
                }

            };
        }

        /**
         * Report failures are logged and swallowed. A null reporter session before
         * configureServices throws NullPointerException instead.
         */
        public static void reportEvent(String eventName) {
		try {
			eventReporterSession.reportEvent(eventName);
		} catch (IEventReporter.EventReportException ex) {
			Logger.info(TAG, "Event could not be recorded.", ex);
		}
		
    	}

        /**
         * Returns the URL that configureServices copied from the server mode into sessionConfig.
         */
        public static String getSocialServerUrl2() {
		return sessionConfig.getSocialServerUrl();
    	}

        public static String getBankServerUrl2() {
		return sessionConfig.getBankServerUrl(); 
    	}

        /**
         * Returns the version name that loadAppVersion copies from the package info into
         * sessionConfig.
         */
        public static String getNetworkServerUrl() {
            return sessionConfig.getVersionName();
        }

        public static SessionConfig getSessionConfig() {
            return sessionConfig;
        }

        public static String getString(int id)
            {

                    // With no context, this returns "" instead of throwing. Callers get an empty
                    // string for every resource.
                    if (appContext == null) {
                            Logger.error(TAG, "getString - context is null. Please call Ralnevan.initialize first");
                            return "";
                    }

                    // With a context set, an unknown id throws Resources.NotFoundException from
                    // Context.getString.
                    return appContext.getString(id);
            }

        /**
         * Ready means initialized, with a valid session that has a user. Any missing piece returns
         * false.
         */
        public static boolean isSessionReady() {
            if (!isInitialized()) return false;
            if (getSession() == null) return false;
            if (!getSession().isValid()) return false;
            if (getSession().getCurrentUser() == null) return false;
            return true;
    }

    /**
     * Returns the single final Session, which is never null.
     */
    public static Session getSession() {
		return session;
    }
    
    /**
     * Returns false with no context, no connectivity service, or no active network. Otherwise it
     * returns whether the active network is connected.
     */
    public static boolean hasNetworkConnection() {
		if (appContext == null) {
			Logger.error(TAG, "hasNetwork - context is null. Please call Ralnevan.initialize first");
         		return false; 
		}

		ConnectivityManager conman = (ConnectivityManager) appContext. 
			getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conman == null) {
         		return false; 
		}

		NetworkInfo networkInfo = conman.getActiveNetworkInfo();
		if (networkInfo == null) {
         		return false; 
		} else {
			return networkInfo.isConnected();
		}
    }
    
    /**
     * Throws until configureServices has created the reporter factory.
     */
    public static AnalyticsActivity createAnalyticsActivity(String activityName) {
		if (eventReporterFactory == null) {
			throw new RuntimeException("Ralnevan is not fully initialized.");
		} else {
			return new AnalyticsActivity(activityName, eventReporterFactory);
		}
    }

    /**
     * Throws NullPointerException before configureServices. After a restore, it returns the id of
     * the new reporter session.
     */
    public static String getEventSessionId() {
	    return eventReporterSession.getSessionId();
    }

        /**
         * Copies versionCode and versionName from the package info into sessionConfig, and logs an
         * unknown package. configureServices creates a new sessionConfig, so this must run after
         * the last configureServices call or the values are lost.
         */
        public static void loadAppVersion(Activity currentActivity)
        {                                                                     
                String ourPkgName = currentActivity.getPackageName();  
                Logger.debug(TAG, "calcAppVersion:Application's package name=" + ourPkgName);

                try
                {
                        PackageInfo packageInfo = currentActivity.getPackageManager().getPackageInfo(ourPkgName,PackageManager.GET_META_DATA);

                        sessionConfig.setVersionCode(packageInfo.versionCode);
                        sessionConfig.setVersionName(packageInfo.versionName);
                        Logger.debug(TAG, "calcAppVersion:Application version=" + packageInfo.versionCode);
                }
                catch(PackageManager.NameNotFoundException e)
                {           
                        Logger.info(TAG, "AppVersion error:" + ourPkgName, e);
                }   
        }

    public static Context getAppContext() {
		return appContext;
    }
    
    /**
     * Null until startSession creates the PurchaseVerifier.
     */
    public static NonceGenerator getBillingService() {
		return __private.billingService;
    }

	public static String getDeviceId2() {
		return __private.deviceId;
    	}

		/**
		 * Always throws RuntimeException, without reading its argument.
		 */
		public static void unsupportedOperation(boolean b) {
	        throw new RuntimeException("Not implemented");
		}


    /**
     * Each resource getter resolves a name through ResourceIds with appContext, so all of them
     * depend on a context being set. getResourceId and getStringResourceId both look up string
     * ids.
     */
    public static final int getResourceId(String name) {
        return ResourceIds.getStringId(appContext, name);
    }

    public static final int getDrawableResourceId(String name) {
        return ResourceIds.getDrawableId(appContext, name);
    }

    public static final int getLayoutResourceId(String name) {
        return ResourceIds.getLayoutId(appContext, name);
    }

    public static final int getStringResourceId(String name) {
        return ResourceIds.getStringId(appContext, name);
    }

    public static final int getStyleResourceId(String name) {
        return ResourceIds.getStyleId(appContext, name);
    }

    public static final int getViewResourceId(String name) {
        return ResourceIds.getViewId(appContext, name);
    }

    public static final int getColorResourceId(String name) {
        return ResourceIds.getColorId(appContext, name);
    }

            /**
             * Needs an event reporter session, so it fails before configureServices has run.
             */
            public static NetworkHandler createNetworkHandler(String cookies) {
                // The argument fills the factory's endpoint parameter. Credentials and cookie
                // store come from the shared session at the moment of the call.
                return networkFactory.create(getSession().getCredentials(), getSession().getCookieStore(),
                        eventReporterSession.getSessionId(), cookies, Ralnevan.getInstance().getAppKey(),
                        Ralnevan.getInstance().getAppVersion(), Ralnevan.getInstance().getSDKVersion());
            }

    public static NetworkHandler createDefaultNetworkHandler() {
            // Passes null as the endpoint argument.
            return createNetworkHandler(null);
        }

        public static NetworkHandlerFactory getNetworkFactory() {
            return networkFactory;
        }

        public static IMarketBillingServiceFactory getBillingServiceFactory() {
            return billingServiceFactory;
        }

        /**
         * Affects only handlers created after this call. An authenticator that is already built
         * got its factory when it was constructed.
         */
        public static void setNetworkFactory(NetworkHandlerFactory factory) {
            networkFactory = factory;
        }

    /**
     * Requests a logout with an empty callback, so the status and any error are dropped. The
     * shared session is not changed here.
     */
    public static void logout() {
        Service.executeLogout(new Service.IExecuteLogoutCallback() {
            @Override
            public void onComplete(SimpleAPIStatus simpleAPIStatus, com.ralnevan.global.android.lang.Error error) {

            }
        });
    }

    /**
     * After the init check, the authenticator performs the login. The wrapped callback fetches the
     * current user before the handler sees success. InvalidConfigurationException from
     * getSocialSession is thrown to the caller.
     */
    public static void loginWithUsernameAndPassword(final String username, final String password, final OnLoginResponseHandler handler) throws InvalidConfigurationException {
        // Before startSession, the error goes to the handler instead of being thrown.
        if (!initialized.get()) {
            handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        SessionAuthenticator socialSession = getSocialSession();
        AuthCallback aCb = wrapLoginHandler(handler);
        socialSession.login(username, password, aCb);
    }

    /**
     * Logs in with an externally issued access token through the authenticator's account login.
     * The social server URL and app key come from sessionConfig. The wrapper updates the shared
     * session on success. Errors, cancels and user-data errors pass through unchanged.
     */
    public static void loginWithAccessToken(final String accessToken, final String userId, final String consumerKey, final String consumerSecret, final SessionAuthenticator.RegistrationCallback registrationCallback) throws InvalidConfigurationException {
        if(!initialized.get()){
            registrationCallback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        SessionAuthenticator socialSession = getSocialSession();
        SessionAuthenticator.RegistrationCallback internalRegCallback = new SessionAuthenticator.RegistrationCallback() {

            @Override
            public void onComplete(SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                // The shared session is updated before the caller's callback runs, so the caller
                // already sees the new user and credentials.
                Ralnevan.__private.getSession().update(credentials, sessionData.user, cookieStore);
                registrationCallback.onComplete(sessionData, credentials, cookieStore);

            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                registrationCallback.onError(error);

            }

            @Override
            public void onCancel() {
                registrationCallback.onCancel();
            }

            @Override
            public void onUserDataError(com.ralnevan.global.android.lang.Error error, UserData userData) {
                registrationCallback.onUserDataError(error, userData);
            }

        };

        // This account is built from the user id, the access token and the consumer secret. The
        // consumer key is passed separately below.
        SocialAccount account = new SocialAccount(userId, accessToken, consumerSecret);
        // The consumer key passed here is the caller's argument, not the one stored in
        // sessionConfig.
        socialSession.loginWithAccount(account, consumerKey, sessionConfig.getSocialServerUrl(), sessionConfig.getAppKey(), internalRegCallback);

    }

    /**
     * Adapts the handler-based login to a single status callback. Success carries a null error,
     * cancel becomes LOGINREG_LOGIN_CANCELLED, and a configuration exception becomes INVALID_DATA.
     */
    public static void loginWithUsernameAndPasswordCallback(String username, String password, final ILoginWithUsernameAndPasswordCallback callback) {
        OnLoginResponseHandler onLoginResponseHandler = new OnLoginResponseHandler() {

            @Override public void onCancel() {
                Logger.debug(TAG, "loginWithUsernameAndPassword: onCancel");
                callback.onLoginResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
            }

            @Override public void onComplete(User user) {
                Logger.debug(TAG, "loginWithUsernameAndPassword: onComplete");
                callback.onLoginResult(SimpleAPIStatus.success, null);
            }

            @Override public void onError(com.ralnevan.global.android.lang.Error error) {
                Logger.info(TAG, "loginWithUsernameAndPassword: onError", error);
                callback.onLoginResult(SimpleAPIStatus.error, error);
            }            
        };
        try {
            // The not-initialized error reaches the callback through onError above, as an error
            // status with RALNEVAN_NOT_INITIALIZED.
            loginWithUsernameAndPassword(username, password, onLoginResponseHandler);
        } catch (InvalidConfigurationException e) {
            e.printStackTrace();
            callback.onLoginResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA));
        }
    }
    
    @PrivateAPI public static interface ILoginWithUsernameAndPasswordCallback {
        public void onLoginResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Builds an MBUUser from the arguments and registers it through the authenticator. Success
     * reports a null error and does not fetch the user.
     */
    public static void registerUser(final String username, final String password, final String email, final int receiveEmail, final SimpleResultCallback callback) {
        MBUUser mbuUser = new MBUUser();

        mbuUser.setUsername(username);
        mbuUser.setPassword(password);
        mbuUser.setEmail(email);
        // Any nonzero value means the user opts in to email.
        mbuUser.setReceiveEmail(receiveEmail != 0);

        try {
            SessionAuthenticator socialSession = getSocialSession();
            AuthCallback aCb = new SessionAuthenticator.AuthCallback() {
                @Override
                public void onCancel() {
                    callback.onResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.LOGINREG_REGISTRATION_CANCELLED));
                }

                @Override
                public void onError(com.ralnevan.global.android.lang.Error error) {
                    callback.onResult(SimpleAPIStatus.error, error);
                }

                @Override
                public void onComplete(SessionData data, Credentials cred, CookieStore cookieStore) {
                    callback.onResult(SimpleAPIStatus.success, null);
                }
            };

            socialSession.register(mbuUser, aCb);
        } catch (InvalidConfigurationException e) {
            e.printStackTrace();
            callback.onResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA));
        }
    }

    /**
     * Maps the reset outcome onto the status callback. InvalidConfigurationException from
     * getSocialSession becomes INVALID_DATA.
     */
    public static void requestPasswordReset(String email, final IForgotPasswordForEmailCallback callback) {
        try {
            getSocialSession().requestPasswordReset(email, new SessionAuthenticator.PasswordResetCallback() {

                @Override
                public void onError(com.ralnevan.global.android.lang.Error error) {
                    callback.onPasswordResetResult(SimpleAPIStatus.error, error);
                }

                @Override
                public void onComplete() {
                    callback.onPasswordResetResult(SimpleAPIStatus.success, null);
                }
            });
        } catch (InvalidConfigurationException e) {
            e.printStackTrace();
            callback.onPasswordResetResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA));
        }
    }

    @PrivateAPI public interface IForgotPasswordForEmailCallback {
        public void onPasswordResetResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Runs the Facebook login and maps each outcome to a RalnevanFacebookLoginStatus. Success
     * passes the user from the session data, not one fetched through People, and never a data
     * list.
     */
    public static void loginWithFacebook(final ILoginToRalnevanWithFacebookCallback callback) {
        FacebookSession.login(new SessionAuthenticator.RegistrationCallback() {

            @Override
            public void onComplete(SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                callback.onFacebookLoginResult(RalnevanFacebookLoginStatus.success, null, null, sessionData.user);
            }

            @Override
            public void onCancel() {
                callback.onFacebookLoginResult(RalnevanFacebookLoginStatus.cancelled, new com.ralnevan.global.android.lang.Error(ErrorMap.LOGINREG_LOGIN_CANCELLED), null, null);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onFacebookLoginResult(RalnevanFacebookLoginStatus.error, error, null, null);
            }

            @Override
            public void onUserDataError(com.ralnevan.global.android.lang.Error error, UserData userData) {
                // The server's user-data list is passed on only for codes 106 and 117. Every other
                // code gives a plain error with a null list.
                if (error.getCode() == 106) {
                    callback.onFacebookLoginResult(RalnevanFacebookLoginStatus.takenEmailAddress, error, userData.getDataStringArray(), null);
                    return;
                }

                if (error.getCode() == 117) {
                    callback.onFacebookLoginResult(RalnevanFacebookLoginStatus.newEmailAddress, error, userData.getDataStringArray(), null);
                } else {
                    callback.onFacebookLoginResult(RalnevanFacebookLoginStatus.error, error, null, null);
                }
            }
        });
    }

    @PrivateAPI public interface ILoginToRalnevanWithFacebookCallback {
        public void onFacebookLoginResult(RalnevanFacebookLoginStatus status, com.ralnevan.global.android.lang.Error error, List<String> dataList, User loggedInUser);
    }

    /**
     * Outcome values for loginWithFacebook. newEmailAddress and takenEmailAddress come only from
     * the user-data error path.
     */
    public static enum RalnevanFacebookLoginStatus {
        success,
        error,
        newEmailAddress,
        takenEmailAddress,
        cancelled
    }

    /**
     * Any nonzero receiveEmail opts in, as in registerUser. Success passes the handler's user, and
     * cancel maps to LOGINREG_REGISTRATION_CANCELLED.
     */
    public static void registerWithFacebook(String email, int receiveEmail, final IRegisterUserWithFacebookCallback callback) {
        FacebookSession.register(email, receiveEmail != 0, new OnLoginResponseHandler() {

            public void onComplete(User user) {
               callback.onFacebookRegisterResult(SimpleAPIStatus.success, null, user);

            }

            public void onCancel() {
                callback.onFacebookRegisterResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.LOGINREG_REGISTRATION_CANCELLED), null);
            }

            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onFacebookRegisterResult(SimpleAPIStatus.error, error, null);
            }

        });
    }

    @PrivateAPI public interface IRegisterUserWithFacebookCallback {
        public void onFacebookRegisterResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User user);
    }

    /**
     * The validator's two completion forms decide the result. The no-argument form means the tag
     * is available. The collection form reports LOGINREG_NAME_TAKEN with the tags it carries. A
     * credentials configuration error is reported as RALNEVAN_NOT_INITIALIZED.
     */
    public static void checkGamertagAvailable(String gamerTag, final ITestRemoteGamernameCallback callback) {
        try {
            getSocialSession().validateGamerTag(gamerTag, new OnValidateGamerTagResponseHandler(){

                @Override public void onComplete() {
                    callback.onGamertagCheckResult(SimpleAPIStatus.success, null, null);

                }

                @Override public void onComplete(Collection<String> gamerTags) {
                    // The collection is copied into a new ArrayList so the callback gets a List.
                    callback.onGamertagCheckResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.LOGINREG_NAME_TAKEN), new ArrayList<String>(gamerTags));

                }

                @Override public void onError(com.ralnevan.global.android.lang.Error error) {
                    callback.onGamertagCheckResult(SimpleAPIStatus.error, error, null);

                }});
        } catch (InvalidConfigurationException e) {
            e.printStackTrace();
            callback.onGamertagCheckResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA), null);
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            callback.onGamertagCheckResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
        }
    }

    @PrivateAPI public interface ITestRemoteGamernameCallback {
        public void onGamertagCheckResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> gamerTags);
    }

    /**
     * Uses the same exception mapping as checkGamertagAvailable. The email validator has a single
     * completion form, which reports success.
     */
    public static void checkEmailAvailable(String email, final ITestRemoteEmailAddressCallback callback) {
        try {
            getSocialSession().validateEmail(email, new OnValidateEmailResponseHandler(){

                @Override public void onComplete() {
                    callback.onEmailCheckResult(SimpleAPIStatus.success, null);

                }

                @Override public void onError(com.ralnevan.global.android.lang.Error error) {
                    callback.onEmailCheckResult(SimpleAPIStatus.error, error);

                }});
        } catch (InvalidConfigurationException e) {
            e.printStackTrace();
            callback.onEmailCheckResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA));
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            callback.onEmailCheckResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    @PrivateAPI public interface ITestRemoteEmailAddressCallback {
        public void onEmailCheckResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Links through the Facebook session and reports only status and error. This method makes no
     * init check.
     */
    public static void linkFacebookAccount(final ILinkCurrentUserToCurrentFacebookAccountCallback callback) {
        FacebookSession.linkAccount(new OnLinkUserResponseHandler() {

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onLinkResult(SimpleAPIStatus.error, error);
            }

            @Override public void onComplete() {
                callback.onLinkResult(SimpleAPIStatus.success, null);
            }});
    }

    @PrivateAPI public interface ILinkCurrentUserToCurrentFacebookAccountCallback {
        public void onLinkResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Status-and-error result used by registerUser. Success passes a null error.
     */
    public interface SimpleResultCallback {
        public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Opens the login UI with an empty metrics map, so the registration URL gets no query string.
     */
    public static void openLoginDialog(Activity activity, final OnLoginResponseHandler handler) {
        showLoginDialog(activity, new HashMap<String, String>(), handler);
    }

    /**
     * Tries to resume the saved session first and opens the web registration page only if that
     * resume cancels or fails. The page's result comes back as a local broadcast matched by a
     * per-launch UUID. Success fetches the current user, an error becomes a ServerError, and a
     * dismiss becomes onCancel.
     */
    public static void showLoginDialog(final Activity activity, final HashMap<String, String> metrics, final OnLoginResponseHandler handler) {
        if (!isInitialized()) {
            // This error path returns before loginInFlight is touched, so no flag needs resetting.
            handler.onError(CommonAPIBase.__private.createInvalidSessionError());
            return;
        }

        // Only one login flow may run at a time. Every path below that ends the flow must reset
        // this flag, or every later call fails with LOGINREG_ALREADY_IN_FLIGHT. After the web UI
        // launches, only the matching broadcast resets it.
        if (!loginInFlight.compareAndSet(false, true)) {
            handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
            return;
        }

        // Used only when the resume succeeds. The web-page success path calls fetchCurrentUser
        // directly.
        final AuthCallback wrapped = wrapLoginHandler(handler);

        // The saved session is tried first, without UI. A success skips the login page. A cancel
        // or an error both fall back to the registration web page.
        loginWithExistingSession(new AuthCallback() {
            public void onCancel() {
                Logger.debug(TAG, "tryReestablishSession calls cancel. ignoring opening login activity");

               // Checked before the UI flag is taken. An offline device gets NETWORK_UNAVAILABLE
               // and leaves uiActivityShowing untouched.
               if (!hasNetworkConnection()) {
                  // no network, raise error
                   loginInFlight.set(false);
                  handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
                  return;
               }

               // If another web UI holds the flag, the login flow ends here and releases
               // loginInFlight before reporting the error.
               if (!uiActivityShowing.compareAndSet(false, true)) {
                  loginInFlight.set(false);
                  handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
                  return;
               }

               // 1. Prepare to receive the results
               final IntentFilter filter = new IntentFilter();
               // The filter matches only the web view shard's result action. Broadcasts with other
               // actions never reach this receiver.
               filter.addAction(RalnevanWebViewActivityShard.getResultAction());
               // This UUID goes to launch() below and comes back in the result broadcast, which
               // ties the result to this request.
               final String responseId = UUID.randomUUID().toString();
               final BroadcastReceiver receiver = new BroadcastReceiver() {

                   @SuppressWarnings("synthetic-access")
                  @Override
                  public void onReceive(Context context, Intent intent) {
                     // The result uses two extras, responseId and array, and the web view must
                     // send both under these names.
                     String receivedResponseId = intent.getStringExtra("responseId");
                     // Only the broadcast carrying this launch's UUID is handled. Results from
                     // other launches, or stale ones, fall through and leave this receiver
                     // registered.
                     if (receivedResponseId == null || !receivedResponseId.equals(responseId)) {
                        return;
                     }

                     Logger.verbose(TAG, "Received broadcast result.");

                     ArrayList<String> params = intent.getStringArrayListExtra("array");

                     // The in-flight flag is cleared before the handler runs, so a handler may
                     // start a new login from inside its callback.
                     loginInFlight.set(false);

                     // params[0] is a DismissableAPIStatus ordinal. A null or empty list counts as
                     // dismiss. A non-numeric value throws NumberFormatException, and an ordinal
                     // past the enum's end throws ArrayIndexOutOfBoundsException.
                     int dismissValue = params != null && params.size() > 0 ? Integer.parseInt(params.get(0)) : -1;
                     // For example, params ["2"] selects DismissableAPIStatus.values()[2]. An
                     // explicit "-1" selects dismiss without indexing the array, the same as an
                     // empty list.
                     DismissableAPIStatus status = dismissValue != -1 ? DismissableAPIStatus.values()[dismissValue] : DismissableAPIStatus.dismiss;
                     switch (status) {
                     case success:
                        Logger.verbose(TAG, "Success!");
                        // A success from the web page carries no user. fetchCurrentUser gets it
                        // through People.getCurrentUser and reports that to the handler.
                        fetchCurrentUser(handler);
                        break;
                     case error:
                        // params[1] holds the server error code and params[2] its description.
                        // Each is read only if the list is long enough; a missing code is -1.
                        final String errCode = params != null && params.size() > 1 ? params.get(1) : "-1";
                         final String errMsg = params != null && params.size() > 2 ? params.get(2)  : "(none given)";
                        Logger.verbose(TAG, "Failure!");
                        Logger.verbose(TAG, "   Error code: " + errCode);
                        Logger.verbose(TAG, "   Error desc: " + errMsg);

                        // Integer.parseInt needs a plain decimal code. The "-1" default parses to
                        // -1, and a sent "403" parses to 403.
                        int errCodeInt = Integer.parseInt(errCode);

                        // The handler gets a ServerError with the parsed code and the description.
                        // For example, a list of only two items gives that code with "(none
                        // given)".
                        handler.onError(new ServerError(errCodeInt, errMsg));
                        break;
                     case dismiss:
                        Logger.verbose(TAG, "Dismiss!");
                        // A dismiss ends with onCancel and no error object.
                        handler.onCancel();
                        break;
                     default:
                        // No-op
                     }

                     // The UI flag is cleared only after the handler returns, so a handler that
                     // opens another web UI from its callback gets UI_ACTIVITY_ALREADY_SHOWING.
                     uiActivityShowing.set(false);

                     // The receiver is removed using the receiving context, though it was
                     // registered with getAppContext(). LocalBroadcastManager.getInstance returns
                     // one shared instance, so both calls reach the same manager.
                     LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                  }

               };

               // 2. Listen for results
               LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver, filter);

               // 3. Present the UI
               HashMap<String, RalnevanWebView.Page> pages = new HashMap<String, RalnevanWebView.Page>();
               StringBuilder queryString = new StringBuilder();
               if (metrics != null) {
                  for (String key : metrics.keySet()) {
                     // The first key gets "?" and the rest get "&". Keys and values are appended
                     // as given. For example, {a=1, b=2} gives "registration.html?a=1&b=2", in
                     // HashMap iteration order.
                     queryString.append(queryString.length() == 0 ? "?" : "&");
                     queryString.append(key);
                     queryString.append("=");
                     queryString.append(metrics.get(key));
                  }
               }
               // The registration page URL is built through WebviewUrlBuilder with the metrics
               // query appended. The other two pages use fixed URL templates with a %1$s
               // placeholder.
               pages.put("ralnevan", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("registration.html" + queryString), true));
               pages.put("TermsOfService", new RalnevanWebView.Page("http://app.portal.example/terms?%1$s", false));
               pages.put("Privacy", new RalnevanWebView.Page("http://app.portal.example/privacy?%1$s", false));
               // launch returns without waiting. The result arrives later through the receiver
               // registered above, tagged with responseId.
               RalnevanWebViewActivity.launch(activity, "ralnevan", pages, RalnevanWebViewActivityShard.PresentationStyle.FullScreen, responseId);
            }

            public void onComplete(SessionData data, Credentials cred, CookieStore cookieStore) {
                Logger.debug(TAG, "OpenLoginDialog success");
                // This flow ends without any UI, so only loginInFlight is cleared.
                // uiActivityShowing was never taken on this path.
                loginInFlight.set(false);
                // The wrapped callback fetches the current user before the caller's handler sees
                // success.
                wrapped.onComplete(data, cred, cookieStore);
            }

            // This is the same fallback as onCancel: a failed resume also opens the login page,
            // after the same network and UI checks.
            public void onError(com.ralnevan.global.android.lang.Error error) {
               Logger.info(TAG, "tryReestablishSession reports error. Ignoring and opening login activity", error);

               if (!hasNetworkConnection()) {
                  // no network, raise error
                   loginInFlight.set(false);
                  handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
                  return;
               }

               if (!uiActivityShowing.compareAndSet(false, true)) {
                  loginInFlight.set(false);
                  handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
                  return;
               }

               // 1. Prepare to receive the results
               final IntentFilter filter = new IntentFilter();
               filter.addAction(RalnevanWebViewActivityShard.getResultAction());
               final String responseId = UUID.randomUUID().toString();
               // The code matches the receiver in onCancel line for line. Any change to the result
               // protocol has to be made in both copies.
               final BroadcastReceiver receiver = new BroadcastReceiver() {

                   @SuppressWarnings("synthetic-access")
                  @Override
                  public void onReceive(Context context, Intent intent) {
                     String receivedResponseId = intent.getStringExtra("responseId");
                     if (receivedResponseId == null || !receivedResponseId.equals(responseId)) {
                        return;
                     }

                     Logger.verbose(TAG, "Received broadcast result.");

                     ArrayList<String> params = intent.getStringArrayListExtra("array");

                     loginInFlight.set(false);

                     int dismissValue = params != null && params.size() > 0 ? Integer.parseInt(params.get(0)) : -1;
                     DismissableAPIStatus status = dismissValue != -1 ? DismissableAPIStatus.values()[dismissValue] : DismissableAPIStatus.dismiss;
                     switch (status) {
                     case success:
                        Logger.verbose(TAG, "Success!");
                        fetchCurrentUser(handler);
                        break;
                     case error:
                        final String errCode = params != null && params.size() > 1 ? params.get(1) : "-1";
                         final String errMsg = params != null && params.size() > 2 ? params.get(2)  : "(none given)";
                        Logger.verbose(TAG, "Failure!");
                        Logger.verbose(TAG, "   Error code: " + errCode);
                        Logger.verbose(TAG, "   Error desc: " + errMsg);

                        int errCodeInt = Integer.parseInt(errCode);

                        handler.onError(new ServerError(errCodeInt, errMsg));
                        break;
                     case dismiss:
                        Logger.verbose(TAG, "Dismiss!");
                        handler.onCancel();
                        break;
                     default:
                        // No-op
                     }

                     uiActivityShowing.set(false);

                     LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                  }

               };

               // 2. Listen for results
               LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver, filter);

               // 3. Present the UI
               HashMap<String, RalnevanWebView.Page> pages = new HashMap<String, RalnevanWebView.Page>();
               StringBuilder queryString = new StringBuilder();
               if (metrics != null) {
                  for (String key : metrics.keySet()) {
                     queryString.append(queryString.length() == 0 ? "?" : "&");
                     queryString.append(key);
                     queryString.append("=");
                     queryString.append(metrics.get(key));
                  }
               }
               // The pages and query string are built the same way as in onCancel.
               pages.put("ralnevan", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("registration.html" + queryString), true));
               pages.put("TermsOfService", new RalnevanWebView.Page("http://app.portal.example/terms?%1$s", false));
               pages.put("Privacy", new RalnevanWebView.Page("http://app.portal.example/privacy?%1$s", false));
               RalnevanWebViewActivity.launch(activity, "ralnevan", pages, RalnevanWebViewActivityShard.PresentationStyle.FullScreen, responseId);
            }
        });
    }

    /**
     * Passes the token to Auth and returns the nonce on success. This method makes no init or
     * session check.
     */
    public static void authorizeToken(String token, final IAuthorizeTokenCallback callback) {
        Auth.authorizeToken(token, new OnAuthorizeTokenResponseHandler() {

            public void onError(com.ralnevan.global.android.lang.Error error) {
               callback.onAuthorizeTokenResult(SimpleAPIStatus.error, error, null);
            }

            public void onComplete(String nonce) {
               callback.onAuthorizeTokenResult(SimpleAPIStatus.success, null, nonce);
            }
         });
    }

    @PrivateAPI public interface IAuthorizeTokenCallback {
        public void onAuthorizeTokenResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String nonce);
    }

    /**
     * Adapts an OnLoginResponseHandler to an AuthCallback. Cancel and error pass straight through,
     * with a log line each.
     */
    private static SessionAuthenticator.AuthCallback wrapLoginHandler(final OnLoginResponseHandler handler) {
        return new SessionAuthenticator.AuthCallback() {
            @Override
            public void onCancel() {
                Logger.debug(TAG, "InternalOnLoginResponseHandler: onCancel");
                handler.onCancel();
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                Logger.info(TAG, "InternalOnLoginResponseHandler: error: ", error);
                handler.onError(error);
            }

            // The session's own user is not passed on. The handler gets the user
            // People.getCurrentUser returns, or that call's error.
            @Override
            public void onComplete(SessionData data, Credentials cred, CookieStore cookieStore) {
                Logger.debug(TAG, "InternalOnLoginResponseHandler: onComplete");
                fetchCurrentUser(handler);
            }
        };
    }

    /**
     * Asks People for the current user and reports through the handler. Both the wrapped login
     * callback and the web-page success path use it.
     */
    private static void fetchCurrentUser(final OnLoginResponseHandler handler) {
        People.getCurrentUser(new People.IGetCurrentUserCallback() {

            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User user) {
                // Any status other than error counts as success.
                if (status == SimpleAPIStatus.error) {
                    handler.onError(error);
                } else {
                    handler.onComplete(user);
                }
            }
        });
    }

            /**
             * Fetches queued server messages with a default network handler, turns known keys into
             * system or CPI messages, and enqueues each with the current activity. The
             * system-message callback in getSocialSession calls it after a login completes.
             */
            static void fetchPendingMessages() {
                MessageFetcher.fetchMessages(createDefaultNetworkHandler(), getSocialServerUrl2(), Ralnevan.getInstance().getAppKey(), new MessageFetcher.Callback() {
                    @Override
                    public void onResult(SimpleAPIStatus status, JSONArray messages) {
                        // A failed fetch is dropped silently. Nothing retries it here.
                        if (status != SimpleAPIStatus.success)
                            return;

                        // This dedups CPI offers by id within one fetch only, because the set is
                        // rebuilt per response. Redeem messages are never deduped.
                        Set<Object> offers = new HashSet<Object>();

                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.optJSONObject(i);
                            if (message == null)
                                continue;

                            String key = message.optString("key");
                            JSONObject data = message.optJSONObject("data");
                            QueuedMessage msg = null;

                            // Entries with no data object, or with a key not listed here, produce
                            // no message and are logged at debug level.
                            if (data != null && key != null) {
                                if (key.equals("com.plusplus.system_message")) {
                                    msg = SystemMessage.fromJSON(data);
                                } else if (key.equals("com.ralnevan.cpi.offer")) {
                                    CpiMessage cpiOffer = CpiMessage.fromJSON(data);

                                    // For example, two offers with the same id in one response
                                    // enqueue only the first. That same id in a later fetch is
                                    // enqueued again.
                                    if (offers.contains(cpiOffer.getId())) {
                                        Logger.info(TAG, "Skipped CPI message. Already seen:" + data.toString());
                                    } else {
                                        offers.add(cpiOffer.getId());
                                        msg = cpiOffer;
                                    }
                                } else if (key.equals("com.ralnevan.cpi.redeem")) {
                                    // Redeem messages are parsed with the same CpiMessage parser
                                    // as offers.
                                    msg = CpiMessage.fromJSON(data);
                                }
                            }

                            if (msg != null) {
                                try {
                                    // Messages go to the MessageQueueController singleton together
                                    // with currentActivity, which is null if initialize was never
                                    // called.
                                    MessageQueueController.getInstance().enqueue(__private.currentActivity, msg);
                                } catch (InterruptedException e) {
                                    Logger.info(TAG, "Interrupted", e);
                                    // Thread.interrupted() clears the thread's interrupt status,
                                    // and the loop goes on to the next message.
                                    Thread.interrupted();
                                }
                            } else {
                                Logger.debug(TAG, "No message enqueue for update" + message.toString());
                            }
                        }
                    }
                });
            }

        /**
         * Asks the factory's request queue to resend failed analytics requests and logs a failure.
         * The receipt callback in getSocialSession calls it after each completed login. Before
         * configureServices the factory is null and this throws NullPointerException.
         */
        static void retryFailedEvents() {
            Logger.info(TAG, "Retrying previously failed requests");
            try {
                eventReporterFactory.getRequestQueue().retryFailedRequests();
            } catch (IEventReporter.EventReportException e) {
                Logger.info(TAG, "Exception while retrying failed requests", e);
            }
        }


        /**
         * Built once and never reset in this code. Its constructor arguments come from the first
         * call, even after restoreInitParams reconfigures services.
         */
        private static SessionAuthenticator socialSession = null;

    /**
     * synchronized with lazy creation, so the authenticator is built once. It keeps the
     * credentials, network factory, event session id and device id current at first use. It reads
     * eventReporterSession, so it must not be called before configureServices has run.
     */
    public static synchronized SessionAuthenticator getSocialSession() throws InvalidConfigurationException {
        // The null check and the creation both run inside the synchronized method, so concurrent
        // first calls build a single authenticator.
        if (socialSession == null) {
            Ralnevan instance = Ralnevan.getInstance();

            // The authenticator gets six completion callbacks, each with one job: session update,
            // analytics user, receipts and retries, messages, device token, and listener
            // notification. All of their error and cancel methods are empty.
            List<AuthCallback> regCallbacks = new ArrayList<AuthCallback>();

            regCallbacks.add(new AuthCallback() {
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error) {
                }

                @Override
                public void onComplete(SessionData data, Credentials cred, CookieStore cookieStore) {
                    // isInitialized turns true when startSession begins, so a resume started from
                    // inside startSession already passes this check.
                    if (Ralnevan.isInitialized()) {
                        // The session stores a clone rather than the Credentials instance the
                        // authenticator passed in. If the SDK is not initialized, the result is
                        // only logged.
                        session.update((Credentials) cred.clone(), data.user, cookieStore);
                    } else {
                        Logger.error(TAG, Ralnevan.__private.getString(Ralnevan.__private.getResourceId("cannot_insert_cred_and_user_data")));

                    }
                }

                @Override
                public void onCancel() {
                }
            });

            regCallbacks.add(new AuthCallback() {

                @Override
                public void onComplete(SessionData data, Credentials cred, CookieStore cookieStore) {
                    // A completion with no user skips the analytics user update.
                    if (data.user != null) {
                        // The user id must be a decimal string. Otherwise parseLong throws
                        // NumberFormatException out of this callback.
                        long userId = Long.parseLong(data.user.getId());
                        // For example, a user id of "1234" becomes 1234L and is set together with
                        // the user's nickname.
                        eventReporterFactory.setUser(userId,
                                data.user.getNickname());
                    }
                }

                @Override
                public void onError(com.ralnevan.global.android.lang.Error error) {
                }

                @Override
                public void onCancel() {
                }
            });

            regCallbacks.add(new AuthCallback() {

                @Override
                public void onComplete(SessionData data, Credentials cred,
                              CookieStore cookieStore) {
                    // The orphaned-receipt check needs an activity and is skipped when none was
                    // given. Failed analytics requests are retried either way.
                    if (__private.currentActivity != null) {
                        // check for orphaned receipts
                        CreditPurchaseCoordinator pCoord = new CreditPurchaseCoordinator(__private.currentActivity,
                                new GoogleResponseHandler(), BankAnalyticsProvider.getInstance().getAnalytics(true, true),null);
                        // A new coordinator is built on each completion and used only for this
                        // check.
                        pCoord.checkOrphanedReceipt();
                    }

                    __private.retryFailedEvents();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(com.ralnevan.global.android.lang.Error error) {
                }
            });

            regCallbacks.add(new AuthCallback() {
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onComplete(SessionData sessionData,
                              Credentials credentials, CookieStore cookieStore) {
                    try {
                        // sessionData.systemMessages must not be null, or this loop throws
                        // NullPointerException.
                        for (SystemMessage message : sessionData.systemMessages) {
                            MessageQueueController.getInstance().enqueue(
                                    currentActivity, message);
                        }
                    } catch (InterruptedException e) {
                        // This restores the interrupt status and stops enqueuing the remaining
                        // system messages. Pending messages are still fetched.
                        Thread.currentThread().interrupt();
                    }
                    // Runs after the login response's own system messages have been handed to the
                    // queue.
                    fetchPendingMessages();
                }
            });

            regCallbacks.add(new AuthCallback() {
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onComplete(SessionData data, Credentials cred, CookieStore cookieStore) {
                        // Runs on every completed login and uses the appContext current at that
                        // time.
                        DeviceTokenRegistrar.registerDeviceToken(getAppContext());
                }
            });

            regCallbacks.add(new AuthCallback() {

                @Override
                public void onComplete(SessionData data, Credentials cred,
                              CookieStore cookieStore) {
                    // Each listener added through addLifeCycleListener gets onBackPressed() when a
                    // login completes.
                    for (ActivityLifeCycleListener listener : __private.lifeCycleListeners) {
                        listener.onBackPressed();
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(com.ralnevan.global.android.lang.Error error) {
                }
            });

            // The focus callbacks go to the authenticator along with the completion callbacks
            // built above.
            List<FocusCallback> focusCallbacks = new ArrayList<FocusCallback>();
            focusCallbacks.add(new FocusCallback() {

                @Override
                public void onFocusChange() {
                    // Regaining focus refreshes the analytics session. Before configureServices,
                    // the factory is null and this only logs.
                    if (__private.eventReporterFactory != null) {
                        __private.eventReporterFactory.refreshSession();
                    } else {
                        Logger.error(TAG, "EventReporterSessionFactory is null");
                    }
                }
            });
            focusCallbacks.add(new FocusCallback() {
                @Override
                public void onFocusChange() {
                    // Each background listener gets onLowMemory() on every focus change.
                    for (ActivityLifeCycleListener lc : __private.backgroundListeners) {
                        lc.onLowMemory();
                    }
                }
            });
            // All constructor arguments are read now: the session's current credentials, the
            // network factory, the event session id, the device id and the server URL.
            // instance.serverMode is read directly, so a null mode throws NullPointerException
            // here.
            socialSession = new SessionAuthenticator(getAppContext(), __private.getSession().getCredentials(),
                    networkFactory, getEventSessionId(), getDeviceId2(), instance.serverMode.getSocialServerUrl(), instance.getAppKey(), instance.getAppVersion(), instance.getSDKVersion(), regCallbacks, focusCallbacks);
        }
        return socialSession;
    }
    }

}
