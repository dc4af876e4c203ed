/*
 * Loads the native "spark2" library when the class is first used, then serves as the game's only
 * activity. onCreate publishes the activity in static fields and through Utils, keeps the URI the
 * app was opened with, and starts the HasOfferJava and DeviceJava bridges. Later lifecycle
 * callbacks pass to DeviceJava, and Utils.msdkState switches between running and paused. On the
 * way up the bridges run after the framework call; on the way down they run before it.
 */
package com.ubisoft.drawrace3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.calranor.geea.spark2.DeviceJava;
import org.calranor.geea.spark2.HasOfferJava;

import java.util.HashMap;

import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.localPN.LocalPnManager;

/**
 * The game's activity: loads the native engine and hands its lifecycle to the Java bridges.
 */
public class SparkActivity extends Activity
{
	public static SparkActivity thiz = null;
	public static String PACKAGE_NAME = null;
	// The URI the application was opened with, read once through DeviceJava.GetOpenURL
	public static Uri startupUri = null;
	/**
	 * Set whenever keepOpenUri stores a URI; nothing in this class clears it.
	 */
	public static boolean appOpenUriUpdated = false;

	static {
		System.loadLibrary("spark2");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Published before setContentView and the bridges run, so code they reach can already find
		// the activity here and through Utils.
		thiz = this;
		PACKAGE_NAME = getPackageName();
		Utils.SetGameActivity(this);
		setContentView(R.layout.main);
		keepOpenUri(getIntent());

		HasOfferJava.onCreate();
		DeviceJava.OnCreate();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replacing the held intent makes later getIntent calls, such as in GetPlatformArgsList,
		// read the new extras.
		setIntent(intent);
		keepOpenUri(intent);
	}

	private static void keepOpenUri(Intent intent)
	{
		// An intent without data leaves the earlier URI and flag as they were.
		if (intent != null && intent.getData() != null) {
			startupUri = intent.getData();
			appOpenUriUpdated = true;
		}
	}

	// The launch intent's string extras, by name
	public HashMap<String, String> GetPlatformArgsList()
	{
		HashMap<String, String> args = new HashMap<String, String>();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Extras that are not strings are dropped: {"server": "qa", "port": 8080 as an
				// int} gives {"server": "qa"}.
				if (value instanceof String) {
					args.put(key, (String)value);
				}
			}
		}
		return args;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		DeviceJava.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Utils.msdkState = Utils.MsdkState.MSDK_RUNNING;
		DeviceJava.OnResume();
		LocalPnManager.OnResume();
	}

	@Override
	protected void onPause()
	{
		DeviceJava.OnPause();
		Utils.msdkState = Utils.MsdkState.MSDK_PAUSED;
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		DeviceJava.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		DeviceJava.OnDestroy();
		super.onDestroy();
	}
}
