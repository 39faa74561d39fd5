/*
 * Drives the Wi-Fi Direct and Bluetooth file-sharing screens from peer discovery to bytes on disk.
 * ShadowWifiDirect supplies the peer list and how long discovery takes. A group is formed by
 * setting a WifiP2pInfo on the screen's own manager and channel and then broadcasting a connection
 * change. Transfers use real loopback sockets on port 8988: the app's group-owner side listens
 * there, and the app's FileTransferService or sendToTheOwner dials it. Received files are compared
 * byte for byte under the app's folder in external storage, and listening reads the kernel's
 * socket tables to see when the port opens or closes.
 */
package com.syranex.wispy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syranex.wispy.filesharing.FileTransferService;
import com.syranex.wispy.filesharing.ShareFileDetailView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import standin.ShadowWifiDirect;

public class ShareFilesTest extends AppTest {

	/**
	 * The one peer most tests discover; its address is also the key under which file history is
	 * stored.
	 */
	private static final String PIXEL = "02:1a:11:00:00:0a";
	/**
	 * The group owner is reported on loopback, so the app's sender and its receiver on this
	 * machine meet over 127.0.0.1.
	 */
	private static final String OWNER = "127.0.0.1";

	/**
	 * Only name and address are set; every other WifiP2pDevice field keeps its default.
	 */
	private static WifiP2pDevice peer(String name, String address) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		device.deviceAddress = address;
		return device;
	}

	/**
	 * Reaches ShareFiles the way a user does, through drawer item 5 on the device networks screen,
	 * then runs the looper for the discovery time so the peers set beforehand are already in the
	 * grid.
	 */
	private ShareFiles openShareFiles() {
		Activity screen = follow(main, DeviceNetworks.class);
		((ListView) screen.findViewById(R.id.navigation_drawer)).performItemClick(null, 5, 5);
		ShareFiles shareFiles = follow(screen, ShareFiles.class);
		Radios.idle(ShadowWifiDirect.DISCOVERY_MILLIS);
		return shareFiles;
	}

	private static List<List<String>> grid(Activity screen) {
		return Radios.cells((TableLayout) screen.findViewById(R.id.tableLayoutShareFile));
	}

	/**
	 * Cells sit three to a row, so index 4, for example, is row 4 / 3 = 1, cell 4 % 3 = 1.
	 */
	private static View cellAt(Activity screen, int index) {
		return ((TableRow) ((TableLayout) screen.findViewById(R.id.tableLayoutShareFile)).getChildAt(index / 3)).getChildAt(index % 3);
	}

	/** The Wi-Fi Direct radio reports a group with this device as owner or as client. */
	private static void groupFormed(ShareFiles shareFiles, boolean isGroupOwner) throws Exception {
		// The info must be stored before the broadcast below, because the screen answers that
		// broadcast by asking the manager for it, and it is stored on the screen's own channel.
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = isGroupOwner;
		info.groupOwnerAddress = InetAddress.getByName(OWNER);
		shadowOf(shareFiles.wifiP2pManager).setConnectionInfo(shareFiles.channel, info);
		connection(NetworkInfo.State.CONNECTED);
	}

	private static void connection(NetworkInfo.State state) {
		// The extra carries only the connected or disconnected state; idling 10 ms lets the
		// registered receivers run before the caller checks anything.
		Radios.context().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, Radios.network(ConnectivityManager.TYPE_WIFI, state)));
		Radios.idle(10);
	}

	@Test
	public void findsWifiDirectPeersButThisDeviceWithTheirMakers() {
		// The peer with Radios.MAC has this device's own Wi-Fi address and must not appear; the
		// other two each get a third cell naming their maker.
		ShadowWifiDirect.setPeers(Arrays.asList(peer("Pixel", PIXEL), peer("Me", Radios.MAC), peer("iPad", "f0:18:98:00:00:0b")));
		ShareFiles screen = openShareFiles();
		// Once the discovery time has passed, the refresh indicator must already be off.
		assertFalse(((com.handmark.pulltorefresh.library.PullToRefreshScrollView) screen.findViewById(R.id.scrollViewShareFile)).isRefreshing());
		assertEquals(Arrays.asList(Arrays.asList("Pixel", PIXEL, "Google"), Arrays.asList("iPad", "f0:18:98:00:00:0b", "Apple")), grid(screen));

		// With no peers, a new pull and discovery empty the grid and a toast reports that none
		// were found.
		ShadowWifiDirect.setPeers(Arrays.<WifiP2pDevice>asList());
		Radios.pull(screen.findViewById(R.id.scrollViewShareFile));
		Radios.idle(ShadowWifiDirect.DISCOVERY_MILLIS);
		assertTrue(grid(screen).isEmpty());
		assertEquals(screen.getString(R.string.no_devices_found_for_sharing_files), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withWifiOffTheEnableButtonSwitchesItOn() {
		// Wi-Fi off makes the enable button visible; clicking it turns Wi-Fi on, shows a toast and
		// hides the button.
		Radios.wifiManager().setWifiEnabled(false);
		ShareFiles screen = openShareFiles();
		View enable = screen.findViewById(R.id.imageButtonShareFileEnableWifiDirect);
		assertTrue(enable.isShown());
		enable.performClick();
		assertEquals(screen.getString(R.string.enabling_wifi_direct), ShadowToast.getTextOfLatestToast());
		assertTrue(Radios.wifiManager().isWifiEnabled());
		assertFalse(enable.isShown());
	}

	@Test
	public void sendsAFileThatTheGroupOwnersScreenReceivesWhole() throws Exception {
		ShadowWifiDirect.setPeers(Arrays.asList(peer("Pixel", PIXEL)));
		ShareFiles shareFiles = openShareFiles();
		// A history record stored before the detail screen opens must be listed there with its
		// name, size and date.
		MainActivity.getDatabase(main).insertFile(PIXEL, "notes.txt", "0.50 Kb", "01-06-2026");
		cellAt(shareFiles, 0).performClick();
		ShareFileDetailView detail = follow(shareFiles, ShareFileDetailView.class);
		assertEquals("Share a file with Pixel", ((TextView) detail.findViewById(R.id.textViewShareFileWithDeviceName)).getText().toString());
		assertEquals(Arrays.asList("notes.txt", "0.50 Kb", "01-06-2026"), Radios.texts(detail.findViewById(R.id.linearLayoutShareFileContainer)));
		View selectFile = detail.findViewById(R.id.imageButtonShareFileSelectFile);
		// File selection stays hidden until this device joins a group as a client.
		assertFalse(selectFile.isShown());
		Radios.idle(600);

		// the receiving end is this app's own group-owner screen, listening on loopback
		groupFormed(shareFiles, true);
		// Forming a group as owner opens a dialog asking for the name to save the incoming file
		// under.
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.editTextDialogFileName)).setText("photo.jpg");
		name.findViewById(R.id.buttonDialogFileNameOk).performClick();
		// After the name is confirmed the app's receiver opens port 8988; the wait checks the
		// kernel tables so that no test connection reaches the receiver.
		assertTrue(Radios.waitFor(() -> listening(8988), 10000));

		// The same screen now reports a group as client, which shows the select-file button, while
		// the owner's receiver is still listening.
		groupFormed(shareFiles, false);
		assertTrue(selectFile.isShown());
		selectFile.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Radios.idle(10);
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Seeded, so the 5000 bytes are the same on each run.
		byte[] content = new byte[5000];
		new Random(7).nextBytes(content);
		File file = new File(Radios.context().getCacheDir(), "holiday.jpg");
		Files.write(file.toPath(), content);
		// Returning the file's Uri as the picker result is what starts the send.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		List<String> history = Radios.texts(detail.findViewById(R.id.linearLayoutShareFileContainer));
		// Entries 0 to 2 belong to the stored record; the new entry follows with the picked file's
		// own name and 5000 bytes shown as 5.00 Kb.
		assertEquals(Arrays.asList("holiday.jpg", "5.00 Kb"), history.subList(3, 5));

		// Robolectric only records started services, so the test takes the intent and runs
		// FileTransferService itself.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FileTransferService.class.getName(), send.getComponent().getClassName());
		FileTransferService service = Robolectric.buildService(FileTransferService.class, send).create().startCommand(0, 1).get();
		// The file is saved under the name typed in the owner's dialog, not the sender's file
		// name.
		File received = new File(Environment.getExternalStorageDirectory(), "com.syranex.wispy/photo.jpg");
		// The length is polled first because the receiver writes on another thread; the bytes are
		// compared only once it is complete.
		assertTrue(Radios.waitFor(() -> received.length() == content.length, 10000));
		assertArrayEquals(content, Files.readAllBytes(received.toPath()));
		assertTrue(Radios.waitFor(() -> ((TextView) detail.findViewById(R.id.textViewShareFileProgress)).getText().toString().equals("100%"), 10000));
		assertTrue(Radios.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
	}

	@Test
	public void aSendWhoseScreenHasClosedEndsWithoutSending() throws Exception {
		ShadowWifiDirect.setPeers(Arrays.asList(peer("Pixel", PIXEL)));
		ShareFiles shareFiles = openShareFiles();
		cellAt(shareFiles, 0).performClick();
		// Built with its own controller instead of follow, so the test can destroy the screen
		// before the send runs.
		ActivityController<ShareFileDetailView> controller = Robolectric.buildActivity(ShareFileDetailView.class,
				shadowOf(shareFiles).getNextStartedActivity()).setup().visible();
		ShareFileDetailView detail = controller.get();
		groupFormed(shareFiles, false);
		detail.findViewById(R.id.imageButtonShareFileSelectFile).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Radios.idle(10);
		File file = new File(Radios.context().getCacheDir(), "notes.txt");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

		// A bare server socket holds the owner's port so a connect can succeed, though nothing
		// reads from it; try-with-resources closes it after the check.
		try (ServerSocket owner = new ServerSocket(8988, 1, InetAddress.getByName(OWNER))) {
			// The detail screen is gone before the service starts, yet the service must still stop
			// itself.
			controller.pause().stop().destroy();
			FileTransferService service = Robolectric.buildService(FileTransferService.class, send).create().startCommand(0, 1).get();
			assertTrue(Radios.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
		}
	}

	@Test
	public void receivesAFileAsGroupOwnerUnderTheNameGiven() throws Exception {
		ShareFiles shareFiles = openShareFiles();
		groupFormed(shareFiles, true);
		Dialog ask = ShadowDialog.getLatestDialog();
		EditText name = (EditText) ask.findViewById(R.id.editTextDialogFileName);
		// A name without an extension is refused with a toast and the dialog stays open; with .jpg
		// added it closes.
		name.setText("photo");
		ask.findViewById(R.id.buttonDialogFileNameOk).performClick();
		assertEquals(shareFiles.getString(R.string.enter_file_name_with_correct_extension), ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());
		name.setText("photo.jpg");
		ask.findViewById(R.id.buttonDialogFileNameOk).performClick();
		assertFalse(ask.isShowing());

		byte[] content = new byte[3000];
		new Random(3).nextBytes(content);
		sendToTheOwner(content);
		File saved = new File(Environment.getExternalStorageDirectory(), "com.syranex.wispy/photo.jpg");
		assertTrue(Radios.waitFor(() -> saved.length() == content.length, 10000));
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void aReceiveThatCannotBeSavedLeavesThePortToTheNext() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "com.syranex.wispy");
		folder.getParentFile().mkdirs();
		// An empty file sits where the app's folder should be, so the first received file has
		// nowhere to go.
		Files.write(folder.toPath(), new byte[0]);
		ShareFiles shareFiles = openShareFiles();
		for (int attempt = 0; attempt < 2; attempt++) {
			groupFormed(shareFiles, true);
			Dialog ask = ShadowDialog.getLatestDialog();
			((EditText) ask.findViewById(R.id.editTextDialogFileName)).setText("song.mp3");
			ask.findViewById(R.id.buttonDialogFileNameOk).performClick();
			sendToTheOwner(new byte[] { 4, 5, 6 });
			// the first file had no folder to go to; with the folder back the next one arrives
			assertTrue(Radios.waitFor(() -> !listening(8988), 10000));
			// On the first pass this removes the blocking file; on the second the folder holds
			// song.mp3, and File.delete leaves a non-empty directory in place.
			folder.delete();
		}
		File saved = new File(folder, "song.mp3");
		assertArrayEquals(new byte[] { 4, 5, 6 }, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void aConnectionWithNoGroupShowsTheFailureOnEitherScreen() {
		ShadowWifiDirect.setPeers(Arrays.asList(peer("Pixel", PIXEL)));
		ShareFiles shareFiles = openShareFiles();
		// An empty WifiP2pInfo has groupFormed false, so a connected broadcast with no group must
		// bring up the failure toast.
		shadowOf(shareFiles.wifiP2pManager).setConnectionInfo(shareFiles.channel, new WifiP2pInfo());
		connection(NetworkInfo.State.CONNECTED);
		assertEquals(shareFiles.getString(R.string.failed_to_create_group), ShadowToast.getTextOfLatestToast());

		// Clearing the toasts makes the second assertion come from the detail screen's own
		// handling of the broadcast.
		ShadowToast.reset();
		cellAt(shareFiles, 0).performClick();
		follow(shareFiles, ShareFileDetailView.class);
		connection(NetworkInfo.State.CONNECTED);
		assertEquals(shareFiles.getString(R.string.failed_to_create_group), ShadowToast.getTextOfLatestToast());
	}

	/** Connects to the group owner's port once it listens, as the sending phone does, and writes the file. */
	private static void sendToTheOwner(byte[] content) throws Exception {
		// A lambda cannot assign a local variable, so the connected socket is handed out through
		// this reference.
		AtomicReference<Socket> connected = new AtomicReference<Socket>();
		assertTrue(Radios.waitFor(() -> {
			try {
				// Connecting fails until the receiver listens, and waitFor retries every 20 ms
				// until the timeout.
				connected.set(new Socket(OWNER, 8988));
				return true;
			} catch (Exception notListeningYet) {
				return false;
			}
		}, 10000));
		// Closing the socket and its stream after the write ends the stream for the receiver.
		try (Socket sender = connected.get(); OutputStream out = sender.getOutputStream()) {
			out.write(content);
		}
	}

	@Test
	public void bluetoothModeListsBondedAndFoundDevicesAndSharesThePickedFile() throws Exception {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("B8:27:EB:00:00:01");
		shadowOf(bonded).setName("Pi");
		shadowOf(bluetooth).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(bonded)));
		ShareFiles screen = openShareFiles();
		// Switches the screen to Bluetooth mode; the pull that follows starts discovery.
		screen.findViewById(R.id.imageButtonShareBluetoothWifi).performClick();
		Radios.pull(screen.findViewById(R.id.scrollViewShareFile));
		assertTrue(bluetooth.isDiscovering());
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:50:56:00:00:02");
		shadowOf(found).setName("Laptop");
		Radios.context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		Radios.idle(10);
		// Bonded devices come first, then found ones, each with name, address and maker.
		assertEquals(Arrays.asList(Arrays.asList("Pi", "B8:27:EB:00:00:01", "Raspberry Pi Foundation"),
				Arrays.asList("Laptop", "00:50:56:00:00:02", "VMware")), grid(screen));

		// Picking the found device stops discovery and shows a dialog before the file picker
		// opens.
		cellAt(screen, 1).performClick();
		assertFalse(bluetooth.isDiscovering());
		AlertDialog pickFile = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.make_sure), shadowOf(pickFile).getMessage().toString());
		pickFile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Radios.idle(10);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		File file = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// In Bluetooth mode the picked file is passed to an ACTION_SEND intent as EXTRA_STREAM
		// rather than over a socket.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void theWifiDirectStateAndALostConnectionReachTheScreens() throws Exception {
		ShadowWifiDirect.setPeers(Arrays.asList(peer("Pixel", PIXEL)));
		ShareFiles shareFiles = openShareFiles();
		Radios.context().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
		Radios.idle(10);
		// With P2P reported disabled, the pull warns by toast and shows the enable button.
		Radios.pull(shareFiles.findViewById(R.id.scrollViewShareFile));
		assertEquals(shareFiles.getString(R.string.p2p_off_warning), ShadowToast.getTextOfLatestToast());
		assertTrue(shareFiles.findViewById(R.id.imageButtonShareFileEnableWifiDirect).isShown());
		Radios.context().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		Radios.idle(10);
		// The enabled broadcast sets the static isWifiP2pEnabled flag on ShareFiles.
		assertTrue(ShareFiles.isWifiP2pEnabled);

		cellAt(shareFiles, 0).performClick();
		ShareFileDetailView detail = follow(shareFiles, ShareFileDetailView.class);
		// Losing the connection while the detail screen is open closes that screen.
		connection(NetworkInfo.State.DISCONNECTED);
		assertTrue(detail.isFinishing());
	}

	/** Whether a socket on this machine listens on the port, read from the kernel's tables without connecting. */
	private static boolean listening(int port) {
		// The port as four upper-case hex digits after a colon and before a space, the form that
		// ends the local address column; 8988 becomes ":231C ".
		String local = String.format(":%04X ", port);
		// IPv4 and IPv6 sockets are listed in separate tables, so both are read.
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			try {
				for (String line : Files.readAllLines(new File(table).toPath())) {
					String[] fields = line.trim().split("\\s+");
					// A space is added to the local address in the second column so the formatted
					// suffix matches it exactly, and the fourth column must read 0A, the state
					// this check counts as listening.
					if (fields.length > 3 && (fields[1] + " ").endsWith(local) && fields[3].equals("0A")) {
						return true;
					}
				}
			} catch (java.io.IOException noSuchTable) {
				// this kind of address is not in use here
			}
		}
		return false;
	}
}
