package com.syranex.wispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.syranex.wispy.data.Wifi;
import com.syranex.wispy.database.Database;
import com.syranex.wispy.detailedview.ConnectedWifiDetail;
import com.syranex.wispy.detailedview.OfflineWifiDetail;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

public class WifiTest extends AppTest {

	/**
	 * Fixed BSSIDs for the saved and scanned networks, so tests can match cells and saved rows by
	 * BSSID.
	 */
	private static final String CAFE = "00:1a:11:00:00:02";
	private static final String NEIGHBOUR = "00:1a:11:00:00:03";
	private static final String LIBRARY = "00:1a:11:00:00:04";
	/**
	 * The external IP, ISP name and location that the lookup shows when the default table is in
	 * use, in the order ispTexts returns them.
	 */
	private static final String[] ISP_TEXTS = { "127.0.0.1", "loopback.test-isp.example", "Springfield, Test Region, US" };

	@After
	public void ispTable() {
		StandInServer.ispTable = "stubs/ipinfo.properties";
	}

	private Database database() {
		return MainActivity.getDatabase(main);
	}

	/**
	 * Only the SSID and BSSID fields are set; the grid checks read only these.
	 */
	private static ScanResult scanResult(String ssid, String bssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		return result;
	}

	/**
	 * One cell's texts in the order Radios.cells lists them, for example the name and then the
	 * BSSID.
	 */
	private static List<String> cell(String... texts) {
		return Arrays.asList(texts);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void wifiConnectionsShowsTheConnectedThenScannedThenSavedWifisAndOpensTheirDetails() {
		database().insertWifi(Radios.BSSID, "Home office", "127.0.0.5", "72 Mbps", Radios.MAC, "", "", "", 0, 0);
		database().insertWifi(CAFE, "Cafe", "127.0.0.6", "54 Mbps", Radios.MAC, "", "", "", 0, 0);
		database().insertWifi(LIBRARY, "Library", "127.0.0.7", "54 Mbps", Radios.MAC, "", "", "", 0, 0);
		shadowOf(Radios.wifiManager()).setScanResults(Arrays.asList(scanResult("Home", Radios.BSSID),
				scanResult("Cafe", CAFE), scanResult("Neighbour", NEIGHBOUR)));
		Activity screen = follow(main, DeviceNetworks.class);
		((android.widget.ListView) screen.findViewById(R.id.navigation_drawer)).performItemClick(null, 2, 2);
		screen = follow(screen, WifiConnections.class);
		TableLayout grid = (TableLayout) screen.findViewById(R.id.tableLayoutWifiConnections);
		Radios.idle(10);
		// The expected order is the connected network first, shown with its saved name rather than
		// the scanned "Home", then the scanned ones, then the saved ones. Cafe is listed only
		// once.
		List<List<String>> wifis = Arrays.asList(cell("Home office", Radios.BSSID), cell("Cafe", CAFE),
				cell("Neighbour", NEIGHBOUR), cell("Library", LIBRARY));
		assertEquals(wifis, Radios.cells(grid));
		// Once the grid is filled, the loading label must be hidden.
		assertFalse(screen.findViewById(R.id.textViewWifiConnectionsLoading).isShown());

		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < 4; i++) {
			// Rows hold three cells: i / 3 picks the row and i % 3 the column, so i = 3 is row 1,
			// column 0.
			cells.add(((TableRow) grid.getChildAt(i / 3)).getChildAt(i % 3));
		}
		cells.get(0).performClick();
		assertEquals(ConnectedWifiDetail.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		cells.get(1).performClick();
		assertEquals(CAFE, shadowOf(screen).getNextStartedActivity().getStringExtra(OfflineWifiDetail.EXTRAS_WIFI_BSSID));
		// Neighbour is scanned but not saved, so its cell has no click listener.
		assertFalse(cells.get(2).hasOnClickListeners());
		cells.get(3).performClick();
		Intent library = shadowOf(screen).getNextStartedActivity();
		assertEquals(OfflineWifiDetail.class.getName(), library.getComponent().getClassName());
		assertEquals(LIBRARY, library.getStringExtra(OfflineWifiDetail.EXTRAS_WIFI_BSSID));

		// With scan requests failing, the pull to refresh must still empty the grid and show the
		// loading label, and after the 10000 ms idle the same four cells must be back.
		shadowOf(Radios.wifiManager()).setStartScanSucceeds(false);
		Radios.pull(screen.findViewById(R.id.scrollViewWifiConnections));
		assertTrue(Radios.cells(grid).isEmpty());
		assertTrue(screen.findViewById(R.id.textViewWifiConnectionsLoading).isShown());
		Radios.idle(10000);
		assertEquals(wifis, Radios.cells(grid));
	}

	@Test
	public void aWifiStillConnectingComesFirstAndItsDetailClosesUntilItHasARouter() {
		// A null BSSID together with a CONNECTING Wi-Fi state stands for a network that is not yet
		// linked to a router.
		shadowOf(Radios.connection).setBSSID(null);
		shadowOf(Radios.connectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		shadowOf(Radios.wifiManager()).setScanResults(Arrays.asList(scanResult("Cafe", CAFE),
				scanResult("Neighbour", NEIGHBOUR), scanResult("Library", LIBRARY)));
		Activity screen = follow(main, DeviceNetworks.class);
		((android.widget.ListView) screen.findViewById(R.id.navigation_drawer)).performItemClick(null, 2, 2);
		screen = follow(screen, WifiConnections.class);
		Radios.idle(10);
		TableLayout grid = (TableLayout) screen.findViewById(R.id.tableLayoutWifiConnections);
		// The connecting network shows only its name, with no BSSID.
		assertEquals(Arrays.asList(cell("Home"), cell("Cafe", CAFE), cell("Neighbour", NEIGHBOUR), cell("Library", LIBRARY)),
				Radios.cells(grid));

		((TableRow) grid.getChildAt(0)).getChildAt(0).performClick();
		// Without a router BSSID, the detail screen finishes as soon as it opens.
		assertTrue(follow(screen, ConnectedWifiDetail.class).isFinishing());
		// The closed detail saved no network.
		assertEquals(0, database().getAllWifisCursor().getCount());
	}

	@Test
	public void connectedWifiDetailSavesTheWifiLooksUpItsIspAndRenamesIt() throws Exception {
		Activity screen = open(ConnectedWifiDetail.class, null);
		// These are the name, IP, speed and MAC of the connection the Radios shadows report.
		assertEquals(Arrays.asList("Home", "127.0.0.5", "72 Mbps", Radios.MAC), Arrays.asList(text(screen, R.id.textViewConnectedWifiName),
				text(screen, R.id.textViewConnectedWifiIpAddress), text(screen, R.id.textViewConnectedWifiSpeed),
				text(screen, R.id.textViewConnectedWifiMacAddress)));
		assertEquals(Radios.BSSID, text(screen, R.id.textViewConnectedWifiRouterBssid));
		// Just opening the detail saves the network under its SSID.
		assertEquals("Home", database().getWifi(Radios.BSSID).getWifiName());

		// The lookup answers on another thread, so the test waits up to 10000 ms for the location
		// label to fill.
		assertTrue(Radios.waitFor(() -> text(screen, R.id.textViewConnectedWifiIspLocation).length() > 0, 10000));
		assertEquals(Arrays.asList(ISP_TEXTS), ispTexts(screen));
		Wifi saved = database().getWifi(Radios.BSSID);
		// The lookup's answer is saved to the database as well as shown.
		assertEquals(Arrays.asList(ISP_TEXTS), Arrays.asList(saved.getRouterExternalIp(), saved.getIspName(), saved.getIspLocation()));
		assertEquals(-89.6501, saved.getIspLongitude(), 1e-9);
		// One marker is set at the looked-up coordinates, and the map is centred on it.
		assertMarker(screen, 39.7817, -89.6501);

		// An empty name is refused with a toast.
		rename(screen, "");
		assertEquals(screen.getString(R.string.enter_a_name_first), ShadowToast.getTextOfLatestToast());
		// A valid rename updates the title bar, the name label and the saved row together.
		rename(screen, "Home office");
		assertEquals("Home office", text(screen, R.id.textViewTopBarTitle));
		assertEquals("Home office", text(screen, R.id.textViewConnectedWifiName));
		assertEquals("Home office", database().getWifi(Radios.BSSID).getWifiName());
	}

	@Test
	public void offlineWifiDetailShowsASavedWifiWithItsMarkerAndRenamesIt() {
		// Cafe has ISP data and coordinates; Library has empty ISP fields and coordinates 0, 0.
		database().insertWifi(CAFE, "Cafe", "127.0.0.6", "54 Mbps", "f0:18:98:00:00:06", ISP_TEXTS[0], ISP_TEXTS[1], ISP_TEXTS[2], 39.7817, -89.6501);
		database().insertWifi(LIBRARY, "Library", "127.0.0.7", "54 Mbps", "f0:18:98:00:00:07", "", "", "", 0, 0);
		Activity cafe = open(OfflineWifiDetail.class, new Intent().putExtra(OfflineWifiDetail.EXTRAS_WIFI_BSSID, CAFE));
		assertEquals(Arrays.asList("Cafe", "127.0.0.6", "54 Mbps", "f0:18:98:00:00:06", CAFE), Arrays.asList(
				text(cafe, R.id.textViewConnectedWifiName), text(cafe, R.id.textViewConnectedWifiIpAddress),
				text(cafe, R.id.textViewConnectedWifiSpeed), text(cafe, R.id.textViewConnectedWifiMacAddress),
				text(cafe, R.id.textViewConnectedWifiRouterBssid)));
		assertEquals(Arrays.asList(ISP_TEXTS), ispTexts(cafe));
		assertMarker(cafe, 39.7817, -89.6501);

		rename(cafe, "");
		assertEquals(cafe.getString(R.string.enter_a_name_first), ShadowToast.getTextOfLatestToast());
		rename(cafe, "Corner cafe");
		assertEquals("Corner cafe", text(cafe, R.id.textViewTopBarTitle));
		assertEquals("Corner cafe", database().getWifi(CAFE).getWifiName());
		// A second rename on the same screen is saved too.
		rename(cafe, "Cafe");
		assertEquals("Cafe", database().getWifi(CAFE).getWifiName());

		Activity library = open(OfflineWifiDetail.class, new Intent().putExtra(OfflineWifiDetail.EXTRAS_WIFI_BSSID, LIBRARY));
		assertEquals("Library", text(library, R.id.textViewTopBarTitle));
		// For Library the map has no marker and its layout is hidden.
		assertTrue(map(library).getMarkers().isEmpty());
		assertFalse(library.findViewById(R.id.linearLayoutIspLocationMap).isShown());
	}

	@Test
	public void aNewWifiIsSavedAndAnnouncedOnceUnlessNotificationsAreOff() {
		NotificationManager notifications = (NotificationManager) Radios.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// The broadcast for an unknown BSSID must save the network and post the notification.
		connect();
		assertTrue(database().isWifiAvailable(Radios.BSSID));
		assertEquals("Home", database().getWifi(Radios.BSSID).getWifiName());
		Notification notification = shadowOf(notifications).getNotification(MainActivity.NOTIFICATION_ID);
		assertEquals("Connected to a new Wi-Fi: Home", shadowOf(notification).getContentText().toString());

		// After the notifications are cleared, a repeat broadcast for the same, already saved
		// BSSID must not notify again.
		notifications.cancelAll();
		connect();
		assertNull(shadowOf(notifications).getNotification(MainActivity.NOTIFICATION_ID));

		// The intent inside the notification's PendingIntent opens MainActivity, which goes on to
		// WifiConnections.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		follow(open(MainActivity.class, opened), WifiConnections.class);
		// The notification is posted again by hand to check that opening the app through it
		// removes it.
		notifications.notify(MainActivity.NOTIFICATION_ID, notification);
		follow(open(MainActivity.class, opened), WifiConnections.class);
		assertNull(shadowOf(notifications).getNotification(MainActivity.NOTIFICATION_ID));

		// commit() writes the preference at once, so the app reads it when the next broadcast
		// arrives.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("push_notification", false).commit();
		shadowOf(Radios.connection).setBSSID(CAFE);
		// CAFE is a new BSSID, so it is saved, but with the preference off no notification is
		// posted.
		connect();
		assertTrue(database().isWifiAvailable(CAFE));
		assertNull(shadowOf(notifications).getNotification(MainActivity.NOTIFICATION_ID));
	}

	private static void connect() {
		// The broadcast carries a CONNECTED Wi-Fi network info, and the idle lets its receiver
		// run.
		Radios.context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, Radios.network(android.net.ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED)));
		Radios.idle(10);
	}

	@Test
	public void settingsSwitchShowsAndFlipsThePushNotificationPreference() {
		Activity settings = follow(main, DeviceNetworks.class);
		((android.widget.ListView) settings.findViewById(R.id.navigation_drawer)).performItemClick(null, 6, 6);
		settings = follow(settings, Settings.class);
		ImageView button = (ImageView) settings.findViewById(R.id.push_notification_button);
		// The drawable is checked by the resource it was created from, which tells the on image
		// from the off image.
		assertEquals(R.drawable.on_button, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(R.drawable.off_button, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("push_notification", true));
		button.performClick();
		assertEquals(R.drawable.on_button, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("push_notification", false));

		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("push_notification", false).commit();
		// A freshly opened Settings screen must show the stored preference, not only the state set
		// by clicks.
		ImageView reopened = (ImageView) open(Settings.class, null).findViewById(R.id.push_notification_button);
		assertEquals(R.drawable.off_button, shadowOf(reopened.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void ispLookUpChangesNothingOnAnErrorAnswerOrAMissingKeyAndSkipsTheMapOnABadLocation() throws Exception {
		// No file exists at this path, so the lookup gets no usable table.
		StandInServer.ispTable = "stubs/no-such-table.properties";
		Activity failed = open(ConnectedWifiDetail.class, null);
		// The condition is never true, so this is a fixed 1500 ms wait whose result is ignored.
		Radios.waitFor(() -> false, 1500);
		assertEquals(Arrays.asList("", "", ""), ispTexts(failed));

		// Without the org key, nothing is shown and no external IP is saved, even though the other
		// keys are present.
		StandInServer.ispTable = table("hostname=no hostname\ncity=Springfield\nregion=Test Region\ncountry=US\nloc=39.7817,-89.6501\n");
		Activity noOrg = open(ConnectedWifiDetail.class, null);
		Radios.waitFor(() -> false, 1500);
		assertEquals(Arrays.asList("", "", ""), ispTexts(noOrg));
		assertEquals("", database().getWifi(Radios.BSSID).getRouterExternalIp());

		// loc must be a "latitude,longitude" pair. With "somewhere", the IP and ISP name show, but
		// the location stays empty, no marker is added and latitude 0 is saved.
		StandInServer.ispTable = table("hostname=no hostname\ncity=Springfield\nregion=Test Region\ncountry=US\nloc=somewhere\norg=AS64500 Test ISP\n");
		Activity badLocation = open(ConnectedWifiDetail.class, null);
		assertTrue(Radios.waitFor(() -> text(badLocation, R.id.textViewConnectedWifiIspName).length() > 0, 10000));
		assertEquals(Arrays.asList("127.0.0.1", "AS64500 Test ISP", ""), ispTexts(badLocation));
		assertTrue(map(badLocation).getMarkers().isEmpty());
		assertEquals(0, database().getWifi(Radios.BSSID).getIspLatitude(), 0);
	}

	/**
	 * Writes the given keys to a temporary properties file that is deleted when the JVM exits, and
	 * returns its path for ispTable.
	 */
	private static String table(String keys) throws Exception {
		File file = File.createTempFile("ipinfo", ".properties");
		file.deleteOnExit();
		try (FileWriter out = new FileWriter(file)) {
			out.write(keys);
		}
		return file.getPath();
	}

	/**
	 * The order matches ISP_TEXTS: external IP, ISP name, location.
	 */
	private static List<String> ispTexts(Activity screen) {
		return Arrays.asList(text(screen, R.id.textViewConnectedWifiRouterExternalIp), text(screen, R.id.textViewConnectedWifiIspName),
				text(screen, R.id.textViewConnectedWifiIspLocation));
	}

	/**
	 * Sets the name field and taps save, just as a user would.
	 */
	private static void rename(Activity screen, String name) {
		((EditText) screen.findViewById(R.id.editTextConnectedWifiChangeName)).setText(name);
		((Button) screen.findViewById(R.id.buttonConnectedWifiSaveName)).performClick();
	}

	/**
	 * Reads the map of the fragment with id fragmentIspLocationMap; the marker checks query it.
	 */
	private static GoogleMap map(Activity screen) {
		return ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.fragmentIspLocationMap)).getMap();
	}

	/**
	 * Requires exactly one marker at the given position, within 1e-9. The camera target's latitude
	 * must match it, and the map layout must be shown.
	 */
	private static void assertMarker(Activity screen, double latitude, double longitude) {
		List<Marker> markers = map(screen).getMarkers();
		assertEquals(1, markers.size());
		assertEquals(latitude, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(longitude, markers.get(0).getPosition().longitude, 1e-9);
		assertEquals(latitude, map(screen).getCameraPosition().target.latitude, 1e-9);
		assertTrue(screen.findViewById(R.id.linearLayoutIspLocationMap).isShown());
	}
}
