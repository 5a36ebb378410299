/*
 * Keeps the SDK usable after the process is recreated. On save it stores the server mode, app key,
 * app version, consumer credentials and version code in the instance state, with the strings
 * encrypted and hex encoded. On create it restores them to reinitialize Ralnevan, relaunching the
 * launch activity when the version changed or reinitialization fails, then finishes with a toast
 * if there is no network. The static helpers are shared with the list and tab activity variants.
 */
package com.ralnevan.global.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.util.ToastMaker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RalnevanActivity extends android.support.v4.app.FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    restoreInitData(this, savedInstanceState);
	    checkNetworkConnection(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    saveInitData(this, outState);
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
	
	/**
	 * The extra defaults to true, so only activities that set it to false before super.onCreate,
	 * as the main activities do, skip the check; nothing is checked until Ralnevan is initialized.
	 */
	static void checkNetworkConnection(Activity activity) {
		boolean checkNetwork = true;
		Intent intent = activity.getIntent();
		if (intent != null) {
		    checkNetwork = intent.getBooleanExtra("RalnevanActivityCheckNetwork", true);
		}
		
		if (Ralnevan.isInitialized()) {
			if (! Ralnevan.__private.hasNetworkConnection() && checkNetwork) {
				// An activity hosted inside another, such as a tab, has a parent, and the toast is
				// shown on that parent instead.
				Activity parent = activity.getParent();
				if (parent == null) { parent = activity; }
				ToastMaker.make(parent, Ralnevan.__private.getResourceId("no_network_message")).show();
				activity.finish();
			}
		}
	}
	
	/**
	 * Finishes the activity when another activity is below it in its task.
	 */
	static void finishIfNotRoot(Activity activity) {
		if (! activity.isTaskRoot()) {
			Logger.debug("RalnevanMainActivity", "Main Activity is not the root. Finishing Main Activity instead of launching.");
			activity.finish();
		}
	}
	
	public static void saveInitData(Context context, Bundle outState) {
		// Every string is encrypted and hex encoded; a null value is stored as "" and reads back
		// as "" rather than null.
		outState.putString("serverMode", encrypt(Ralnevan.getInstance().getServerMode().toString()));
		outState.putString("appKey", encrypt(Ralnevan.getInstance().getAppKey()));
		outState.putString("appVersion", encrypt(Ralnevan.getInstance().getAppVersion()));
		outState.putString("socialConsumerKey", encrypt(Ralnevan.__private.getSessionConfig().getConsumerKey()));
		outState.putString("socialConsumerSecret", encrypt(Ralnevan.__private.getSessionConfig().getConsumerSecret()));
		
		try {
			outState.putInt(
					"appVersionCode",
					context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// The version code is then not stored, so restoreInitData reads the Bundle default 0
			// and relaunches unless the current version code is also 0.
			e.printStackTrace();
		}
	}
	
	public static void restoreInitData(Activity activity, Bundle savedInstanceState) {
        // Runs only when saved state exists and the SDK is not set up; a fresh launch with null
        // state does nothing here.
        if (! Ralnevan.isInitialized() && savedInstanceState != null) {
        	Logger.debug("RalnevanActivity", "Ralnevan not initialized, re-initializing");
            
            String serverMode = decrypt(savedInstanceState.getString("serverMode"));
            String appKey = decrypt(savedInstanceState.getString("appKey"));
            String appVersion = decrypt(savedInstanceState.getString("appVersion"));
            String socialConsumerKey = decrypt(savedInstanceState.getString("socialConsumerKey"));
            String socialConsumerSecret = decrypt(savedInstanceState.getString("socialConsumerSecret"));
            int appVersionCodeFromLastRun = savedInstanceState.getInt("appVersionCode");
            
            Logger.debug("RalnevanActivity", "Init data: server: " + serverMode + ", appkey: " + appKey
                + ", appVersion: " + appVersion + ", storedAppVersionCode: " + appVersionCodeFromLastRun);
            
            int appVersionCode = -1;
			try {
				appVersionCode = activity.getPackageManager()
				    .getPackageInfo(activity.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Example: state saved under version code 12 and restored after an update to 13 gives
			// 13 != 12, so the saved keys are dropped and the launch activity starts over; a
			// failed lookup leaves -1 and also relaunches.
			if (appVersionCode != appVersionCodeFromLastRun) {
				// Just relaunch the main activity, everything will be loaded there
				Logger.debug("RalnevanActivity", "Version code mismatch: " + appVersionCode + " vs " + appVersionCodeFromLastRun);
				relaunchApp(activity);
				return;
			}
            
            // Each failure is only printed; the isInitialized check below turns any of them into a
            // relaunch.
            try {
                Ralnevan.getInstance().initialize(activity, ServerMode.valueOf(serverMode), appKey,
                    appVersion, socialConsumerKey, socialConsumerSecret);
            } catch (IEventReporter.EventReportException e) {
                e.printStackTrace();
            } catch (InvalidParameterException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // a saved server mode that decrypt could not read back
                e.printStackTrace();
            }
            
            if (! Ralnevan.isInitialized()) {
            	relaunchApp(activity);
            }
        }
	}
	
	// Relaunch the app's launch activity so that Ralnevan gets initialized from scratch
	private static void relaunchApp(Activity activity) {
		// getLaunchIntentForPackage returns null when the package has no launcher activity;
		// addFlags then throws, and that is reported as a RuntimeException. CLEAR_TOP removes the
		// activities above an existing launch activity in the task.
		try {
			Intent mainActivityIntent =
			    activity
    			    .getBaseContext()
    			    .getPackageManager()
    			    .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
			mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(mainActivityIntent);
		} catch (NullPointerException ne) {
			// Not a main activity
			throw new RuntimeException("No main activity found");
		}
	}

	private static String secretKey = "SECRET_KEY_PLACEHOLDER";
	
	/**
	 * Returns "" for null without encrypting; otherwise the default-charset bytes are AES
	 * encrypted with the key derived from secretKey and hex encoded, and any cipher failure is
	 * rethrown unchecked.
	 */
	public static String encrypt(String input) {
		byte[] rawKey;
		byte[] result;

		if (input == null) {
			return "";
		}

		try {
			rawKey = getRawKey(secretKey.getBytes());
			result = encrypt(rawKey, input.getBytes());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return toHex(result);
	}
	
	/**
	 * Reverses encrypt but never throws: malformed hex or a failed decryption is printed and
	 * yields "", and null or "" input decodes to an empty array that skips the cipher and also
	 * yields "".
	 */
	public static String decrypt(String input) {
		byte[] rawKey;
		byte[] result = new byte[0];

		try {
			rawKey = getRawKey(secretKey.getBytes());
			byte[] encrypted = toByte(input);
			result = decrypt(rawKey, encrypted);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String(result);
	}

	private static byte[] getRawKey(byte[] seed) throws NoSuchAlgorithmException {
		// A 128-bit key that depends on the seed alone, so that decrypt finds the key encrypt used.
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
	}
	
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(clear);
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
		if (encrypted.length == 0) {
			return encrypted;
		}
		
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(encrypted);
	}
	
	private static String toHex(byte[] buf) {
		if (buf == null) {
			return "";
		}
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			// The byte is sign-extended, but both nibbles are masked to 0-15; for example byte -1
			// gives v = -1, (v >> 4) & 0xf = 15 and v & 0xf = 15, so "FF".
			int v = buf[i];
			final char[] HEX = "0123456789ABCDEF".toCharArray();
			result.append(HEX[(v >> 4) & 0xf]).append(HEX[v & 0xf]);
		}
		return result.toString();
	}

	private static byte[] toByte(String hexString) {
		byte[] buf;
		
		if (hexString == null) {
			buf = new byte[0];
		}
		else {
			// Reads two characters per byte and ignores an odd trailing one; "FF" parses to 255
			// and byteValue wraps it to -1, undoing toHex. Non-hex text throws
			// NumberFormatException, which decrypt catches.
			int len = hexString.length() / 2;
			buf = new byte[len];
			for (int i = 0; i < len; i++) {
				buf[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
			}
		}
		
		return buf;
	}
	
}
