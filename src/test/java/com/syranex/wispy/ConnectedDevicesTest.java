package com.syranex.wispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syranex.wispy.connecteddevices.PingDevice;
import com.syranex.wispy.connecteddevices.ScanServices;
import com.syranex.wispy.data.Device;
import com.syranex.wispy.database.Database;
import com.syranex.wispy.detailedview.ConnectedDevicesDetail;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConnectedDevicesTest extends AppTest {

	private static final String NETWORK = "\"Home\"";
	private static final String PRINTER_MAC = "00:14:22:00:00:09";
	private static final String EARLIER = "Mon, 1 Jun 2026, 10:00 AM";

	@Before
	public void bluetoothName() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothAdapter.getDefaultAdapter().setName("Test phone");
	}

	private Database database() {
		return MainActivity.getDatabase(main);
	}

	private ConnectedDevices openConnectedDevices() {
		Activity screen = follow(main, DeviceNetworks.class);
		((android.widget.ListView) screen.findViewById(R.id.navigation_drawer)).performItemClick(null, 3, 3);
		return follow(screen, ConnectedDevices.class);
	}

	/** The saved latest discovery of the device on the network, null when it is not saved. */
	private String latestDiscovery(String mac) {
		Cursor devices = database().getAllDevicesCursor(NETWORK);
		while (devices.moveToNext()) {
			if (devices.getString(Database.COLUMN_DEVICE_MAC_ADDRESS).equals(mac)) {
				return devices.getString(Database.COLUMN_DEVICE_LATEST_DISCOVERY);
			}
		}
		return null;
	}

	private static List<List<String>> grid(Activity screen) {
		return Radios.cells((TableLayout) screen.findViewById(R.id.tableLayoutConnectedDevices));
	}

	private static List<String> cell(String... texts) {
		return Arrays.asList(texts);
	}

	private void savePrinterAndThisPhone() {
		database().insertDevice(PRINTER_MAC, "Printer", "127.0.0.9", "Dell", NETWORK, Radios.GATEWAY, EARLIER, EARLIER);
		database().insertDevice(Radios.MAC, "My phone", Radios.IP, "Apple", NETWORK, Radios.GATEWAY, EARLIER, EARLIER);
	}

	@Test
	public void scanFindsThisDeviceNamesItsMakerAndSavesIt() throws Exception {
		ConnectedDevices screen = openConnectedDevices();
		assertTrue(Radios.waitFor(() -> latestDiscovery(Radios.MAC) != null, 60000));
		Radios.idle(600);
		assertEquals(Arrays.asList(cell("Test phone", Radios.IP, "Apple")), grid(screen));
		Cursor saved = database().getAllDevicesCursor(NETWORK);
		assertTrue(saved.moveToFirst());
		assertEquals(Arrays.asList(Radios.MAC, "Test phone", Radios.IP, "Apple", NETWORK, Radios.GATEWAY),
				Arrays.asList(saved.getString(0), saved.getString(1), saved.getString(2), saved.getString(3), saved.getString(4), saved.getString(5)));
		assertEquals("n/a", MainActivity.getDatabaseHelper(main).getCompanyForMac("12-34-56"));
	}

	@Test
	public void aPullWhileOfflineEndsSoAPullBackOnlineScans() throws Exception {
		shadowOf(Radios.connectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				Radios.network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
		ConnectedDevices screen = openConnectedDevices();
		Radios.pull(screen.findViewById(R.id.scrollViewConnectedDevices));
		Radios.idle(1000);
		assertEquals(screen.getString(R.string.unable_to_connect_to_internet), ShadowToast.getTextOfLatestToast());
		Radios.wifiConnected();
		Radios.pull(screen.findViewById(R.id.scrollViewConnectedDevices));
		assertTrue(Radios.waitFor(() -> latestDiscovery(Radios.MAC) != null, 60000));
		Radios.idle(600);
		assertEquals(Arrays.asList(cell("Test phone", Radios.IP, "Apple")), grid(screen));
	}

	@Test
	public void savedDevicesShowWithoutAScanUntilAPullAndOpenTheirDetail() throws Exception {
		savePrinterAndThisPhone();
		ConnectedDevices screen = openConnectedDevices();
		Radios.waitFor(() -> false, 1500);
		assertEquals(EARLIER, latestDiscovery(Radios.MAC));
		List<List<String>> devices = Arrays.asList(cell("My phone", Radios.IP, "Apple"), cell("Printer", "127.0.0.9", "Dell"));
		assertEquals(devices, grid(screen));

		Radios.pull(screen.findViewById(R.id.scrollViewConnectedDevices));
		assertTrue(Radios.waitFor(() -> !EARLIER.equals(latestDiscovery(Radios.MAC)), 60000));
		Radios.idle(600);
		assertEquals(devices, grid(screen));
		assertEquals(EARLIER, latestDiscovery(PRINTER_MAC));
		Device phone = database().getDeviceForMacAddress(Radios.MAC, NETWORK);
		assertEquals(Arrays.asList(EARLIER, latestDiscovery(Radios.MAC)), Arrays.asList(phone.getFirstDiscovery(), phone.getLatestDiscovery()));

		((TableRow) ((TableLayout) screen.findViewById(R.id.tableLayoutConnectedDevices)).getChildAt(0)).getChildAt(1).performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConnectedDevicesDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("Printer", ConnectedDevices.arrayListConnectedDevices.get(detail.getIntExtra(ConnectedDevicesDetail.EXTRAS_DEVICE_INDEX, -1)).getName());
	}

	@Test
	public void deviceDetailShowsTheDeviceRenamesAndDeletesItAndOpensPingAndScanServices() throws Exception {
		savePrinterAndThisPhone();
		ConnectedDevices list = openConnectedDevices();
		Activity phone = open(ConnectedDevicesDetail.class, new Intent().putExtra(ConnectedDevicesDetail.EXTRAS_DEVICE_INDEX, 0));
		assertEquals(Arrays.asList("My phone", Radios.IP, Radios.MAC, "Apple", "Home", Radios.GATEWAY, "Online", EARLIER, EARLIER),
				Arrays.asList(text(phone, R.id.textViewTopBarTitle), text(phone, R.id.textViewConnectedDeviceIpAddress),
						text(phone, R.id.textViewConnectedDeviceMacAddress), text(phone, R.id.textViewConnectedDeviceManufacturer),
						text(phone, R.id.textViewConnectedDeviceNetworkName), text(phone, R.id.textViewConnectedDeviceNetworkGateway),
						text(phone, R.id.textViewConnectedDeviceStatus), text(phone, R.id.textViewConnectedDeviceFirstDiscovery),
						text(phone, R.id.textViewConnectedDeviceLatestDiscovery)));

		rename(phone, " ");
		assertEquals(phone.getString(R.string.enter_a_name_first), ShadowToast.getTextOfLatestToast());
		rename(phone, "Work phone");
		assertEquals("Work phone", text(phone, R.id.textViewTopBarTitle));
		assertEquals("Work phone", database().getDeviceForMacAddress(Radios.MAC, NETWORK).getName());
		assertEquals("Work phone", ConnectedDevices.arrayListConnectedDevices.get(0).getName());

		phone.findViewById(R.id.linearLayoutConnectedDevicePingDevice).performClick();
		Intent ping = shadowOf(phone).getNextStartedActivity();
		phone.findViewById(R.id.linearLayoutConnectedDeviceScanServices).performClick();
		Intent services = shadowOf(phone).getNextStartedActivity();
		assertEquals(PingDevice.class.getName(), ping.getComponent().getClassName());
		assertEquals(ScanServices.class.getName(), services.getComponent().getClassName());
		for (Intent intent : new Intent[] { ping, services }) {
			assertEquals(Radios.IP, intent.getStringExtra(PingDevice.EXTRAS_DEVICE_IP));
			assertEquals("Work phone", intent.getStringExtra(PingDevice.EXTRAS_DEVICE_NAME));
			assertEquals(ConnectedDevices.DEVICE_TYPE_IOS, intent.getIntExtra(PingDevice.EXTRAS_DEVICE_TYPE, -1));
		}

		Activity printer = open(ConnectedDevicesDetail.class, new Intent().putExtra(ConnectedDevicesDetail.EXTRAS_DEVICE_INDEX, 1));
		assertEquals("Offline", text(printer, R.id.textViewConnectedDeviceStatus));
		printer.findViewById(R.id.linearLayoutConnectedDevicePingDevice).performClick();
		assertEquals(printer.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		printer.findViewById(R.id.linearLayoutConnectedDeviceScanServices).performClick();
		assertEquals(printer.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(printer).getNextStartedActivity());

		printer.findViewById(R.id.linearLayoutConnectedDeviceDelete).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(printer.getString(R.string.do_you_want_to_delete_this_device_from_history), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Radios.idle(10);
		assertTrue(printer.isFinishing());
		assertFalse(database().isDeviceAvailable(PRINTER_MAC, NETWORK));
		assertEquals(Arrays.asList(cell("Work phone", Radios.IP, "Apple")), grid(list));

		// an index the list no longer holds: the actions find no device
		Activity gone = open(ConnectedDevicesDetail.class, new Intent().putExtra(ConnectedDevicesDetail.EXTRAS_DEVICE_INDEX, 5));
		for (int action : new int[] { R.id.linearLayoutConnectedDevicePingDevice, R.id.linearLayoutConnectedDeviceScanServices }) {
			ShadowToast.reset();
			gone.findViewById(action).performClick();
			assertEquals(gone.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
		}
		gone.findViewById(R.id.linearLayoutConnectedDeviceDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Radios.idle(10);
		assertTrue(database().isDeviceAvailable(Radios.MAC, NETWORK));
		assertEquals(null, shadowOf(gone).getNextStartedActivity());
	}

	@Test
	public void pingRunsItsSeriesDrawsItAndStartsAgainOnRefresh() throws Exception {
		ActivityController<PingDevice> controller = Robolectric.buildActivity(PingDevice.class, new Intent().putExtra(PingDevice.EXTRAS_DEVICE_IP, Radios.IP)
				.putExtra(PingDevice.EXTRAS_DEVICE_NAME, "My phone").putExtra(PingDevice.EXTRAS_DEVICE_TYPE, 0)).setup().visible();
		Activity ping = controller.get();
		assertEquals("My phone", text(ping, R.id.textViewPingDeviceName));
		assertEquals("Android phone", text(ping, R.id.textViewPingDeviceType));
		assertTrue(Radios.waitFor(() -> text(ping, R.id.textViewPingDeviceProgress).equals("100%"), 60000));
		assertEquals("0 %", text(ping, R.id.textViewPingDevicePacketLoss));
		for (int id : new int[] { R.id.textViewPingDeviceAverageRTT, R.id.textViewPingDeviceStandardDeviation,
				R.id.textViewPingDeviceMinimumRTT, R.id.textViewPingDeviceMaximumRTT }) {
			assertTrue(text(ping, id), text(ping, id).matches("\\d+\\.\\d\\d (ms|s)"));
		}
		assertTrue(text(ping, R.id.textViewPingDeviceTimeElapsed).matches("\\d\\d:\\d\\d"));
		XYSeries series = series(ping);
		assertTrue(series.getItemCount() >= 200);

		ping.findViewById(R.id.imageButtonTopBarRefreshButton).performClick();
		assertEquals("0%", text(ping, R.id.textViewPingDeviceProgress));
		assertEquals(0, series.getItemCount());
		assertTrue(Radios.waitFor(() -> text(ping, R.id.textViewPingDeviceProgress).equals("100%"), 60000));
		assertTrue(series.getItemCount() >= 200);

		// once the screen is gone its banner stays as it was: the ad timer turns it every 15 s no more
		View banner = ((ViewGroup) ping.findViewById(R.id.adLayout)).getChildAt(0);
		controller.pause().stop().destroy();
		int shown = banner.getVisibility();
		Radios.idle(15000);
		assertEquals(shown, banner.getVisibility());
	}

	@Test
	public void scanServicesListsTheOpenPortsAndScansAgainOnRefresh() throws Exception {
		ServerSocket web = new ServerSocket();
		web.bind(new InetSocketAddress(InetAddress.getByName(Radios.IP), 8080));
		Activity services = open(ScanServices.class, new Intent().putExtra(PingDevice.EXTRAS_DEVICE_IP, Radios.IP)
				.putExtra(PingDevice.EXTRAS_DEVICE_NAME, "My phone").putExtra(PingDevice.EXTRAS_DEVICE_TYPE, 0));
		TextView name = (TextView) services.findViewById(R.id.textViewScanServicesDeviceName);
		assertEquals("My phone", name.getText().toString());
		assertTrue(Radios.waitFor(() -> done(services), 30000));
		List<String> rows = Radios.texts(services.findViewById(R.id.linearLayoutScanServicesContainer));
		assertTrue(rows.toString(), rows.contains("8080 – HTTP"));

		web.close();
		services.findViewById(R.id.imageButtonTopBarRefreshButton).performClick();
		assertTrue(Radios.texts(services.findViewById(R.id.linearLayoutScanServicesContainer)).isEmpty());
		assertTrue(Radios.waitFor(() -> done(services), 30000));
		assertFalse(Radios.texts(services.findViewById(R.id.linearLayoutScanServicesContainer)).contains("8080 – HTTP"));
	}

	@Test
	public void devicesSortOnlineFirstThenByAddressNumber() throws Exception {
		savePrinterAndThisPhone();
		ConnectedDevices screen = openConnectedDevices();
		List<Device> devices = new ArrayList<Device>();
		for (String ip : new String[] { "127.0.0.10", "127.0.0.20", "127.0.0.9", "127.0.0.100" }) {
			devices.add(new Device(0, ip, ip, ip, "n/a", NETWORK, Radios.GATEWAY, EARLIER, EARLIER));
		}
		devices.get(1).setOnline(true);
		Collections.sort(devices, screen.new DeviceComparator());
		List<String> order = new ArrayList<String>();
		for (Device device : devices) {
			order.add(device.getIp());
		}
		assertEquals(Arrays.asList("127.0.0.20", "127.0.0.9", "127.0.0.10", "127.0.0.100"), order);
	}

	private static boolean done(Activity services) {
		android.widget.ProgressBar progress = (android.widget.ProgressBar) services.findViewById(R.id.progressBarScanServicesDeviceProgress);
		return progress.getProgress() == progress.getMax();
	}

	private static XYSeries series(Activity ping) throws Exception {
		java.lang.reflect.Field series = PingDevice.class.getDeclaredField("xySeriesPing");
		series.setAccessible(true);
		return (XYSeries) series.get(ping);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void rename(Activity screen, String name) {
		((EditText) screen.findViewById(R.id.editTextConnectedDeviceChangeName)).setText(name);
		((Button) screen.findViewById(R.id.buttonConnectedDeviceSaveName)).performClick();
	}
}
