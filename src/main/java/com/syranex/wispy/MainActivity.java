/*
 * Launch activity that counts app sessions in default preferences, records the screen size, sets
 * up AdMob banner rotation and a timed interstitial when ads are enabled, and builds the
 * navigation drawer. It then turns Wi-Fi on if it is off, starts a scan and at once opens either
 * the Wi-Fi connections screen or the device networks screen. Public static fields such as
 * mainActivity, showAds, adVisibility and leftMenuSelection hold state that lives beyond a single
 * instance. Static helpers resolve drawer positions to intents, build the menu list, send
 * analytics hits, hand out the two shared database handles and describe this device. onDestroy
 * releases the ads, closes both databases and ends the cocos2d director.
 */
package com.syranex.wispy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;
import com.syranex.wispy.data.MenuItem;
import com.syranex.wispy.data.MyDeviceInfo;
import com.syranex.wispy.database.DataBaseHelper;
import com.syranex.wispy.database.Database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.cocos2d.nodes.CCDirector;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivty";
	// ************************ Variables & Constants ****************************
	public static final int BANNER_CHANGE_DELAY = 15; // seconds
	public static final String PREFS_APP_SESSIONS_COUNT = "prefs_app_sessions_count";
	public static final String PREFS_SHOW_ADS = "prefs_show_ads";
	public static final String EXTRAS_IS_FROM_NOTIFICATION = "extras_is_from_notification";
	public static final int NOTIFICATION_ID=101;
	/**
	 * Read from PREFS_SHOW_ADS in onCreate and true when the key is absent; when false, no ad
	 * objects are created and showFullScreenAd does nothing.
	 */
	public static boolean showAds;
	public static int adVisibility = LinearLayout.VISIBLE;
	private AdView adView;
	private InterstitialAd adInterstitial;
	private LinearLayout adBannerLayout;
	private CountDownTimer adBannerTimer;
	/**
	 * Flipped on every timer finish, and the banner is reloaded only when it is true, so with a 15
	 * second cycle a new banner is requested every 30 seconds.
	 */
	private boolean whichBannerAd;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Offset from currentSessionStartTime before the next interstitial may load; it starts at 2
	 * minutes and grows by 3 minutes each time a load is requested.
	 */
	private long nextInterstitialAdDelay;

	// Navigation Drawer
	private DrawerLayout drawerLayoutMain;
	private ListView listViewNavigationDrawer;
	private static ArrayList<MenuItem> arrayListMenuItems;
	private ArrayAdapterMenuItem menuListAdapter;
	/**
	 * Drawer position chosen last; written by getIntentByPosition and connectToInternet, reset to
	 * 0 in onCreate.
	 */
	public static int leftMenuSelection = 0;
	/**
	 * These values match the order of the entries added in getLeftMenuArrayList, so a ListView
	 * position maps directly to one of them; position 0 is a header entry that never yields an
	 * intent.
	 */
	public static final int LEFT_MENU_DEFAULT_USER_INFO = 0;
	public static final int LEFT_MENU_DEVICE_NETWORKS = 1;
	public static final int LEFT_MENU_WIFI_CONNECTIONS = 2;
	public static final int LEFT_MENU_CONNECTED_DEVICES = 3;
	public static final int LEFT_MENU_SPEED_TEST= 4;
	public static final int LEFT_MENU_SHARE_FILES = 5;
	public static final int LEFT_MENU_SETTINGS = 6;
	public static final int LEFT_MENU_GO_PRO = 7;

	/**
	 * Most recently created instance; showWebPage starts its browser intent through it and does
	 * nothing while it is null.
	 */
	public static MainActivity mainActivity;
	public static long currentSessionStartTime;

	private WifiManager wifiManager;
	public static int appSessionsCount;
	/**
	 * When set, the next onResume clears it and finishes this activity instead of resuming ads.
	 */
	public static boolean killApp = false;

	/**
	 * Both handles are static, so one pair is shared per process and closed in onDestroy.
	 */
	private static DataBaseHelper databaseHelper;
	private static Database database;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set content view
		setContentView(R.layout.main_activity);
		mainActivity = MainActivity.this;
		killApp = false;
		currentSessionStartTime = System.currentTimeMillis();
		// Keeps the first interstitial from loading sooner than 2 minutes into the session.
		nextInterstitialAdDelay = 2 * 60000L;// 2 minutes

		SharedPreferences defaultSettings = PreferenceManager
				.getDefaultSharedPreferences(mainActivity);
		SharedPreferences.Editor editor = defaultSettings.edit();

		// First-run flag; it is written through the same editor and saved by the single commit
		// below.
		boolean isOpenedBefore = defaultSettings
				.getBoolean("isOpenedBefore", false);
		if (!isOpenedBefore) {
			editor.putBoolean("isOpenedBefore", true);
		}

		// Check if we need to show ads
		showAds = defaultSettings.getBoolean(PREFS_SHOW_ADS, true);
		if (!showAds) {// Hide Ad Layout
			adVisibility = View.GONE;
		}

		// The stored count is bumped once per onCreate, e.g. a stored 4 becomes 5 and is committed
		// together with the first-run flag.
		appSessionsCount = defaultSettings.getInt(PREFS_APP_SESSIONS_COUNT, 0);
		appSessionsCount++;
		editor.putInt(PREFS_APP_SESSIONS_COUNT, appSessionsCount);
		editor.commit();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		Log.i(TAG, "screenWidth:" + screenWidth + " screenHeight:"
				+ screenHeight);

		// Reset here; connectToInternet then sets the screen that actually opens.
		leftMenuSelection = 0;

		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		// When ads are off, adView, adInterstitial and adBannerTimer stay null, which is why the
		// lifecycle methods and showFullScreenAd check them before use.
		if (showAds) {
			setBannerAds();
			setInterstitialAds();
		}
		setLeftMenu();
		// Starts another activity straight away, so this activity mainly hosts the shared state
		// and drawer helpers.
		connectToInternet();

		// Get tracker.
		Tracker t = ((AnalyticsApp) getApplication())
				.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		// Enable Advertising Features.
		t.enableAdvertisingIdCollection(true);
		t.enableAutoActivityTracking(true);

		GoogleAnalytics.getInstance(this).enableAutoActivityReports(
				(AnalyticsApp) getApplication());
		// Set an optional custom dispatch period.
		GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(30);

	}

	private void setBannerAds() {
		// get adBannerLayout
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		// The layout takes adVisibility, which onCreate set to GONE when ads are off.
		adBannerLayout.setVisibility(adVisibility);

		whichBannerAd = false;

		adView = new AdView(mainActivity);
		adView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));

		adBannerLayout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// reload the banner ad on every other timer cycle
		adBannerTimer = new CountDownTimer(BANNER_CHANGE_DELAY * 1000, 5000) {
			@Override
			public void onFinish() {
				if (whichBannerAd) {
					// Load AdMob Banner Ad
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.loadAd(new AdRequest.Builder().build());
				} else {
					// Nothing is hidden here; this branch only logs and skips the reload.
					Log.i(TAG, "Hiding AdMob Banner Ad");
				}

				whichBannerAd = !whichBannerAd;
				adBannerTimer.start();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};

		adBannerTimer.start();
	}

	/**
	 * No ad is requested here; showFullScreenAd requests one, and the listener shows it as soon as
	 * it loads.
	 */
	private void setInterstitialAds() {
		adInterstitial = new InterstitialAd(mainActivity);
		adInterstitial.setAdUnitId(getString(R.string.admob_interstitial_id));

		AdListener adListener = new AdListener() {
			public void onAdClosed() {
				super.onAdClosed();
				Log.i(TAG, "onAdClosed");
			}

			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.i(TAG, "onAdFailedToLoad :: errorCode: " + errorCode);
			}

			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				Log.i(TAG, "onAdLeftApplication");
			}

			public void onAdLoaded() {
				super.onAdLoaded();
				Log.i(TAG, "onAdLoaded");
				// onDestroy clears the field, so a load completing later finds null and shows
				// nothing.
				if (adInterstitial != null) {
					adInterstitial.show();
				}
			}

			public void onAdOpened() {
				super.onAdOpened();
				Log.i(TAG, "onAdOpened");
			}
		};
		adInterstitial.setAdListener(adListener);
	}

	/**
	 * Example: with the session started at T, a call at T+1 min returns early; a call at T+2.5 min
	 * requests an ad and moves the next allowed time to T+5 min, then T+8, T+11 and so on.
	 */
	public void showFullScreenAd() {
		if (showAds) {
			long currentTime = System.currentTimeMillis();
			Log.i(TAG, "showFullScreenAd :: currentTime:" + currentTime
					+ " nextAdTime:"
					+ (currentSessionStartTime + nextInterstitialAdDelay));
			if (currentTime < currentSessionStartTime + nextInterstitialAdDelay) {
				Log.i(TAG, "showFullScreenAd :: don't show ad yet. return.");
				return;
			}
			// The delay grows before the request, so a failed or pending load still pushes back
			// the next attempt.
			nextInterstitialAdDelay += 3 * 60000L;// add delay for next ad
			// Load AdMob Interstitial Ad
			Log.i(TAG, "Loading AdMob Interstitial Ad");
			if (adInterstitial != null) {
				adInterstitial.loadAd(new AdRequest.Builder().build());
			}
		}
	}

	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);
		arrayListMenuItems = getLeftMenuArrayList(mainActivity);
		menuListAdapter = new ArrayAdapterMenuItem(mainActivity,
				arrayListMenuItems);
		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
		// The adapter and click listener are attached only when the drawer list exists in the
		// layout.
		if (listViewNavigationDrawer != null) {
			listViewNavigationDrawer.setAdapter(menuListAdapter);
			listViewNavigationDrawer
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							onLeftMenuItemClick(position);
						}
					});
		}

	}

	private void onLeftMenuItemClick(int position) {
		// The drawer closes on every tap, even when no intent results, such as for the header or
		// the screen already shown.
		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		Intent intent = getIntentByPosition(mainActivity, position);
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Records the position even when no intent is built, and returns null for position 0, unknown
	 * positions, the activity's own class, or share files below API 14.
	 */
	public static Intent getIntentByPosition(Activity activity, int position) {
		leftMenuSelection = position;
		Intent intent = null;
		switch (position) {
		case LEFT_MENU_DEVICE_NETWORKS:
			if (activity.getClass() != DeviceNetworks.class) {
				intent = new Intent(activity, DeviceNetworks.class);
			}
			break;

		case LEFT_MENU_WIFI_CONNECTIONS:
			if (activity.getClass() != WifiConnections.class) {
				intent = new Intent(activity, WifiConnections.class);
			}
			break;

		case LEFT_MENU_CONNECTED_DEVICES:
			if (activity.getClass() != ConnectedDevices.class) {
				intent = new Intent(activity, ConnectedDevices.class);
			}
			break;
			
		case LEFT_MENU_SPEED_TEST:
			if (activity.getClass() != SpeedTest.class) {
				intent = new Intent(activity, SpeedTest.class);
			}
			break;

		case LEFT_MENU_SHARE_FILES:
			if (activity.getClass() != ShareFiles.class) {
				// ICE_CREAM_SANDWICH is API 14; older devices get a toast and a null intent.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					intent = new Intent(activity, ShareFiles.class);
				}
				else{
					Toast.makeText(activity, activity.getString(R.string.this_feature_only_available_in_newer_devices), Toast.LENGTH_LONG).show();
				}
			}
			break;

		case LEFT_MENU_SETTINGS:
			if (activity.getClass() != Settings.class) {
				intent = new Intent(activity, Settings.class);
			}
			break;

		case LEFT_MENU_GO_PRO:
			if (activity.getClass() != GoPro.class) {
				intent = new Intent(activity, GoPro.class);
			}
			break;
		}
		return intent;
	}

	/**
	 * The static list is filled only while empty, so titles come from the context of the first
	 * call and later calls return the same list object.
	 */
	public static ArrayList<MenuItem> getLeftMenuArrayList(Context context) {
		if (arrayListMenuItems == null) {
			arrayListMenuItems = new ArrayList<MenuItem>();
		}
		if (arrayListMenuItems.size() < 1) {
			// Header entry with -1 for both icons and an empty title.
			arrayListMenuItems.add(new MenuItem(LEFT_MENU_DEFAULT_USER_INFO,
					-1, -1, ""));
			arrayListMenuItems.add(new MenuItem(LEFT_MENU_DEVICE_NETWORKS,
					R.drawable.device_networks,
					R.drawable.device_networks_selected, context
							.getString(R.string.device_networks)));
			arrayListMenuItems.add(new MenuItem(LEFT_MENU_WIFI_CONNECTIONS,
					R.drawable.wifi_connections,
					R.drawable.wifi_connections_selected, context
							.getString(R.string.wifi_connections)));
			arrayListMenuItems.add(new MenuItem(LEFT_MENU_CONNECTED_DEVICES,
					R.drawable.connected_devices,
					R.drawable.connected_devices_selected, context
							.getString(R.string.connected_devices)));
			arrayListMenuItems.add(new MenuItem(LEFT_MENU_SPEED_TEST,
					R.drawable.speed_test, R.drawable.speed_test_selected,
					context.getString(R.string.speed_test)));
			arrayListMenuItems.add(new MenuItem(LEFT_MENU_SHARE_FILES,
					R.drawable.share_files, R.drawable.share_files_selected,
					context.getString(R.string.share_files)));
			arrayListMenuItems.add(new MenuItem(LEFT_MENU_SETTINGS,
					R.drawable.settings, R.drawable.settings_selected, context
							.getString(R.string.settings)));
			arrayListMenuItems.add(new MenuItem(LEFT_MENU_GO_PRO,
					R.drawable.gopro, R.drawable.gopro_selected, context
							.getString(R.string.go_pro)));
		}
		return arrayListMenuItems;
	}

	/**
	 * The public View parameter fits an android:onClick handler; the keyboard is hidden first,
	 * then the drawer toggles between open and closed.
	 */
	public void showHideDrawer(View view) {
		hideKeyboard(MainActivity.this, view);
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else {
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Skipped entirely when no WifiManager is available; otherwise Wi-Fi is enabled if needed, a
	 * scan started, and the next screen launched.
	 */
	private void connectToInternet() {
		if (wifiManager != null) {
			if (!wifiManager.isWifiEnabled()) {
				Toast.makeText(mainActivity,
						getString(R.string.wifi_is_off_turning_it_on),
						Toast.LENGTH_LONG).show();
				wifiManager.setWifiEnabled(true);
			}
			wifiManager.startScan();

			// Check if we are opened from Notification
			boolean isFromNotification=getIntent().getBooleanExtra(EXTRAS_IS_FROM_NOTIFICATION, false);
			if(isFromNotification){
				leftMenuSelection = LEFT_MENU_WIFI_CONNECTIONS;
				Intent intent = new Intent(mainActivity, WifiConnections.class);
				startActivity(intent);
			}
			else{
				leftMenuSelection = LEFT_MENU_DEVICE_NETWORKS;
				Intent intent = new Intent(mainActivity, DeviceNetworks.class);
				startActivity(intent);
			}

		}
	}

	/**
	 * The context must be an Activity because isDevicePhone casts it to one.
	 */
	public static MyDeviceInfo getMyDeviceInfo(Context context) {
		boolean isPhone = isDevicePhone(context);
		int iconId = isPhone ? R.drawable.my_android : R.drawable.my_tablet;
		String deviceName = getDeviceName(context);

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		final String deviceIP = String.format(Locale.US, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

		Log.i("MainActivity", "getMyDeviceInfo :: isPhone:" + isPhone + " name:" + deviceName + " ip:" + deviceIP);

		return new MyDeviceInfo(isPhone, iconId, deviceName, deviceIP);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
		if (adInterstitial != null) {
			// The interstitial is only dropped; the banner view is destroyed through its own call
			// below.
			adInterstitial = null;
		}
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		if (database != null) {
			database.close();
			database = null;
		}
		if (databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}
		// Ends the shared cocos2d director along with this activity.
		CCDirector.sharedDirector().end();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		try {
			// Any exception from the Facebook logger is caught and printed so pausing carries on.
			AppEventsLogger.deactivateApp(this, getString(R.string.app_id_facebook));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before finish so a later instance resumes normally.
		if (killApp) {
			killApp = false;
			finish();
		} else {
			if (adView != null) {
				adView.resume();
			}
			try {
				AppEventsLogger.activateApp(this, getString(R.string.app_id_facebook));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prefers the Bluetooth name when an adapter exists and is enabled, caching it under
	 * "device_name"; otherwise uses the cached name; otherwise builds one from Build fields.
	 */
	private static String getDeviceName(Context context) {
		SharedPreferences settings =PreferenceManager.getDefaultSharedPreferences(context);
		String deviceName = "";
		BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
		if (myDevice != null && myDevice.isEnabled()) {
			deviceName = myDevice.getName();
		}
		if (deviceName != null && deviceName.length() > 0) {
			settings.edit().putString("device_name", deviceName).commit();
		} else {
			deviceName = settings.getString("device_name", "");
			if (deviceName == null || deviceName.length() <= 0) {
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				// Avoids repeating the maker, e.g. manufacturer "samsung" with model "SM-G900F"
				// gives "Samsung SM-G900F"; the check is case-sensitive.
				if (model.startsWith(manufacturer)) {
					deviceName = capitalize(model);
				} else {
					deviceName = capitalize(manufacturer) + " " + model;
				}
			}
		}
		return deviceName;
	}

	/**
	 * Only the first character changes, e.g. "lge" becomes "Lge"; null or empty input returns "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	public static String getCurrentTime(){
		// Abbreviated weekday, day, short month, year, then a 12-hour time with AM/PM marker, in
		// the default locale.
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("EEE, d MMM yyyy, hh:mm a",Locale.getDefault());
		Date date=Calendar.getInstance().getTime();
		return simpleDateFormat.format(date);
	}

	/**
	 * The cast means the context must be an Activity.
	 */
	public static boolean isDevicePhone(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Example: 1080x1920 pixels at 441 dpi is about 2.45 by 4.35 inches, a diagonal near 4.99,
		// so it counts as a phone.
		float widthInches = metrics.widthPixels / metrics.xdpi;
		float heightInches = metrics.heightPixels / metrics.ydpi;
		double diagonalInches = Math.sqrt(Math.pow(widthInches, 2)
				+ Math.pow(heightInches, 2));
		// return true if the device is a phone (not tablet) | phone diagonal
		// inches are <= 6.5
		return diagonalInches <= 6.5;
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so the view must be attached to a window.
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	public static void sendException(Activity activity, String description,
			boolean fatal) {
		// The application object must be AnalyticsApp; the same cast appears in all three send
		// helpers.
		Tracker tracker = ((AnalyticsApp) activity.getApplication())
				.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description)
				.setFatal(fatal).build());
	}

	public static void sendEvent(Activity activity, String category,
			String action, String label) {
		Tracker tracker = ((AnalyticsApp) activity.getApplication())
				.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).build());
	}

	public static void sendTiming(Activity activity, String category,
			long intervalInMilliseconds, String name, String label) {
		Tracker tracker = ((AnalyticsApp) activity.getApplication())
				.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.TimingBuilder().setCategory(category)
				.setValue(intervalInMilliseconds).setVariable(name)
				.setLabel(label).build());
	}

	/**
	 * There is one shared handle per process, opened on first use, tried again after a failed
	 * open, and closed in onDestroy. The context must be an Activity, because a failure is
	 * reported through sendException.
	 */
	public static Database getDatabase(Context context) {
		// Reopens when no handle exists or the last one was closed.
		if (database == null || !database.isOpen()) {
			try {
				database = new Database(context);
				database.open();
			} catch (SQLiteException e) {
				// On failure the method returns whatever the field holds: null, the previous
				// closed handle, or a new handle whose open failed.
				sendException((Activity) context, e.toString(), false);
				e.printStackTrace();
			}
		}
		return database;
	}

	public static DataBaseHelper getDatabaseHelper(Context context) {
		// The helper is assigned before createDataBase, so if copying or opening throws, the same
		// helper is returned later and setup is not tried again.
		if (databaseHelper == null) {
			try {
				databaseHelper = new DataBaseHelper(context);
				databaseHelper.createDataBase();
				if (databaseHelper.openDataBase()) {
					Log.i(TAG,"manufacturers database opened successfully");
				} else {
					Log.i(TAG,"manufacturers database open failed");
				}
				// The logged count comes straight from the helper after the open attempt.
				Log.i(TAG, "manufacturers recordsCount: "+ databaseHelper.getRecordsCount());
			} catch (Exception e) {
				sendException((Activity) context, e.toString(), false);
				e.printStackTrace();
			}
		}
		return databaseHelper;
	}

	public static void showWebPage(String url) {
		if (mainActivity != null) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "https://" + url;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			mainActivity.startActivity(browserIntent);
		}
	}
}
