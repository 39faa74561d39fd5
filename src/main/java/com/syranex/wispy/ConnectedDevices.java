package com.syranex.wispy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;
import com.syranex.wispy.data.Device;
import com.syranex.wispy.database.DataBaseHelper;
import com.syranex.wispy.database.Database;
import com.syranex.wispy.detailedview.ConnectedDevicesDetail;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

/**
 * Screen that shows devices on the current Wi-Fi network as a grid of cells. Devices saved for the
 * SSID load from the database first. Eight threads then probe the local /24 range and update both
 * the grid and the database.
 */
public class ConnectedDevices extends Activity {

	private static final String TAG = "ConnectedDevices";

	public static final int	DEVICE_TYPE_ANDROID	= 0;

	public static final int	DEVICE_TYPE_IOS		= 1;

	private DrawerLayout						drawerLayoutMain;

	private ListView							listViewNavigationDrawer;

	private ArrayAdapterMenuItem				menuListAdapter;

	private LinearLayout						adBannerLayout;

	private CountDownTimer						adBannerTimer;

	private AdView								adView;

	private boolean								whichBannerAd;

	private PullToRefreshScrollView				scrollViewConnectedDevices;

	private TableLayout							tableLayoutConnectedDevices;

	public static ConnectedDevices				connectedDevices;

	public static ArrayList<Device>				arrayListConnectedDevices;

	private Thread								threadDevicesScan1;

	private Thread								threadDevicesScan2;

	private Thread								threadDevicesScan3;

	private Thread								threadDevicesScan4;

	private Thread								threadDevicesScan5;

	private Thread								threadDevicesScan6;

	private Thread								threadDevicesScan7;

	private Thread								threadDevicesScan8;

	private boolean								stopThread		= false;

	private boolean								isThreadRunning	= false;

	private int									threadsReturned;

	public String								ssid;

	public String								gateway;

	public String								addressString;

	public int									linkSpeed;

	public String								macAddress;

	public String								bssid;

	private String								myIpAddress;

	private String								myMacAddress;

	private int									cellsInARow		= 3;

	private Database							database;

	private DataBaseHelper						dataBaseHelper;

	private WifiManager							wifiManager;

	private int									devicesAdded;

	private boolean								isBackedBefore	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_connected_devices);

		connectedDevices = this;

		try {
			AppEventsLogger.newLogger(this).logEvent(this.getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		setTopBarTitle(getString(R.string.connected_devices));

		// Must be set before getConnectedWifiInfo, which builds the grid from it.
		if (MainActivity.isDevicePhone(this)) {
			cellsInARow = 3;
		}
		else {
			cellsInARow = 4;
		}

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		dataBaseHelper = MainActivity.getDatabaseHelper(this);
		database = MainActivity.getDatabase(this);

		scrollViewConnectedDevices = (PullToRefreshScrollView) findViewById(R.id.scrollViewConnectedDevices);
		scrollViewConnectedDevices.setOnRefreshListener(onRefreshListener);

		tableLayoutConnectedDevices = (TableLayout) findViewById(R.id.tableLayoutConnectedDevices);

		// The list is static and replaced on each create, so the most recently created screen owns
		// it.
		arrayListConnectedDevices = new ArrayList<Device>();

		getConnectedWifiInfo(false);

		setLeftMenu();
		if (MainActivity.showAds) {
			setBannerAds();
		}

		// After 5 s the pull-down hint is hidden and a screen view is sent.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.linearLayoutPullDownSuggestion).setVisibility(View.GONE);

				// Track screenviews
				Tracker t = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
				t.setScreenName("Wi Spy ConnectedDevices");
				t.send(new HitBuilders.AppViewBuilder().build());
			}
		}, 5000);

	}

	private PullToRefreshBase.OnRefreshListener<ScrollView>	onRefreshListener	= new PullToRefreshBase.OnRefreshListener<ScrollView>() {

																	@Override
																	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
																		// A pull during a scan starts nothing. The indicator
																		// is cleared when the running scan ends.
																		if (!isThreadRunning) {
																			getConnectedWifiInfo(true);
																		}
																	}
																};

	private void setBannerAds() {
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);

		// Starts false so the first timer run hides the banner loaded below.
		whichBannerAd = false;

		// Create an ad.
		adView = new AdView(this);
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		// Add the AdView to the view hierarchy. The view will have no size
		// until the ad is loaded.

		adBannerLayout.addView(adView);
		// Initiate a generic request to load it with an ad.
		adView.loadAd(new AdRequest.Builder().build());

		// alternately hides and reloads the banner
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {

			public void onTick(long millisUntilFinished) {
				// Not used
			}

			// Runs every 15 s, and the 5 s ticks are ignored. The first run hides the banner and
			// the next shows and reloads it. Each run restarts the timer, so only cancel() in
			// onDestroy ends the cycle.
			public void onFinish() {

				if (whichBannerAd) {
					// Load AdMob View
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.setVisibility(View.VISIBLE);
					// Initiate a generic request to load it with an ad.
					adView.loadAd(new AdRequest.Builder().build());
				}
				else {
					// Hide AdMob View
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}
				whichBannerAd = !whichBannerAd;
				adBannerTimer.start();

			}
		};
		adBannerTimer.start();
	}

	private void setTopBarTitle(String title) {
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTopBarTitle);
		if (title != null && title.trim().length() > 0) {
			textViewTitle.setText(title);
		}
	}

	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);
		menuListAdapter = new ArrayAdapterMenuItem(this, MainActivity.getLeftMenuArrayList(this));

		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
		if (listViewNavigationDrawer != null) {
			listViewNavigationDrawer.setAdapter(menuListAdapter);
			listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					onLeftMenuItemClick(position);
				}

			});
		}
	}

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
		}
		else {
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}

	private void divideTableInCells(int noOfCells) {

		tableLayoutConnectedDevices.removeAllViews();
		devicesAdded = 0;

		TableRow tableRow;
		LinearLayout linearLayoutCell;

		// Cell height is 1.5 times its width. The margin is 1% of screen height held within 1-5
		// px, so a 1280 px screen gives 12, clamped to 5.
		int width = (int) ((float) MainActivity.screenWidth / (float) cellsInARow);
		int height = (int) ((float) width * 1.5f);
		int margin = MainActivity.screenHeight / 100;
		if (margin < 1) {
			margin = 1;
		}
		else if (margin > 5) {
			margin = 5;
		}
		// Rounds up to whole rows: 10 cells with 3 per row become 12, in 4 rows.
		if (noOfCells % cellsInARow != 0) {
			int extraDevices = cellsInARow - (noOfCells % cellsInARow);
			noOfCells += extraDevices;
		}

		int noOfRows = noOfCells / cellsInARow;

		for (int row = 0; row < noOfRows; row++) {
			tableRow = new TableRow(this);

			TableRow.LayoutParams layoutParamsTableRow = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

			tableLayoutConnectedDevices.addView(tableRow, layoutParamsTableRow);

			for (int column = 0; column < cellsInARow; column++) {
				linearLayoutCell = new LinearLayout(this);
				linearLayoutCell.setOrientation(LinearLayout.VERTICAL);
				linearLayoutCell.setGravity(Gravity.CENTER_HORIZONTAL);

				// Zero width with equal weights splits each row evenly among its cells.
				TableRow.LayoutParams layoutParamsCell = new TableRow.LayoutParams(0, height, 1.0f / cellsInARow);

				// Only the second column gets no side margins.
				if (column != 1) {
					layoutParamsCell.setMargins(margin, margin, margin, 0);
				}
				else {
					layoutParamsCell.setMargins(0, margin, 0, 0);
				}
				tableRow.addView(linearLayoutCell, layoutParamsCell);
			}
		}
	}

	/**
	 * Maps a running index to a row and a column: index 7 with 3 per row is row 2, cell 1.
	 * getCellIndexFromTable computes the same index the other way round.
	 */
	private LinearLayout getCellAtIndex(int index) throws ArrayIndexOutOfBoundsException {

		int row = index / cellsInARow;
		int cell = index % cellsInARow;

		int rows = tableLayoutConnectedDevices.getChildCount();
		if (rows <= row) {
			throw new ArrayIndexOutOfBoundsException("row index " + row + " is greater then row count " + rows);
		}

		TableRow tableRow = (TableRow) tableLayoutConnectedDevices.getChildAt(row);

		int cells = tableRow.getChildCount();
		if (cells <= cell) {
			throw new ArrayIndexOutOfBoundsException("cell index " + cell + " is greater then cell count " + cells);
		}

		return (LinearLayout) tableRow.getChildAt(cell);
	}

	@SuppressWarnings("deprecation")
	private void addDevice(Device device) {

		// devicesAdded chooses the next free cell, so devices fill the grid in the order this
		// method is called.
		LinearLayout linearLayoutCell = getCellAtIndex(devicesAdded);
		linearLayoutCell.removeAllViews();

		devicesAdded++;
		// Picks one of three background variants at random. This device's own MAC gets the
		// mydevice set; otherwise the online or plain set is used.
		int background = new Random().nextInt(3);

		int deviceType = device.getType();
		String name = device.getName();
		String ip = device.getIp();
		String mac = device.getMac();
		String manufacturer = device.getManufacturer();

		Log.i(TAG, "addDevice :: deviceName:" + name + " deviceIp:" + ip + " deviceManufacturer:" + manufacturer);

		int backgroundResId;
		switch (background) {
		case 0:
			if (mac.equalsIgnoreCase(myMacAddress)) {
				backgroundResId = R.drawable.box_mydevice_background_1;
			}
			else {
				if (device.isOnline()) {
					backgroundResId = R.drawable.box_connected_background_1;
				}
				else {
					backgroundResId = R.drawable.box_background_1;
				}
			}
			break;

		case 1:
			if (mac.equalsIgnoreCase(myMacAddress)) {
				backgroundResId = R.drawable.box_mydevice_background_2;
			}
			else {
				if (device.isOnline()) {
					backgroundResId = R.drawable.box_connected_background_2;
				}
				else {
					backgroundResId = R.drawable.box_background_2;
				}
			}
			break;

		case 2:
			if (mac.equalsIgnoreCase(myMacAddress)) {
				backgroundResId = R.drawable.box_mydevice_background_3;
			}
			else {
				if (device.isOnline()) {
					backgroundResId = R.drawable.box_connected_background_3;
				}
				else {
					backgroundResId = R.drawable.box_background_3;
				}
			}
			break;

		default:
			if (mac.equalsIgnoreCase(myMacAddress)) {
				backgroundResId = R.drawable.box_mydevice_background_1;
			}
			else {
				if (device.isOnline()) {
					backgroundResId = R.drawable.box_connected_background_1;
				}
				else {
					backgroundResId = R.drawable.box_background_1;
				}
			}
			break;
		}

		linearLayoutCell.setBackgroundResource(backgroundResId);
		linearLayoutCell.setOnClickListener(onDeviceClickListener);
		try {
			// The last octet becomes the cell tag. Clicks and scan updates use it to find the
			// device, so devices sharing a last octet resolve to the first match.
			int ipLastDigits = Integer.parseInt(ip.split("\\.")[3]);
			linearLayoutCell.setTag(ipLastDigits);
		}
		catch (Exception e) {
			MainActivity.sendException(this, e.toString(), false);
			e.printStackTrace();
		}

		/*
		 * -----------------------------------------------------------------------------------
		 * Detail Arrow Icon
		 */

		RelativeLayout relativeLayoutDetails = new RelativeLayout(this);
		TableLayout.LayoutParams layoutParamsDetails = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT);

		relativeLayoutDetails.setLayoutParams(layoutParamsDetails);
		linearLayoutCell.addView(relativeLayoutDetails);

		ImageView imageViewDetails = new ImageView(this);

		RelativeLayout.LayoutParams layoutParamsImageViewDetails = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParamsImageViewDetails.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		imageViewDetails.setLayoutParams(layoutParamsImageViewDetails);

		imageViewDetails.setImageResource(R.drawable.icon_details);

		relativeLayoutDetails.addView(imageViewDetails);

		/*
		 * -----------------------------------------------------------------------------------
		 * Device Type Icon
		 */

		ImageView imageViewDeviceType = new ImageView(this);
		TableRow.LayoutParams layoutParamsImageViewDeviceType = new TableRow.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

		layoutParamsImageViewDeviceType.setMargins(0, 0, 0, getDimen(R.dimen.margin_medium));

		imageViewDeviceType.setLayoutParams(layoutParamsImageViewDeviceType);

		linearLayoutCell.addView(imageViewDeviceType);

		switch (deviceType) {
		case ConnectedDevices.DEVICE_TYPE_ANDROID:
			imageViewDeviceType.setImageResource(R.drawable.yellow_android);
			break;

		case ConnectedDevices.DEVICE_TYPE_IOS:
			imageViewDeviceType.setImageResource(R.drawable.yellow_iphone);
			break;
		}

		/*
		 * -----------------------------------------------------------------------------------
		 * Device Name
		 */

		TextView textViewName = new TextView(this);
		TableRow.LayoutParams layoutParamsTextViewName = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

		textViewName.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));

		textViewName.setLayoutParams(layoutParamsTextViewName);

		textViewName.setGravity(Gravity.CENTER);
		textViewName.setText(name);

		textViewName.setTextColor(getResources().getColor(R.color.text_color_skin));
		textViewName.setSingleLine();
		textViewName.setEllipsize(TruncateAt.MARQUEE);
		textViewName.setSelected(true);
		linearLayoutCell.addView(textViewName);

		/*
		 * -----------------------------------------------------------------------------------
		 * Device IP
		 */

		TextView textViewIP = new TextView(this);
		TableRow.LayoutParams layoutParamsTextViewIP = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

		textViewIP.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));

		textViewIP.setLayoutParams(layoutParamsTextViewIP);

		textViewIP.setGravity(Gravity.CENTER);
		textViewIP.setText(ip);
		textViewIP.setTextColor(getResources().getColor(R.color.text_color_skin));
		textViewIP.setSingleLine();
		textViewIP.setEllipsize(TruncateAt.MARQUEE);
		textViewIP.setSelected(true);
		linearLayoutCell.addView(textViewIP);

		/*
		 * -----------------------------------------------------------------------------------
		 * Device Manufacturer
		 */

		TextView textViewManufacturer = new TextView(this);
		TableRow.LayoutParams layoutParamsTextViewManufacturer = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

		textViewManufacturer.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));

		textViewManufacturer.setLayoutParams(layoutParamsTextViewManufacturer);

		textViewManufacturer.setGravity(Gravity.CENTER);
		textViewManufacturer.setText(manufacturer);
		textViewManufacturer.setTextColor(getResources().getColor(R.color.text_color_skin));
		textViewManufacturer.setSingleLine();
		textViewManufacturer.setEllipsize(TruncateAt.MARQUEE);
		textViewManufacturer.setSelected(true);
		linearLayoutCell.addView(textViewManufacturer);
	}

	@SuppressWarnings("deprecation")
	private void updateDevice(Device device, LinearLayout linearLayoutCell) {

		linearLayoutCell.removeAllViews();

		int background = new Random().nextInt(3);

		int deviceType = device.getType();
		String name = device.getName();
		String ip = device.getIp();
		String mac = device.getMac();
		String manufacturer = device.getManufacturer();

		Log.i(TAG, "addDevice :: deviceName:" + name + " deviceIp:" + ip + " deviceManufacturer:" + manufacturer);

		int backgroundResId;
		switch (background) {
		case 0:
			if (mac.equalsIgnoreCase(myMacAddress)) {
				backgroundResId = R.drawable.box_mydevice_background_1;
			}
			else {
				if (device.isOnline()) {
					backgroundResId = R.drawable.box_connected_background_1;
				}
				else {
					backgroundResId = R.drawable.box_background_1;
				}
			}
			break;

		case 1:
			if (mac.equalsIgnoreCase(myMacAddress)) {
				backgroundResId = R.drawable.box_mydevice_background_2;
			}
			else {
				if (device.isOnline()) {
					backgroundResId = R.drawable.box_connected_background_2;
				}
				else {
					backgroundResId = R.drawable.box_background_2;
				}
			}
			break;

		case 2:
			if (mac.equalsIgnoreCase(myMacAddress)) {
				backgroundResId = R.drawable.box_mydevice_background_3;
			}
			else {
				if (device.isOnline()) {
					backgroundResId = R.drawable.box_connected_background_3;
				}
				else {
					backgroundResId = R.drawable.box_background_3;
				}
			}
			break;

		default:
			if (mac.equalsIgnoreCase(myMacAddress)) {
				backgroundResId = R.drawable.box_mydevice_background_1;
			}
			else {
				if (device.isOnline()) {
					backgroundResId = R.drawable.box_connected_background_1;
				}
				else {
					backgroundResId = R.drawable.box_background_1;
				}
			}
			break;
		}

		linearLayoutCell.setBackgroundResource(backgroundResId);
		linearLayoutCell.setOnClickListener(onDeviceClickListener);
		int ipLastDigits = 0;
		try {
			ipLastDigits = Integer.parseInt(ip.split("\\.")[3]);
			linearLayoutCell.setTag(ipLastDigits);
		}
		catch (Exception e) {
			MainActivity.sendException(this, e.toString(), false);
			e.printStackTrace();
		}

		/*
		 * -----------------------------------------------------------------------------------
		 * Detail Arrow Icon
		 */

		RelativeLayout relativeLayoutDetails = new RelativeLayout(this);
		TableLayout.LayoutParams layoutParamsDetails = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT);

		relativeLayoutDetails.setLayoutParams(layoutParamsDetails);
		linearLayoutCell.addView(relativeLayoutDetails);

		ImageView imageViewDetails = new ImageView(this);

		RelativeLayout.LayoutParams layoutParamsImageViewDetails = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParamsImageViewDetails.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		imageViewDetails.setLayoutParams(layoutParamsImageViewDetails);

		imageViewDetails.setImageResource(R.drawable.icon_details);

		relativeLayoutDetails.addView(imageViewDetails);

		/*
		 * -----------------------------------------------------------------------------------
		 * Device Type Icon
		 */

		ImageView imageViewDeviceType = new ImageView(this);
		TableRow.LayoutParams layoutParamsImageViewDeviceType = new TableRow.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

		layoutParamsImageViewDeviceType.setMargins(0, 0, 0, getDimen(R.dimen.margin_medium));

		imageViewDeviceType.setLayoutParams(layoutParamsImageViewDeviceType);

		linearLayoutCell.addView(imageViewDeviceType);

		switch (deviceType) {
		case ConnectedDevices.DEVICE_TYPE_ANDROID:
			imageViewDeviceType.setImageResource(R.drawable.yellow_android);
			break;

		case ConnectedDevices.DEVICE_TYPE_IOS:
			imageViewDeviceType.setImageResource(R.drawable.yellow_iphone);
			break;
		}

		/*
		 * -----------------------------------------------------------------------------------
		 * Device Name
		 */

		TextView textViewName = new TextView(this);
		TableRow.LayoutParams layoutParamsTextViewName = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

		textViewName.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));

		textViewName.setLayoutParams(layoutParamsTextViewName);

		textViewName.setGravity(Gravity.CENTER);
		textViewName.setText(name);

		textViewName.setTextColor(getResources().getColor(R.color.text_color_skin));
		textViewName.setSingleLine();
		textViewName.setEllipsize(TruncateAt.MARQUEE);
		textViewName.setSelected(true);
		linearLayoutCell.addView(textViewName);

		/*
		 * -----------------------------------------------------------------------------------
		 * Device IP
		 */

		TextView textViewIP = new TextView(this);
		TableRow.LayoutParams layoutParamsTextViewIP = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

		textViewIP.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));

		textViewIP.setLayoutParams(layoutParamsTextViewIP);

		textViewIP.setGravity(Gravity.CENTER);
		textViewIP.setText(ip);
		textViewIP.setTextColor(getResources().getColor(R.color.text_color_skin));
		textViewIP.setSingleLine();
		textViewIP.setEllipsize(TruncateAt.MARQUEE);
		textViewIP.setSelected(true);
		linearLayoutCell.addView(textViewIP);

		/*
		 * -----------------------------------------------------------------------------------
		 * Device Manufacturer
		 */

		TextView textViewManufacturer = new TextView(this);
		TableRow.LayoutParams layoutParamsTextViewManufacturer = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

		textViewManufacturer.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));

		textViewManufacturer.setLayoutParams(layoutParamsTextViewManufacturer);

		textViewManufacturer.setGravity(Gravity.CENTER);
		textViewManufacturer.setText(manufacturer);
		textViewManufacturer.setTextColor(getResources().getColor(R.color.text_color_skin));
		textViewManufacturer.setSingleLine();
		textViewManufacturer.setEllipsize(TruncateAt.MARQUEE);
		textViewManufacturer.setSelected(true);
		linearLayoutCell.addView(textViewManufacturer);
	}

	private int getDimen(int resId) {
		return (int) getResources().getDimension(resId);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		}
		else if (!isBackedBefore) {
			// The first back press only shows the hint. A second press within 3000 ms leaves, and
			// the flag resets after that delay.
			String pressBackText = "<font color='#B8B8B8'>" + getString(R.string.back) + "</font>";
			String exitText = "<font color='#B8B8B8'>" + getString(R.string.exit) + "</font>";

			String fullString = getString(R.string.press_back_again_to_exit, pressBackText, exitText);
			Toast.makeText(this, Html.fromHtml(fullString), Toast.LENGTH_SHORT).show();
			isBackedBefore = true;

			Handler handler = new Handler();
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					isBackedBefore = false;
				}
			};
			handler.postDelayed(runnable, 3000);
		}
		else {
			MainActivity.killApp = true;
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the scan loops at their next check. They are not restarted on resume, only by a
		// pull.
		stopThread = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		stopThread = true;

		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}

		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		// Clearing these references does not stop the threads; the stopThread flag set above does.
		threadDevicesScan1 = null;
		threadDevicesScan2 = null;
		threadDevicesScan3 = null;
		threadDevicesScan4 = null;
		threadDevicesScan5 = null;
		threadDevicesScan6 = null;
		threadDevicesScan7 = null;
		threadDevicesScan8 = null;
	}

	private void getConnectedWifiInfo(boolean isFromUser) {

		// When offline, nothing is loaded or scanned. Wi-Fi is switched on if it is off, and the
		// user has to pull again.
		if (!ConnectionDetector.isConnectingToInternet(this)) {
			if (!wifiManager.isWifiEnabled()) {
				Toast.makeText(this, getString(R.string.wifi_is_off_turning_it_on), Toast.LENGTH_SHORT).show();
				wifiManager.setWifiEnabled(true);
			}
			else {
				Toast.makeText(this, getString(R.string.unable_to_connect_to_internet), Toast.LENGTH_SHORT).show();
			}
			scrollViewConnectedDevices.onRefreshComplete();
		}
		else {
			// Concatenating with "" turns a null SSID into the text "null". The SSID is then used
			// as the database key for stored devices.
			ssid = "" + wifiManager.getConnectionInfo().getSSID();

			int gatewayInt = wifiManager.getDhcpInfo().gateway;
			// WifiManager reports IPv4 addresses as an int with the first octet in the low byte.
			// For example, 0x0101A8C0 formats as 192.168.1.1.
			gateway = String.format(Locale.US, "%d.%d.%d.%d",
							(gatewayInt & 0xff),
							(gatewayInt >> 8 & 0xff),
							(gatewayInt >> 16 & 0xff),
							(gatewayInt >> 24 & 0xff));

			int ip = wifiManager.getConnectionInfo().getIpAddress();

			linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
			macAddress = wifiManager.getConnectionInfo().getMacAddress();
			bssid = "" + wifiManager.getConnectionInfo().getBSSID();

			addressString = String.format(Locale.US, "%d.%d.%d.%d",
							(ip & 0xff),
							(ip >> 8 & 0xff),
							(ip >> 16 & 0xff),
							(ip >> 24 & 0xff));

			Log.i(TAG, "checking host name");

			Log.i(TAG + " CoonectedWifi", "SSID: " + ssid);
			Log.i(TAG + " CoonectedWifi", "Gateway: " + gateway);
			Log.i(TAG + " CoonectedWifi", "IP-Address: " + addressString);
			Log.i(TAG + " CoonectedWifi", "Link-Speed: " + linkSpeed);
			Log.i(TAG + " CoonectedWifi", "Mac-Address: " + macAddress);
			Log.i(TAG + " CoonectedWifi", "BSSID: " + bssid);

			// Set before the database load, so this device is recognised by MAC when drawing cells
			// and by IP in getMacFromArpCache.
			myIpAddress = addressString;
			myMacAddress = macAddress;

			getPreviousDevicesFromDatabase(isFromUser);
		}
	}

	public void getPreviousDevicesFromDatabase(boolean isFromUser) {

		// The grid is built for 255 cells before anything is added, because addDevice fills cells
		// by position and throws once they run out. With 3 per row that is 85 rows; with 4 it
		// rounds up to 256 cells, 64 rows.
		divideTableInCells(255);

		Cursor cursor;
		if (database == null) {
			database = MainActivity.getDatabase(this);
		}
		// The list is cleared on every load, so a pull rebuilds it from the database before
		// scanning.
		arrayListConnectedDevices.clear();

		if (database != null && database.isOpen()) {
			cursor = database.getAllDevicesCursor(ssid);

			// Columns 0-3, 6 and 7 are read. The type is guessed from the manufacturer text alone:
			// anything containing "apple" shows as iOS, everything else as Android.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String mac = cursor.getString(Database.COLUMN_DEVICE_MAC_ADDRESS);
					String name = cursor.getString(Database.COLUMN_DEVICE_NAME);
					String ip = cursor.getString(Database.COLUMN_DEVICE_IP_ADDRESS);
					String manufacturer = cursor.getString(Database.COLUMN_DEVICE_MANUFACTURER);
					String firstDiscovery = cursor.getString(Database.COLUMN_DEVICE_FIRST_DISCOVERY);
					String latestDiscovery = cursor.getString(Database.COLUMN_DEVICE_LATEST_DISCOVERY);

					int type = ConnectedDevices.DEVICE_TYPE_ANDROID;
					if (manufacturer.toLowerCase(Locale.getDefault()).contains("apple")) {
						type = ConnectedDevices.DEVICE_TYPE_IOS;
					}
					Device device = new Device(type, ip, name, mac, manufacturer, ssid, gateway, firstDiscovery, latestDiscovery);

					arrayListConnectedDevices.add(device);
					// Only this device is marked online from the database. Others become online
					// when the scan reaches them.
					if (mac.equalsIgnoreCase(myMacAddress)) {
						device.setOnline(true);
					}

				} while (cursor.moveToNext());

				sortDevicesList();

				for (Device device : arrayListConnectedDevices) {
					addDevice(device);
				}

			}
			if (cursor != null) {
				cursor.close();
			}
		}
		int databaseDevicesSize = arrayListConnectedDevices.size();
		// A scan runs on a user pull, or when nothing is stored for this SSID. Otherwise the grid
		// is only trimmed to the stored devices.
		if (isFromUser || databaseDevicesSize <= 0) {
			if (!isThreadRunning) {
				// Set before the scan starts, so a pull arriving meanwhile is ignored by
				// onRefreshListener.
				isThreadRunning = true;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						scrollViewConnectedDevices.setRefreshing();
					}
				}, 500);
				getConnectedDevices();
			}
		}
		else {
			removeExtraCells(databaseDevicesSize);
		}
	}

	private void getConnectedDevices() {
		Log.i(TAG, "getConnectedDevices");
		// The eight ranges cover last octets 0-255 with no gap or overlap. Each thread's worst
		// case is about 20 s: 15 x 1428 = 21420 ms, 20 x 1052 = 21040 ms, down to 61 x 333 = 20313
		// ms.
		threadsReturned = 0;
		// stopThread is cleared here because onPause sets it. Without this, a scan started after
		// resuming would stop at its first check.
		stopThread = false;

		final String ip = addressString;

		// the address range is split over eight threads, larger ranges get shorter timeouts
		threadDevicesScan1 = new Thread(new Runnable() {
			@Override
			public void run() {
				int timeout = 1428;
				Log.i(TAG, "timeout 1 " + timeout);
				getDevicesOnNetwork(ip, 0, 14, timeout);
				onPostSearch();
			}
		});
		threadDevicesScan1.start();

		threadDevicesScan2 = new Thread(new Runnable() {
			@Override
			public void run() {
				int timeout = 1428;
				Log.i(TAG, "timeout 2 " + timeout);
				getDevicesOnNetwork(ip, 15, 29, timeout);
				onPostSearch();
			}
		});
		threadDevicesScan2.start();

		threadDevicesScan3 = new Thread(new Runnable() {
			@Override
			public void run() {
				int timeout = 1052;
				Log.i(TAG, "timeout 3 " + timeout);
				getDevicesOnNetwork(ip, 30, 49, timeout);
				onPostSearch();
			}
		});
		threadDevicesScan3.start();

		threadDevicesScan4 = new Thread(new Runnable() {
			@Override
			public void run() {
				int timeout = 833;
				Log.i(TAG, "timeout 4 " + timeout);
				getDevicesOnNetwork(ip, 50, 74, timeout);
				onPostSearch();
			}
		});
		threadDevicesScan4.start();

		threadDevicesScan5 = new Thread(new Runnable() {
			@Override
			public void run() {
				int timeout = 689;
				Log.i(TAG, "timeout 5 " + timeout);
				getDevicesOnNetwork(ip, 75, 104, timeout);
				onPostSearch();
			}
		});
		threadDevicesScan5.start();

		threadDevicesScan6 = new Thread(new Runnable() {
			@Override
			public void run() {
				int timeout = 512;
				Log.i(TAG, "timeout 6 " + timeout);
				getDevicesOnNetwork(ip, 105, 144, timeout);
				onPostSearch();
			}
		});
		threadDevicesScan6.start();

		threadDevicesScan7 = new Thread(new Runnable() {
			@Override
			public void run() {
				int timeout = 408;
				Log.i(TAG, "timeout 7 " + timeout);
				getDevicesOnNetwork(ip, 145, 194, timeout);
				onPostSearch();
			}
		});
		threadDevicesScan7.start();

		threadDevicesScan8 = new Thread(new Runnable() {
			@Override
			public void run() {
				int timeout = 333;
				Log.i(TAG, "timeout 8 " + timeout);
				getDevicesOnNetwork(ip, 195, 255, timeout);
				onPostSearch();
			}
		});
		threadDevicesScan8.start();
	}

	private void getDevicesOnNetwork(String ipAddress, int loopStart, int loopEnd, int timeout) {
		Log.i(TAG + "getDevicesOnNetwork", "ipAddress: " + ipAddress + " loopStart: " + loopStart + " loopEnd: " + loopEnd);

		InetAddress pingAddress;
		int devices = 0;
		String[] myIpArray = ipAddress.split("\\.");

		for (int i = loopStart; i <= loopEnd; i++) {

			try {

				// Checked before each probe and again after a hit, so onPause ends this loop
				// within one timeout.
				if (stopThread) {
					break;
				}
				pingAddress = InetAddress.getByName(myIpArray[0] + "." + myIpArray[1] + "." + myIpArray[2] + "." + Integer.toString(i));

				if (pingAddress.isReachable(timeout)) {

					if (stopThread) {
						break;
					}

					String ip = pingAddress.getHostAddress();
					String name = pingAddress.getCanonicalHostName();

					String mac = getMacFromArpCache(ip);

					Log.i(TAG, "ip: " + ip + " name: " + name + " mac: " + mac + "hostname");

					// Hosts that answer but have no MAC in the ARP cache are skipped and not
					// counted.
					if (ip == null || mac == null) {
						continue;
					}

					final String manufacturer = getManufacturerFromMac(mac);

					final String currentTime = MainActivity.getCurrentTime();
					// getCanonicalHostName returns the address text when no name resolves, and
					// that case is stored as an empty name.
					if (name.equals(ip)) {
						name = "";
					}

					// This ends the thread's range early, but the caller still calls onPostSearch,
					// so the eight-call count stays complete.
					if (database == null) {
						return;
					}

					final String macAddress = mac;
					final String ipAddressString = ip;

					// For a MAC already stored on this SSID, the stored name wins over the
					// resolved one. Only this device's own entry falls back to the device name
					// when that name is blank.
					if (database.isDeviceAvailable(mac, ssid)) {
						try {
							final Device storedDevice = database.getDeviceForMacAddress(mac, ssid);
							name = storedDevice.getName();

							if (macAddress.equalsIgnoreCase(myMacAddress) && name.trim().length() < 1) {
								name = MainActivity.getMyDeviceInfo(this).getDeviceName();
							}

							// The database is written on this scan thread. The list and grid
							// change only inside the runOnUiThread blocks below.
							database.updateDevice(mac, name, ip, manufacturer, ssid, currentTime);

						}
						catch (SQLiteException e) {
							MainActivity.sendException(this, e.toString(), false);
							e.printStackTrace();
						}

						final String nameFinal = name;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Device device = getDeviceFromList(macAddress);
								int ip = Integer.parseInt(ipAddressString.split("\\.")[3]);

								// earlier we checked in database. but double check
								// in list. because our thread may be already running
								// to update view.
								if (device != null) {
									// remove the device from the list and add it again,
									// so that it does not create duplicates
									arrayListConnectedDevices.remove(device);

									device.setIp(ipAddressString);
									device.setName(nameFinal);
									device.setManufacturer(manufacturer);
									device.setOnline(true);
									device.setLatestDiscovery(currentTime);

									// add at end
									arrayListConnectedDevices.add(device);
									// The cell is found by the new last octet. If no cell carries
									// that tag, only the list entry changes.
									int cellIndex = getCellIndexFromTable(ip);
									Log.i(TAG, "getCellIndexFromTable :: returned :: cellIndex:" + cellIndex + " for partialIp:" + ip);
									if (cellIndex >= 0) {
										updateDevice(device, getCellAtIndex(cellIndex));
									}
								}
								else {
									// The device is stored for this SSID but is not in the list
									// yet, so it takes a new cell.
									int type = ConnectedDevices.DEVICE_TYPE_ANDROID;
									if (manufacturer.toLowerCase(Locale.getDefault()).contains("apple")) {
										type = ConnectedDevices.DEVICE_TYPE_IOS;
									}

									Device newDevice = new Device(type, ipAddressString,
													nameFinal, macAddress, manufacturer, ssid,
													gateway, currentTime, currentTime);
									arrayListConnectedDevices.add(newDevice);
									addDevice(newDevice);
								}
								sortDevicesList();
							}
						});
					}
					else {

						if (macAddress.equalsIgnoreCase(myMacAddress) && name.trim().length() < 1) {
							name = MainActivity.getMyDeviceInfo(this).getDeviceName();
						}

						int type = ConnectedDevices.DEVICE_TYPE_ANDROID;
						if (manufacturer.toLowerCase(Locale.getDefault()).contains("apple")) {
							type = DEVICE_TYPE_IOS;
						}

						final Device device = new Device(type, ipAddressString, name, macAddress, manufacturer, ssid, gateway, currentTime,
										currentTime);
						device.setOnline(true);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// This insert runs on the UI thread, after the availability check
								// made on the scan thread.
								database.insertDevice(device.getMac(), device.getName(), device.getIp(), device.getManufacturer(), ssid,
										gateway,
										currentTime, currentTime);

								arrayListConnectedDevices.add(device);
								addDevice(device);
								sortDevicesList();
							}
						});

					}
					devices++;
				}
			}
			catch (UnknownHostException e) {
				MainActivity.sendException(this, e.toString(), false);
			}
			catch (IOException e) {
				MainActivity.sendException(this, e.toString(), false);
			}

		}
		Log.i(TAG + " getDevicesOnNetwork", "loop " + loopStart + " to " + loopEnd + " ended with devices " + devices);
	}

	/**
	 * Matches on exact MAC text, which is case-sensitive, unlike the own-device checks.
	 */
	private Device getDeviceFromList(String mac) {
		Device device = null;
		for (Device d : arrayListConnectedDevices) {
			if (d.getMac().equals(mac)) {
				device = d;
				break;
			}
		}
		return device;
	}

	/**
	 * The result is a position in arrayListConnectedDevices as sorted at click time, or -1 when
	 * nothing matches.
	 */
	private int getDeviceIndexFromList(int ip) {
		int index = -1;
		int size = arrayListConnectedDevices.size();
		for (int i = 0; i < size; i++) {
			Device d = arrayListConnectedDevices.get(i);
			int devicePartIp = Integer.parseInt(d.getIp().split("\\.")[3]);
			if (devicePartIp == ip) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns -1 when no cell carries the tag.
	 */
	private int getCellIndexFromTable(int partialIp) {

		int rows = tableLayoutConnectedDevices.getChildCount();
		for (int i = 0; i < rows; i++) {
			TableRow row = (TableRow) tableLayoutConnectedDevices.getChildAt(i);
			if (row != null) {
				int cells = row.getChildCount();
				for (int j = 0; j < cells; j++) {
					LinearLayout cell = (LinearLayout) row.getChildAt(j);
					if (cell != null && cell.getTag() != null) {
						int cellPartialIp = (Integer) cell.getTag();
						if (cellPartialIp == partialIp) {
							return i * cellsInARow + j;
						}
					}
				}
			}
		}
		return -1;
	}

	private View.OnClickListener	onDeviceClickListener	= new View.OnClickListener() {

														@Override
														public void onClick(View v) {
															int partialIp = (Integer) v.getTag();
															int index = getDeviceIndexFromList(partialIp);
															if (index >= 0) {
																Intent intent = new Intent(ConnectedDevices.this,
																				ConnectedDevicesDetail.class);
																intent.putExtra(ConnectedDevicesDetail.EXTRAS_DEVICE_INDEX, index);
																startActivity(intent);
															}
														}
													};

	private String getMacFromArpCache(String ip) {
		if (ip == null) {
			return null;
		}

		// this device's own address is taken from WifiInfo instead of the ARP cache
		if (ip.equals(myIpAddress)) {
			return myMacAddress;
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;

			Log.i(TAG, "reading lines from arp");

			while ((line = br.readLine()) != null) {

				Log.i(TAG, "line:" + line);

				// ARP lines are split on runs of spaces into IP address, HW type, flags, HW
				// address, mask and device, so index 3 is the MAC. The header line never equals an
				// IP, so it is passed over.
				String[] splitted = line.split(" +");
				if ((splitted != null) && (splitted.length >= 4)) {
					// Basic sanity check
					if (ip.equals(splitted[0])) {
						String mac = splitted[3];
						// The first line for this IP decides. A HW address that is not six
						// colon-separated pairs gives null.
						if (mac.matches("..:..:..:..:..:..")) {
							return mac;
						}
						else {
							return null;
						}
					}
				}
			}

		}
		catch (Exception e) {
			MainActivity.sendException(this, e.toString(), false);
			e.printStackTrace();
		}
		finally {
			try {
				if (br != null) {
					br.close();
				}
			}
			catch (IOException e) {
				MainActivity.sendException(this, e.toString(), false);
				e.printStackTrace();
			}
		}
		return null;
	}

	private String getManufacturerFromMac(String mac) {
		String company;
		if (mac != null) {
			try {
				// The first half of a colon-form MAC is the vendor prefix. Seventeen characters
				// give the first 8, "AA:BB:CC", which is looked up as "AA-BB-CC". A failed lookup
				// gives "n/a" and a null MAC gives "N/A".
				String macString = mac.toUpperCase(Locale.US).substring(0, (mac.length() / 2)).replace(":", "-");
				Log.i(TAG, "macString: " + macString);
				company = dataBaseHelper.getCompanyForMac(macString);
			}
			catch (Exception e) {
				MainActivity.sendException(this, e.toString(), false);
				e.printStackTrace();
				company = "n/a";
			}
		}
		else {
			company = "N/A";
		}

		return company;
	}

	private void sortDevicesList() {
		if (arrayListConnectedDevices != null && arrayListConnectedDevices.size() >= 1) {
			Collections.sort(arrayListConnectedDevices, new DeviceComparator());
		}
	}

	public class DeviceComparator implements Comparator<Device> {

		@Override
		public int compare(Device d1, Device d2) {

			if (d1.isOnline() != d2.isOnline()) {
				if (d1.isOnline()) {
					return -1;
				}
				else {
					return 1;
				}
			}

			return getFormattedIpString(d1.getIp()).compareTo(getFormattedIpString(d2.getIp()));
		}

	}

	/**
	 * Each of the eight scan threads calls this once when its range ends. The first seven calls
	 * only count up from 0 to 7. The eighth call finds the count at 7, resets it to 0 and finishes
	 * the scan on the UI thread. Synchronized, so two threads ending together are both counted.
	 */
	private synchronized void onPostSearch() {
		if (threadsReturned < 7) {
			threadsReturned++;
		}
		else {
			threadsReturned = 0;
			Log.i(TAG, "onPostSearch :: all threads returned");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The grid is rebuilt from the sorted list first, which recounts devicesAdded,
					// so the trim below uses the final device count. Clearing isThreadRunning lets
					// the next pull start a scan.
					sortTableCellsAtTheEnd();
					scrollViewConnectedDevices.onRefreshComplete();
					isThreadRunning = false;
					removeExtraCells(devicesAdded);
				}
			});

		}
	}

	/**
	 * divideTableInCells resets devicesAdded, so cells are refilled from index 0 in sorted list
	 * order.
	 */
	private void sortTableCellsAtTheEnd() {
		int size = arrayListConnectedDevices.size();

		divideTableInCells(size);

		for (Device device : arrayListConnectedDevices) {
			addDevice(device);
		}
	}

	/**
	 * Rounds up to whole rows and drops every row after them: 7 devices with 3 per row keep 3
	 * rows.
	 */
	private void removeExtraCells(int cellCount) {
		if (cellCount % cellsInARow != 0) {
			cellCount += (cellsInARow - (cellCount % cellsInARow));
		}

		int rowCount = cellCount / cellsInARow;
		int totalRowCount = tableLayoutConnectedDevices.getChildCount();
		for (int i = totalRowCount - 1; i >= rowCount; i--) {
			tableLayoutConnectedDevices.removeViewAt(i);
		}
	}

	/**
	 * Returns "" for anything that is not four dot-separated parts, and "" sorts before every real
	 * address. A non-numeric part makes Integer.parseInt throw.
	 */
	private String getFormattedIpString(String ip) {
		String ipWithThreeDigits = "";
		if (ip.contains(".")) {
			String[] ipArray = ip.split("\\.");
			if (ipArray.length == 4) {
				for (int i = 0; i < 4; i++) {
					ipWithThreeDigits += String.format("%03d", Integer.parseInt(ipArray[i]));
					if (i < 3) {
						ipWithThreeDigits += ".";
					}
				}
				return ipWithThreeDigits;
			}
		}
		return ipWithThreeDigits;
	}
}
