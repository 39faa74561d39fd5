/*
 * Stand-in for the Wi-Fi Direct radio, a device: Robolectric's WifiP2pManager shadow plus the calls
 * it lacks. Discovery takes DISCOVERY_MILLIS, then finds the peers set here and announces them with
 * WIFI_P2P_PEERS_CHANGED_ACTION, as a device does; stopping discovery and cancelling a connection
 * always succeed.
 */
package standin;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirect extends ShadowWifiP2pManager {

	public static final long DISCOVERY_MILLIS = 1000;
	private static final List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

	/** The devices in range that discovery will find. */
	public static void setPeers(List<WifiP2pDevice> devices) {
		peers.clear();
		peers.addAll(devices);
	}

	@Resetter
	public static void reset() {
		ShadowWifiP2pManager.reset();
		peers.clear();
	}

	@Implementation
	protected void discoverPeers(Channel channel, ActionListener listener) {
		succeed(listener);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
			}
		}, DISCOVERY_MILLIS);
	}

	@Implementation
	protected void requestPeers(Channel channel, final PeerListListener listener) {
		final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers));
		post(new Runnable() {
			@Override
			public void run() {
				listener.onPeersAvailable(list);
			}
		});
	}

	@Implementation
	protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
		succeed(listener);
	}

	@Implementation
	protected void cancelConnect(Channel channel, ActionListener listener) {
		succeed(listener);
	}

	private static void succeed(final ActionListener listener) {
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess();
				}
			});
		}
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
