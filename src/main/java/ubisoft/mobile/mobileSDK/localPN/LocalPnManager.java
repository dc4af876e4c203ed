/*
 * Keeps a static list of scheduled LocalPn objects and an id counter, both stored in the private
 * file "LocalPn.data" as an int followed by the serialized list. Init loads them lazily once a
 * game activity exists and drops entries whose fire time has passed. Each scheduling entry point
 * builds or takes a LocalPn, registers its alarm through Schedule, then appends it and rewrites
 * the file. CancelPn cancels one alarm and saves the shorter list. CancelAllPns only cancels the
 * alarms, and OnResume clears the notifications already on screen.
 */
package ubisoft.mobile.mobileSDK.localPN;

import android.app.NotificationManager;
import android.content.Context;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import ubisoft.mobile.mobileSDK.Utils;

public class LocalPnManager
{
	public static final String MSDK_PREFERENCES_LOCAL_PN = "msdk_local_pn_preferences";
	private final static String TAG = "MSDK Pn";
	
	/**
	 * The ordinals 0 and 1 are the int types that callers pass as p_pnType.
	 */
	enum MSDK_PN_TYPE{
		MSDK_RTC,
		MSDK_ELAPSED_REALTIME
	}
	
	/**
	 * Stays -1 until Init runs with a context. SchedulePnCct and SchedulePn(LocalPn) then take ids
	 * from it by post-increment, and every save writes it to the file.
	 */
	private static int push_id = -1;
	private static LinkedList<LocalPn> scheduledLocalPn = new LinkedList<LocalPn>();
	/**
	 * Set only when a context was available, so later calls retry loading until an activity
	 * exists.
	 */
	private static boolean initialized = false;
	
	/**
	 * Parses in local time; any unparseable string logs an error and returns 0.
	 */
	public static long DateToEpoch(String p_date) {
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss",Locale.getDefault() );
		try {
			return df.parse(p_date).getTime();
		} catch (ParseException e) {
			Utils.Log(4, "DateToEpoch Can't parse date: " + p_date + "\n" +
					             "Date format should be: yyyy-mm-dd hh:mm:ss");
		}
		return 0;
	}
	
	private static void Init()
	{
		if (initialized == false)
		{
			Context act = Utils.GetGameActivity();
			if (act != null)
			{
				initialized = true;
				// Reset first, so a missing or unreadable file leaves the counter at 0.
				push_id = 0;
				try (FileInputStream file = act.openFileInput("LocalPn.data"))
				{
					ObjectInputStream reader = new ObjectInputStream(file);
					try
					{
						// The read order must match SaveNotificationState: the int first, then the
						// list.
						push_id = reader.readInt();
						Utils.Log(0, ">>>>>>>>>>>> read push_id " + push_id);
					} catch (EOFException e) {
						Utils.Log(3, "Exception(EOFException) on reading  push_id: " + e.getMessage());
					} catch (IOException e) {
						Utils.Log(3, "Exception(IOException) on reading  push_id: " + e.getMessage());
					} catch (Exception e) {
						Utils.Log(3, "Exception on reading  push_id: " + e.getMessage());
					}
					
					@SuppressWarnings("unchecked")
					LinkedList<LocalPn> tmp = (LinkedList<LocalPn>)(reader.readObject());
					// If the file is missing or unreadable, the list keeps its previous value,
					// which starts as an empty list.
					scheduledLocalPn = tmp;
				} catch (FileNotFoundException e) {
					Utils.Log(3, "LocalPN Init FileNotFoundException: " + e.getMessage());
				} catch (IOException e) {
					Utils.Log(3, "LocalPN Init IOException: " + e.getMessage());
				} catch (ClassNotFoundException e) {
					Utils.Log(3, "LocalPN Init ClassNotFoundException: " + e.getMessage());
				}
	
				if (scheduledLocalPn != null)
				{
					Utils.Log(0, "LoadedPN: ");
					
					Date currentDate = new Date();
					Iterator<LocalPn> it = scheduledLocalPn.iterator();
					while (it.hasNext())
					{
						LocalPn pn = it.next();
						// Only future notifications are kept. Expired ones are dropped from
						// memory, but the file is not rewritten here.
						if (pn.GetFireDate().compareTo(currentDate) > 0)
							Utils.Log(0, pn.toString());
						else
							it.remove();
					}
				}
				else
				{
					Utils.Log(3, "scheduledLocalPn is null !");
				}
			}
		}
	}
	
	private static void SavePN( LocalPn p_pn )
	{
		// Appends without checking for an equal id, so scheduling the same caller id twice leaves
		// two entries.
		scheduledLocalPn.add(p_pn);
		SaveNotificationState();
	}

	private static void SaveNotificationState()
	{
		Context act = Utils.GetGameActivity();
		if (act != null)
		{	
			// MODE_PRIVATE replaces the file, so each save writes the whole counter and list
			// again.
			try (ObjectOutputStream out = new ObjectOutputStream(act.openFileOutput("LocalPn.data", Context.MODE_PRIVATE)))
			{
				out.writeInt(push_id);
				out.writeObject(scheduledLocalPn);
			}
			catch (FileNotFoundException e)
			{
				Utils.Log(3, "SavePN FileNotFoundException: " + e.getMessage());
			}
			catch (IOException e)
			{
				Utils.Log(3, "SavePN IOException: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Uses the caller's id as given and does not advance push_id.
	 */
	public static void SchedulePn(String portal, int p_pnId, int p_pnType, long p_pnFireTime, String p_pnTitle, String p_pnTicker, String p_pnBody, String p_pnSound, String p_pnIcon)
	{
		Utils.Log(1, "SchedulePn:" +
							   p_pnId + "\n" +
							   "    type: " + p_pnType + "\n" +
							   "    fireTime: " + p_pnFireTime + "\n" +
							   "    title: " + p_pnTitle + "\n" +
							   "    ticker: " + p_pnTicker + "\n" +
							   "    body: " + p_pnBody);
		Init();
		LocalPn pn = new LocalPn(portal, p_pnId, p_pnType, p_pnFireTime, p_pnTitle, p_pnTicker, p_pnBody, p_pnSound, p_pnIcon, null);
		pn.Schedule();
		SavePN(pn);
	}
	
	public static void SchedulePnCct(String params)
	{
		Utils.Log(1, "SchedulePnCct(" + params + ")");

		// fields: [0] unused, [1] type, [2] fire time, [3] title, [4] ticker, [5] body, [6] sound, [7] icon, then key/value extras
		String[] paramsSep = params.split(";/@");
		
	    // These defaults hold only when the string has too few fields; with a single field, the
	    // type is RTC and the time is 0, which is already in the past.
	    int type       = MSDK_PN_TYPE.MSDK_RTC.ordinal();
		long notifTime = 0;
		String title   = null;
		String ticker  = null;
		String body    = null;
		String sound   = null;
		String icon    = null;
		

		HashMap<String,String> extras = null;
		String tmpKey = null;
		for (int i = 0; i < paramsSep.length; ++i)
		{
			if (i == 0)
				continue;
			else if (i == 1) {
				// An unparseable type falls back to the relative type, and an unparseable time
				// falls back to 1 ms.
				type = MSDK_PN_TYPE.MSDK_ELAPSED_REALTIME.ordinal();
				try {
					type = Integer.parseInt(paramsSep[i]);
				} catch (Exception e) {
				}
			}
			else if (i == 2) {
				notifTime = 1;
				try{
					notifTime = Long.parseLong(paramsSep[i]);
				} catch (Exception e) {
				}
			}
			else if (i == 3)
				title = paramsSep[i];
			else if (i == 4)
				ticker = paramsSep[i];
			else if (i == 5)
				body = paramsSep[i];
			else if (i == 6)
				sound = paramsSep[i];
			else if (i == 7)
				icon = paramsSep[i];
			else
			{
				if (extras == null){
					extras = new HashMap<String, String>();
				}
				// Index 8 and every even index after it are keys, and the odd ones are their
				// values. A trailing key with no value is dropped, as are trailing empty fields,
				// because String.split discards them.
				if (i%2 == 0){
					tmpKey = paramsSep[i];
				}
				else{
					extras.put( tmpKey, paramsSep[i] );
				}
			}
		}
		Init();

		
		// The id comes from the shared counter; SavePN then saves the advanced counter.
		LocalPn pn = new LocalPn("Google", push_id++, type, notifTime, title, ticker, body, sound, icon, extras);
		Utils.Log(0, "SchedulePnCct " + pn.toString());
		pn.Schedule();
		SavePN(pn);
	}
	
	public static void SchedulePn( LocalPn p_pn )
	{
		Utils.Log(1, "SchedulePn:" +	
						p_pn + "\n");
		Init();
		// Replaces whatever id the caller set.
		p_pn.m_Id = push_id++;
		p_pn.Schedule();
		SavePN( p_pn );
	}
	
	/**
	 * Removes entries that fire before now and returns the live list, not a copy, so callers'
	 * changes alter the manager's state. The pruning is not saved, and without a context Init is
	 * skipped.
	 */
	public static LinkedList<LocalPn> GetScheduled() {
		Context act = Utils.GetGameActivity();
		if (act != null)
		{
			Init();
		}
		Date currentDate = new Date();
		Iterator<LocalPn> it = scheduledLocalPn.iterator();
		while (it.hasNext())
		{
			LocalPn pn = it.next();
			if (pn.GetFireDate().compareTo(currentDate) < 0)
				it.remove();
		}
		Utils.Log(0, "Number of Local PN scheduled: " + scheduledLocalPn.size());
		return scheduledLocalPn;
	}
	
	public static boolean CancelPn( int p_pnId )
	{
		Utils.LogT(TAG, 1, "-> CancelPn(" + p_pnId + ")");
		
		Context act = Utils.GetGameActivity();
		if (act != null)
		{
			Init();
			Iterator<LocalPn> it = scheduledLocalPn.iterator();
			while (it.hasNext())
			{
				LocalPn pn = it.next();
				if (pn.GetId() == p_pnId)
				{
					pn.Cancel();
					// Removing the entry during iteration is safe only because the method returns
					// right away. Only the first entry with that id is cancelled.
					scheduledLocalPn.remove(pn);
					SaveNotificationState();
					Utils.LogT(TAG, 1, "<- CancelPn:true");
					return true;
				}
			}
			Utils.LogT(TAG, 1, "<- CancelPn:false");
			return false;
		}
		else
		{
			Utils.LogT(TAG, 1, "<- CancelPn:false");
			return false;
		}
	}
	
	public static void PrintNotif(){
		Utils.Log(0, "----------------------------------------------------------------------------------------------");
		Iterator<LocalPn> it = scheduledLocalPn.iterator();
		while (it.hasNext())
		{
			LocalPn pn = it.next();
			Utils.Log(0, pn.toString());
		}
	}
	
	public static void CancelAllPns()
	{
		Utils.LogT(TAG, 1, "-> CancelAllPns()");
		
		Context act = Utils.GetGameActivity();
		if (act != null)
		{
			Init();
			// Alarms are cancelled, but the list and file keep the entries, so GetScheduled still
			// reports them until they expire.
			for (LocalPn pn : scheduledLocalPn)
			{
				pn.Cancel();
			}
		}
		Utils.LogT(TAG, 1, "<- CancelAllPns");
	}
	
	public static void OnResume()
	{
		Utils.Log(0, "Java LocalPnManager OnResume");

		Context act = Utils.GetGameActivity();
		if (act != null)
		{
			NotificationManager nm = (NotificationManager)act.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears every notification this app has shown, not only the local ones.
			nm.cancelAll();
		}
	}
}
