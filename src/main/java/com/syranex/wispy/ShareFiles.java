/*
 * Shows nearby Wi-Fi Direct peers, or paired and discovered Bluetooth devices, as tiles in a grid
 * and starts file sharing with them. A pull-to-refresh or the startup call to startDirectDiscover
 * clears the grid and starts discovery, while two timers animate the scanning text and end the
 * search after 30 seconds. Peer lists come back through DeviceListListener, which rebuilds the
 * grid with divideTableInCells and fills it cell by cell with addDevice. Each tile's tag is its
 * index in the matching device list, and the click listeners use it to find the device again. When
 * a Wi-Fi Direct group forms, DeviceInfoListener either asks the group owner for a file name and
 * runs FileServerAsyncTask to receive a file over a socket, or opens the detail screen with the
 * owner's address.
 */
package com.syranex.wispy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;
import com.syranex.wispy.database.DataBaseHelper;
import com.syranex.wispy.filesharing.ShareFileDetailView;
import com.syranex.wispy.filesharing.WiFiDirectBroadcastReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

@SuppressLint("NewApi")
public class ShareFiles extends Activity implements ChannelListener
{
	/**
	 * Reacts to a finished connection attempt. The group owner becomes the receiving side: it asks
	 * for a file name and then starts the socket server. Any other member of a formed group opens
	 * ShareFileDetailView with the owner's address and the connected flag set. When no group has
	 * formed, only a failure toast is shown.
	 */
	public class DeviceInfoListener implements ConnectionInfoListener
	{
		@Override
		public void onConnectionInfoAvailable(WifiP2pInfo info)
		{
			boolean groupFormed = info.groupFormed;
			boolean isGroupOwner = info.isGroupOwner;
			// No owner address is given while no group has formed.
			String groupOwnerAddress = (info.groupOwnerAddress != null) ? info.groupOwnerAddress.getHostAddress() : null;

			Log.i(TAG, "onConnectionInfoAvailable :: groupFormed:" + groupFormed + " isGroupOwner:" + isGroupOwner + " groupOwnerAddress:" + groupOwnerAddress);

			if (groupFormed && isGroupOwner)
			{
				showFileNameMessage(ShareFiles.this);
			}
			else if (groupFormed)
			{
				// Reached only in a formed group where this device is not the owner; the owner's
				// address is what the detail screen is given to reach it.
				String ownerAddress = info.groupOwnerAddress.getHostAddress();
				Intent intent = new Intent(ShareFiles.this, ShareFileDetailView.class);
				intent.putExtra(ShareFileDetailView.EXTRAS_DEVICE_ADDRESS, ownerAddress);
				intent.putExtra(ShareFileDetailView.EXTRAS_DEVICE_IS_CONNECTED, true);
				startActivity(intent);
			}
			else
			{
				Toast.makeText(ShareFiles.this, getString(R.string.failed_to_create_group), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Receives each peer list from Wi-Fi Direct discovery and redraws the whole grid from it.
	 */
	public class DeviceListListener implements PeerListListener
	{
		public void updateMyDevice(WifiP2pDevice myDevice)
		{

		}

		@Override
		public void onPeersAvailable(WifiP2pDeviceList peerList)
		{
			Log.i(TAG, "onPeersAvailable");
			// A result ends the current search, so the dot animation, the 30-second stop timer and
			// the pull-to-refresh spinner are all stopped before the grid is rebuilt.
			textViewSearching.setVisibility(View.GONE);
			countDownTimerSearching.cancel();
			countDownTimerStopSearch.cancel();
			scrollViewShareFile.onRefreshComplete();

			// The list is replaced, not merged, so its order is the order of the tiles;
			// onDeviceClickListener relies on tile tag i matching list index i.
			arrayListWifiP2pDevices.clear();
			arrayListWifiP2pDevices.addAll(peerList.getDeviceList());

			// Remove own device
			Iterator<WifiP2pDevice> iterator = arrayListWifiP2pDevices.iterator();
			while (iterator.hasNext())
			{
				WifiP2pDevice device = iterator.next();
				Log.i(TAG, "device :: macAddress:" + device.deviceAddress + " name:" + device.deviceName + " isGroupOwner:" + device.isGroupOwner());

				// The match ignores case; a null myMacAddress matches nothing, so every peer stays
				// in the list.
				if(device.deviceAddress.equalsIgnoreCase(myMacAddress))
				{
					iterator.remove();
				}
			}



			// The grid is sized after this device is removed, so the n addDevice calls below fill
			// exactly the first n cells.
			int n = arrayListWifiP2pDevices.size();
			divideTableInCells(n);

			if (n < 1)
			{
				Log.i(TAG, "No devices found");

				// After disconnect() an empty list is expected, so its toast is skipped once and
				// the flag is cleared for later searches.
				if (comingFromDisconnect)
				{
					comingFromDisconnect = false;
				}
				else
				{
					Toast.makeText(ShareFiles.this, getString(R.string.no_devices_found_for_sharing_files), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				for (WifiP2pDevice device : arrayListWifiP2pDevices)
				{
					addDevice(device, null);
				}
			}
		}
	}

	/**
	 * Receives one file as the group owner. It opens a server socket on port 8988, blocks in the
	 * background until a client connects, writes everything that client sends to a file under
	 * external storage, and then closes both sockets. The result is the saved file's absolute
	 * path, or null when nothing was written or an IOException occurred.
	 */
	public class FileServerAsyncTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;
			Log.i(TAG, "FileServerAsyncTask :: doInBackground");
			ServerSocket serverSocket = null;
			Socket client = null;

			try
			{
				/**
				 * Create a server socket and wait for client connections. This
				 * call blocks until a connection is accepted from a client
				 */
				serverSocket = new ServerSocket(8988);
				Log.i(TAG, "Server: Socket opened");
				// accept() blocks this background thread until one client connects; only that
				// first client is served before both sockets are closed in the finally block.
				client = serverSocket.accept();
				Log.i(TAG, "Server: connection done");

				// fileName normally comes from the name dialog, which requires a dot; the
				// date-based name is only used when it is null or empty.
				if (fileName == null || fileName.length() < 1)
				{
					fileName = "wifip2pshared-" + new Date().toString();
				}

				// The file lands in a folder named after the package inside external storage, e.g.
				// <storage>/<package>/photo.jpg for the name photo.jpg.
				final File f = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + fileName);

				File dirs = new File(f.getParent());

				if (!dirs.exists())
				{
					dirs.mkdirs();
				}

				// If a file with this name already exists, the FileOutputStream below truncates
				// and overwrites it.
				f.createNewFile();

				Log.i(TAG, "server: copying file " + f.toString());

				InputStream inputstream = client.getInputStream();
				boolean returnVal = copyFile(inputstream, new FileOutputStream(f));

				Log.i(TAG, "server: copying file done " + f.getAbsolutePath());

				// A zero-byte transfer or a copy error leaves result null, so onPostExecute opens
				// nothing.
				if (returnVal == true)
				{
					result = f.getAbsolutePath();
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getMessage());
			}
			finally
			{
				// Closed on every path, so the port is free for the next transfer.
				try
				{
					if (client != null)
					{
						client.close();
					}
					if (serverSocket != null)
					{
						serverSocket.close();
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, e.toString());
				}
			}

			return result;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread with the saved path and asks the system to open it through
			// ACTION_VIEW with a wildcard type; a failure to start a viewer, such as no app
			// handling the intent, is caught and only printed.
			Log.i(TAG, "FileServerAsyncTask :: onPostExecute :: result" + result);

			if (result != null)
			{
				try
				{
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + result), "*/*");
					startActivity(intent);
					Log.i(TAG, "FileServerAsyncTask :: onPostExecute :: view file started");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
			Log.i(TAG, "FileServerAsyncTask :: onPreExecute");
		}

		/**
		 * Copies in 1024-byte chunks until read() returns -1, which on a socket stream means the
		 * sender closed its side. Both streams are closed after a full copy. Returns true only if
		 * at least one byte arrived, so an empty stream counts as failure, and an IOException
		 * mid-copy also returns false. Example: 2500 bytes read as 1024, 1024 and 452 leave count
		 * at 2500 and the result true.
		 */
		private boolean copyFile(InputStream inputStream, OutputStream out)
		{
			boolean returnVal = false;
			byte buf[] = new byte[1024];
			int len;
			long count = 0;

			long startTime = System.currentTimeMillis();

			Log.i(TAG, "copyFile :: startTime:" + startTime);

			try
			{
				while ((len = inputStream.read(buf)) != -1)
				{
					Log.i(TAG, "length:" + len);
					count += len;
					out.write(buf, 0, len);
				}

				out.close();
				inputStream.close();

				// endTime holds the elapsed milliseconds since startTime, not a clock time.
				long endTime = System.currentTimeMillis() - startTime;
				Log.i(TAG, "Time taken to transfer " + count + " bytes is : " + endTime);
				if (count > 0)
				{
					returnVal = true;
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, e.toString());
			}

			return returnVal;
		}
	}

	/**
	 * Set true in onCreate when Wi-Fi is on and read by startDirectDiscover to decide whether a
	 * Wi-Fi search may start; being static, it is shared across instances.
	 */
	public static boolean isWifiP2pEnabled = false;
	private static final String TAG = "ShareFiles";
	/**
	 * Refers to the live activity from onCreate until onDestroy sets it back to null.
	 */
	public static ShareFiles shareFiles;
	/**
	 * Selects the search mode: true searches Bluetooth, false Wi-Fi Direct. onCreate resets it to
	 * false and changeType flips it.
	 */
	public static boolean isBlueToothEnabled;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code that lets onActivityResult tell the Bluetooth-enable result apart from the file
	 * picker result.
	 */
	private static int REQUEST_ENABLE_BT = 1;
	private final int CHOOSE_FILE_RESULT_CODE = 20;
	private PullToRefreshScrollView scrollViewShareFile;
	private TableLayout tableLayoutShareFile;
	/**
	 * Index of the next empty cell. divideTableInCells resets it to 0, and each addDevice uses it
	 * as the tile's tag before incrementing it.
	 */
	private int devicesAdded;
	/**
	 * Kept in tile order, so a Wi-Fi tile's tag indexes this list.
	 */
	private ArrayList<WifiP2pDevice> arrayListWifiP2pDevices;
	/**
	 * Only grows: paired and found Bluetooth devices are appended, and nothing in this class
	 * clears it.
	 */
	private ArrayList<BluetoothDevice> arrayListBluetoothP2pDevices;
	public DeviceListListener deviceListListener;
	public DeviceInfoListener deviceInfoListener;
	private DataBaseHelper dataBaseHelper;
	public WifiP2pManager wifiP2pManager;
	private WifiManager wifiManager;
	public Channel channel;
	private ImageButton imageButtonEnableWifiDirect;
	private LinearLayout adBannerLayout;
	private AdView adView;
	private CountDownTimer adBannerTimer;
	/**
	 * Chooses what the next banner timeout does: false hides the ad, true shows and reloads it.
	 */
	private boolean whichBannerAd;
	/**
	 * Set after the first lost channel, so onChannelDisconnected retries only once.
	 */
	private boolean retryChannel = false;
	/**
	 * Tells onPeersAvailable that an empty list follows a disconnect and needs no toast.
	 */
	private boolean comingFromDisconnect = false;
	/**
	 * Tiles per grid row; every cell size, row count and cell index calculation divides by it.
	 */
	private int cellsInARow = 3;
	/**
	 * Used only to drop this device from the peer list.
	 */
	public String myMacAddress;
	private ImageView imageButtonOnOffBluetooth;
	private DrawerLayout drawerLayoutMain;
	private ListView listViewNavigationDrawer;
	private ArrayAdapterMenuItem menuListAdapter;
	/**
	 * True for 3000 ms after the first back press; a second press in that window exits.
	 */
	private boolean isBackedBefore = false;
	private TextView textViewSearching;
	/**
	 * Number of dots drawn by the next scanning text frame, cycling 0 to 3.
	 */
	private int dotCount;
	/**
	 * Written by the name dialog just before FileServerAsyncTask starts, and read by that task
	 * when it names the received file.
	 */
	private String fileName = "";
	private final WiFiDirectBroadcastReceiver wiFiDirectReceiver = new WiFiDirectBroadcastReceiver();

	/**
	 * Builds the screen, creates the Wi-Fi Direct channel and registers its receiver, then starts
	 * discovery only if Wi-Fi is already on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_file_sharing);
		shareFiles = this;
		try
		{
			AppEventsLogger.newLogger(this).logEvent(ShareFiles.this.getClass().getName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Phones get three tiles per row and other devices four.
		if (MainActivity.isDevicePhone(this))
		{
			cellsInARow = 3;
		}
		else
		{
			cellsInARow = 4;
		}

		scrollViewShareFile = (PullToRefreshScrollView) findViewById(R.id.scrollViewShareFile);
		scrollViewShareFile.setOnRefreshListener(onRefreshListener);
		tableLayoutShareFile = (TableLayout) findViewById(R.id.tableLayoutShareFile);
		textViewSearching = (TextView) findViewById(R.id.textViewShareFileSearching);

		imageButtonEnableWifiDirect = (ImageButton) findViewById(R.id.imageButtonShareFileEnableWifiDirect);
		imageButtonEnableWifiDirect.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				enableWifiDirect();
			}
		});

		arrayListWifiP2pDevices = new ArrayList<WifiP2pDevice>();
		arrayListBluetoothP2pDevices = new ArrayList<BluetoothDevice>();

		deviceListListener = new DeviceListListener();
		deviceInfoListener = new DeviceInfoListener();
		dataBaseHelper = MainActivity.getDatabaseHelper(this);
		wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// This channel is used by every later discoverPeers, connect, cancelConnect, removeGroup
		// and stopPeerDiscovery call in this class.
		channel = wifiP2pManager.initialize(this, getMainLooper(), null);
		// Peers and connection changes reach this screen and the detail screen over it until onDestroy.
		IntentFilter p2pFilter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		p2pFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		p2pFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		p2pFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		registerReceiver(wiFiDirectReceiver, p2pFilter);
		imageButtonOnOffBluetooth = (ImageView) findViewById(R.id.imageButtonShareBluetoothWifi);
		imageButtonOnOffBluetooth.setImageResource(R.drawable.wifi_activated);

		// Read once here; onPeersAvailable compares peer addresses against it to remove this
		// device.
		myMacAddress = wifiManager.getConnectionInfo().getMacAddress();

		isBlueToothEnabled = false;

		/* NAVIGATION DRAWER - START */
		setLeftMenu();
		/* NAVIGATION DRAWER - END */

		if (MainActivity.showAds)
		{
			setBannerAds();
		}

		// With Wi-Fi already on, the toggle hides and discovery starts at once; otherwise the user
		// must switch Wi-Fi on before a search can run.
		if (wifiManager.isWifiEnabled())
		{
			imageButtonEnableWifiDirect.setVisibility(View.GONE);
			isWifiP2pEnabled = true;
			startDirectDiscover();
		}
		else
		{
			imageButtonEnableWifiDirect.setImageResource(R.drawable.toggle_button_off);
		}

		// The pull-down hint stays for 5000 ms and is then removed from the layout.
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				findViewById(R.id.linearLayoutPullDownSuggestion).setVisibility(View.GONE);
			}
		}, 5000L);
	}

	/**
	 * Adds a smart banner, then alternates between hiding it and reloading it each time
	 * adBannerTimer runs out. The timer restarts itself from onFinish, so the cycle repeats every
	 * MainActivity.BANNER_CHANGE_DELAY seconds until onDestroy cancels it; its 5000 ms ticks do
	 * nothing.
	 */
	private void setBannerAds()
	{
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);

		whichBannerAd = false;

		adView = new AdView(this);
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{}

			@Override
			public void onFinish()
			{
				if (whichBannerAd)
				{
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.setVisibility(View.VISIBLE);
					AdRequest ar = new AdRequest.Builder().build();
					adView.loadAd(ar);
				}
				else
				{
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}
				// Because whichBannerAd starts false, the first timeout hides the banner, the next
				// shows and reloads it, and so on.
				whichBannerAd = whichBannerAd ? false : true;
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}

	/**
	 * The click listener is attached only when the layout has a navigation_drawer list.
	 */
	private void setLeftMenu()
	{
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);
		menuListAdapter = new ArrayAdapterMenuItem(this, MainActivity.getLeftMenuArrayList(this));
		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);

		if (listViewNavigationDrawer != null)
		{
			listViewNavigationDrawer.setAdapter(menuListAdapter);

			listViewNavigationDrawer.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3)
				{
					onLeftMenuItemClick(position);
				}
			});
		}
	}

	/**
	 * Closes the drawer, then starts the screen for that position; finish() removes this screen so
	 * it does not stay beneath the new one. A null intent leaves this screen open.
	 */
	private void onLeftMenuItemClick(int position)
	{
		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);

		Intent intent = MainActivity.getIntentByPosition(this, position);
		if (intent != null)
		{
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Hides the keyboard first, then opens the drawer if it is closed or closes it if it is open.
	 */
	public void showHideDrawer(View v)
	{
		MainActivity.hideKeyboard(this, v);

		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer))
		{
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		}
		else
		{
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}
	
	/**
	 * Flips between Wi-Fi Direct and Bluetooth mode and swaps the icon; no search starts here,
	 * only on the next startDirectDiscover. Moving to Bluetooth stops the spinner and dot
	 * animation but starts countDownTimerStopSearch, whose onFinish still runs after 30 seconds.
	 */
	public void changeType(View v)
	{
		if(isBlueToothEnabled)
		{
			imageButtonOnOffBluetooth.setImageResource(R.drawable.wifi_activated);
			isBlueToothEnabled = false;
		}
		else
		{
			imageButtonOnOffBluetooth.setImageResource(R.drawable.bluetooth_activated);
			scrollViewShareFile.onRefreshComplete();
			countDownTimerSearching.cancel();
			countDownTimerStopSearch.start();
			textViewSearching.setVisibility(View.GONE);
			isBlueToothEnabled = true;
		}
	}

	/**
	 * Back closes an open drawer first. Otherwise the first press shows a hint and arms
	 * isBackedBefore for 3000 ms; a second press within that window sets MainActivity.killApp and
	 * lets the activity finish.
	 */
	@Override
	public void onBackPressed()
	{
		// if drawer is open, back should close it
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer))
		{
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		}
		else if (!isBackedBefore)
		{
			String redColor = "<font color='#B8B8B8'>";
			String redColorEnd = "</font>";
			String back = redColor + getString(R.string.back) + redColorEnd;
			String exit = redColor + getString(R.string.exit) + redColorEnd;
			String fullString = getString(R.string.press_back_again_to_exit, back, exit);

			Toast.makeText(this, Html.fromHtml(fullString), Toast.LENGTH_SHORT).show();
			isBackedBefore = true;
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					isBackedBefore = false;
				}
			}, 3000);
		}
		else
		{
			// killing the app -
			// if clicks back button and comes to the home display then we can kill the app
			MainActivity.killApp = true;
			super.onBackPressed();
		}
	}

	/**
	 * Cancels and drops every timer so none fires into the destroyed activity, unregisters both
	 * receivers and clears the static self-reference and listeners.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (adBannerTimer != null)
		{
			adBannerTimer.cancel();
			adBannerTimer = null;
		}

		if (adView != null)
		{
			adView.destroy();
			adView = null;
		}

		if (countDownTimerSearching != null)
		{
			countDownTimerSearching.cancel();
			countDownTimerSearching = null;
		}
		
		if(countDownTimerStopSearch != null)
		{
			countDownTimerStopSearch.cancel();
			countDownTimerStopSearch = null;
		}

		// wiFiDirectReceiver is registered unconditionally in onCreate, so it needs no guard here.
		unregisterReceiver(wiFiDirectReceiver);
		try
		{
			unregisterReceiver(mReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// receiver is only registered once a Bluetooth scan has started
		}

		shareFiles = null;
		deviceInfoListener = null;
		deviceListListener = null;
	}

	/**
	 * Re-syncs the toggle with the Wi-Fi state, which may have changed while the screen was
	 * hidden.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (wifiManager != null && imageButtonEnableWifiDirect != null)
		{
			imageButtonEnableWifiDirect.setVisibility(wifiManager.isWifiEnabled() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Switches the Wi-Fi radio itself on or off through WifiManager and updates both buttons to
	 * match; isWifiP2pEnabled is left as it is here, and no search is started.
	 */
	private void enableWifiDirect()
	{
		if (wifiManager != null)
		{
			if (wifiManager.isWifiEnabled())
			{
				Toast.makeText(this, getString(R.string.disabling_wifi_direct), Toast.LENGTH_SHORT).show();
				wifiManager.setWifiEnabled(false);
				imageButtonEnableWifiDirect.setImageResource(R.drawable.toggle_button_off);
				imageButtonOnOffBluetooth.setVisibility(View.GONE);
				imageButtonEnableWifiDirect.setVisibility(View.VISIBLE);
			}
			else
			{
				Toast.makeText(this, getString(R.string.enabling_wifi_direct), Toast.LENGTH_SHORT).show();
				wifiManager.setWifiEnabled(true);
				imageButtonEnableWifiDirect.setImageResource(R.drawable.toggle_button_on);
				imageButtonEnableWifiDirect.setVisibility(View.GONE);
				imageButtonOnOffBluetooth.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			Log.e(TAG, "wifiManager is null");
		}
	}

	/**
	 * Starts a search in the current mode. In Bluetooth mode the default adapter is stored in
	 * mBluetoothAdapter for searchForPairedDevices and the Bluetooth click listener; if it is off,
	 * the user is asked to enable it and onActivityResult continues. In Wi-Fi mode nothing runs
	 * while isWifiP2pEnabled is false; otherwise the grid is cleared, the timers start and the
	 * framework is asked to discover peers, whose list arrives later in DeviceListListener.
	 */
	private void startDirectDiscover()
	{
		if(isBlueToothEnabled)
		{
			// Bluetooth stuff
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null)
			{
				Toast.makeText(getApplicationContext(), "Sorry, Your device does not support bluetooth", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Bluetooth Stuff code
				if (!mBluetoothAdapter.isEnabled())
				{
					scrollViewShareFile.onRefreshComplete();
					textViewSearching.setVisibility(View.GONE);
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
				else
				{
					// Call searchForPairedDevices Method
					if (arrayListBluetoothP2pDevices.size() < 1)
					{
						textViewSearching.setVisibility(View.VISIBLE);
					}
					else
					{
						textViewSearching.setVisibility(View.GONE);
					}
					searchForPairedDevices();
				}

			}
		}
		else if (!isWifiP2pEnabled)
		{
			Toast.makeText(this, R.string.p2p_off_warning, Toast.LENGTH_SHORT).show();
			scrollViewShareFile.onRefreshComplete();
			imageButtonEnableWifiDirect.setVisibility(View.VISIBLE);
			return;
		}
		else
		{
			Log.i(TAG, "startDirectDiscover");

			if (arrayListWifiP2pDevices.size() < 1)
			{
				textViewSearching.setVisibility(View.VISIBLE);
			}
			else
			{
				textViewSearching.setVisibility(View.GONE);
			}
			
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					scrollViewShareFile.setRefreshing();
				}
			}, 500);

			// countDownTimerSearching redraws the dots every 500 ms; countDownTimerStopSearch ends
			// the search after 30 seconds if no peer list has arrived by then.
			countDownTimerSearching.start();
			countDownTimerStopSearch.start();
			// Zero cells empties the grid, so stale tiles are gone until the new peer list
			// arrives.
			divideTableInCells(0);

			// A search started by the user clears the flag, so an empty result from it still shows
			// the toast.
			comingFromDisconnect = false;
			wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener()
			{
				@Override
				public void onSuccess()
				{
					// Discovery has only been started; peers are reported later.
				}

				@Override
				public void onFailure(int reasonCode)
				{
					// Alert the user that something went wrong.

					String errorReason = "Unknown Error";
					// Reason codes other than BUSY, ERROR and P2P_UNSUPPORTED keep the fallback
					// text.
					switch (reasonCode)

					{
						case WifiP2pManager.BUSY:
							errorReason = getString(R.string.framework_is_busy_try_again_later);
							break;

						case WifiP2pManager.ERROR:
							errorReason = getString(R.string.an_internal_error_occured);
							break;

						case WifiP2pManager.P2P_UNSUPPORTED:
							errorReason = getString(R.string.p2p_unsupported_on_device);
							break;
					}

					Toast.makeText(ShareFiles.this, getString(R.string.discovery_failed) + " : " + errorReason, Toast.LENGTH_LONG).show();
					textViewSearching.setVisibility(View.GONE);
					countDownTimerSearching.cancel();
					countDownTimerStopSearch.cancel();
					scrollViewShareFile.onRefreshComplete();
				}
			});
		}

	}

	// Bluetooth Stuff Code Start.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The two request codes are handled independently: an accepted Bluetooth-enable request
		// continues the search, and an accepted file pick is passed on for sending.
		Log.i(TAG, "on activity result called");
		// Make sure the request was successful
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK)
		{
			// Call searchForPairedDevices Method
			if (arrayListBluetoothP2pDevices.size() < 1)
			{
				textViewSearching.setVisibility(View.VISIBLE);
			}
			else
			{
				textViewSearching.setVisibility(View.GONE);
			}
			searchForPairedDevices();
		}
		// The picked URI goes to ACTION_SEND as EXTRA_STREAM with the type text/plain, whatever
		// the file is; this branch reads data.getData(), so it depends on RESULT_OK coming with a
		// data intent.
		if (requestCode == CHOOSE_FILE_RESULT_CODE && resultCode == RESULT_OK)
		{

			Uri uri = data.getData();
			Log.i(TAG, "path is " + uri.getPath());
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(intent);
		}
	}

	/**
	 * Needs mBluetoothAdapter set and enabled. A fixed 255-cell grid is built up front because
	 * scan results are added one by one later; bonded devices fill the first cells, then mReceiver
	 * is registered and discovery starts. With 3 cells a row, 255 % 3 is 0, giving 85 rows; with
	 * 4, 255 rounds up to 256, giving 64 rows. A 256th tile makes getCellAtIndex throw.
	 */
	private void searchForPairedDevices()
	{
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		divideTableInCells(255);

		// If there are paired devices
		if (pairedDevices.size() > 0)
		{
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices)
			{
				arrayListBluetoothP2pDevices.add(device);
				addDevice(null, device);
			}
		}

		Log.i(TAG, "starting scanning");
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy
		mBluetoothAdapter.startDiscovery();
	}

	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		// Handles the scan started by searchForPairedDevices: the finish event only stops the
		// spinner, and each found device is appended to the list and placed in the next free cell.
		// A device reported twice is added twice.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			{

				Log.i(TAG, "discovery starts");
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				// Discovery has finished
				Log.i(TAG, "discovery finishes");
				scrollViewShareFile.onRefreshComplete();
			}
			else if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Add the device to the list and show it in the table
				arrayListBluetoothP2pDevices.add(device);
				addDevice(null, device);
				Log.i(TAG, "device found" + device.getName());
			}
		}
	};

	// Bluetooth stuff code ends

	private void divideTableInCells(int noOfCells)
	{
		// Rebuilds the grid with enough empty rows for noOfCells tiles and resets devicesAdded, so
		// the next addDevice fills cell 0. Each cell is a vertical LinearLayout 1.5 times as tall
		// as a column is wide, weighted 1/cellsInARow with zero base width so each row splits
		// evenly.
		Log.i(TAG, "divideTableInCells :: noOfCells:" + noOfCells);
		tableLayoutShareFile.removeAllViews();

		devicesAdded = 0;

		int width = (int) (MainActivity.screenWidth / ((float) cellsInARow));
		int height = (int) (width * 1.5f);
		// Margin is 1% of screen height in pixels, clamped to 1..5; e.g. a 1920 px tall screen
		// gives 19, clamped to 5.
		int margin = MainActivity.screenHeight / 100;

		if (margin < 1)
		{
			margin = 1;
		}
		else if (margin > 5)
		{
			margin = 5;
		}

		// round the number of cells up to complete rows
		int extraCells = noOfCells % cellsInARow;
		// Example: 7 cells with 3 a row leaves 1 extra, rounds up to 9 and gives 3 rows; 0 cells
		// gives no rows.
		int roundedCells = extraCells != 0 ? (noOfCells + (cellsInARow - extraCells)) : noOfCells;
		int noOfRows = roundedCells / cellsInARow;

		for (int i = 0; i < noOfRows; i++)
		{
			TableRow tableRow = new TableRow(this);
			TableRow.LayoutParams layoutParamsTableRow = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			tableLayoutShareFile.addView(tableRow, layoutParamsTableRow);

			for (int j = 0; j < cellsInARow; j++)
			{
				LinearLayout linearLayoutCell = new LinearLayout(this);
				linearLayoutCell.setOrientation(LinearLayout.VERTICAL);
				linearLayoutCell.setGravity(Gravity.CENTER_HORIZONTAL);
				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, height, (1 / ((float) cellsInARow)));

				// Only the second cell of each row drops its side margins; the others keep margins
				// on every side but the bottom.
				if (j != 1)
				{
					layoutParams.setMargins(margin, margin, margin, 0);
				}
				else
				{
					layoutParams.setMargins(0, margin, 0, 0);
				}

				tableRow.addView(linearLayoutCell, layoutParams);
			}
		}
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when the index lies past the rows or cells built by
	 * divideTableInCells; addDevice does not catch it.
	 */
	private LinearLayout getCellAtIndex(int nDeviceIndex) throws ArrayIndexOutOfBoundsException
	{
		// if cellsInARow = 3, and nDeviceIndex = 5 -> rowNo = 1 cellNo = 2 (the 3rd cell)
		int rowNo = nDeviceIndex / cellsInARow;
		int cellNo = nDeviceIndex % cellsInARow;

		int rowCount = tableLayoutShareFile.getChildCount();

		if (rowCount <= rowNo)
		{
			throw new ArrayIndexOutOfBoundsException("row index " + rowNo + " is greater then row count " + rowCount);
		}

		TableRow row = (TableRow) tableLayoutShareFile.getChildAt(rowNo);
		int cellCount = row.getChildCount();

		if (cellCount <= cellNo)
		{
			throw new ArrayIndexOutOfBoundsException("cell index " + cellNo + " is greater then cell count " + cellCount);
		}

		return (LinearLayout) row.getChildAt(cellNo);
	}

	/**
	 * Fills the next free cell with one device tile. Exactly one argument is expected to be
	 * non-null; a non-null BTDevice takes priority and gets the Bluetooth click listener,
	 * otherwise the Wi-Fi one is used. The tag set first is the cell's index, which the listeners
	 * use to look the device up in the matching list.
	 */
	private void addDevice(WifiP2pDevice device, BluetoothDevice BTDevice)
	{
		LinearLayout devicesLinearLayout = getCellAtIndex(devicesAdded);
		devicesLinearLayout.setTag(Integer.valueOf(devicesAdded));
		devicesAdded++;

		// nextInt(3) yields 0, 1 or 2, so each redraw picks one of three backgrounds at random.
		int color = new Random().nextInt(3);
		String deviceName;
		String deviceMAC;
		
		if(BTDevice != null)
		{
			textViewSearching.setVisibility(View.GONE);
			deviceName = BTDevice.getName();
			deviceMAC = BTDevice.getAddress();
		}
		else
		{
			deviceName = device.deviceName;
			deviceMAC = device.deviceAddress;
		}
		
		// The manufacturer comes from the address prefix; see getManufacturerFromMac for the
		// fallbacks.
		String manufacturer = getManufacturerFromMac(deviceMAC);

		Log.i(TAG, "addDevice :: deviceName:" + deviceName + " deviceAddress:" + deviceMAC + " deviceManufacturer:" + manufacturer);

		switch (color)
		{
			case 0:
				devicesLinearLayout.setBackgroundResource(R.drawable.box_connected_background_1);
				break;
			case 1:
				devicesLinearLayout.setBackgroundResource(R.drawable.box_connected_background_2);
				break;

			case 2:
				devicesLinearLayout.setBackgroundResource(R.drawable.box_connected_background_3);
				break;

			default:
				devicesLinearLayout.setBackgroundResource(R.drawable.box_connected_background_1);
				break;
		}
		
		if (BTDevice != null)
		{
			devicesLinearLayout.setOnClickListener(onBTDeviceClickListner);
		}
		else
		{
			devicesLinearLayout.setOnClickListener(onDeviceClickListener);
		}

		// Children stack vertically: a details icon aligned right, the device-type image, then the
		// name, address and manufacturer lines.
		RelativeLayout relativeLayoutDetails = new RelativeLayout(this);
		TableLayout.LayoutParams relativeLayoutParams = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		relativeLayoutDetails.setLayoutParams(relativeLayoutParams);
		devicesLinearLayout.addView(relativeLayoutDetails);

		ImageView imageViewDetails = new ImageView(this);
		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageViewDetails.setLayoutParams(imageViewParams);
		imageViewDetails.setImageResource(R.drawable.icon_details);
		relativeLayoutDetails.addView(imageViewDetails);

		ImageView imageViewSharedDeviceType = new ImageView(this);
		TableRow.LayoutParams layoutParamsImageView = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		layoutParamsImageView.setMargins(0, 0, 0, getDimen(R.dimen.margin_medium));
		imageViewSharedDeviceType.setLayoutParams(layoutParamsImageView);
		imageViewSharedDeviceType.setImageResource(R.drawable.yellow_android);
		devicesLinearLayout.addView(imageViewSharedDeviceType);

		TextView textViewSharedDeviceName = new TextView(this);
		TableRow.LayoutParams layoutParamsTextViewName = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		textViewSharedDeviceName.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));
		textViewSharedDeviceName.setLayoutParams(layoutParamsTextViewName);
		textViewSharedDeviceName.setGravity(Gravity.CENTER);
		textViewSharedDeviceName.setText(deviceName);
		textViewSharedDeviceName.setTextColor(getResources().getColor(R.color.text_color_skin));
		devicesLinearLayout.addView(textViewSharedDeviceName);

		TextView textViewSharedDeviceBSSID = new TextView(this);
		TableRow.LayoutParams layoutParamsTextViewBSSID = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		textViewSharedDeviceBSSID.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));
		textViewSharedDeviceBSSID.setLayoutParams(layoutParamsTextViewBSSID);
		textViewSharedDeviceBSSID.setGravity(Gravity.CENTER);
		textViewSharedDeviceBSSID.setText(deviceMAC);
		textViewSharedDeviceBSSID.setTextColor(getResources().getColor(R.color.text_color_skin));
		devicesLinearLayout.addView(textViewSharedDeviceBSSID);

		TextView textViewSharedDeviceCompany = new TextView(this);
		TableRow.LayoutParams layoutParamsTextViewCompany = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		textViewSharedDeviceCompany.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));
		textViewSharedDeviceCompany.setLayoutParams(layoutParamsTextViewCompany);
		textViewSharedDeviceCompany.setGravity(Gravity.CENTER);
		textViewSharedDeviceCompany.setText(manufacturer);
		textViewSharedDeviceCompany.setTextColor(getResources().getColor(R.color.text_color_skin));
		devicesLinearLayout.addView(textViewSharedDeviceCompany);
	}

	/**
	 * getDimension returns pixels as a float; the cast drops the fraction, e.g. 7.5 becomes 7.
	 */
	private int getDimen(int dimenId)
	{
		return (int) getResources().getDimension(dimenId);
	}

	/**
	 * Turns an address into a prefix key for DataBaseHelper.getCompanyForMac. If that lookup gives
	 * null, empty or n/a, or throws, it retries once with the first octet reduced by 2 and returns
	 * the retry's answer as it is, even null or empty. N/A comes back for a null address or when
	 * the retry also fails.
	 */
	private String getManufacturerFromMac(String bssid)
	{
		String value = "";
		if (bssid != null)
		{
			try
			{
				// The first half of the upper-cased string is kept: aa:bb:cc:dd:ee:ff has 17
				// characters, substring(0, 8) gives AA:BB:CC, and the colons become dashes, giving
				// AA-BB-CC.
				value = bssid.toUpperCase(Locale.US).substring(0, bssid.length() / 2).replace(":", "-");

				Log.i(TAG, "macString: " + value);

				String macCompany = dataBaseHelper.getCompanyForMac(value);
				if (macCompany == null || macCompany.length() < 1 || macCompany.equalsIgnoreCase("n/a"))
				{
					// trying once more
					try
					{
						// Example: AA-BB-CC parses AA as 170, subtracts 2 to get 168 and formats
						// it back as A8, giving A8-BB-CC.
						String[] macArray = value.split("-");
						int firstOctet = Integer.parseInt(macArray[0], 16);
						firstOctet = firstOctet - 2;
						value = String.format("%02X", firstOctet) + "-" + macArray[1] + "-" + macArray[2]; // first part reduced by 2

						Log.i(TAG, "changed mac to macString: " + value);

						macCompany = dataBaseHelper.getCompanyForMac(value);
						return macCompany;
					}
					catch (Exception e)
					{
						MainActivity.sendException(ShareFiles.this, e.toString(), false);
						e.printStackTrace();
					}
				}
				else
				{
					return macCompany;
				}
			}
			catch (Exception e)
			{
				// Errors are reported through MainActivity.sendException, then the same retry runs
				// on whatever value holds; if the prefix was never built, value is empty, parsing
				// fails and N/A is returned.
				MainActivity.sendException(ShareFiles.this, e.toString(), false);
				e.printStackTrace();

				// trying once more
				try
				{
					String[] macArray = value.split("-");
					int firstOctet = Integer.parseInt(macArray[0], 16);
					firstOctet = firstOctet - 2;
					value = String.format("%02X", firstOctet) + "-" + macArray[1] + "-" + macArray[2]; // first part reduced by 2

					Log.i(TAG, "changed mac to macString: " + value);

					return dataBaseHelper.getCompanyForMac(value);
				}
				catch (Exception e2)
				{
					MainActivity.sendException(ShareFiles.this, e2.toString(), false);
					e2.printStackTrace();
				}
			}
		}
		return "N/A";
	}

	/**
	 * Like the stop timer, the receivers and the click listeners, this timer is created when the
	 * activity object is constructed, before onCreate, so it is ready when onCreate calls
	 * startDirectDiscover. It fires once after 500 ms, redraws the scanning text and starts itself
	 * again, looping until cancelled.
	 */
	private CountDownTimer countDownTimerSearching = new CountDownTimer(500, 500)
	{
		@Override
		public void onTick(long millisUntilFinished)
		{}

		@Override
		public void onFinish()
		{
			// Example: dotCount 2 builds " . ." followed by two spaces, then dotCount becomes 3;
			// after 3 it wraps to 0, so the text cycles through zero to three dots.
			String dots = "";
			for (int i = 0; i < dotCount; i++)
			{
				dots = dots + " .";
			}
			for (int i = dotCount; i > 0; i--)
			{
				dots = dots + " ";
			}

			dotCount++;
			if (dotCount > 3)
			{
				dotCount = 0;
			}
			textViewSearching.setText(getString(R.string.scanning_for_devices_to_share_files) + dots);
			countDownTimerSearching.start();
		}
	};
	
	/**
	 * Ends a Wi-Fi search after 30000 ms; its 10000 ms ticks do nothing. onPeersAvailable and a
	 * failed discoverPeers cancel it first, so it fires only when no result arrived in time.
	 */
	private CountDownTimer countDownTimerStopSearch = new CountDownTimer(30000, 10000)
	{
		@Override
		public void onTick(long millisUntilFinished)
		{}

		@Override
		public void onFinish()
		{
			textViewSearching.setVisibility(View.GONE);
			countDownTimerSearching.cancel();
			scrollViewShareFile.onRefreshComplete();
			// stopPeerDiscovery exists from API 16 (JELLY_BEAN), so older systems get only the UI
			// reset and no toast.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				wifiP2pManager.stopPeerDiscovery(channel, null);
				Toast.makeText(ShareFiles.this, getString(R.string.no_devices_found_for_sharing_files), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Asks the framework to connect with the given config; onSuccess only means the request was
	 * accepted, and a failure shows a retry toast.
	 */
	public void connect(WifiP2pConfig config)
	{
		wifiP2pManager.connect(channel, config, new ActionListener()
		{
			@Override
			public void onSuccess()
			{
				Log.i(TAG, "connect :: onSuccess");
			}

			@Override
			public void onFailure(int reason)
			{
				Log.i(TAG, "connect :: onFailure :: reason:" + reason);
				Toast.makeText(ShareFiles.this, getString(R.string.connect_failed_retry), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Cancels any pending connection and leaves the group without waiting for either result;
	 * comingFromDisconnect makes the next empty peer list skip its toast.
	 */
	public void disconnect()
	{
		comingFromDisconnect = true;
		wifiP2pManager.cancelConnect(channel, null);
		wifiP2pManager.removeGroup(channel, null);
	}

	/**
	 * Initializes the channel again once, passing this as listener; retryChannel is never reset,
	 * so any later loss shows the final message.
	 */
	@Override
	public void onChannelDisconnected()
	{
		// we will try once more
		if (wifiP2pManager != null && !retryChannel)
		{
			Toast.makeText(this, getString(R.string.channel_lost_trying_again), Toast.LENGTH_LONG).show();
			retryChannel = true;
			wifiP2pManager.initialize(this, getMainLooper(), this);
		}
		else
		{
			Toast.makeText(this, getString(R.string.channel_lost_forever), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a confirmation message, then opens a picker for any openable content; the choice
	 * returns to onActivityResult under CHOOSE_FILE_RESULT_CODE.
	 */
	protected void selectFile()
	{
		new AlertDialog.Builder(this).setMessage(getString(R.string.make_sure))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int arg1)
					{
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(intent, CHOOSE_FILE_RESULT_CODE);
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Posts the dialog to the UI thread, so it can be called from any thread. The dialog cannot be
	 * cancelled, so only its two buttons close it; Cancel starts no server.
	 */
	public void showFileNameMessage(Context context)
	{
		Log.i(TAG, "showFileNameMessage");

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_file_name);

				final EditText editText = (EditText) dialog.findViewById(R.id.editTextDialogFileName);
				Button buttonOkay = (Button) dialog.findViewById(R.id.buttonDialogFileNameOk);
				Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogFileNameCancel);

				buttonOkay.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String name = editText.getText().toString();

						// Example: photo is rejected, while photo.jpg is stored in fileName before
						// the server task starts and reads it.
						if (name.length() < 1 || !name.contains("."))
						{
							Toast.makeText(context, getString(R.string.enter_file_name_with_correct_extension), Toast.LENGTH_SHORT).show();
						}
						else
						{
							fileName = name;
							Log.i(TAG, "starting FileServerAsyncTask");
							new FileServerAsyncTask().execute();
							dialog.dismiss();
						}
					}
				});

				buttonCancel.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	/**
	 * Bluetooth tiles: stops the running scan, checks that the tag is within the Bluetooth list
	 * and opens the file picker. The picked file then goes out through ACTION_SEND in
	 * onActivityResult; the clicked device itself is not passed on.
	 */
	private OnClickListener onBTDeviceClickListner = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Log.i(TAG, "inside onlclick listner");
			mBluetoothAdapter.cancelDiscovery();
			int position = (Integer) v.getTag();
			if (arrayListBluetoothP2pDevices != null && arrayListBluetoothP2pDevices.size() > position)
			{
				selectFile();
				try
				{
					Log.i(TAG, "TRYING METHOD");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else

			{
				Log.i(TAG, "RTURNING");
				return;
			}
		}
	};

	/**
	 * Wi-Fi tiles: the tag is the index into arrayListWifiP2pDevices, and the detail screen gets
	 * that device's name, type and address with the connected flag false. A tag past the end of
	 * the list does nothing.
	 */
	private OnClickListener onDeviceClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int position = (Integer) v.getTag();
			if (arrayListWifiP2pDevices != null && arrayListWifiP2pDevices.size() > position)
			{
				WifiP2pDevice device = arrayListWifiP2pDevices.get(position);
				Intent intent = new Intent(ShareFiles.this, ShareFileDetailView.class);
				intent.putExtra(ShareFileDetailView.EXTRAS_DEVICE_NAME, device.deviceName);
				intent.putExtra(ShareFileDetailView.EXTRAS_DEVICE_TYPE, device.primaryDeviceType);
				intent.putExtra(ShareFileDetailView.EXTRAS_DEVICE_ADDRESS, device.deviceAddress);
				intent.putExtra(ShareFileDetailView.EXTRAS_DEVICE_IS_CONNECTED, false);
				startActivity(intent);
			}
		}
	};

	/**
	 * Pulling the list down starts a new search in whichever mode is current.
	 */
	private OnRefreshListener<ScrollView> onRefreshListener = new OnRefreshListener<ScrollView>()
	{
		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
		{
			startDirectDiscover();
		}
	};
}
