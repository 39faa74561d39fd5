/*
 * Shows the device's active network connections (Wi-Fi, mobile data and Bluetooth) as tiles in a
 * grid, and opens a detail screen when a tile is tapped. Both onCreate and pull-to-refresh call
 * checkForConnections. It rebuilds an empty grid through divideTableInCells, then calls addNetwork
 * once for each active connection. addNetwork fills the next free cell, found by passing the
 * shared networksAdded counter to getCellAtIndex. The network type is stored in each cell's tag,
 * and the click listener reads it back to pick the detail screen. The screen also manages a
 * navigation drawer, an optional alternating banner ad and a press-back-twice-to-exit guard.
 */
package com.syranex.wispy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;
import com.syranex.wispy.detailedview.ConnectedBluetoothDetail;
import com.syranex.wispy.detailedview.ConnectedMobileNetworkDetail;
import com.syranex.wispy.detailedview.ConnectedWifiDetail;

import java.util.Locale;
import java.util.Random;

public class ConnectedNetworks extends Activity {

	private final String TAG = "ConnectedNetworks";
	/**
	 * Network type codes. addNetwork stores them as cell tags and uses them to pick the icon and
	 * label, and the click listener matches on them.
	 */
	private final int NETWORK_TYPE_WIFI = 0;
	private final int NETWORK_TYPE_MOBILE_GPRS = 1;
	private final int NETWORK_TYPE_MOBILE_3G = 2;
	private final int NETWORK_TYPE_BLUETOOTH = 3;
	/**
	 * Number of cells requested per check. At most three tiles are ever added (Wi-Fi, one mobile
	 * tile, Bluetooth), so getCellAtIndex stays inside the grid.
	 */
	private final int NUMBER_OF_NETWORKS = 4;
	/**
	 * Columns per row, set in onCreate to 3 on phones and 4 otherwise. It drives cell width, row
	 * count and the index-to-cell mapping.
	 */
	private int cellsInARow = 3;
	public static ConnectedNetworks connectedNetworks;

	private PullToRefreshScrollView scrollViewConnectedNetworks;
	private TableLayout tableLayoutConnectedNetworks;
	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;
	private BluetoothAdapter bluetoothAdapter;

	private LinearLayout adBannerLayout;
	private CountDownTimer adBannerTimer;
	/**
	 * Alternates each timer cycle: false makes the next finish hide the ad, true makes it reload
	 * and show the ad.
	 */
	private boolean whichBannerAd;
	private AdView adView;

	private DrawerLayout drawerLayoutMain;
	private ListView listViewNavigationDrawer;
	private ArrayAdapterMenuItem menuListAdapter;

	/**
	 * Values from the last Wi-Fi connection check; this class only logs them.
	 */
	private String macAddress;
	private String ssid;
	private String addressString;
	private int linkSpeed;
	private String bssid;

	/**
	 * Index of the next free grid cell. divideTableInCells resets it to 0 and addNetwork
	 * increments it.
	 */
	private int networksAdded;

	/**
	 * True for 3 seconds after the first back press; a second press inside that window exits.
	 */
	private boolean isBackedBefore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_connected_networks);
		// Holds the most recently created instance in a static field, until it is destroyed.
		connectedNetworks = this;

		// Event logging is wrapped so that a failure in it does not stop the rest of screen setup.
		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			logger.logEvent(getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		setTopBarTitle(getString(R.string.connected_networks));

		if (MainActivity.isDevicePhone(this)) {
			cellsInARow = 3;
		} else {

			cellsInARow = 4;
		}
		scrollViewConnectedNetworks = (PullToRefreshScrollView) findViewById(R.id.scrollViewConnectedNetworks);
		scrollViewConnectedNetworks.setOnRefreshListener(onRefreshListener);
		tableLayoutConnectedNetworks = (TableLayout) findViewById(R.id.tableLayoutConnectedNetworks);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// This must run after the table and the system services are assigned above, because
		// checkForConnections uses all of them.
		checkForConnections();
		setLeftMenu();

		if (MainActivity.showAds) {
			setBannerAds();
		}

		// Hides the pull-down hint 5000 ms after creation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.linearLayoutPullDownSuggestion).setVisibility(
						View.GONE);
			}
		}, 5000);
	}

	private void setBannerAds() {
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);

		whichBannerAd = false;
		adView = new AdView(this);
		adView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());

		// Counts down BANNER_CHANGE_DELAY seconds and ignores the ticks. onFinish hides or reloads
		// the ad, flips the flag and restarts the timer, so it cycles until onDestroy cancels it.
		// The first finish hides the ad, because the flag starts false.
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (whichBannerAd) {
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(new AdRequest.Builder().build());
				} else {
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}
				whichBannerAd = !whichBannerAd ? true : false;
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}

	private void setTopBarTitle(String title) {
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTopBarTitle);
		// A null or blank title leaves the existing text unchanged.
		if (title == null || title.trim().length() <= 0) {
			return;
		}
		textViewTitle.setText(title);
	}

	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);
		menuListAdapter = new ArrayAdapterMenuItem(this,
				MainActivity.getLeftMenuArrayList(this));
		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
		if (listViewNavigationDrawer == null) {
			return;
		}
		listViewNavigationDrawer.setAdapter(menuListAdapter);
		listViewNavigationDrawer
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						onLeftMenuItemClick(position);
					}
				});
	}

	/**
	 * Closes the drawer. If the position maps to an intent, starts it and finishes this screen so
	 * it does not stay on the back stack.
	 */
	private void onLeftMenuItemClick(int position) {
		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		Intent intent = MainActivity.getIntentByPosition(this, position);
		if (intent != null) {
			startActivity(intent);
			finish();
		}
	}

	public void showHideDrawer(View v) {
		MainActivity.hideKeyboard(this, v);
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else {
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}

	/**
	 * Clears the table and builds rows of empty vertical cells, rounding the requested count up to
	 * whole rows. For 4 cells and 3 columns, oddCells is 1, so the count becomes 6 and there are 2
	 * rows. For 4 columns, oddCells is 0 and there is 1 row.
	 */
	private void divideTableInCells(int noOfCells) {

		tableLayoutConnectedNetworks.removeAllViews();
		networksAdded = 0;

		int marginMain = 0;
		int noOfRows = 0;
		int oddCells = 0;
		// For example, a screen width of 1080 with 3 columns gives cells 360 wide and 540 high.
		int cellWidth = (int) ((float) MainActivity.screenWidth / (float) cellsInARow);
		int cellHeight = (int) ((float) cellWidth * 1.5f);

		// Margin is 1% of screen height, clamped to 1..5. A height of 1920 gives 19, which is
		// clamped to 5.
		marginMain = (MainActivity.screenHeight / 100);

		if (marginMain < 1) {
			marginMain = 1;
		} else if (marginMain > 5) {
			marginMain = 5;
		}

		oddCells = noOfCells % cellsInARow;

		if (oddCells != 0) {
			noOfCells = noOfCells + (cellsInARow - oddCells);
		}

		noOfRows = noOfCells / cellsInARow;

		for (int i = 0; i < noOfRows; i++) {
			TableRow wifiInfoRow = new TableRow(this);
			TableRow.LayoutParams wifiInfoRowParam = new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tableLayoutConnectedNetworks.addView(wifiInfoRow, wifiInfoRowParam);

			for (int j = 0; j < cellsInARow; j++) {
				LinearLayout wifiBackground = new LinearLayout(this);
				wifiBackground.setOrientation(LinearLayout.VERTICAL);
				wifiBackground.setGravity(Gravity.CENTER_HORIZONTAL);
				// Width 0 with weight 1/cellsInARow spreads the row width evenly across the cells.
				TableRow.LayoutParams wifiBackgroundParam = new TableRow.LayoutParams(
						0, cellHeight, (1f / cellsInARow));

				// Column 1 gets only a top margin; every other column gets left, top and right
				// margins, so in four-column rows only the second column is treated differently.
				if (j != 1) {
					wifiBackgroundParam.setMargins(marginMain, marginMain,
							marginMain, 0);
				} else {
					wifiBackgroundParam.setMargins(0, marginMain, 0, 0);
				}

				wifiInfoRow.addView(wifiBackground, wifiBackgroundParam);
			}
		}
	}

	/**
	 * Maps a linear index to a row (index / cellsInARow) and a column (index % cellsInARow). With
	 * 3 columns, index 4 is row 1, column 1. Throws if the row or cell does not exist.
	 */
	private LinearLayout getCellAtIndex(int index)
			throws ArrayIndexOutOfBoundsException {
		int rowNo, cellNo, rowCount, cellCount;
		rowNo = index / cellsInARow;
		cellNo = index % cellsInARow;

		rowCount = tableLayoutConnectedNetworks.getChildCount();
		if (rowCount <= rowNo) {
			throw new ArrayIndexOutOfBoundsException("row index " + rowNo
					+ " is greater then row count " + rowCount);
		}

		TableRow row = (TableRow) tableLayoutConnectedNetworks
				.getChildAt(rowNo);

		cellCount = row.getChildCount();
		if (cellCount <= cellNo) {
			throw new ArrayIndexOutOfBoundsException("cell index " + cellNo
					+ " is greater then cell count " + cellCount);
		}

		return (LinearLayout) row.getChildAt(cellNo);
	}

	/**
	 * Takes the next free cell and advances the counter before filling it, so each call uses a new
	 * cell. It adds a details icon aligned right, then the type icon and a label.
	 */
	private void addNetwork(int networkType) {
		LinearLayout networkLayout = getCellAtIndex(networksAdded);
		networksAdded++;
		int wifiBackground = 0;
		Random random = new Random();
		// nextInt(3) yields only 0 to 2, so one of the three backgrounds is chosen and the default
		// branch is not reached.
		wifiBackground = random.nextInt(3);

		Log.i(TAG, "addNetwork :: networkType:" + networkType);

		switch (wifiBackground) {
		case 0: {
			networkLayout.setBackgroundResource(R.drawable.box_connected_background_1);
		}
			break;
		case 1: {
			networkLayout.setBackgroundResource(R.drawable.box_connected_background_2);
		}
			break;
		case 2: {
			networkLayout.setBackgroundResource(R.drawable.box_connected_background_3);
		}
			break;
		default: {
			networkLayout.setBackgroundResource(R.drawable.box_connected_background_1);
		}
			break;
		}

		// The int is autoboxed to an Integer, which the click listener unboxes for comparison.
		networkLayout.setTag(networkType);
		networkLayout.setOnClickListener(onNetworkClickListener);

		RelativeLayout relativeLayoutDetails = new RelativeLayout(this);
		TableLayout.LayoutParams relativeLayoutDetailsParam = new TableLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeLayoutDetails.setLayoutParams(relativeLayoutDetailsParam);

		networkLayout.addView(relativeLayoutDetails);

		ImageView imageViewDetails = new ImageView(this);
		RelativeLayout.LayoutParams imageViewDetailsParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewDetailsParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageViewDetails.setLayoutParams(imageViewDetailsParam);
		imageViewDetails.setImageResource(R.drawable.icon_details);
		relativeLayoutDetails.addView(imageViewDetails);

		ImageView imageViewType = new ImageView(this);
		TableRow.LayoutParams imageViewTypeParam = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewTypeParam.setMargins(0, 0, 0, getDimen(R.dimen.margin_medium));
		imageViewType.setLayoutParams(imageViewTypeParam);

		networkLayout.addView(imageViewType);

		TextView textViewType = new TextView(this);
		TableRow.LayoutParams networkNameParam = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textViewType.setPadding(0, getDimen(R.dimen.padding_small), 0,
				getDimen(R.dimen.padding_small));
		textViewType.setLayoutParams(networkNameParam);
		textViewType.setGravity(Gravity.CENTER);
		textViewType.setTextColor(getResources().getColor(
				R.color.text_color_skin));
		textViewType.setSingleLine();
		// A marquee scrolls only while the view is selected, which is why setSelected(true)
		// follows.
		textViewType.setEllipsize(TruncateAt.MARQUEE);
		textViewType.setSelected(true);

		networkLayout.addView(textViewType);

		// An unmatched type leaves the icon and label empty.
		switch (networkType) {
		case NETWORK_TYPE_WIFI: {
			imageViewType.setImageResource(R.drawable.network_wifi);
			textViewType.setText(getString(R.string.wifi));
		}
			break;
		case NETWORK_TYPE_MOBILE_GPRS: {
			imageViewType.setImageResource(R.drawable.network_gprs);
			textViewType.setText(getString(R.string.gprs));
		}
			break;
		case NETWORK_TYPE_MOBILE_3G: {
			imageViewType.setImageResource(R.drawable.network_3g);
			textViewType.setText(getString(R.string.three_g));
		}
			break;
		case NETWORK_TYPE_BLUETOOTH: {
			imageViewType.setImageResource(R.drawable.network_bluetooth);
			textViewType.setText(getString(R.string.bluetooth));
		}
			break;
		}
	}

	/**
	 * Opens the detail screen for the network type held in the tapped cell's tag.
	 */
	private View.OnClickListener onNetworkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Defaults to the mobile detail screen, which covers both the GPRS and 3G codes.
			Class<?> detail = ConnectedMobileNetworkDetail.class;
			if ((Integer) v.getTag() == NETWORK_TYPE_WIFI) {
				detail = ConnectedWifiDetail.class;
			} else if ((Integer) v.getTag() == NETWORK_TYPE_BLUETOOTH) {
				detail = ConnectedBluetoothDetail.class;
			}
			startActivity(new Intent(ConnectedNetworks.this, detail));
		}
	};

	private int getDimen(int resId) {
		return (int) getResources().getDimension(resId);
	}

	private PullToRefreshBase.OnRefreshListener<ScrollView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			checkForConnections();
		}

	};

	/**
	 * Rebuilds the grid on every call, so a refresh replaces the tiles instead of adding
	 * duplicates. The check order (Wi-Fi, mobile, Bluetooth) sets each tile's cell position.
	 * onRefreshComplete also runs on the first call from onCreate.
	 */
	private void checkForConnections() {

		tableLayoutConnectedNetworks.removeAllViews();
		divideTableInCells(NUMBER_OF_NETWORKS);

		// A connection counts only if its info exists, is available and is connected or
		// connecting.
		NetworkInfo networkInfoWifi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfoWifi != null && networkInfoWifi.isAvailable()
				&& networkInfoWifi.isConnectedOrConnecting()) {
			getConnectedWifiInfo();
		}

		NetworkInfo networkInfoMobile = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (networkInfoMobile != null && networkInfoMobile.isAvailable()
				&& networkInfoMobile.isConnectedOrConnecting()) {
			getConnectedMobileConnectionInfo();
		}

		// Bluetooth gets a tile whenever the adapter is enabled, without checking for a connected
		// device.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			getConnectedBluetoothInfo();
		}

		scrollViewConnectedNetworks.onRefreshComplete();
	}

	private void getConnectedWifiInfo() {
		ssid = wifiManager.getConnectionInfo().getSSID();
		// The int holds the address with the first octet in the lowest byte, so the format takes
		// the bytes from low to high. For example, 0x0100A8C0 becomes 192.168.0.1.
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
		macAddress = wifiManager.getConnectionInfo().getMacAddress();
		bssid = wifiManager.getConnectionInfo().getBSSID();
		addressString = String.format(Locale.US, "%d.%d.%d.%d",
				(ipAddress & 0xff), (ipAddress >> 8 & 0xff),
				(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

		Log.i(TAG + " CoonectedWifi", "SSID: " + ssid);
		Log.i(TAG + " CoonectedWifi", "IP-Address: " + addressString);
		Log.i(TAG + " CoonectedWifi", "Link-Speed: " + linkSpeed);
		Log.i(TAG + " CoonectedWifi", "Mac-Address: " + macAddress);
		Log.i(TAG + " CoonectedWifi", "BSSID: " + bssid);

		addNetwork(NETWORK_TYPE_WIFI);
	}

	private void getConnectedMobileConnectionInfo() {
		TelephonyManager telephonyManager;
		// Devices without telephony get no mobile tile.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY)) {
			return;
		}
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String number = telephonyManager.getLine1Number();
		String operator = telephonyManager.getNetworkOperatorName();
		String country = telephonyManager.getNetworkCountryIso();
		int type = telephonyManager.getNetworkType();

		Log.i(TAG + "Connected Mobile Network", "number: " + number);
		Log.i(TAG + "Connected Mobile Network", "operator: " + operator);
		Log.i(TAG + "Connected Mobile Network", "country: " + country);

		// 3G and later network types show as 3G; the others show the GPRS tile.
		if (ConnectionDetector.isThreeGOrFaster(type)) {
			addNetwork(NETWORK_TYPE_MOBILE_3G);
		} else {
			addNetwork(NETWORK_TYPE_MOBILE_GPRS);
		}
	}

	private void getConnectedBluetoothInfo() {
		if (bluetoothAdapter == null) {
			return;
		}
		String name = bluetoothAdapter.getName();
		String Address = bluetoothAdapter.getAddress();
		
		Log.i(TAG + " Connected Bluetooth", "Name: " + name);
		Log.i(TAG + " Connected Bluetooth", "Address: " + Address);
		
		addNetwork(NETWORK_TYPE_BLUETOOTH);
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open drawer. Otherwise the first press shows a toast and
		// arms the flag, which clears after 3000 ms. A press within that time sets
		// MainActivity.killApp and finishes this screen.
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else if (!isBackedBefore) {
			String back = "<font color='#B8B8B8'>" + getString(R.string.back)
					+ "</font>";
			String exit = "<font color='#B8B8B8'>" + getString(R.string.exit)
					+ "</font>";
			String fullString = getString(R.string.press_back_again_to_exit,
					back, exit);
			Toast.makeText(this, Html.fromHtml(fullString), Toast.LENGTH_SHORT)
					.show();
			isBackedBefore = true;
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					isBackedBefore = false;
				}
			};
			handler.postDelayed(runnable, 3000);
		} else {
			MainActivity.killApp = true;
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onFinish from restarting it and touching an ad view that has
		// been destroyed.
		super.onDestroy();
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		// A newer instance may already have taken the field.
		if (connectedNetworks == this) {
			connectedNetworks = null;
		}
	}
}
