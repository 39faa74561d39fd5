/*
 * Checks the device networks, connected networks, mobile detail and Bluetooth detail screens
 * against Robolectric shadows of the Bluetooth adapter, ConnectivityManager and TelephonyManager.
 * The @Before method sets a radio state that each test starts from. Tests then change a shadow and
 * make the screen refresh by pulling its scroll view, regaining window focus or sending a
 * broadcast. They read the table back through Radios.cells, which turns each filled cell into its
 * list of texts.
 */
package com.syranex.wispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.syranex.wispy.detailedview.ConnectedBluetoothDetail;
import com.syranex.wispy.detailedview.ConnectedMobileNetworkDetail;
import com.syranex.wispy.detailedview.ConnectedWifiDetail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class NetworksTest extends AppTest {

	/**
	 * The default adapter, kept so tests can switch it off and read back the name the app writes
	 * to it.
	 */
	private BluetoothAdapter bluetooth;

	@Before
	public void radios() {
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		// The adapter starts enabled, and that is what makes Bluetooth read Connected, even though
		// the ConnectivityManager entry for Bluetooth set below is disconnected.
		shadowOf(bluetooth).setEnabled(true);
		bluetooth.setName("Test phone");
		shadowOf(bluetooth).setAddress("00:11:22:33:44:55");
		// The mobile entry is connected with an LTE subtype, yet the screens label it 3G, which
		// matches the HSPA type set on the telephony shadow below rather than this subtype.
		shadowOf(Radios.connectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		shadowOf(Radios.connectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH,
				Radios.network(ConnectivityManager.TYPE_BLUETOOTH, NetworkInfo.State.DISCONNECTED));
		// A disconnected entry in network slot 13, which the first test reads back as the fourth
		// and last cell.
		shadowOf(Radios.connectivityManager()).setNetworkInfo(13, Radios.network(13, NetworkInfo.State.DISCONNECTED));
		TelephonyManager telephony = (TelephonyManager) Radios.context().getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony feature, number, operator and country set here are the texts the mobile
		// detail test expects to see.
		shadowOf(Radios.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		shadowOf(telephony).setLine1Number("+15550100");
		shadowOf(telephony).setNetworkOperatorName("Test Mobile");
		shadowOf(telephony).setNetworkCountryIso("us");
	}

	/**
	 * Builds one expected cell in the same list-of-texts form that Radios.cells returns.
	 */
	private static List<String> cell(String... texts) {
		return Arrays.asList(texts);
	}

	@Test
	public void deviceNetworksShowsEachNetworkTypeOnceWithItsState() {
		Activity screen = follow(main, DeviceNetworks.class);
		TableLayout grid = (TableLayout) screen.findViewById(R.id.tableLayoutDeviceNetworks);
		assertEquals(Arrays.asList(cell("3G", "Connected"), cell("Wi-Fi", "Connected"), cell("Bluetooth", "Connected"),
				cell("Wi-Fi Direct", "Disconnected")), Radios.cells(grid));

		// Only the adapter changes here, so the Disconnected cell after the pull shows that
		// Bluetooth follows the adapter's enabled flag; index 2 is the third cell in row order.
		shadowOf(bluetooth).setEnabled(false);
		Radios.pull(screen.findViewById(R.id.scrollViewDeviceNetworks));
		assertEquals(cell("Bluetooth", "Disconnected"), Radios.cells(grid).get(2));

		shadowOf(Radios.connectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				Radios.network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
		// No pull this time, so regaining window focus alone must make the screen reread the
		// states and turn the Wi-Fi cell at index 1 Disconnected.
		screen.onWindowFocusChanged(true);
		assertEquals(cell("Wi-Fi", "Disconnected"), Radios.cells(grid).get(1));
	}

	@Test
	public void deviceNetworksKeepsTheFirstOfTwoNetworksOfOneTypeAndDropsRowsItDidNotFill() {
		// A second Wi-Fi entry in slot 20 and a connected Ethernet entry in slot 13 add networks
		// but no cells; only the first Wi-Fi entry is shown.
		shadowOf(Radios.connectivityManager()).setNetworkInfo(20, Radios.network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
		shadowOf(Radios.connectivityManager()).setNetworkInfo(13, Radios.network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED));
		Activity screen = follow(main, DeviceNetworks.class);
		TableLayout grid = (TableLayout) screen.findViewById(R.id.tableLayoutDeviceNetworks);
		assertEquals(Arrays.asList(cell("3G", "Connected"), cell("Wi-Fi", "Connected"), cell("Bluetooth", "Connected")),
				Radios.cells(grid));
		// five networks make two rows of three; the three shown fill the first, so the second goes
		assertEquals(1, grid.getChildCount());
		// The surviving row keeps all three children, so only wholly unused rows are removed.
		assertEquals(3, ((TableRow) grid.getChildAt(0)).getChildCount());
	}

	@Test
	public void connectedNetworksShowsActiveConnectionsInOrderAndOpensTheirDetails() {
		Activity screen = open(ConnectedNetworks.class, new Intent(Radios.context(), ConnectedNetworks.class));
		TableLayout grid = (TableLayout) screen.findViewById(R.id.tableLayoutConnectedNetworks);
		// Only connected networks appear, in the order Wi-Fi, mobile, Bluetooth, all in the first
		// row.
		assertEquals(Arrays.asList(cell("Wi-Fi"), cell("3G"), cell("Bluetooth")), Radios.cells(grid));

		TableRow row = (TableRow) grid.getChildAt(0);
		// The detail activity expected for each cell of row 0, index for index.
		Class<?>[] details = { ConnectedWifiDetail.class, ConnectedMobileNetworkDetail.class, ConnectedBluetoothDetail.class };
		for (int i = 0; i < details.length; i++) {
			// Each click is checked at once, because getNextStartedActivity takes the intent off
			// the shadow's queue, so each pass of the loop sees only its own click.
			row.getChildAt(i).performClick();
			assertEquals(details[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}

		shadowOf(Radios.connectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				Radios.network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
		// With Wi-Fi disconnected and the adapter off, the pull must leave only the mobile cell.
		shadowOf(bluetooth).setEnabled(false);
		Radios.pull(screen.findViewById(R.id.scrollViewConnectedNetworks));
		assertEquals(Arrays.asList(cell("3G")), Radios.cells(grid));
	}

	@Test
	public void mobileNetworkDetailShowsTheSimNumberOperatorAndCountry() {
		Activity screen = open(ConnectedMobileNetworkDetail.class, null);
		// Radios.texts skips empty and hidden TextViews, so this is every visible text in layout
		// order: the drawer's label and title first, then the values set in radios().
		assertEquals(Arrays.asList("Menu", "Cellular network", "+15550100", "Test Mobile", "us"),
				Radios.texts(screen.findViewById(R.id.drawerLayout)));
	}

	@Test
	public void bluetoothDetailRenamesTheAdapterAndBackAndListsEachFoundDeviceOnce() {
		Activity screen = open(ConnectedBluetoothDetail.class, null);
		TextView title = (TextView) screen.findViewById(R.id.textViewTopBarTitle);
		assertEquals("Test phone", title.getText().toString());
		assertEquals("00:11:22:33:44:55", ((TextView) screen.findViewById(R.id.textViewConnectedBluetoothMacAddress)).getText().toString());

		EditText name = (EditText) screen.findViewById(R.id.editTextConnectedBluetoothChangeName);
		Button save = (Button) screen.findViewById(R.id.buttonConnectedBluetoothSaveName);
		// A name of only spaces is refused with a toast and the adapter keeps its old name, so the
		// check ignores whitespace.
		name.setText("  ");
		save.performClick();
		assertEquals(screen.getString(R.string.enter_a_name_first), ShadowToast.getTextOfLatestToast());
		assertEquals("Test phone", bluetooth.getName());
		name.setText("Kitchen tablet");
		save.performClick();
		assertEquals("Kitchen tablet", bluetooth.getName());
		assertEquals("Kitchen tablet", title.getText().toString());
		assertEquals("Kitchen tablet", ((TextView) screen.findViewById(R.id.textViewConnectedBluetoothName)).getText().toString());
		// Renaming back checks a second save and leaves the adapter as radios() set it.
		name.setText("Test phone");
		save.performClick();
		assertEquals("Test phone", bluetooth.getName());
		assertEquals("Test phone", title.getText().toString());

		// Opening the screen starts discovery with no user action.
		assertTrue(bluetooth.isDiscovering());
		found("Headset", "00:1A:7D:DA:71:13");
		found("Watch", "F0:18:98:00:00:42");
		// The same address reported again adds no row, so devices are matched by address and kept
		// in the order first found.
		found("Headset", "00:1A:7D:DA:71:13");
		TableLayout grid = (TableLayout) screen.findViewById(R.id.tableLayoutConnectedBluetoothDevices);
		assertEquals(Arrays.asList(cell("Headset", "00:1A:7D:DA:71:13"), cell("Watch", "F0:18:98:00:00:42")), Radios.cells(grid));

		// Discovery is stopped first, so isDiscovering after the pull proves the pull restarts it;
		// the pull also empties the list and ends the refresh indicator.
		bluetooth.cancelDiscovery();
		PullToRefreshScrollView devices = (PullToRefreshScrollView) screen.findViewById(R.id.scrollViewConnectedBluetoothDevices);
		Radios.pull(devices);
		assertTrue(bluetooth.isDiscovering());
		assertTrue(Radios.cells(grid).isEmpty());
		assertFalse(devices.isRefreshing());
	}

	@Test
	public void bluetoothDetailOpensEmptyWithoutBluetooth() {
		// Support is switched off before the screen opens, so the screen must build with no usable
		// adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity screen = open(ConnectedBluetoothDetail.class, null);
		assertEquals("", ((TextView) screen.findViewById(R.id.textViewConnectedBluetoothName)).getText().toString());
		((EditText) screen.findViewById(R.id.editTextConnectedBluetoothChangeName)).setText("Kitchen tablet");
		// Saving with no adapter changes nothing, and the name field stays empty.
		screen.findViewById(R.id.buttonConnectedBluetoothSaveName).performClick();
		assertEquals("", ((TextView) screen.findViewById(R.id.textViewConnectedBluetoothName)).getText().toString());
	}

	/**
	 * Sends the ACTION_FOUND broadcast a discovering adapter would send, then runs the main looper
	 * 10 ms so the app's receiver has handled it before the caller reads the grid.
	 */
	private static void found(String name, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		Radios.context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Radios.idle(10);
	}
}
