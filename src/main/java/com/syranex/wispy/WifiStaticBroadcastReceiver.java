/*
 * Watches Wi-Fi state broadcasts and, on connecting to an access point the database does not
 * already hold, posts a notification naming it and stores its details. onReceive accepts only
 * NETWORK_STATE_CHANGED_ACTION with a CONNECTED state, reads the current WifiInfo, and returns
 * quietly if the manager, the info, the BSSID or the database is missing. generateNotification
 * builds a notification suited to the running API level that opens MainActivity with a
 * from-notification extra, and posts it only while the "push_notification" preference, which
 * defaults to true, is on.
 */
package com.syranex.wispy;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syranex.wispy.database.Database;

import java.util.Locale;

public class WifiStaticBroadcastReceiver extends BroadcastReceiver {

	private final String TAG = "WifiStaticBroadcastReceiver";
	/**
	 * Reassigned on every broadcast; generateNotification reads it, so it must be set before that
	 * call.
	 */
	private SharedPreferences sharedPrefrences;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		sharedPrefrences = PreferenceManager.getDefaultSharedPreferences(context);
		String action = intent.getAction();
		// Any other action is ignored.
		if( ! WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
			return;
		Log.i(TAG, "action = NETWORK_STATE_CHANGED_ACTION");
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if(NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
			Log.i(TAG, "State = CONNECTED");
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				Log.i(TAG, "WifiManager = null");
				return;
			}
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if(connectionInfo == null) {
				Log.i(TAG, "NetworkInfo = null");
				return;			
			}
			// The BSSID is the key for both the lookup and the insert.
			String mac = connectionInfo.getBSSID();
			Database database = MainActivity.getDatabase(context);
			if (database == null || mac == null) {
				Log.i(TAG, "Database = null");
				return;
			}
			// Known access points return here, so a reconnect neither notifies nor inserts again.
			if (database.isWifiAvailable(mac))
				return;
			String name = connectionInfo.getSSID();
			int ipNumber = connectionInfo.getIpAddress();
			int speedNumber = connectionInfo.getLinkSpeed();
			String speedString = speedNumber+" Mbps";
			String macString = connectionInfo.getMacAddress();
			// getIpAddress holds the first octet in the lowest byte, so the shifts read from low
			// to high: 0x0100A8C0 gives 192.168.0.1. Locale.US keeps the digits ASCII.
			String ipString = String.format(Locale.US, "%d.%d.%d.%d", 
					(ipNumber & 0xff), (ipNumber >> 8 & 0xff),
					(ipNumber >> 16 & 0xff), (ipNumber >> 24 & 0xff));
			if (name == null || name.length() <= 0)
				return;
			// SSIDs can come wrapped in quotes; "Home" with its quotes becomes Home.
			if (name.charAt(0) == '"')
				name = name.substring(1);
			if (name.charAt(name.length()-1) == '"')
				name = name.substring(0, name.length()-1);
			// The notification goes out before the row is inserted, using the cleaned name.
			generateNotification(context,name);
			database.insertWifi(mac, name, ipString, speedString, macString,"", "", "", 0, 0);
		} else 
			Log.i(TAG, "State != CONNECTED");
	}
	
	@SuppressLint("NewApi")
	private void generateNotification(Context context, String name) {
		Log.i(TAG, "generateNotification");
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager == null ) {
			Log.i(TAG, "NotificationManager = null");
			return;
		}
		String contentTitle = context.getString(R.string.notification_title);
		String contentText = context.getString(R.string.notification_message, name);
		int smallIcon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		Intent intent = new Intent( context , MainActivity.class );
		intent.putExtra(MainActivity.EXTRAS_IS_FROM_NOTIFICATION, true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
		// extras each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification notification = null;
		// API 10 and below use the old constructor plus setLatestEventInfo with no sound; API 11
		// to 15 call getNotification, and later levels call build.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)		             
			notification = new Notification(smallIcon, contentText, when);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)		             
			notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
		else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
			notification = new Notification.Builder(context)
			.setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(smallIcon)
			.setWhen(when).setContentIntent(pendingIntent).setSound(sound).getNotification();
		else
			notification = new Notification.Builder(context)
			.setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(smallIcon)
			.setWhen(when).setContentIntent(pendingIntent).setSound(sound).build();
		// The notification is always built but is posted only while the setting is on; reusing
		// NOTIFICATION_ID replaces any earlier one instead of stacking.
		if (sharedPrefrences.getBoolean("push_notification", true))
			notificationManager.notify(MainActivity.NOTIFICATION_ID, notification);
		else
			Log.i(TAG, "push notification button is off");
	}		
}
