package com.syranex.wispy;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;
import com.syranex.wispy.data.Wifi;
import com.syranex.wispy.database.Database;
import com.syranex.wispy.detailedview.ConnectedWifiDetail;
import com.syranex.wispy.detailedview.OfflineWifiDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Shows nearby wifis as a grid of cells. The connected wifi comes first, then the other scan
 * results, then saved wifis that were not found in the scan.
 */
public class WifiConnections extends Activity {
	private final String TAG = "WifiConnections";

	private DrawerLayout drawerLayoutMain;
	private List<ScanResult> listScanResult;
	private ArrayAdapterMenuItem menuListAdapter;
	private ListView listViewNavigationDrawer;
	private TextView textViewScanning;
	private LinearLayout adBannerLayout;
	private AdView adView;

	private PullToRefreshScrollView scrollViewWifiConnections;
	public static WifiConnections wifiConnections;
	private TableLayout tableLayoutWifiConnections;
	/**
	 * 3 cells per row on phones, 4 otherwise. Every cell index calculation uses this value.
	 */
	private int cellsInARow = 3;

	private WifiManager wifiManager;
	private WifiReceiver wifiReceiver;
	private boolean isBackedBefore = false;
	private CountDownTimer adBannerTimer;
	private int dotCount;
	private Database database;
	private boolean whichBannerAd;
	/**
	 * Index of the next free cell in the table. Reset to 0 whenever the table is cleared.
	 */
	private int wifisAdded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_wifi_connections);

		// Static handle to the latest instance, assigned on every create and cleared on destroy.
		wifiConnections = this;

		try {
			// ===FACEBOOK_EVENT_LOGS===
			AppEventsLogger.newLogger(this).logEvent(this.getClass()
					.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		setTopBarTitle(getString(R.string.wifi_connections));

		// Tablets show more cells in a row
		if (MainActivity.isDevicePhone(this))
			cellsInARow = 3;
		else
			cellsInARow = 4;

		scrollViewWifiConnections = (PullToRefreshScrollView) findViewById(R.id.scrollViewWifiConnections);
		scrollViewWifiConnections
				.setOnRefreshListener(onRefreshListener);
		tableLayoutWifiConnections = (TableLayout) findViewById(R.id.tableLayoutWifiConnections);
		textViewScanning = (TextView) findViewById(R.id.textViewWifiConnectionsLoading);
		database = MainActivity.getDatabase(this);
		listScanResult = new ArrayList<ScanResult>();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		setLeftMenu();

		if (MainActivity.showAds)
			setBannerAds();

		// Start pulling down to refresh
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Shows the refreshing state shortly after the layout is up.
				scrollViewWifiConnections.setRefreshing();
			}
		}, 500);

		// Hide the pull down suggestion arrow
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The pull-down hint is removed after 5 seconds.
				findViewById(R.id.linearLayoutPullDownSuggestion).setVisibility(
						View.GONE);
			}
		}, 5000);

		startWifiScan();

		if (MainActivity.mainActivity != null)
			MainActivity.mainActivity.showFullScreenAd();

		// Cancel any open notification
		try {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the notification posted with id 101, if any.
			manager.cancel(101);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setBannerAds() {
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);

		whichBannerAd = false;

		// Google Admob Ad
		adView = new AdView(this);
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());

		// Restarts itself on every finish, so it flips every 15 seconds. The banner loaded above
		// is hidden at the first finish, then shown and reloaded at the next, and so on. The 5
		// second ticks do nothing.
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (whichBannerAd) {
					Log.i(TAG, "Loading AdMob Banner Ad");

					adView.setVisibility(View.VISIBLE);
					adView.loadAd(new AdRequest.Builder().build());
				}
				else {
					Log.i(TAG, "Hiding AdMob Banner Ad");

					adView.setVisibility(View.GONE);
				}

				whichBannerAd = !whichBannerAd;

				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}

	/**
	 * Set the top bar title
	 * 
	 * @param title
	 *            Title to set
	 */
	private void setTopBarTitle(String title) {
		TextView textViewTitle = (TextView) this
				.findViewById(R.id.textViewTopBarTitle);

		// A null or blank title leaves the layout's text unchanged.
		if (title != null && title.trim().length() > 0)
			textViewTitle.setText(title);
	}

	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);
		menuListAdapter = new ArrayAdapterMenuItem(this,
				MainActivity.getLeftMenuArrayList(this));
		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);

		if (listViewNavigationDrawer != null) {
			listViewNavigationDrawer.setAdapter(menuListAdapter);
			listViewNavigationDrawer
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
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
			// This screen is finished only when an intent was found for the tapped position.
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

	private void startWifiScan() {
		// Turn on the WIFI if it is turned off
		if (!wifiManager.isWifiEnabled()) {
			Toast.makeText(this, getString(R.string.wifi_is_off_turning_it_on),
					Toast.LENGTH_SHORT).show();
			wifiManager.setWifiEnabled(true);
		}

		// Clears the previous results and restarts the cell count before a new scan, so old cells
		// never mix with new ones.
		scrollViewWifiConnections.setRefreshing();
		tableLayoutWifiConnections.removeAllViews();
		wifisAdded = 0;
		textViewScanning.setVisibility(View.VISIBLE);

		// One timer animates the scanning text; the other forces a populate after 10 seconds.
		countDownTimerSearching.start();
		countDownTimerStopSearch.start();

		// Results arrive through WifiReceiver; the return value is only logged.
		boolean isStarted = wifiManager.startScan();
		Log.i(TAG, "startWifiScan :: isStarted:" + isStarted);
	}

	/**
	 * Divide the table into cells, to add connected/available wifi spots
	 */
	private void divideTableInCells(int noOfCells) {
		tableLayoutWifiConnections.removeAllViews();
		wifisAdded = 0;

		// Evenly divide the table into number of cells in a row specified above
		int cellWidth = (int) ((float) MainActivity.screenWidth / (float) cellsInARow);
		int cellHeight = (int) ((float) cellWidth * 1.5f);

		// Some margin between cells
		int margin = MainActivity.screenHeight / 100;
		if (margin < 1)
			margin = 1;
		else if (margin > 5)
			margin = 5;

		// Calculate number of rows needed for the number of given cells
		// numberOfCells (x) cellsInARow (y)
		// 10 (x) 3 (y)
		// 9 (x) 3 (y)
		// For case 1, it should +2 (10+2)
		// For case 2, it should be no change (9)
		int oddCells = noOfCells % cellsInARow;
		// With 0 cells this gives 0 rows, so no cell exists for getCellAtIndex to return.
		if (oddCells != 0)
			noOfCells += cellsInARow - oddCells;
		int noOfRows = noOfCells / cellsInARow;

		for (int i = 0; i < noOfRows; i++) {
			TableRow tableRow = new TableRow(this);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			tableLayoutWifiConnections.addView(tableRow, rowParams);

			for (int j = 0; j < cellsInARow; j++) {
				LinearLayout wifiLayout = new LinearLayout(this);
				wifiLayout.setOrientation(LinearLayout.VERTICAL);
				wifiLayout.setGravity(Gravity.CENTER_HORIZONTAL);

				// Fixed cell height, width shared evenly by weight
				TableRow.LayoutParams wifiParams = new TableRow.LayoutParams(
						0, cellHeight, 1.0f / (float) cellsInARow);
				// Every column except index 1 gets left and right margins as well as a top margin.
				if (j != 1) {
					wifiParams.setMargins(margin, margin, margin, 0);
				} else {
					// The cell in the second column gets only a top margin
					wifiParams.setMargins(0, margin, 0, 0);
				}

				tableRow.addView(wifiLayout, wifiParams);
			}
		}
	}

	/**
	 * Get cell from TableLayout at position
	 * 
	 * @param index
	 *            Index at which the cell is to be fetched. For example if 4
	 *            cellsInARow is there then to get the 2nd cell of the 2nd
	 *            row, the index parameter should be 5, i.e. <br>
	 *            0 1 2 3 <br>
	 *            4 5 6 7 <br>
	 *            row = index / cellsInARow <br>
	 *            cell = index % cellsInARow
	 * @return LinearLayout that represents cell at given index
	 * @throws ArrayIndexOutOfBoundsException
	 *             When invalid index is provided
	 */
	private LinearLayout getCellAtIndex(int index)
			throws ArrayIndexOutOfBoundsException {
		// For example, index 7 with 3 per row gives row 2, cell 1.
		int rowNo = index / cellsInARow;
		int cellNo = index % cellsInARow;

		int rowCount = tableLayoutWifiConnections.getChildCount();
		if (rowCount <= rowNo)
			throw new ArrayIndexOutOfBoundsException("row index " + rowNo
					+ " is greater then row count " + rowCount);

		TableRow row = (TableRow) tableLayoutWifiConnections
				.getChildAt(rowNo);
		int cellCount = row.getChildCount();
		if (cellCount <= cellNo)
			throw new ArrayIndexOutOfBoundsException("cell index " + cellNo
					+ " is greater then cell count " + cellCount);

		return (LinearLayout) row.getChildAt(cellNo);
	}

	/**
	 * Add a connected wifi spot to <TableLayout>tableLayoutWifiConnections
	 * 
	 * @param wifi
	 *            Wifi to add
	 */
	public void addConnectedWifi(WifiInfo wifi) {
		// Takes cell 0 and bumps wifisAdded to 1, so it must run right after divideTableInCells
		// and before any addWifi call. The connected cell gets no tag, so getCellWithTag never
		// finds it and it never opens the offline detail screen.
		wifisAdded++;

		LinearLayout wifiLayout = getCellAtIndex(0);

		// Picks one of three backgrounds at random, so a cell's colour can change between
		// refreshes.
		int wifiBackground = new Random().nextInt(3);
		String wifiName = wifi.getSSID();
		String wifiAddress = wifi.getBSSID();
		Log.i(TAG,
				"addWifi :: wifiBackground:" + wifiBackground
						+ " wifiName:" + wifiName + " wifiAddress:"
						+ wifiAddress);

		// Strip the surrounding quotes from the SSID
		if (wifiName.charAt(0) == '"')
			wifiName = wifiName.substring(1);

		if (wifiName.charAt(wifiName.length() - 1) == '"')
			wifiName = wifiName.substring(0, wifiName.length() - 1);
		String nameFromDatabase = "";
		try {
			// A wifi still connecting has no BSSID yet, and nothing saved under it.
			if (database != null && database.isOpen() && wifiAddress != null
					&& database.isWifiAvailable(wifiAddress)) {
				Wifi savedWifi = database.getWifi(wifiAddress);
				if (savedWifi != null)
					nameFromDatabase = savedWifi.getWifiName();
			}
		} catch (SQLException e) {
			MainActivity.sendException(this, e.toString(), false);
			e.printStackTrace();
		}
		// A non-empty name saved in the database takes the place of the SSID.
		if (nameFromDatabase != null && nameFromDatabase.length() > 0)
			wifiName = nameFromDatabase;

		switch (wifiBackground) {
		case 0:
			wifiLayout.setBackgroundResource(R.drawable.box_connected_background_1);
			break;

		case 1:
			wifiLayout.setBackgroundResource(R.drawable.box_connected_background_2);
			break;

		case 2:
			wifiLayout.setBackgroundResource(R.drawable.box_connected_background_3);
			break;

		default:
			wifiLayout.setBackgroundResource(R.drawable.box_background_1);
			break;
		}

		/**
		 * Top bar with a image view in right position (to show 3 dot menu)
		 */
		RelativeLayout relativeLayoutDetails = new RelativeLayout(this);
		TableLayout.LayoutParams relativeParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutDetails.setLayoutParams(relativeParams);
		wifiLayout.addView(relativeLayoutDetails);

		ImageView imageViewDetails = new ImageView(this);
		RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		detailsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageViewDetails.setLayoutParams(detailsParams);
		imageViewDetails.setImageResource(R.drawable.icon_details);
		relativeLayoutDetails.addView(imageViewDetails);

		ImageView imageViewRouter = new ImageView(this);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, getDimen(R.dimen.margin_medium));
		imageViewRouter.setLayoutParams(lp);
		imageViewRouter.setImageResource(R.drawable.router);
		wifiLayout.addView(imageViewRouter);

		/**
		 * WIFI SSID name
		 */
		TextView textViewWifiName = new TextView(this);
		lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		textViewWifiName.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));
		textViewWifiName.setLayoutParams(lp);
		textViewWifiName.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		textViewWifiName.setText(wifiName);
		textViewWifiName.setTextColor(this.getResources().getColor(
				R.color.text_color_skin));

		textViewWifiName.setSingleLine();
		textViewWifiName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textViewWifiName.setSelected(true);
		wifiLayout.addView(textViewWifiName);

		/**
		 * WIFI address
		 */
		TextView textViewWifiAddress = new TextView(this);
		lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		textViewWifiAddress.setPadding(0, getDimen(R.dimen.padding_small), 0,
				getDimen(R.dimen.padding_small));
		textViewWifiAddress.setLayoutParams(lp);
		textViewWifiAddress.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		textViewWifiAddress.setText(wifiAddress);
		textViewWifiAddress.setTextColor(this.getResources().getColor(
				R.color.text_color_skin));

		textViewWifiAddress.setSingleLine();
		textViewWifiAddress.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textViewWifiAddress.setSelected(true);
		wifiLayout.addView(textViewWifiAddress);

		/**
		 * When user clicks on this layout, go to the active wifi detail screen
		 */
		wifiLayout.setOnClickListener(onConnectedWifiClickListener);
	}

	/**
	 * Add a wifi spot to <TableLayout> tableLayoutWifiConnections
	 * 
	 * @param wifiName
	 *            Name of the wifi to add
	 * @param wifiAddress
	 *            BSSID of the wifi to add
	 * @param isFromDatabase
	 *            True if the wifi is saved in the database
	 */
	private void addWifi(String wifiName, String wifiAddress,
			boolean isFromDatabase) {
		// Fills cells in order from wifisAdded. Throws ArrayIndexOutOfBoundsException once more
		// wifis are added than divideTableInCells made room for.
		LinearLayout wifiLayout = getCellAtIndex(wifisAdded);
		wifisAdded++;
		// The BSSID tag is what getCellWithTag matches on and what onOfflineWifiClickListener
		// sends as the extra.
		wifiLayout.setTag(wifiAddress);

		int wifiBackground = new Random().nextInt(3);
		Log.i(TAG,
				"addWifi :: wifiBackground:" + wifiBackground
						+ " wifiName:" + wifiName + " wifiAddress:"
						+ wifiAddress);

		switch (wifiBackground) {
		case 0:
			wifiLayout.setBackgroundResource(R.drawable.box_background_1);
			break;

		case 1:
			wifiLayout.setBackgroundResource(R.drawable.box_background_2);
			break;

		case 2:
			wifiLayout.setBackgroundResource(R.drawable.box_background_3);
			break;

		default:
			wifiLayout.setBackgroundResource(R.drawable.box_background_1);
			break;
		}

		/**
		 * Top bar with a image view in right position (to show 3 dot menu)
		 */
		RelativeLayout relativeLayoutDetails = new RelativeLayout(this);
		TableLayout.LayoutParams relativeParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutDetails.setLayoutParams(relativeParams);
		wifiLayout.addView(relativeLayoutDetails);

		ImageView imageViewDetails = new ImageView(this);
		RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		detailsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageViewDetails.setLayoutParams(detailsParams);
		imageViewDetails.setImageResource(R.drawable.icon_details);
		// INVISIBLE rather than GONE keeps the icon's space. changeSimpleWifiToDetailedWifi can
		// later show it without shifting the cell's layout.
		if (!isFromDatabase)
			imageViewDetails.setVisibility(View.INVISIBLE);
		relativeLayoutDetails.addView(imageViewDetails);

		ImageView imageViewRouter = new ImageView(this);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, getDimen(R.dimen.margin_medium));
		imageViewRouter.setLayoutParams(lp);
		imageViewRouter.setImageResource(R.drawable.router);
		wifiLayout.addView(imageViewRouter);

		/**
		 * WIFI SSID name
		 */
		TextView textViewWifiName = new TextView(this);
		lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		textViewWifiName.setPadding(0, getDimen(R.dimen.padding_small), 0,
				getDimen(R.dimen.padding_small));
		textViewWifiName.setLayoutParams(lp);
		textViewWifiName.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		textViewWifiName.setText(wifiName);
		textViewWifiName.setTextColor(this.getResources().getColor(
				R.color.text_color_skin));
		textViewWifiName.setSingleLine();
		textViewWifiName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textViewWifiName.setSelected(true);
		wifiLayout.addView(textViewWifiName);

		/**
		 * WIFI address
		 */
		TextView textViewWifiAddress = new TextView(this);
		lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		textViewWifiAddress.setPadding(0, getDimen(R.dimen.padding_small), 0,
				getDimen(R.dimen.padding_small));
		textViewWifiAddress.setLayoutParams(lp);
		textViewWifiAddress.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		textViewWifiAddress.setText(wifiAddress);
		textViewWifiAddress.setTextColor(this.getResources().getColor(
				R.color.text_color_skin));
		textViewWifiAddress.setSingleLine();
		textViewWifiAddress.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textViewWifiAddress.setSelected(true);
		wifiLayout.addView(textViewWifiAddress);

		/**
		 * When user clicks on a saved wifi, go to the offline wifi detail screen
		 */
		if (isFromDatabase)
			wifiLayout.setOnClickListener(onOfflineWifiClickListener);
	}

	/**
	 * Get pixel size from dimens.xml
	 * 
	 * @param resourceId
	 *            Resource ID of the dimen to convert into pixels
	 * @return Pixel size of the dimen
	 */
	private int getDimen(int resourceId) {
		return (int) getResources().getDimension(resourceId);
	}

	/**
	 * Cursor column 0 is read as the BSSID and column 1 as the name. The connected wifi is
	 * skipped, scanned wifis get their cell upgraded, and only the rest take new cells. Ends the
	 * pull-to-refresh state on every path.
	 */
	private void getWifisFromDatabase() {
		String myBssid = "";
		// Compared below with equals, so a null BSSID simply matches nothing.
		if (wifiManager != null)
			myBssid = wifiManager.getConnectionInfo().getBSSID();

		// Add the offline wifis too to all the wifis see nearby: only if they
		// are not currently in online mode
		if (database != null && database.isOpen()) {
			Cursor cursor = database.getAllWifisCursor();
			if (cursor.moveToFirst()) {
				do {
					String bssid = cursor.getString(Database.COLUMN_WIFI_BSSID);

					// Do not add the duplicates
					if (bssid.equals(myBssid))
						continue;

					boolean isFoundInList = false;
					for (ScanResult scan : listScanResult) {
						if (bssid.equals(scan.BSSID)) {
							// If the current BSSID is already available in the
							// list then overwrite the cell with new details
							LinearLayout cell = getCellWithTag(bssid);
							if (cell != null)
								changeSimpleWifiToDetailedWifi(cell);

							// Will not add duplicate if the entry is available
							// in active wifis list
							isFoundInList = true;
							break;
						}
					}

					if (!isFoundInList) {
						String name = cursor.getString(Database.COLUMN_WIFI_NAME);
						addWifi(name, bssid, true);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			scrollViewWifiConnections.onRefreshComplete();
		} else
			scrollViewWifiConnections.onRefreshComplete();
	}

	/**
	 * Return the LinearLayout object in <TableLayout> tableLayoutWifiConnections
	 * with the given tag
	 * 
	 * @param tag
	 *            Tag of the LinearLayout
	 * @return Return LinearLayout if available else null
	 */
	private LinearLayout getCellWithTag(String tag) {
		// Walks every cell and returns the first one whose tag equals the given BSSID. Untagged
		// cells are skipped.
		int rows = tableLayoutWifiConnections
				.getChildCount();
		for (int i = 0; i < rows; i++) {
			TableRow row = (TableRow) tableLayoutWifiConnections
					.getChildAt(i);

			int cells = row.getChildCount();
			for (int j = 0; j < cells; j++) {
				LinearLayout cell = (LinearLayout) row.getChildAt(j);

				if (cell.getTag() != null && cell.getTag().equals(tag)) {
					return cell;
				}
			}
		}
		return null;
	}

	/**
	 * Turn a simple wifi cell into a saved one: show the 3 dots image view
	 * and open the offline wifi detail screen on click
	 * 
	 * @param cell
	 *            LinearLayout that represents a wifi spot in
	 *            <TableLayout> tableLayoutWifiConnections
	 */
	private void changeSimpleWifiToDetailedWifi(LinearLayout cell) {
		try {
			cell.setOnClickListener(onOfflineWifiClickListener);
			((ImageView) ((RelativeLayout) cell.getChildAt(0)).getChildAt(0))
					.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			MainActivity.sendException(this, e.toString(), false);
			e.printStackTrace();
		}
	}

	/**
	 * Populate the list with wifis
	 * */
	private void populateWifisList() {
		// Also reached from the stop-search timer, which may fire after onDestroy has cleared
		// wifiManager.
		if (wifiManager == null)
			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {
			textViewScanning.setVisibility(View.GONE);
			// Cancel both timers first so the 10 second fallback does not run this again after a
			// scan broadcast has already filled the table.
			countDownTimerSearching.cancel();
			countDownTimerStopSearch.cancel();

			listScanResult = wifiManager.getScanResults();
			if (listScanResult == null)
				listScanResult = new ArrayList<ScanResult>();

			// Count the number of wifis that need to be added
			int listSize = 0;
			if (listScanResult != null)
				listSize = listScanResult.size();
			int savedWifis = 0;
			if (database != null && database.isOpen()) {
				Cursor savedWifisCursor = database.getAllWifisCursor();
				savedWifis = savedWifisCursor.getCount();
				savedWifisCursor.close();
			}

			// One cell is kept for a connected wifi, which may be missing from the scan results.
			int cellsToDivideIn = 1;

			if (listSize > 0)
				cellsToDivideIn += listSize;
			if (savedWifis > 0)
				cellsToDivideIn += savedWifis;

			divideTableInCells(cellsToDivideIn);

			// True when user is currently connected to one of the wifi spots
			// (for which we are trying to populate the list)
			boolean isWifiConnected = false;
			WifiInfo wifiInfo = null;

			// If connected to a wifi, add it as the first cell
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfoWifi = manager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfoWifi != null
					&& networkInfoWifi.isAvailable()
					&& networkInfoWifi.isConnectedOrConnecting()
					&& (wifiInfo = wifiManager.getConnectionInfo()) != null) {
				isWifiConnected = true;
				addConnectedWifi(wifiInfo);
			}

			// Below is the loop for WIFIs I am not connected to
			for (ScanResult scan : listScanResult) {
				String ssid = scan.SSID;
				String bssid = scan.BSSID;

				// Do not add the connected wifi in the list (again)
				if (isWifiConnected && bssid.equalsIgnoreCase(wifiInfo.getBSSID()))
					continue;

				Log.i(TAG, "wifiSSID: " + ssid);
				Log.i(TAG, "wifiBSSID: " + bssid);

				addWifi(ssid, bssid, false);
			}
			getWifisFromDatabase();
		}
	}

	/**
	 * Wifi List item on click listener
	 */
	private View.OnClickListener onConnectedWifiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WifiConnections.this,
					ConnectedWifiDetail.class);
			// Tells the detail screen which activity opened it
			intent.putExtra(ConnectedWifiDetail.EXTRAS_PARENT_ACTIVITY, MainActivity.LEFT_MENU_WIFI_CONNECTIONS);
			startActivity(intent);
		}
	};

	private View.OnClickListener onOfflineWifiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the BSSID set in addWifi; this listener is attached only to tagged cells.
			String bssid = v.getTag().toString();
			Intent intent = new Intent(WifiConnections.this,
					OfflineWifiDetail.class);
			intent.putExtra(OfflineWifiDetail.EXTRAS_WIFI_BSSID, bssid);
			startActivity(intent);
		}
	};

	@Override
	public void onBackPressed() {
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else if (!isBackedBefore) {
			String back = "<font color='#B8B8B8'>" + getString(R.string.back)
					+ "</font>";
			String exit = "<font color='#B8B8B8'>" + getString(R.string.exit)
					+ "</font>";
			String fullString = getString(R.string.press_back_again_to_exit,
					back, exit);

			Toast.makeText(this, Html.fromHtml(fullString), Toast.LENGTH_SHORT).show();
			isBackedBefore = true;

			final Handler handler = new Handler();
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
	protected void onDestroy() {
		super.onDestroy();

		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		// The receiver is already unregistered in onPause; this only drops the reference.
		if (wifiReceiver != null)
			wifiReceiver = null;
		if (wifiManager != null)
			wifiManager = null;
		// A newer instance may already have taken the field.
		if (wifiConnections == this)
			wifiConnections = null;
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");

		if (wifiReceiver == null)
			wifiReceiver = new WifiReceiver();

		// Registered here and unregistered in onPause, so scan results only repopulate the table
		// while the screen is in the foreground. The same receiver instance is reused across
		// resumes.
		registerReceiver(wifiReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");

		if (wifiReceiver != null)
			unregisterReceiver(wifiReceiver);

		super.onPause();
	}

	private class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			populateWifisList();
		}
	}

	/**
	 * Runs every 500 ms and restarts itself until populateWifisList cancels it. dotCount cycles
	 * 0..3. For example, dotCount 2 gives " . ." plus two spaces.
	 */
	private CountDownTimer countDownTimerSearching = new CountDownTimer(500,
			500) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			String dots = "";
			for (int i = 0; i < dotCount; i++)
				dots += " .";
			for (int j = dotCount; j > 0; j--)
				dots += " ";

			dotCount++;
			if (dotCount > 3)
				dotCount = 0;

			textViewScanning.setText(getString(R.string.scanning) + dots);
			countDownTimerSearching.start();
		}
	};

	/**
	 * Called when scrollview is pulled down
	 */
	private PullToRefreshBase.OnRefreshListener<ScrollView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			// Every pull shows a full screen ad when MainActivity is around, then starts a rescan.
			if (MainActivity.mainActivity != null)
				// Show ad
				MainActivity.mainActivity.showFullScreenAd();

			if (wifiManager != null)
				// Refresh the WiFi list
				startWifiScan();
		}
	};

	/**
	 * Stop searching for the WiFi networks
	 */
	private CountDownTimer countDownTimerStopSearch = new CountDownTimer(10000,
			10000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			populateWifisList();
		}
	};

}
