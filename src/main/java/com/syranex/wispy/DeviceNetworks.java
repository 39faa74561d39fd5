/*
 * Shows the device's network interfaces as a grid of tiles, each with an icon, a type label and a
 * connection state, inside a pull-to-refresh scroll view with a navigation drawer and a rotating
 * banner ad. getNetworks drives a rebuild: divideTableInCells lays out enough empty rows for every
 * reported network, the loop fills cells in order through getCellAtIndex and addNetwork, and
 * removeExtraCells trims unused rows. Each rebuild starts by clearing the table, so
 * pull-to-refresh, resume, pause, stop and focus gain can all call it repeatedly. The ad timer and
 * AdView are started in onCreate and released in onDestroy.
 */
package com.syranex.wispy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import java.util.Random;

public class DeviceNetworks extends Activity {

	private final String TAG = "DeviceNetworks";
	private DrawerLayout drawerLayoutMain;
	private ListView listViewNavigationDrawer;
	private ArrayAdapterMenuItem menuListAdapter;

	private PullToRefreshScrollView scrollViewDeviceNetworks;
	private TableLayout tableLayoutDeviceNetworks;
	private ConnectivityManager connectivityManager;

	/**
	 * Columns per grid row: 3 on phones and 4 otherwise, set in onCreate before any grid is built,
	 * because every cell index and row count below divides by it.
	 */
	private int cellsInARow = 3;
	/**
	 * Set by the first back press and cleared by a 3-second delayed task, so a second press inside
	 * that window leaves the activity.
	 */
	private boolean isBackedBefore = false;

	// ADS
	private LinearLayout adBannerLayout;
	private AdView adView;
	/**
	 * Decides what the next timer finish does: true shows the banner and reloads it, false hides
	 * it. The value flips after each finish.
	 */
	private boolean whichBannerAd;
	private CountDownTimer adBannerTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// REMOVE ACTIONBAR
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_device_networks);

		// A logging failure is only printed, so the screen still loads.
		try {
			// FACEBOOK Logging
			AppEventsLogger.newLogger(this).logEvent(getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// SET TITLE
		setTopBarTitle(getString(R.string.device_networks));

		// CELLS IN A ROW
		if (MainActivity.isDevicePhone(this)) {
			cellsInARow = 3;
		} else {
			cellsInARow = 4;
		}

		// INITIALIZE THINGS
		scrollViewDeviceNetworks = (PullToRefreshScrollView) findViewById(R.id.scrollViewDeviceNetworks);
		scrollViewDeviceNetworks.setOnRefreshListener(onRefreshListener);
		tableLayoutDeviceNetworks = (TableLayout) findViewById(R.id.tableLayoutDeviceNetworks);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// SET LEFT MENU LIST
		setLeftMenu();

		// SET BANNER ADS
		if (MainActivity.showAds) {
			setBannerAds();
		}

		// GET CONNECTED NETWORKS
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getNetworks();
					}
				});
			}
		}, 100);

		// PULL TO REFRESH DOWN SCROLL HINT
		// Hide pull down scroll suggestion after 5 seconds
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.linearLayoutPullDownSuggestion).setVisibility(
						View.GONE);

				if (MainActivity.mainActivity != null) {
					MainActivity.mainActivity.showFullScreenAd();
				}
			}
		}, 5000);
	}

	/************************* SET AD BANNER START **********************/
	/**
	 * AdMob or Hide timer task
	 */
	private void setBannerAds() {
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		// Whether the ad area shows at all comes from the shared MainActivity.adVisibility value,
		// not from this screen.
		adBannerLayout.setVisibility(MainActivity.adVisibility);

		// Which ad will be visible first
		whichBannerAd = false;

		// Initialize Adview
		adView = new AdView(this);
		adView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));

		// Add Adview to layout
		adBannerLayout.addView(adView);

		// Load AdMob
		adView.loadAd(new AdRequest.Builder().build());

		// START AD SWITCH TIMER
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5 * 1000) {

			public void onTick(long millisUntilFinished) {
			}

			// SHOW OR HIDE ADS ON FINISH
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

				// START AGAIN
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}

	/**************************** SET AD BANNER END *************************/

	/********************* SET HEADER BAR CLICK EVENTS START ****************/
	private void setTopBarTitle(String title) {
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTopBarTitle);
		if (title != null && title.trim().length() > 0) {
			textViewTitle.setText(title);
		}
	}

	/************************* LEFT MENU BUTTON ***************************/
	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);
		menuListAdapter = new ArrayAdapterMenuItem(this,
				MainActivity.getLeftMenuArrayList(this));

		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);

		// The drawer list may be missing from the layout. Without it, items get no adapter or
		// click handler.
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

	/**
	 * Closes the drawer first. If MainActivity maps the position to an intent, it starts that
	 * screen and finishes this one, so it does not stay on the back stack. A null intent leaves
	 * the user here.
	 */
	private void onLeftMenuItemClick(int position) {
		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);

		// Get the intent
		Intent intent = MainActivity.getIntentByPosition(this, position);

		if (intent != null) {
			// launch the intent
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Hides the keyboard, then opens the drawer if it is closed and closes it if it is open.
	 */
	public void showHideDrawer(View v) {
		MainActivity.hideKeyboard(this, v);
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else {
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}

	/********************* SET HEADER BAR CLICK EVENTS END ******************/

	/*************************** GET NETWORKS START *********************/
	private PullToRefreshBase.OnRefreshListener<ScrollView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			getNetworks();
		}
	};

	/**
	 * Rebuilds the whole grid from ConnectivityManager's list. The table gets a row budget for
	 * every reported network, but only mobile, Wi-Fi, Bluetooth and type 13 entries are shown, and
	 * only the first entry of each type. The refresh indicator is shown at the start and cleared
	 * at the end.
	 */
	private void getNetworks() {

		scrollViewDeviceNetworks.setRefreshing();

		NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		Log.i(TAG, "No Of Available Networks: " + info.length);

		// Divide table in cells
		divideTableInCells(info.length);

		// Holds the types already placed, in cell order. Its length equals the number of reported
		// networks, so it can never overflow, since at most one slot is used per network.
		int[] typesAdded = new int[info.length];
		int noOfNetworksAdded = 0;

		for (NetworkInfo network : info) {
			int type = network.getType();
			NetworkInfo.State state = network.getState();

			// 13 is the Wi-Fi P2P network type
			if ((type == ConnectivityManager.TYPE_MOBILE)
					|| (type == ConnectivityManager.TYPE_WIFI)
					|| (type == ConnectivityManager.TYPE_BLUETOOTH)
					|| (type == 13)) {

				try {
					Log.i(TAG,
							"type:"
									+ (type == ConnectivityManager.TYPE_MOBILE ? "Mobile"
											: type == ConnectivityManager.TYPE_WIFI ? "Wifi"
													: type == ConnectivityManager.TYPE_BLUETOOTH ? "Bluetooth"
															: type == 13 ? "P2P"
																	: "Error"));
					Log.i(TAG,
							"status:"
									+ (state == NetworkInfo.State.CONNECTED ? "Connected"
											: state == NetworkInfo.State.CONNECTING ? "Connecting"
													: state == NetworkInfo.State.DISCONNECTED ? "Disconnected"
															: state == NetworkInfo.State.DISCONNECTING ? "Disconnecting"
																	: state == NetworkInfo.State.SUSPENDED ? "Suspended"
																			: state == NetworkInfo.State.UNKNOWN ? "Unknown"
																					: "Error"));

					boolean isAddedBefore = false;

					// Linear scan over the types placed so far, for example [1, 0] after Wi-Fi and
					// mobile. A second mobile entry then matches and is skipped.
					for (int i = 0; i < noOfNetworksAdded; i++) {
						if (type == typesAdded[i]) {
							isAddedBefore = true;
							break;
						}
					}

					// The cell index equals the count of networks placed so far, so tiles fill
					// left to right and then row by row with no gaps.
					if (!isAddedBefore) {
						// Get the cell for network
						LinearLayout cell = getCellAtIndex(noOfNetworksAdded);

						// Add the network to cell
						addNetwork(network, cell);

						typesAdded[noOfNetworksAdded] = type;
						noOfNetworksAdded++;
					}
				} catch (Exception ex) {
					MainActivity.sendException(DeviceNetworks.this,
							ex.toString(), false);
					ex.printStackTrace();
				}
			}
		}

		scrollViewDeviceNetworks.onRefreshComplete();

		// Remove extra spaces at end
		removeExtraCells(noOfNetworksAdded);

		Log.i(TAG, "noOfNetworksAdded: " + noOfNetworksAdded);
	}

	/*************************** GET NETWORKS END ***********************/

	/*************************** NETWORKS TABLE START ***********************/
	private void divideTableInCells(int noOfCells) {
		// Remove any cells added previously
		tableLayoutDeviceNetworks.removeAllViews();

		// Calculate height and width of cell
		int widthCell = (int) ((float) MainActivity.screenWidth / cellsInARow);
		int heightCell = (int) (widthCell * 1.5f);
		// Padding is 1% of screen height, clamped to 1..5 pixels. A screen 1920 tall gives 19,
		// which is clamped to 5.
		int padding = MainActivity.screenHeight / 100;

		if (padding < 1)
			padding = 1;
		else if (padding > 5)
			padding = 5;

		int extraCells = noOfCells % cellsInARow;

		// Calculate no of rows needed
		if (extraCells != 0) {
			noOfCells = noOfCells + (cellsInARow - extraCells);
		}

		int noOfRows = noOfCells / cellsInARow;

		for (int i = 0; i < noOfRows; i++) {
			// Create table row
			TableRow tableRow = new TableRow(this);
			TableRow.LayoutParams tableRowparams = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// Add row to table
			tableLayoutDeviceNetworks.addView(tableRow, tableRowparams);

			// Create cells
			for (int j = 0; j < cellsInARow; j++) {
				// Add linear layout for cell
				LinearLayout cell = new LinearLayout(this);
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setGravity(Gravity.CENTER_HORIZONTAL);
				// Zero width with equal weights 1/cellsInARow makes the row split its width evenly
				// among the cells.
				TableRow.LayoutParams linearLayoutparams = new TableRow.LayoutParams(
						0, heightCell, 1.0f / cellsInARow);

				// Column index 1 gets only a top margin. Every other column gets left, top and
				// right margins.
				if (j != 1)
					linearLayoutparams.setMargins(padding, padding, padding, 0);
				else
					linearLayoutparams.setMargins(0, padding, 0, 0);

				tableRow.addView(cell, linearLayoutparams);
			}
		}
	}

	/**
	 * Maps a flat index to row and column. With 3 per row, index 4 is row 1, column 1. It throws
	 * if the grid built by divideTableInCells is too small. getNetworks catches that and reports
	 * it.
	 */
	private LinearLayout getCellAtIndex(int index)
			throws ArrayIndexOutOfBoundsException {
		int rowNo = index / cellsInARow;
		int cellNo = index % cellsInARow;

		// Check if row no is greater then the the child count
		int rowCount = tableLayoutDeviceNetworks.getChildCount();
		if (rowCount <= rowNo) {
			throw new ArrayIndexOutOfBoundsException("row index " + rowNo
					+ " is greater then row count " + rowCount);
		}

		// Get the row
		TableRow row = (TableRow) tableLayoutDeviceNetworks.getChildAt(rowNo);

		int cellCount = row.getChildCount();
		if (cellCount <= cellNo) {
			throw new ArrayIndexOutOfBoundsException("cell index " + cellNo
					+ " is greater then cell count " + cellCount);
		}

		// Get and return child of row which is our cell
		return (LinearLayout) row.getChildAt(cellNo);
	}

	/**
	 * Fills one empty cell with three stacked views: an icon, a type label and a state label, in
	 * that order. The background is picked at random from three drawables on each rebuild, so a
	 * tile's colour can change on refresh.
	 */
	private void addNetwork(NetworkInfo network, LinearLayout cell) {
		Random random = new Random();
		int randomNumber = random.nextInt(3);
		int type = network.getType();
		NetworkInfo.State state = network.getState();

		Log.i(TAG, "addNetwork :: networkBackground:" + randomNumber + " networkType:" +type +" networkState:"+state);

		// For Bluetooth, the shown state comes from whether the adapter is enabled, not from
		// NetworkInfo. With no adapter, the NetworkInfo state is kept.
		if (type == ConnectivityManager.TYPE_BLUETOOTH) {
			BluetoothAdapter myBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();

			if (myBluetoothAdapter != null) {

				if (myBluetoothAdapter.isEnabled()) {
					state = NetworkInfo.State.CONNECTED;
				} else {
					state = NetworkInfo.State.DISCONNECTED;
				}
			}
		}

		// Set background of network
		switch (randomNumber) {
		case 0:
			cell.setBackgroundResource(R.drawable.box_background_1);
			break;
		case 1:
			cell.setBackgroundResource(R.drawable.box_background_2);
			break;
		case 2:
			cell.setBackgroundResource(R.drawable.box_background_3);
			break;
		default:
			cell.setBackgroundResource(R.drawable.box_background_1);
		}

		// Add image for type of network
		ImageView imageViewNetworkType = new ImageView(this);
		TableRow.LayoutParams imageViewLayoutParam = new TableRow.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imageViewLayoutParam.setMargins(0, getDimen(R.dimen.margin_medium), 0,
				getDimen(R.dimen.margin_medium));
		imageViewNetworkType.setLayoutParams(imageViewLayoutParam);
		cell.addView(imageViewNetworkType);

		// Add text about network type
		TextView textViewNetworkType = new TextView(this);
		TableRow.LayoutParams textViewNetworkTypeLayoutParam = new TableRow.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textViewNetworkType.setPadding(0, getDimen(R.dimen.padding_small), 0,
				getDimen(R.dimen.padding_small));
		textViewNetworkType.setLayoutParams(textViewNetworkTypeLayoutParam);
		textViewNetworkType.setTextColor(getResources().getColor(
				R.color.text_color_skin));
		textViewNetworkType.setSingleLine();
		textViewNetworkType.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A marquee only scrolls while the view is selected, so long labels would stay cut off
		// without this.
		textViewNetworkType.setSelected(true);
		cell.addView(textViewNetworkType);

		// Set the type of network connected
		switch (type) {
		case ConnectivityManager.TYPE_MOBILE:
			int subType = network.getSubtype();

			// 3G and later subtypes show the 3G label. The others show GPRS.
			if (ConnectionDetector.isThreeGOrFaster(subType)) {
				imageViewNetworkType.setImageResource(R.drawable.network_3g);
				textViewNetworkType.setText(getString(R.string.three_g));
			} else {
				imageViewNetworkType.setImageResource(R.drawable.network_gprs);
				textViewNetworkType.setText(getString(R.string.gprs));
			}
			break;

		case ConnectivityManager.TYPE_WIFI:
			imageViewNetworkType.setImageResource(R.drawable.network_wifi);
			textViewNetworkType.setText(getString(R.string.wifi));
			break;

		case ConnectivityManager.TYPE_ETHERNET:
			imageViewNetworkType.setImageResource(R.drawable.network_lan);
			textViewNetworkType.setText(getString(R.string.lan));
			break;

		case ConnectivityManager.TYPE_BLUETOOTH:
			imageViewNetworkType.setImageResource(R.drawable.network_bluetooth);
			textViewNetworkType.setText(getString(R.string.bluetooth));
			break;

		// Any type without its own case, such as type 13 from the filter in getNetworks, gets the
		// P2P icon and label.
		default:
			imageViewNetworkType.setImageResource(R.drawable.network_p2p);
			textViewNetworkType.setText(getString(R.string.p2p));
		}
		// Add text about network state
		TextView textViewNetworkState = new TextView(this);
		TableRow.LayoutParams textViewNetworkStateLayoutParam = new TableRow.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textViewNetworkState.setPadding(0, getDimen(R.dimen.padding_small), 0,
				getDimen(R.dimen.padding_small));
		textViewNetworkState.setLayoutParams(textViewNetworkStateLayoutParam);
		textViewNetworkState.setTextColor(getResources().getColor(
				R.color.text_color_skin));
		textViewNetworkState.setSingleLine();
		textViewNetworkState.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textViewNetworkState.setSelected(true);
		cell.addView(textViewNetworkState);

		// Set the state of network
		switch (state) {

		case CONNECTED:
			textViewNetworkState.setText(getString(R.string.connected));
			break;
		case CONNECTING:
			textViewNetworkState.setText(getString(R.string.connecting));
			break;
		case DISCONNECTED:
			textViewNetworkState.setText(getString(R.string.disconnected));
			break;
		case DISCONNECTING:
			textViewNetworkState.setText(getString(R.string.disconnecting));
			break;
		case SUSPENDED:
			textViewNetworkState.setText(getString(R.string.suspended));
			break;
		case UNKNOWN:
			textViewNetworkState.setText(getString(R.string.unknown));
			break;
		// Any state not listed above is shown as disconnected.
		default:
			textViewNetworkState.setText(getString(R.string.disconnected));
		}
	}

	/**
	 * Keeps only the rows needed for the networks actually placed and removes the rest from the
	 * end. Example: a budget of 3 rows for 7 networks, but only 4 placed, needs 2 rows, so row 2
	 * is removed. With 0 placed, every row is removed.
	 */
	private void removeExtraCells(int noOfCells) {
		int extraCells = noOfCells % cellsInARow;

		// Calculate no of rows needed
		if (extraCells != 0) {
			noOfCells = noOfCells + (cellsInARow - extraCells);
		}

		int noOfRows = noOfCells / cellsInARow;

		// Remove all extra cells
		int totalCount = tableLayoutDeviceNetworks.getChildCount();

		for (int i = totalCount - 1; i >= noOfRows; i--) {
			tableLayoutDeviceNetworks.removeViewAt(i);
		}
	}

	/*************************** NETWORKS TABLE END ***********************/

	private int getDimen(int dimenId) {
		// Dimension resources are floats in pixels. The cast truncates toward zero.
		return (int) getResources().getDimension(dimenId);
	}

	/*********************************** EVENTS START ******************************/
	@Override
	protected void onResume() {
		super.onResume();
		getNetworks();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getNetworks();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			getNetworks();
		}
	}

	@Override
	public void onBackPressed() {

		// An open drawer takes the back press first. Otherwise the first press only shows a toast
		// with styled back and exit words. A second press within 3 seconds sets
		// MainActivity.killApp and performs the normal back action.
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else if (!isBackedBefore) {
			String back = "<font color='#B8B8B8'>" + getString(R.string.back)
					+ "</font>";
			String exit = "<font color='#B8B8B8'>" + getString(R.string.exit)
					+ "</font>";
			String fullStr = getString(R.string.press_back_again_to_exit, back,
					exit);

			Toast.makeText(this, Html.fromHtml(fullStr), Toast.LENGTH_SHORT)
					.show();
			isBackedBefore = true;

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					isBackedBefore = false;
				}
			}, 3000);
		} else {
			MainActivity.killApp = true;
			super.onBackPressed();
		}
	}

	/**
	 * Stops the ad cycle and releases the AdView. Nulling both fields means a repeat call skips
	 * them. Both are null when ads were never set up.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// STOP ADS
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}

		// Stop loading ad and close ad
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		getNetworks();
	}
	/*********************************** EVENTS END ******************************/
}
