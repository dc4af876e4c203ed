/*
 * Lets native game code query and control the Android device through static methods, all of which
 * act on the activity held in SparkActivity.thiz. OnCreate must run first: it builds the
 * geolocation helper, loads the platform argument map and fills the language conversion table that
 * later calls read. Lifecycle hooks (OnPause, OnResume, onStart, onStop) share the vibration
 * fields with Vibrate and StopVibrate, so a pulse loop pauses and resumes with the activity. The
 * store version check runs on an AsyncTask and is polled: send a request, watch the state until it
 * reads 2, then fetch the result once. Other methods wrap system services for memory, storage,
 * network, audio, sharing, permissions and display size.
 */
package org.calranor.geea.spark2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.jaredrummler.android.device.DeviceName;
import com.ubisoft.drawrace3.SparkActivity;
import com.yunos.tv.exdeviceservice.client.EXDevice;
import com.yunos.tv.exdeviceservice.client.EXDeviceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Holds only static state, so every caller shares one vibrator, one geolocation helper and one
 * version checker.
 */
public class DeviceJava {

    // hold locks so the app doesn't sleep to long
    private static PowerManager.WakeLock wakeLock=null;
    // vibration
    private static Vibrator myVib=null;
    
    /**
     * Pulses still owed by the current vibration; the pulse loop decrements it per pulse so
     * OnResume can replay only the remainder.
     */
    private static int saved_timesToVibrate=0;
    /**
     * Pulse length in milliseconds of the last Vibrate call, reused when OnResume replays the
     * remaining pulses.
     */
    private static int saved_vibDuration=0;
    
    /**
     * Written by lifecycle and stop calls on one thread and read by the pulse loop on another,
     * hence volatile; when false the loop cancels instead of pulsing.
     */
    private static volatile boolean shouldVibrate=false;
    
    /**
     * The pulse loop of the latest Vibrate call. An older loop still sleeping between pulses ends
     * when it sees that it is no longer this one.
     */
    private static volatile Thread vibrationThread=null;
    
    // geolocation
    private static Geolocation mGeolocation=null;

    /* 
	 PLATFORM REQUEST STATE IDENTIFIER 
	 GetStoreVersionRequestState return values:
	 0 - Idle state; 
	 1 - Operation in progress;
	 2 - Ready 
	 */
    public static class VersionChecker extends AsyncTask<String, Void, String> {
    	/**
    	 * Polled from other threads; doInBackground sets it to 1 and onPostExecute to 2, and
    	 * GetReturnedVersion puts it back to 0.
    	 */
    	public int state = 0;
    	/**
    	 * Reset to "" at the start of each run, so a failed fetch never leaves an older version in
    	 * place.
    	 */
    	String newVersion;
    	
    	/**
    	 * Hands out the version only once: reading it in state 2 drops the state back to 0, so a
    	 * second call returns "" until a new request finishes.
    	 */
    	public String GetReturnedVersion(){
    		String result = "";
    		if (state == 2){
    			state = 0;
    			result = newVersion;
    		}
    		return result;
    	}
    	
    	/**
    	 * Only state 1 counts; a task that was executed but has not yet reached doInBackground
    	 * still reports false here.
    	 */
    	public boolean InProgress(){
    		return state == 1;
    	}
    	
        @Override
        protected String doInBackground(String... country) {
        	// Set on the worker thread as the task begins, which is what InProgress and the public
        	// state getter report.
        	state = 1;
        	newVersion = "";
        	/* the country code is passed as the hl parameter of the store page */
        	Log.i("Spark2", "https://play.google.com/store/apps/details?id=com.ubisoft.drawrace3&hl=" + country[0]);
            try {
            	// Gives up after 10 s. Country "FR" requests the page with hl=FR and reads the own
            	// text of the first softwareVersion element, if the page has one.
            	Element version = Jsoup.connect("https://play.google.com/store/apps/details?id=com.ubisoft.drawrace3&hl=" + country[0]).timeout(10000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")  .referrer("http://www.google.com").get().select("div[itemprop=softwareVersion]").first();
            	// first() returns null when the selector matches nothing, so the version stays "".
            	if (version != null)
            		newVersion = version.ownText();
            } catch (IOException e) {
                e.printStackTrace();
            }
			// After an IOException, or on a page without the element, this is still "", so the
			// caller sees state 2 with an empty version.
			return newVersion;
        }
        
		        @Override
	        protected void onPostExecute(String result) {
		        // Runs on the main thread after doInBackground, marking the result as ready for
		        // GetStoreVersionResult.
		        state = 2;
		        Log.i("Spark2", "store version = " + result);
	        }
	}
    
    // store version checker
    private static VersionChecker versionChecker = new VersionChecker();
    
    /* Platform arguments */
    private static HashMap<String, String> mPlatformArgs = new HashMap<String, String>();
    
    /* to be used for some languages/locale specific codes */
    private static HashMap<String, String> mLanguageLocaleConversionMap = new HashMap<String, String>();

    // initialize the device class variables
    public static void OnCreate(){
    	// Must run before onStart, onStop or any geolocation getter, which all call into
    	// mGeolocation without a null check.
    	mGeolocation = new Geolocation();
    	// Replaces the empty map built at class load, so GetPlatformArg returns "" for every name
    	// until this runs.
    	mPlatformArgs = SparkActivity.thiz.GetPlatformArgsList();
    	// Filled here rather than at class load, so GetDevicePreferredLanguage returns raw keys
    	// such as "zh_TW" if it runs before OnCreate.
    	mLanguageLocaleConversionMap = getLanguageLocaleConversionsMap();
    }
    
    public static void OnDestroy(){
    	
    }
    
    // GetStoreVersionState return -  the current state of app version checking request
    public static int GetStoreVersionRequestState(){
    	// 0 idle, 1 fetching, 2 ready to read; see VersionChecker for how each value is reached.
    	return versionChecker.state;
    }
    
    // GetStoreVersion return - the app version in store application
    public static String GetStoreVersionResult(){
    	// Consumes the result: after this returns a version, the state is 0 again.
    	return versionChecker.GetReturnedVersion();
    }

    // SendStoreVersionRequest - the method that will startup asyncron process for the version checking
    // uses the device country code, falls back to "AU" when it is empty
    public static void SendStoreVersionRequest(){
    	// Skips the call while a fetch is running, so repeated polling cannot start a second
    	// download.
    	if (!versionChecker.InProgress()){
            try {              
                String country = GetDeviceCountryCode();
                if ("".equals(country))
                    country = "AU"; // default = Australia
                // A task runs only once, so a finished one is replaced for the next request.
                if (versionChecker.getStatus() == AsyncTask.Status.FINISHED)
                    versionChecker = new VersionChecker();
        	    // AsyncTask.execute throws IllegalStateException if this task instance was already
        	    // run or is running, which the catch below logs.
        	    versionChecker.execute(country);
            }
            catch(IllegalStateException e){
                Log.e("Spark2", "IllegalStateException in SendStoreVersionRequest: ", e);
            }
    	}
    }
    
    public static void OnPause(){
    	// Makes a running pulse loop take its cancel branch; saved_timesToVibrate keeps the count
    	// that was left for OnResume.
    	shouldVibrate = false;
    	
    }
    
    /**
     * Replays only the pulses left after OnPause, e.g. 5 requested, 2 played, so 3 are vibrated
     * again; Vibrate starts a new loop, which ends any old one.
     */
    public static void OnResume(){
    	// resume vibrate if it's needed.
    	if (saved_timesToVibrate > 0) Vibrate(saved_timesToVibrate, saved_vibDuration);
    }
    
    public static void onStart() {
    	// Depends on OnCreate having created the geolocation helper.
    	mGeolocation.connect();
    }

    public static void onStop() {
    	shouldVibrate = false;
    	// Updates are turned off before the disconnect, so the helper is not left requesting
    	// locations while disconnected.
    	StartGeoLocationUpdates(false);
	    mGeolocation.disconnect();
	}
    
    // ==== DEVICE FUNCTIONS ====
    
    // set idle state for device
    public static void SetIdleSleep(final boolean idle) {
    	// Window flags may only change on the UI thread, so the change is posted there and the
    	// call returns before it is applied.
    	SparkActivity.thiz.runOnUiThread(new Runnable() {  
    		public void run() {
    			// true clears keep-screen-on, letting the device sleep again; false keeps the
    			// screen on while the window is shown.
    			if (idle) {
    				SparkActivity.thiz.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			}
    			else {
    				SparkActivity.thiz.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			}
    		}  
    	});
    }
    
    // Go to home screen
    public static void GoToHomeScreen() { 
    	Intent goToHomeScreen = new Intent(Intent.ACTION_MAIN); 
    	goToHomeScreen.addCategory(Intent.CATEGORY_HOME);
    	// NEW_TASK lets the home screen start as its own task rather than inside the game's task.
    	goToHomeScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	SparkActivity.thiz.startActivity(goToHomeScreen);
    }

    // Get CPU frequency in MHz
    public static int GetCPUFrequency(){
	   	int mFreq = 0;
	   	String line;
	   	try
	   	{
	   		// The file holds the maximum frequency of the first core in kHz.
	   		RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
	   		line = reader.readLine();
	   	    reader.close();
	   	}
	   	catch (IOException ex)
	   	{
	   		return mFreq;
	   	}
	   	// kHz to MHz, e.g. "1800000" becomes 1800; an unreadable file returns 0 instead.
	   	mFreq = Integer.parseInt(line) / 1000;
	   	return mFreq;
    }

    public static int GetAvailableMemory(){
	   	ActivityManager am = (ActivityManager)SparkActivity.thiz.getSystemService(Context.ACTIVITY_SERVICE);
	   	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); 
	   	am.getMemoryInfo(mi);
	   	// Bytes to megabytes with 1048576 bytes per MB, e.g. 2147483648 available bytes gives
	   	// 2048.
	   	return (int)(mi.availMem / 1048576L);
    }
    
    public static int GetApplicationMemory(){
    	Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
    	Debug.getMemoryInfo(memInfo);
    	
    	//Log application's private memory
    	Log.e("Spark2", "Device Debug.MemoryInfo.getTotalPrivateClean: " + memInfo.getTotalPrivateClean());
    	Log.e("Spark2", "Device Debug.MemoryInfo.getTotalPrivateDirty: " + memInfo.getTotalPrivateDirty());

      	// Both values are in kB, e.g. 30720 clean plus 10240 dirty is 40960 kB, which gives 40 MB.
      	return (memInfo.getTotalPrivateClean() + memInfo.getTotalPrivateDirty()) / 1024; // convert kb to mb
    }
    
    public static int GetTotalMemory(){
		int totalMemory = -1;

		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			// The first line of /proc/meminfo has the form "MemTotal: 3882344 kB", so splitting on
			// whitespace puts the number at index 1.
			String[] fields = reader.readLine().split("\\s+");
			// kB to MB, e.g. 3882344 / 1024 gives 3791; -1 is returned when the file cannot be
			// read.
			totalMemory = Integer.parseInt(fields[1]) / 1024;
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
	        return totalMemory;
		}
		return totalMemory;
    }
    		
    // return device locale
    public static String GetDeviceCountryCode() {	   	
	   	Locale current = Locale.getDefault();
	   	return current.getCountry();
    }
    
    // return formatted device locale
    public static String GetDevicePreferredLanguage() {       
        // Builds a key such as "zh_TW", which maps to "zh-Hant". Unmapped keys such as "en_US" are
        // returned unchanged. A locale with a script, such as Serbian Latin, is looked up first
        // as "sr_Latn_RS".
        String rawLanguage = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        // For a locale without a script this builds a key such as "zh__TW", which matches no
        // entry, so the lookup falls through to rawLanguage.
        String scriptLanguage = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getScript() + "_" + Locale.getDefault().getCountry();
        // Script keys are tried first, so "sr_Latn_RS" gives "sr-Latn" even though no "sr_RS"
        // entry exists.
        if (mLanguageLocaleConversionMap.containsKey(scriptLanguage)) {
            return mLanguageLocaleConversionMap.get(scriptLanguage);
        } else if (mLanguageLocaleConversionMap.containsKey(rawLanguage)) {
            return mLanguageLocaleConversionMap.get(rawLanguage);
        } else {
            return rawLanguage;
        }
    }
    
    // return the corresponding supported language type for the device language (like zh_CN -> zh-Hans)
    private static HashMap<String, String> getLanguageLocaleConversionsMap() {
        HashMap<String, String> languageLocaleMap = new HashMap<String, String>();
        
        // Keys are language_country or language_script_country, matching the two key forms
        // GetDevicePreferredLanguage builds; values are language-script tags.
        languageLocaleMap.put("zh_CN", "zh-Hans");
        languageLocaleMap.put("zh_SG", "zh-Hans");
        languageLocaleMap.put("zh_HK", "zh-Hant");
        languageLocaleMap.put("zh_TW", "zh-Hant");
        languageLocaleMap.put("zh_MO", "zh-Hant");
        
        languageLocaleMap.put("uz_UZ", "uz-Latn");
        languageLocaleMap.put("uz_AF", "uz-Arab");
        // Uzbek appears in both forms: the country alone picks a default script, while a key with
        // a script overrides it.
        languageLocaleMap.put("uz_Arab_UZ", "uz-Arab");
        languageLocaleMap.put("uz_Cyrl_UZ", "uz-Cyrl");
        languageLocaleMap.put("uz_Latn_UZ", "uz-Latn");
        
        languageLocaleMap.put("sr_Latn_RS", "sr-Latn");
        languageLocaleMap.put("sr_Latn_BA", "sr-Latn");
        languageLocaleMap.put("sr_Latn_ME", "sr-Latn");
        languageLocaleMap.put("sr_Cyrl_RS", "sr-Cyrl");
        languageLocaleMap.put("sr_Cyrl_BA", "sr-Cyrl");
        languageLocaleMap.put("sr_Cyrl_ME", "sr-Cyrl");
        
        languageLocaleMap.put("az_AZ", "az-Latn");
        languageLocaleMap.put("az_Latn_AZ", "az-Latn");
        languageLocaleMap.put("az_Cyrl_AZ", "az-Cyrl");        
        return languageLocaleMap;
    }
    
    // return the horizontal pixel density of the connected screen
    public static float GetDevicePpi()
    {
    	Display display = SparkActivity.thiz.getWindowManager().getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
    	    	
    	// Horizontal physical pixels per inch, from the default display's metrics.
    	return  metrics.xdpi;
    }
    
    // retrieve the real screen dimensions of the connected screen
    public static int[] GetDeviceScreenSize(){
    	DisplayMetrics metrics = new DisplayMetrics();
    	Display display = SparkActivity.thiz.getWindowManager().getDefaultDisplay();
    	int[] size = new int[2];
    	size[0]=0;
    	size[1]=0;
    	try {
    		// Looked up by reflection because getRealMetrics is missing on older platforms; it
    		// reports the full screen, system bars included.
    		Method mGetRealMetrics = Display.class.getMethod("getRealMetrics",DisplayMetrics.class);
	        try {
	            // If invocation fails the result stays {0, 0}; the fallbacks below run only when
	            // the method does not exist.
	            mGetRealMetrics.invoke(display, metrics);
	            
	            size[0] = metrics.widthPixels;
	            size[1] = metrics.heightPixels;
	        } 
	        
	        catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } 
        
	        catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } 
        
	        catch (InvocationTargetException e) {
	            e.printStackTrace();
	        }
        
    	}
    	
    	catch (NoSuchMethodException e3) {
        	 try {
                 // Second fallback for platforms without getRealMetrics; if either raw getter is
                 // missing, the catch below uses getMetrics.
                 Method mGetRawH = Display.class.getMethod("getRawHeight");
                 Method mGetRawW = Display.class.getMethod("getRawWidth");
   
                 try {
                	 size[0] = (Integer) mGetRawW.invoke(display);
                     size[1] = (Integer) mGetRawH.invoke(display);
                 } 
                        
                 catch (IllegalArgumentException e) {
                     e.printStackTrace();
                 } 
         
                 catch (IllegalAccessException e) {
                     e.printStackTrace();
                 } 
         
                 catch (InvocationTargetException e) {
                     e.printStackTrace();
                 }
    		}
        	 
        	 catch (NoSuchMethodException e2) {
                 // Last fallback: getMetrics gives the size available to the app, which can be
                 // smaller than the physical screen.
                 display.getMetrics(metrics);
                 size[0] = metrics.widthPixels;
                 size[1] = metrics.heightPixels;
             }
    	}
        // Always two entries, {width, height} in pixels.
        return size;
    }
    
    // return true if an internet connection is available
    public static boolean CheckInternetConnection() {
    	ConnectivityManager conMgr = (ConnectivityManager)SparkActivity.thiz.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = conMgr.getActiveNetworkInfo();
    	// An active network that is still connecting counts as offline.
    	if (ni != null && ni.isConnected()){
    		return true;
    	}
    	return false;
    }        
    
    // return the path to the cache folder of the app
    public static String GetCacheDir() {
    	return SparkActivity.thiz.getCacheDir().getAbsolutePath();
    }
    
    // return the current internet connection type
    public static String GetInternetConnectionType() {
    	String type = "None";
    	// Checked first so activeNetwork below is not null; the result is "None" whenever there is
    	// no connection.
    	if (!CheckInternetConnection()) {
    		return type;        
    	}
    	ConnectivityManager cm = (ConnectivityManager)SparkActivity.thiz.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	
    	switch(activeNetwork.getType()) {
    	case ConnectivityManager.TYPE_ETHERNET :    // 9 ethernet
    		type = "Ethernet";
    		break;
    	case ConnectivityManager.TYPE_BLUETOOTH :    // 7 bluetooth
    		type = "Bluetooth";
    		break;    
    	case ConnectivityManager.TYPE_WIMAX   : // 6 world wide antenna
    		type = "WiMax";
    		break;
    	case ConnectivityManager.TYPE_WIFI    : // 1 wifi
    		type = "WiFi";
    		break;
    	case ConnectivityManager.TYPE_MOBILE :    // 0 mobile data       		  		    
    		// For mobile data the network type from the telephony service gives a finer name, e.g.
    		// NETWORK_TYPE_LTE becomes "LTE".
    		TelephonyManager mTelephonyManager = (TelephonyManager) SparkActivity.thiz.getSystemService(Context.TELEPHONY_SERVICE);
    		switch (mTelephonyManager.getNetworkType()) {                        
    		case TelephonyManager.NETWORK_TYPE_1xRTT: type = "1xRTT";
    		break;                        
    		case TelephonyManager.NETWORK_TYPE_CDMA: type = "CDMA";
    		break;                        
    		case TelephonyManager.NETWORK_TYPE_EDGE: type = "EDGE";
    		break;                        
        		case TelephonyManager.NETWORK_TYPE_EHRPD: type = "EHRPD";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_EVDO_0: type = "EVDO_0";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_EVDO_A: type = "EVDO_A";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_EVDO_B: type = "EVDO_B";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_GPRS: type = "GPRS";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_HSDPA: type = "HSDPA";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_HSPA: type = "HSPA";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_HSPAP: type = "HSPAP";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_HSUPA: type = "HSUPA";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_IDEN: type = "IDEN";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_LTE: type = "LTE";
        		break;                        
        		case TelephonyManager.NETWORK_TYPE_UMTS: type = "UMTS";
        		break;     
        		// Mobile technologies not listed above, such as newer radio types, report
        		// "Mobile_Unknown".
        		default: type = "Mobile_Unknown";
        		break;
    	}
    		break;
    	// Any connection type not listed above, such as a VPN, reports "Unknown".
    	default: type = "Unknown";
    		break;
    	}    
    		return type;
    }
    
    // return the current mobile operator name
    public static String GetMobileOperatorName() {     
    		TelephonyManager mTelephonyManager = (TelephonyManager) SparkActivity.thiz.getSystemService(Context.TELEPHONY_SERVICE);
    		return mTelephonyManager.getNetworkOperatorName();
    }
    
    // return true if mobile data connection is roaming
    public static boolean GetMobileRoaming() {                
    	    ConnectivityManager cm = (ConnectivityManager)SparkActivity.thiz.getSystemService(Context.CONNECTIVITY_SERVICE);
    	    // No active network reports false rather than failing.
    	    return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isRoaming() : false;
    }
        
    // open the given URL
    public static void OpenURL(String freemiumURL) {
    	Uri curUri = Uri.parse(freemiumURL);
    	Intent myIntent = new Intent(Intent.ACTION_VIEW, curUri);
    	SparkActivity.thiz.startActivity(myIntent);
    }
    
    // go to Google Play page
    public static void GoToGooglePlayPage() {    	
    	Uri marketUri = Uri.parse("market://details?id=" + SparkActivity.thiz.getPackageName());    	
    	Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
    	// NEW_TASK starts the store app in its own task; the market: scheme addresses the store
    	// page for this package name.
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	SparkActivity.thiz.startActivity(myIntent);
    }
    
    // go to Amazon page
    public static void GoToAmazonStorePage() { 
    	Uri amazonUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + SparkActivity.thiz.getPackageName());
    	Intent myIntent = new Intent(Intent.ACTION_VIEW, amazonUri);
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	SparkActivity.thiz.startActivity(myIntent);
    }
    
    // return the state of the music player true = playing, false = paused
    public static boolean GetMediaPlayerState() {
    	// Reports whether any app is playing music, not only this one.
    	AudioManager amanager = (AudioManager)SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
    	return amanager.isMusicActive();
    }
    
    // Signal to other mediaplayers to play
    public static void MediaPlayerPlay() {   	   	        
    	((AudioManager)SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);        
    }
    
    // Signal to other mediaplayers to pause their music
    public static void MediaPlayerPause() {   	
    	((AudioManager)SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null,  AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }
    
    /**
     * Sets the music stream to volume 0 with flags 0, so no volume panel is shown; it is a
     * system-wide change.
     */
    public static void MuteAudio() { 
		((AudioManager)SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
    
    // returns whether a wired headset is plugged in
    public static boolean HeadphonesDisconnected() { 
    	AudioManager amanager = (AudioManager)SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
    	// Returns true while a wired headset is plugged in.
    	return amanager.isWiredHeadsetOn();
    }
    
    // return the platform argument with the given name, or "" if absent
    public static String GetPlatformArg(String arg_name) {
		// Names not supplied by the activity give "" rather than null.
		if (mPlatformArgs.containsKey(arg_name)) {
			return mPlatformArgs.get(arg_name);
		}
		return "";
    }
    
    // Vibrate for a number of times with desired duration
    public static void Vibrate(final int vib_counts, final int vib_duration) {
	
	    // On models matched by this name, an external device from EXDeviceManager also vibrates,
	    // for counts times duration, e.g. 3 × 200 = 600 ms.
	    if (Build.MODEL.toLowerCase().contains("magicbox")) {
	        EXDeviceManager devMgr = EXDeviceManager.getInstance();
	        EXDevice dev = devMgr.getDevice(0);
	        if (dev != null) {
	            dev.setVibrate(3, 128, vib_counts*vib_duration);
	 		}
	    }

	    // Fetched once and kept, so StopVibrate can only cancel after Vibrate has run at least
	    // once.
	    if (myVib == null)
			myVib = (Vibrator) SparkActivity.thiz.getSystemService(Context.VIBRATOR_SERVICE);	

		// Nothing is saved or started on devices without a vibrator, so OnResume has nothing to
		// replay.
		if (myVib.hasVibrator()){
			// Saved so OnResume can restart the remaining pulses after a pause.
			saved_timesToVibrate=vib_counts;
			saved_vibDuration=vib_duration;
			shouldVibrate=true;
					
			// Pattern {0, duration, 500}: start at once, vibrate for duration ms, then 500 ms off,
			// played once.
			final long[] pattern = new long[3];
			pattern[0]=0;
			pattern[1]=vib_duration;
			pattern[2]=500;
						
			// Storing the new loop here ends any earlier loop, since each loop only continues
			// while it is the one in this field.
			vibrationThread = new Thread(){
		   		public void run(){
					// Runs at most vib_counts times and stops early when a later Vibrate call
					// replaces this loop.
					for (int i = vib_counts; i > 0 && vibrationThread == this; --i){
						// Checked before every pulse, so OnPause, onStop or StopVibrate cut the
						// sequence short.
						if (shouldVibrate) {
							saved_timesToVibrate--;
							// Repeat index -1 plays the pattern once per pulse; the loop provides
							// the repetition.
							myVib.vibrate(pattern, -1);
							try {
							
								// Waits one full pattern, e.g. 200 ms on plus 500 ms off gives
								// pulses 700 ms apart, so 3 pulses take about 2.1 s.
								Thread.sleep(vib_duration + 500);
							
							}
							catch (InterruptedException e) {
								
								e.printStackTrace();
							}
						}
						else {
							// Once vibration is turned off, each remaining iteration lands here
							// and cancels the vibrator without pulsing.
							myVib.cancel();
							interrupt();
						}
					}
		        }
			};
			// The pulse loop runs off the caller's thread, so Vibrate returns at once.
			vibrationThread.start();
		}
		else {
			Log.e("Spark2", "Device does not support Vibrator");
		}
    }
    
    // Stop current vibrate
    public static void StopVibrate() {
    	if (myVib != null) {
    		myVib.cancel();
    	}
    	// Cleared after cancel so that a running pulse loop also stops at its next iteration, and
    	// OnResume does not replay the stopped pulses.
    	shouldVibrate=false;
    	saved_timesToVibrate=0;
    }
    
    // ---- geolocation functions ----
    
    public static boolean GetLocationUpdateStatus() {
    	// All geolocation calls below forward to the helper built in OnCreate.
    	return mGeolocation.getLocationUpdateStatus();
    }
    
    public static boolean GetLocationCoordsUpdateStatus() {
    	return mGeolocation.getLocationCoordsUpdateStatus();
    }
    
    public static double[] GetLatLng() {
    	return mGeolocation.getLatLng();
    }

    public static void StartGeoLocationUpdates(boolean value) {
    	mGeolocation.startGeoLocationUpdates(value);
    }

    public static String GetCountry() {
        return mGeolocation.GetCountry();        
    }

    public static String GetDeviceMarketName() {
        return DeviceName.getDeviceName();
    }

    public static String GetCountryCode() {        
        return mGeolocation.GetCountryCode();
    }

    public static String GetState() {
        return mGeolocation.GetState();
    }

    public static String GetCity() {
        return mGeolocation.GetCity();
    }

    public static String GetStreet() {
        return mGeolocation.GetStreet();
    }

    public static int GetPostalCode() { 
    	return mGeolocation.GetPostalCode(); 
    } 
    
    public static void ResetLocationCoordsUpdatedState() {
    	mGeolocation.ResetLocationCoordsUpdatedState();
    	}

    public static void ResetLocationUpdatedState() {
    	mGeolocation.ResetLocationUpdatedState();
    	}

	/* GetTotal/Free (Internal/External) storage functions, in megabytes */  
	public static int InternalStorageTotal() {
		File path = Environment.getDataDirectory();
		// Bytes to MB, e.g. 64000000000 bytes gives 61035; the same conversion is used by the
		// three storage methods below.
		long megs = path.getTotalSpace() / 1024 / 1024;
		return (int)megs;
	}
	
	public static int InternalStorageFree() {
		File path = Environment.getDataDirectory();
		long megs = path.getFreeSpace() / 1024 / 1024;
		return (int)megs;
	}
	
	public static int ExternalStorageTotal() {
			File path = Environment.getExternalStorageDirectory();
			long megs = path.getTotalSpace() / 1024 / 1024;
			return (int)megs;
	}
	
	public static int ExternalStorageFree() {
		File path = Environment.getExternalStorageDirectory();
		long megs = path.getFreeSpace() / 1024 / 1024;
		return (int)megs;
	}
	
	// social networks sharing
	public static void ShareOnSocial(final String title, final String picName, final String filePath, final String dialogTitle) {		
        // Text-only shares build the chooser at once; image shares wait for the media scan so the
        // image has a content Uri.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Clears the target activity from this task when the task is reset, so returning to the
		// game does not land in the sharing app.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);        
        final String intentType;
        
        // A null picName means a text share, so the chooser gets a null Uri and no stream is
        // attached.
        if ( picName == null ) {
        	intentType = "text/plain";
            shareIntent.setType("text/plain");
            //Set the data here and send the intent when chooser is built
            buildChooser(title, picName, filePath, dialogTitle, intentType, null, shareIntent);
        }
        else {
        	// The image is expected in the app's external files folder under picName.
        	final String imagePath = SparkActivity.thiz.getExternalFilesDir(null).getPath() + "/" + picName;
			intentType = getMimeType( imagePath );
			shareIntent.setType( intentType );
			
			File imageFileToShare = new File(imagePath);
			// Scans the file so the media store gives it a Uri; the chooser is built in the
			// callback, only once that Uri exists.
			MediaScannerConnection.scanFile(SparkActivity.thiz.getApplicationContext(),
								    new String[] { imageFileToShare.getAbsolutePath() }, new String[] {intentType}, new MediaScannerConnection.OnScanCompletedListener() {
								        public void onScanCompleted(String path, Uri uri) {
								            // uri comes from the media scan and is attached as the
								            // shared stream for each target.
								            buildChooser(title, picName, filePath, dialogTitle, intentType, uri, shareIntent);
							        		}
							    	});
        }
	}
	
	public static void ShowLoadScreen( String[] _image, float[] _positionX, float[] _positionY, float[] _scaleX, float[] _scaleY, float[] _spinner, float _time ) {
		// Shows the loading overlay with the given images, positions, scales and spinner values.
		LoadingSpinner.StartLoadingSpinner( SparkActivity.thiz,_image,_positionX, _positionY, _scaleX, _scaleY, _spinner, _time );
	}
	
	public static void HideLoadScreen(){
		LoadingSpinner.ResumeToMainUI();
	}
	
	public static boolean CheckGyroscopeAvailable() {
	    SensorManager sensorMan = (SensorManager) SparkActivity.thiz.getSystemService(Context.SENSOR_SERVICE);
	    // true only when the sensor service reports a default gyroscope.
	    if( sensorMan.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null ) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	private static String getMimeType(String url) {
        // Default used when the extension lookup returns null.
        String type = "image/*";
    
    		// The extension is taken from the path text, e.g. "shot.png" gives "png" and the
    		// lookup then gives "image/png".
    		final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    		if(extension != null) 
    		{
    		    MimeTypeMap mime = MimeTypeMap.getSingleton();
    		    type = mime.getMimeTypeFromExtension(extension);
    		}
        return type;
	}
	
	private static void buildChooser(final String title, final String picName, final String filePath, final String dialogTitle, final String intentType, final Uri uri, final Intent myIntent) {

		// Lists every activity that accepts the share intent as built so far, i.e. with its action
		// and type.
		PackageManager pm = SparkActivity.thiz.getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(myIntent, 0);

		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

		Intent openInChooser=null;

		// With no matching activity nothing is started and the share silently does nothing.
		if(resInfo.size()>=1){
		    for (int i = 0; i < resInfo.size(); i++) {

	        // Extract the label, append it, and repackage it in a LabeledIntent

	        ResolveInfo ri = resInfo.get(i);

	        String packageName = ri.activityInfo.packageName;

	        Intent intent = new Intent();

	        // Each target gets an explicit intent naming its package and activity, so extras can
	        // differ per app.
	        intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));

	        intent.setAction(Intent.ACTION_SEND);

	        // filePath is sent as the text extra to every target, image or not.
	        if ( filePath != null) {
	        	intent.putExtra(Intent.EXTRA_TEXT, filePath);
	        }

	        // Packages matched by this substring get plain text only, without subject or image.
	        if(packageName.contains("facebook")) {
	            intent.setType("text/plain");
	        } else {
	            intent.setType(intentType);

	            if  ( title != null ) {
	            		intent.putExtra(Intent.EXTRA_SUBJECT, title);
	            }
	            
	            if (picName != null) {
		            intent.putExtra(Intent.EXTRA_STREAM, uri);
	            }
	        }

	        // The first activity becomes the chooser target, the others are extra labeled intents
	        if (i == 0) {
	        	// Falls back to the title "Share" when no dialog title is given.
	        	if ( dialogTitle != null ) {
	        		openInChooser = Intent.createChooser(intent, dialogTitle);
	        	} else {
	        		openInChooser = Intent.createChooser(intent, "Share");
	        	}
	        } else {
	        	LabeledIntent labeledIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
	        	intentList.add(labeledIntent);
	        }
		    }

		    // The remaining targets are passed with their labels and icons so the chooser lists
		    // them next to the first one.
		    LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
		    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		    SparkActivity.thiz.startActivity(openInChooser);  
		}
	}
	
	// Move task to Android Background
	public static void MoveTaskToBackground() {
		// true moves the whole task back, whether or not this activity is the task's root.
		SparkActivity.thiz.moveTaskToBack(true);
	}
	
    // Check if user have been granted in Application settings with specified permission
    public static boolean HasPermission(final String permission) {
    	// Checks the current grant only; it never shows a dialog.
    	return ContextCompat.checkSelfPermission(SparkActivity.thiz, permission)
    			== PackageManager.PERMISSION_GRANTED;
    }	
    
	// Request a permission to use by the Android Bridge
	public static void RequestPermission(final String permission, final int REQ_ID) {
		// The result comes back to the activity's permission callback with REQ_ID as the request
		// code.
		ActivityCompat.requestPermissions(SparkActivity.thiz, new String[]{permission}, REQ_ID);
	}
	
	// Request a couple of permissions to use by the Android Bridge
	public static void RequestPermissions(final String[] permissions, final int REQ_ID) {
		ActivityCompat.requestPermissions(SparkActivity.thiz, permissions, REQ_ID);
	}
	
	// Check if application have shown the request for permission dialog before
	public static boolean ShouldShowRequestPermissionRationale(final String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(SparkActivity.thiz,permission);
    }
	
	public static void ShowApplicationSettings () {
		// Opens the system settings page for this app, where the user can change its permissions.
		SparkActivity.thiz.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + SparkActivity.PACKAGE_NAME)));
	}
	
	//gets the URL the application was opened with, once  
	public static String GetOpenURL(){
		String openURI = "";
		
		// The flag makes the URL a one-shot value: once read it is cleared, so later calls return
		// "" until the activity sets it again.
		if( SparkActivity.appOpenUriUpdated )
		{
			// Cleared before reading, so each startup URL is handed out once.
			SparkActivity.appOpenUriUpdated = false;
			openURI = SparkActivity.startupUri.toString();			
		}
		return openURI;
	} 
    
}
