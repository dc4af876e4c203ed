/*
 * Models one local notification (its fire time, texts, sound, icon and extra key/value pairs) and
 * turns it into an AlarmManager alarm that broadcasts an Intent to MsdkGcmReceiver when it fires.
 * The constructor converts the fire time into an absolute Date. Schedule and Cancel build the
 * Intent the same way, with m_Id as both its data URI and the PendingIntent request code, so
 * Cancel matches the alarm that Schedule registered. The class is Serializable, so LocalPnManager
 * can store a list of these objects in a file and reload it later.
 */
package ubisoft.mobile.mobileSDK.localPN;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkGcmReceiver;

public class LocalPn implements Serializable{
	
	private static final long serialVersionUID = 3803130603411776414L;
	private final static String TAG = "MSDK Pn";

	private String m_Portal;
	
	/**
	 * Ordinal of LocalPnManager.MSDK_PN_TYPE; it only decides how the constructor reads the fire
	 * time.
	 */
	private int m_pnType;
	private Date m_fireDate;
	private String m_Title, m_Ticker, m_Body, m_Sound, m_Icon;
	private HashMap<String,String> m_Extras;
	/**
	 * Public because LocalPnManager.SchedulePn(LocalPn) overwrites it before scheduling; it
	 * identifies the alarm in Schedule and Cancel.
	 */
	public int	   m_Id;
	
	public LocalPn(String p_portal, int p_pnId, int p_pnType, long p_pnFireTime, String p_pnTitle, String p_pnTicker, String p_pnBody, String p_pnSound, String p_pnIcon, HashMap<String,String> p_extras)
	{
		m_Id        = p_pnId;
		m_pnType    = p_pnType;
		m_Portal	= p_portal;
		// An RTC type takes p_pnFireTime as absolute epoch milliseconds; any other type treats it
		// as an offset from now, so 60000 gives a Date one minute after construction.
		if (m_pnType == LocalPnManager.MSDK_PN_TYPE.MSDK_RTC.ordinal())
		{
			m_fireDate	= new Date(p_pnFireTime);
		}
		else
		{
			m_fireDate = new Date();
			m_fireDate.setTime( m_fireDate.getTime()+p_pnFireTime );
		}
		
		m_Title     = p_pnTitle;
		m_Ticker    = p_pnTicker;
		m_Body      = p_pnBody;
		m_Sound     = p_pnSound;
		m_Icon      = p_pnIcon;
		m_Extras = p_extras;
	}
	
	/**
	 * Both branches give the current time, so a default instance is RTC, due now, with empty texts
	 * and no extras.
	 */
	public LocalPn()
	{
		m_Id        = 0;
		m_pnType    = LocalPnManager.MSDK_PN_TYPE.MSDK_RTC.ordinal();
		if (m_pnType == LocalPnManager.MSDK_PN_TYPE.MSDK_RTC.ordinal())
		{
			m_fireDate	= new Date();
		}
		else
		{
			m_fireDate = new Date();
		}
		m_Title     = "";
		m_Ticker    = "";
		m_Body      = "";
		m_Sound     = "";
		m_Icon      = "";
		m_Extras    = null;
	}
	
	public void Schedule()
	{
		Context act = Utils.GetGameActivity();
		if (act != null)
		{
			AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
			
			// Intent equality ignores extras but compares the data URI, so putting the id in the
			// URI keeps alarms with different ids apart.
			Intent i = new Intent("com.intent.action.SOMEACTION.XYZ", Uri.parse(Integer.toString(m_Id)), act, MsdkGcmReceiver.class);  
			  
			
			i.putExtra("isLocal", 1);
			
			if (m_Title != null)	i.putExtra("title",	m_Title);
			if (m_Body  != null)	i.putExtra("body",	m_Body);
			if (m_Sound != null)	i.putExtra("sound",	m_Sound);
			if (m_Icon  != null)	i.putExtra("icon",	m_Icon);
			if (m_Ticker  != null)	i.putExtra("ticker", m_Ticker);
			if (m_Extras != null)
			{
				for (Map.Entry<String, String> e : m_Extras.entrySet())
				{
					// Extras go in after the fixed keys, so an extra named "title" or "body"
					// replaces that value; "id" is written afterwards and always keeps the real
					// id.
					i.putExtra(e.getKey(), e.getValue());
					Utils.Log(0, "### Inserting notification extra param :" + e.getKey() + " = [" + e.getValue() + "]");
				}
			}
			i.putExtra("id",	Integer.toString(m_Id));

			
			// If a PendingIntent matching this id already exists, FLAG_UPDATE_CURRENT replaces its
			// extras with these.
			PendingIntent pi = PendingIntent.getBroadcast(act, m_Id, i, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Utils.Log(1, "Alarm prepared " + m_fireDate.getTime());
			// From KitKat on, set() may be deferred and batched, so setExact keeps the requested
			// time. RTC does not wake a sleeping device.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				am.setExact(AlarmManager.RTC, m_fireDate.getTime(), pi);
			else
				am.set(AlarmManager.RTC, m_fireDate.getTime(), pi);
		}
		else
		{
			// Nothing is registered here, but LocalPnManager still records the notification after
			// this returns.
			Utils.Log(3, "Can't setup local push, context is NULL !!");
		}
	}
	
	public void Cancel()
	{
		Utils.LogT(TAG, 1, "-> Cancel()");
		Context act = Utils.GetGameActivity();
		if (act != null)
		{
			Utils.Log(0, "Jave Cancel " + this);
			AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent("com.intent.action.SOMEACTION.XYZ", Uri.parse(Integer.toString(m_Id)), act, MsdkGcmReceiver.class);
			// Flags 0 looks up the PendingIntent for an equal Intent; extras play no part in the
			// match, so the bare Intent is enough for am.cancel.
			PendingIntent pi = PendingIntent.getBroadcast(act, m_Id, i, 0);
			am.cancel(pi);
		}
		Utils.LogT(TAG, 1, "<- Cancel");
	}
	
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		// always perform the default de-serialization first
		aInputStream.defaultReadObject();
	}
	
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		// perform the default serialization for all non-transient, non-static fields
		aOutputStream.defaultWriteObject();
	}
	
	public Date GetFireDate() { return m_fireDate; }
	/**
	 * Formats in the device's default time zone and returns null when there is no fire date.
	 */
	public String GetFormatedFireDate() {
		String s = null;
		if (m_fireDate != null){
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss",Locale.getDefault() );
			s = df.format( m_fireDate );
		}
		return s;
	}
	public String GetBody() { return m_Body; }
	public String GetTitle() { return m_Title; }
	public String GetIcon() { return m_Icon; }
	public String GetSound() { return m_Sound; }
	/**
	 * Milliseconds from now until the fire date: negative once it has passed and -1 when there is
	 * no date.
	 */
	public long GetFireTime() {
		long l = -1L;
		if (m_fireDate != null) {
			Date currentTime = new Date();
			l = m_fireDate.getTime()-currentTime.getTime();
		}
		return l;
	};
	public int GetId() { return m_Id; }
	/**
	 * Returns the stored map itself, which can be null.
	 */
	public HashMap<String,String> GetExtras() { return m_Extras; }

	public String toString()
	{
		return "PN[" + m_Id +"] Type[" + m_pnType + "] Date[" + m_fireDate + "] Title[" + m_Title + "] Body[" + m_Body + "]";
	}
}
