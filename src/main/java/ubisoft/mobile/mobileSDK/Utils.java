/*
 * Holds the game activity that SparkActivity registers and the SDK run state that it switches on
 * resume and pause. It also sends SDK log lines to android.util.Log by a numeric level. The
 * launch-activity lookup reads the manifest through the package manager instead of the held
 * activity.
 */
package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The SDK's hold on the game: its activity, its state, and the SDK log.
 */
public class Utils
{
	private final static String TAG = "MSDK";

	public enum MsdkState {
		MSDK_NOT_RUNNING,
		MSDK_RUNNING,
		MSDK_PAUSED
	}

	/**
	 * Stays NOT_RUNNING until the activity's first onResume.
	 */
	public static MsdkState msdkState = MsdkState.MSDK_NOT_RUNNING;

	private static Activity gameActivity = null;

	public static void SetGameActivity(Activity activity)
	{
		gameActivity = activity;
	}

	public static Activity GetGameActivity()
	{
		return gameActivity;
	}

	public static Context GetAppContext()
	{
		// Null until SetGameActivity has been called.
		return gameActivity != null ? gameActivity.getApplicationContext() : null;
	}

	/**
	 * The launch activity that the manifest declares, or null when there is none.
	 */
	public static Class<?> GetGameActivityClass(Context context)
	{
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// No launcher entry, or one without a component, gives null instead of failing.
		if (launch == null || launch.getComponent() == null) {
			return null;
		}
		try {
			return Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static void Log(int level, String message)
	{
		LogT(TAG, level, message);
	}

	// level: 0 verbose, 1 debug, 2 info, 3 warning, 4 error
	public static void LogT(String tag, int level, String message)
	{
		switch (level) {
		case 0: android.util.Log.v(tag, message); break;
		case 1: android.util.Log.d(tag, message); break;
		case 2: android.util.Log.i(tag, message); break;
		case 3: android.util.Log.w(tag, message); break;
		// Any level outside 0 to 3, negative ones included, is logged as an error.
		default: android.util.Log.e(tag, message); break;
		}
	}
}
