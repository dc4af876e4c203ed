package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Utils;

/**
 * Receives GCM messages and turns each one into a notification, a stored push or a native
 * callback, depending on the SDK state.
 */
public class MsdkGcmReceiver extends BroadcastReceiver {
	public static final String TAG = "MSDK Comm";

	/* One JSON Object attribute holding the notification title.
	 * If absent, the application label is used.
	 */
	public static final String MSDK_PN_TITLE 				= "title";

	/* One JSON Object attribute holding the notification text.
	 */
	public static final String MSDK_PN_BODY 				= "body";

	/* One JSON Object attribute holding the ticker text.
	 * If absent, the application label is used.
	 */
	public static final String MSDK_PN_TICKER 				= "ticker";

	/* One JSON Object attribute for the small icon.
	 * The attribute must be the name of a drawable in your android platform folder.
	 */
	public static final String MSDK_PN_ICON 				= "icon";

	/* One JSON Object attribute for the notification state.
	 * When absent, the notification is flagged as coming from the server.
	 */
	public static final String MSDK_IS_LOCAL 				= "isLocal";

	/* One JSON Object attribute launching a specific behaviour.
	 * "LAUNCH" : launch game activity configured in your manifest.xml
	 * "URL" : launch the browser with the content of {@link #MSDK_PN_URL}
	 */
	public static final String MSDK_PN_ACTION 				= "action";

	/* One JSON Object attribute, mandatory for the URL action.
	 * The attribute must contain a valid URL.
	 */
	public static final String MSDK_PN_URL 					= "url";

	/* One JSON Object attribute, specified that the game should launch the specified sound.
	 * The attribute must be the id of the sound file in your android platform raw resources (ressources/raw).
	 */
	public static final String MSDK_PN_SOUND 				= "sound";

	/* One JSON Object attribute, specific a group for the notification.
	 * The attribute is used as the Android grouping key.
	 * If no group is specified, the notification is not linked to any group.
	 */
	public static final String MSDK_PN_GROUP 				= "group";

	/* One JSON Object attribute, specifies the numeric id of the grouping.
	 * An error is logged if it can't be parsed as an integer.
	 */
	public static final String MSDK_PN_GROUP_ID 			= "group_id";

	/* One JSON Object attribute, specifies the vibration length in ms.
	 * Requires the android.permission.VIBRATE permission.
	 */
	public static final String MSDK_PN_VIBRATE 				= "vibrate";

	/* One JSON Object attribute, passed to the launched activity to identify the push that was clicked.
	 */
	public static final String MSDK_PN_ID 					= "id";

	public static final String MSDK_PN_TIME 				= "time";

	private static final String PREFERENCE_NAME  = "msdk_gcm_push_notification";
	/**
	 * Stored pushes use keys "GCM_PN_0" to "GCM_PN_9"; readers stop at the first missing index, so
	 * the slots are used as a contiguous run.
	 */
	private static final String PROPERTY_PN = "GCM_PN_";
	/**
	 * Holds the next notification id to post; onReceive increments it once per received message.
	 */
	private static final String PROPERTY_PN_ID = "GCM_PN_ID";

	private NotificationCompat.InboxStyle summaryStyle = new NotificationCompat.InboxStyle();
	private String summaryTitle;

	/**
	 * Declared native; calling it before the native library is loaded throws UnsatisfiedLinkError,
	 * which onReceive catches.
	 */
	public static native void PushNotificationCallback(String jsonstring, int iPushId);

	/**
	 * Returns null when there is no game activity or no stored push. Otherwise res[0] is "0" if
	 * the activity was started from one of the stored pushes and "-1" if not, and res[1] joins the
	 * stored JSON strings with commas. Every returned push is removed from storage and its
	 * notification cancelled.
	 */
	public static String[] GetPushes()
	{
		Utils.LogT(TAG, 0, "-> GetPushes()");

		if (Utils.GetGameActivity() != null)
		{
			SharedPreferences prefs = Utils.GetAppContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

			int notifID = prefs.getInt(PROPERTY_PN_ID, 0);
			// The counter holds the next id, so the last posted notification is one less. For
			// example, with a counter of 5 and three stored pushes, ids 4, 3 and 2 are cancelled.
			--notifID;

			int nbPush = 0;
			for (int i = 0; i < 10 && prefs.contains(PROPERTY_PN + i); i++)
				nbPush++;

			if (nbPush == 0)
			{
				Utils.LogT(TAG, 0, "<- GetPushes: null");
				return null;
			}
			Utils.LogT(TAG, 0, "nb pushes: " + nbPush);

			// check if the game was launched because of a PN
			String startPNId = null;
			Intent startIntent = null;
			if (Utils.GetGameActivity() != null)
			{
				startIntent = Utils.GetGameActivity().getIntent();
			}

			if (startIntent != null && startIntent.getExtras() != null && startIntent.getExtras().containsKey(Utils.GetAppContext().getPackageName() + ".msdk_PN_id") == true)
			{
				startPNId = startIntent.getStringExtra(Utils.GetAppContext().getPackageName() + ".msdk_PN_id");
			}

			String[] res = new String[2];
			SharedPreferences.Editor ed = prefs.edit();
			res[0] = "-1";
			res[1] = "";

			NotificationManager mNotificationManager = (NotificationManager) Utils.GetAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

			for (int i = 0; i < 10 && prefs.contains(PROPERTY_PN + i); i++)
			{
				if (i > 0)
					res[1] += ",";

				res[1] += prefs.getString(PROPERTY_PN + i, "");
				Utils.LogT(TAG, 0, "push " + i + ": " + res[1]);

				// Looks in the stored JSON for the "id" field with the start id as its whole value.
				if (startPNId != null && prefs.getString(PROPERTY_PN + i, "").contains("\"" + MSDK_PN_ID + "\":" + JSONObject.quote(startPNId)) == true)
				{
					res[0] = "0";
				}

				ed.remove(PROPERTY_PN + i);
				mNotificationManager.cancel(notifID--);
			}
			// One apply covers all removals, so preferences change only after the loop ends.
			ed.apply();

			Utils.LogT(TAG, 0, "<- GetPushes");
			return res;
		}

		Utils.LogT(TAG, 0, "<- GetPushes: null");

		return null;
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		Utils.LogT(TAG, 2, "PUSH NOTIFICATION v3 RECEIVED");

		if (context != null)
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcm.getMessageType( intent );
			if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) )
			{
				Utils.LogT(TAG, 4, "GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR");
			}
			else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) )
			{
				Utils.LogT(TAG, 0, "GoogleCloudMessaging.MESSAGE_TYPE_DELETED");
			}
			else
			{
				Utils.LogT(TAG, 2, "Received : " + intent.getExtras().toString());

				// Build the notification and its group summary
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				NotificationCompat.Builder mSummaryBuilder = new NotificationCompat.Builder(context);

				int colorId = context.getResources().getIdentifier("msdk_notification_color", "color", context.getPackageName());
				if (colorId != 0)
				{
					int color = context.getResources().getColor(colorId);
					mBuilder.setColor(color);
					mSummaryBuilder.setColor(color);
				}
				else
				{
					Utils.LogT(TAG, 0, "No default notification color, add a color resource " + "msdk_notification_color" + " to set it.");
				}

				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					// TITLE
					String storedString = extras.getString(MSDK_PN_TITLE);
					if (storedString != null)
					{
						mBuilder.setContentTitle(storedString);
						// The summary gets " ..." here but " .." on the label fallback.
						// summaryTitle is only set from a received title, so it may be null or
						// left from an earlier message.
						mSummaryBuilder.setContentTitle(storedString + " ...");
						summaryTitle = storedString;
					}
					else
					{
						int strid = context.getApplicationInfo().labelRes;
						mBuilder.setContentTitle(context.getString(strid));
						mSummaryBuilder.setContentTitle(context.getString(strid) + " ..");
					}
					// The group and body steps below each replace this style with a new
					// InboxStyle, so it only remains when neither key is present.
					mSummaryBuilder.setStyle(summaryStyle);

					// CONTENT GROUP
					storedString = extras.getString(MSDK_PN_GROUP);
					if (storedString != null)
					{
						try
						{
							// The parsed value is discarded; a bad id is only logged, and grouping
							// still uses the group string.
							Integer.parseInt(extras.getString(MSDK_PN_GROUP_ID));
						}
						catch (Exception exc)
						{
							Utils.LogT(TAG, 4, "Invalid group id for group :" + storedString);
						}

						Utils.LogT(TAG, 0, "### Notification group set to: " + storedString);
						mBuilder.setGroup(storedString);
						mSummaryBuilder.setStyle(new NotificationCompat.InboxStyle()).setGroup(storedString).setGroupSummary(true);
					}
					else
					{
						Utils.LogT(TAG, 0, "No notification group specified");
					}

					// BODY
					storedString = extras.getString(MSDK_PN_BODY);
					if (storedString != null)
					{
						mBuilder.setContentText(storedString);

						mSummaryBuilder.setStyle(new NotificationCompat.InboxStyle().addLine(storedString).setBigContentTitle(summaryTitle));
						mSummaryBuilder.setContentText(storedString);
					}
					else
					{
						mBuilder.setContentText("");
					}

					// ICON
					int iconid;
					storedString = extras.getString(MSDK_PN_ICON);
					if (storedString != null)
					{
						iconid = context.getResources().getIdentifier(storedString, "drawable", context.getPackageName());
						// getIdentifier returns 0 for an unknown name, so the app icon is used
						// instead.
						if (iconid != 0)
						{
							mBuilder.setSmallIcon(iconid);
							mSummaryBuilder.setSmallIcon(iconid);
						}
						else
						{
							iconid = context.getApplicationInfo().icon;
							mBuilder.setSmallIcon(iconid);
							mSummaryBuilder.setSmallIcon(iconid);
						}
					}
					else
					{
						iconid = context.getApplicationInfo().icon;
						mBuilder.setSmallIcon(iconid);
						mSummaryBuilder.setSmallIcon(iconid);
					}

					// CUSTOMIZED SOUND
					storedString = extras.getString(MSDK_PN_SOUND);
					if (storedString != null)
					{
						mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + storedString));
					}
					else
					{
						Uri default_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						mBuilder.setSound(default_sound);
					}

					// TICKER
					storedString = extras.getString(MSDK_PN_TICKER);
					if (storedString != null)
					{
						mBuilder.setTicker(storedString);
					}
					else
					{
						int strid = context.getApplicationInfo().labelRes;
						mBuilder.setTicker(context.getString(strid));
					}

					// VIBRATION
					storedString = extras.getString(MSDK_PN_VIBRATE);
					if (storedString != null)
					{
						if (context.getPackageManager().checkPermission(Manifest.permission.VIBRATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
						{
							long vibrationLength;
							try
							{
								vibrationLength = Long.parseLong(storedString);
							}
							catch (NumberFormatException e)
							{
								Utils.LogT(TAG, 4, "The received push contain a key [" + MSDK_PN_VIBRATE + "]" + "with value: " + storedString);
								Utils.LogT(TAG, 4, "It can't be parsed as a long !!!!");
								vibrationLength = 500;
							}
							// A zero delay followed by one vibration of the given length in ms. A
							// value that is not a number gives 500 ms.
							long pattern[] = { 0, vibrationLength };
							mBuilder.setVibrate(pattern);
						}
						else
						{
							Utils.LogT(TAG, 3, "Can't add vibration to the push, you miss the permission android.permission.VIBRATE if you want to enable that optional functionality.");
						}
					}

					// ACTION
					storedString = extras.getString(MSDK_PN_ACTION);
					if (storedString != null)
					{
						if (storedString.equals("LAUNCH") == true)
						{
							if (Utils.GetGameActivityClass(context) != null)
							{
								Intent gameIntent = new Intent(context, Utils.GetGameActivityClass(context));
								// CLEAR_TOP with SINGLE_TOP brings an already running game
								// activity to the front with this intent instead of stacking a new
								// one.
								gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								gameIntent.putExtra(context.getPackageName() + ".msdk_PN", extras);

								String pn_id = extras.getString(MSDK_PN_ID);
								if (pn_id != null)
									gameIntent.putExtra(context.getPackageName() + ".msdk_PN_id", pn_id);

								// Every pending intent here uses request code 0, so
								// FLAG_UPDATE_CURRENT replaces the extras of any earlier matching
								// one with this message's extras.
								PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gameIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								mBuilder.setContentIntent(contentIntent);
								mSummaryBuilder.setContentIntent(contentIntent);
							}
						}
						else if (storedString.equals("URL") == true)
						{
							String urlString = extras.getString(MSDK_PN_URL);
							if (urlString != null)
							{
								Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
								PendingIntent contentIntent = PendingIntent.getActivity(context, 0, urlIntent, 0);
								mBuilder.setContentIntent(contentIntent);
								mSummaryBuilder.setContentIntent(contentIntent);
							}
							else if (Utils.GetGameActivityClass(context) != null)
							{
								// With the URL action but no url, a tap opens the game activity
								// instead.
								Intent gameIntent = new Intent(context, Utils.GetGameActivityClass(context));
								PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gameIntent, 0);
								mBuilder.setContentIntent(contentIntent);
								mSummaryBuilder.setContentIntent(contentIntent);
							}
						}
					}
					else
					{
						if (Utils.GetGameActivityClass(context) != null)
						{
							Intent gameIntent = new Intent(context, Utils.GetGameActivityClass(context));
							gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							gameIntent.putExtra(context.getPackageName() + ".msdk_PN", extras);

							String pn_id = extras.getString(MSDK_PN_ID);
							if (pn_id != null)
								gameIntent.putExtra(context.getPackageName() + ".msdk_PN_id", pn_id);

							PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gameIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							mBuilder.setContentIntent(contentIntent);
							mSummaryBuilder.setContentIntent(contentIntent);
						}
					}
				}
				else
				{
					int strid = context.getApplicationInfo().labelRes;
					mBuilder.setContentTitle(context.getString(strid));
					mBuilder.setContentText("");
					Uri default_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					mBuilder.setSound(default_sound);
				}

				mBuilder.setAutoCancel(true);
				mSummaryBuilder.setAutoCancel(true);
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
				// The id is reserved before the notification is posted, so ids follow arrival
				// order. GetPushes relies on this when it cancels by counting down.
				int notifID = prefs.getInt(PROPERTY_PN_ID, 0);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt(PROPERTY_PN_ID, notifID + 1);
				ed.apply();

				JSONObject jsonObj = new JSONObject();
				for (String key : extras.keySet())
				{
					try
					{
						jsonObj.put(key, extras.get(key));
					}
					catch (JSONException e)
					{
						Utils.LogT(TAG, 4, "Can't insert key-value: " + key);
					}
				}

				// Add IsLocalPn false
				if (extras.get(MSDK_IS_LOCAL) == null)
				{
					try
					{
						jsonObj.put("IsLocalPn", "0");
					}
					catch (JSONException e)
					{
						Utils.LogT(TAG, 4, "Can't insert key-value: " + "IsLocalPn");
					}
				}

				// A notification is shown only while the SDK is paused, with its group's summary when
				// it has a group. In any other state that is not running, the push is stored without
				// being shown.
				if( Utils.msdkState == Utils.MsdkState.MSDK_PAUSED)
				{
					mNotificationManager.notify(notifID, mBuilder.build());
					if (extras.getString(MSDK_PN_GROUP) != null)
						mNotificationManager.notify(extras.getString(MSDK_PN_GROUP), 0, mSummaryBuilder.build());
				}

				// Add in shared preferences
				if (Utils.msdkState != Utils.MsdkState.MSDK_RUNNING)
				{
					// Uses the lowest free slot. When all 10 slots are full, the push is neither
					// stored nor passed on.
					for (int i = 0; i < 10; ++i)
					{
						if (prefs.contains(PROPERTY_PN + i) == false)
						{
							ed = prefs.edit();
							ed.putString(PROPERTY_PN + i, jsonObj.toString());

							ed.apply();

							break;
						}
					}
				}
				else
				{
					// Notify when game is running
					try
					{
						// -1 tells the native side that this push did not come from a stored slot.
						PushNotificationCallback(jsonObj.toString(), -1);
					}
					catch (UnsatisfiedLinkError e)
					{
						Utils.LogT(TAG, 4, "onReceive UnsatisfiedLinkError " + e.getMessage());
					}
				}
			}
		}
		else
		{
			Utils.LogT(TAG, 4, "GCM, received context is null");
		}
	}
}
