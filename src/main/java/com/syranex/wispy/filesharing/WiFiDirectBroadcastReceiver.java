/*
 * Turns Wi-Fi Direct system broadcasts into updates of the shared ShareFiles and
 * ShareFileDetailView instances, reached through their static fields and skipped when those are
 * null. The P2P on or off state goes to ShareFiles.isWifiP2pEnabled, peer changes trigger a peer
 * request for the device list listener, and changes to this device go to updateMyDevice. On a
 * connection change the open detail screen comes first: a connection requests info into its
 * listener and a disconnection closes it; with no such screen, ShareFiles' own listener gets the
 * info.
 */
package com.syranex.wispy.filesharing;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import com.syranex.wispy.ShareFiles;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

	private final String TAG = "WiFiDirectBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "onReceive");
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Check to see if Wi-Fi is enabled and notify appropriate activity
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			// A missing extra reads as -1, which, like every state but enabled, counts as
			// disabled.
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				ShareFiles.isWifiP2pEnabled = true;
			} else {
				ShareFiles.isWifiP2pEnabled = false;
			}
			Log.i(TAG, "P2P state changed - " + ((state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) ? "Enabled" : "Disabled"));
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// Call WifiP2pManager.requestPeers() to get a list of current peer
			if (ShareFiles.shareFiles != null) {
				if ((ShareFiles.shareFiles.wifiP2pManager != null) && (ShareFiles.shareFiles.deviceListListener != null)) {
					// The peer list arrives later through deviceListListener; nothing is requested
					// until the manager and that listener both exist.
					ShareFiles.shareFiles.wifiP2pManager.requestPeers(ShareFiles.shareFiles.channel, ShareFiles.shareFiles.deviceListListener);
				}
			}
			Log.i(TAG, "P2P peers changed");
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			// Respond to new connection or disconnections
			if (ShareFiles.shareFiles != null) {
				if (ShareFiles.shareFiles.wifiP2pManager != null) {
					NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
					if ((ShareFileDetailView.shareFileDetailView != null) && (ShareFileDetailView.shareFileDetailView.deviceInfoListener != null)) {
						boolean connected = false;
						// A disconnection finishes the detail screen, whose onDestroy calls
						// disconnect and clears its static references.
						if (networkInfo.isConnected()) {
							connected = true;
							ShareFiles.shareFiles.wifiP2pManager.requestConnectionInfo(ShareFiles.shareFiles.channel,
									ShareFileDetailView.shareFileDetailView.deviceInfoListener);
						} else {
							ShareFileDetailView.shareFileDetailView.finish();
						}
						Log.i(TAG, "Connection state changed - " + (connected ? "Connected" : "Disconnected"));
					} else if (ShareFiles.shareFiles.deviceInfoListener != null) {
						if (networkInfo.isConnected()) {
							Log.i(TAG, "setting ShareFiles.DeviceInfoListener");
							ShareFiles.shareFiles.wifiP2pManager.requestConnectionInfo(ShareFiles.shareFiles.channel,
									ShareFiles.shareFiles.deviceInfoListener);
						}
					}
				}
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			if ((ShareFiles.shareFiles != null) && (ShareFiles.shareFiles.deviceListListener != null)) {
				ShareFiles.shareFiles.deviceListListener.updateMyDevice((WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
			}
			Log.i(TAG, "This device changed");
		}
	}
}
