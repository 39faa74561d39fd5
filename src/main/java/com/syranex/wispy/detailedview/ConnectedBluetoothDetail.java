/*
 * Shows this device's own Bluetooth adapter name and address, lets the user rename the adapter,
 * and places nearby devices found by discovery into a grid of cells. onCreate wires the views and
 * registers a receiver for found-device broadcasts; when the adapter exists and is enabled it
 * calls getConnectedBluetoothInfo, which fills the name fields, rebuilds an empty grid and
 * restarts discovery, and pull-to-refresh repeats that path. Each found device is checked against
 * the address text already in the grid and, if new, fills the next cell counted by devicesAdded,
 * with getCellAtIndex appending rows as needed. A navigation drawer and an optional banner ad that
 * alternates between loading and hiding share the screen, and onDestroy releases the receiver,
 * timer and ad view.
 */
package com.syranex.wispy.detailedview;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.syranex.wispy.ConnectedNetworks;
import com.syranex.wispy.MainActivity;
import com.syranex.wispy.R;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;

import java.util.Random;

public class ConnectedBluetoothDetail extends Activity
{
	private final String TAG = "ConnectedBluetoothDetail";

	private LinearLayout adBannerLayout;
	/**
	 * When true, the next timer finish loads and shows a banner; when false, it hides it. It
	 * starts false, so the first finish hides the banner loaded during setup.
	 */
	private boolean whichBannerAd;
	private AdView adView;
	private CountDownTimer adBannerTimer;

	private DrawerLayout drawerLayoutMain;
	private ListView listViewNavigationDrawer;
	private ArrayAdapterMenuItem menuListAdapter;

	private PullToRefreshScrollView scrollViewBluetoothDevices;
	private TableLayout tableLayoutBluetoothDevices;
	private EditText editTextChangeName;
	/**
	 * bluetoothName is the adapter name as last read or saved; temporaryName keeps an unsaved
	 * draft so that refocusing the field restores the draft rather than the saved name.
	 */
	private String bluetoothName = "";
	private String temporaryName = "";
	private Button buttonSaveName;
	private TextView textViewBluetoothName;
	private TextView textViewBluetoothMacAddress;

	/**
	 * Columns per grid row, 3 on phones and 4 otherwise; all cell index and size math divides by
	 * it, so it is set in onCreate before any grid is built.
	 */
	private int cellsInARow = 3;
	private BluetoothAdapter bluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_connected_bluetooth_detail);

		// A logging failure is printed and ignored so it cannot stop the screen from being set up.
		try {AppEventsLogger.newLogger(this).logEvent(this.getClass().getName());}
		catch (Exception exception) {exception.printStackTrace();}

		cellsInARow = (MainActivity.isDevicePhone(ConnectedBluetoothDetail.this)) ? 3 : 4;
		scrollViewBluetoothDevices = (PullToRefreshScrollView)findViewById(R.id.scrollViewConnectedBluetoothDevices);
		scrollViewBluetoothDevices.setOnRefreshListener(onRefreshListener);
		tableLayoutBluetoothDevices = (TableLayout)findViewById(R.id.tableLayoutConnectedBluetoothDevices);

		editTextChangeName = (EditText)findViewById(R.id.editTextConnectedBluetoothChangeName);
		editTextChangeName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The field holds text only while focused. For example, with saved name "A",
				// typing "B" and leaving stores "B" in temporaryName and empties the field;
				// focusing again shows "B".
				if(hasFocus)
				{
					// Field gets the focus
					if(editTextChangeName.getText().toString().length() < 1)
						editTextChangeName.setText((temporaryName.length() > 0) ? temporaryName : bluetoothName);
				}
				else
				{
					// Field loses the focus
					temporaryName = editTextChangeName.getText().toString();
					editTextChangeName.setText("");
				}
			}
		});
		buttonSaveName = (Button)findViewById(R.id.buttonConnectedBluetoothSaveName);
		buttonSaveName.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Trimmed, so a name of only spaces counts as empty and gets the toast and refocus
				// instead of a save.
				String newName = editTextChangeName.getText().toString().trim();
				if(newName.length() < 1)
				{
					Toast.makeText(ConnectedBluetoothDetail.this, getString(R.string.enter_a_name_first), Toast.LENGTH_SHORT).show();
					editTextChangeName.requestFocus();
				}
				else if(!newName.equals(bluetoothName))
				{
					// If the name equals the current one, or setName returns false, nothing
					// changes and the typed text stays in the field.
					if(bluetoothAdapter != null && bluetoothAdapter.setName(newName))
					{
						bluetoothName = newName;
						setTopBarTitle(newName);
						textViewBluetoothName.setText(newName);
						// The draft and field are cleared before focus moves to the label, so the
						// focus-loss handler that then runs stores an empty draft and the next
						// focus shows the saved name.
						temporaryName = "";
						editTextChangeName.setText("");
						textViewBluetoothName.requestFocus();
						MainActivity.hideKeyboard(ConnectedBluetoothDetail.this, editTextChangeName);
					}
				}
			}
		});
		textViewBluetoothName = (TextView)findViewById(R.id.textViewConnectedBluetoothName);
		textViewBluetoothMacAddress = (TextView)findViewById(R.id.textViewConnectedBluetoothMacAddress);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Registered whether or not Bluetooth is on, which lets onDestroy unregister it in every
		// case where onCreate got this far.
		registerReceiver(bluetoothDevicesReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// With Bluetooth off, the name, address and grid stay empty and no discovery is started
		// until a pull-to-refresh. Without Bluetooth hardware there is no adapter at all.
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
		{
			getConnectedBluetoothInfo();
		}

		setLeftMenu();
		if(MainActivity.showAds) setBannerAds();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer; only a second press leaves, and then the main screen
		// is asked for a full-screen ad if its static instance still exists.
		if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer))
		{
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		}
		else
		{
			super.onBackPressed();
			if(MainActivity.mainActivity != null) MainActivity.mainActivity.showFullScreenAd();
		}
	}

	private void setTopBarTitle(String title)
	{
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTopBarTitle);
		// A null or blank title leaves the previous title in place.
		if(title != null && title.trim().length() > 0)
		{
			textViewTitle.setText(title);
		}
	}

	private void setBannerAds()
	{
		adBannerLayout = (LinearLayout)findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);
		whichBannerAd = false;
		adView = new AdView(this);
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
		// The total runs BANNER_CHANGE_DELAY seconds; onTick is empty, so only onFinish matters.
		// onFinish restarts the timer, so show and hide keep alternating until onDestroy cancels
		// it.
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000)
		{
			public void onTick(long millisUntilFinished) {}
			public void onFinish()
			{
				if(whichBannerAd)
				{
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(new AdRequest.Builder().build());
				}
				else
				{
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}
				whichBannerAd = (!whichBannerAd);
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}

	private void setLeftMenu()
	{
		drawerLayoutMain = (DrawerLayout)findViewById(R.id.drawerLayout);
		menuListAdapter = new ArrayAdapterMenuItem(this, MainActivity.getLeftMenuArrayList(this));
		listViewNavigationDrawer = (ListView)findViewById(R.id.navigation_drawer);
		// The drawer list is wired only if the layout contains it.
		if(listViewNavigationDrawer != null)
		{
			listViewNavigationDrawer.setAdapter(menuListAdapter);
			listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					onLeftMenuItemClick(position);
				}
			});
		}
	}

	private void onLeftMenuItemClick(int position)
	{
		// The drawer always closes; a null intent means the position leads nowhere and the screen
		// stays. Otherwise the static ConnectedNetworks instance and this screen are both finished
		// so the new screen replaces them.
		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		Intent intent = MainActivity.getIntentByPosition(this, position);
		if(intent != null)
		{
			if(ConnectedNetworks.connectedNetworks != null) ConnectedNetworks.connectedNetworks.finish();
			startActivity(intent);
			this.finish();
		}
	}

	/**
	 * Takes a View so it can act as a click handler; that view is used to hide the keyboard before
	 * toggling the drawer.
	 */
	public void showHideDrawer(View v)
	{
		// Hide keyboard if it is showing
		MainActivity.hideKeyboard(this, v);
		if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		else drawerLayoutMain.openDrawer(listViewNavigationDrawer);
	}

	private PullToRefreshBase.OnRefreshListener<ScrollView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>()
	{
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
		{
			getConnectedBluetoothInfo();
		}
	};

	/**
	 * Reads the adapter name and address, shows them, resets the grid to 10 placeholder cells,
	 * then starts a new discovery whose results arrive later in bluetoothDevicesReceiver.
	 */
	private void getConnectedBluetoothInfo()
	{
		if(bluetoothAdapter != null)
		{
			bluetoothName = bluetoothAdapter.getName();
			String bluetoothMacAddress = bluetoothAdapter.getAddress();

			Log.i(TAG+" Connected Bluetooth", "Name: " + bluetoothName);
			Log.i(TAG+" Connected Bluetooth", "Address: " + bluetoothMacAddress);

			setTopBarTitle(bluetoothName);
			textViewBluetoothName.setText(bluetoothName);
			textViewBluetoothMacAddress.setText(bluetoothMacAddress);

			// Resetting the grid also zeroes devicesAdded, so the new scan fills cells from index
			// 0.
			divideTableInCells(10);

			// A running discovery is cancelled first so each refresh begins a fresh scan.
			if(bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
			bluetoothAdapter.startDiscovery();
		}
		// Found devices keep arriving through bluetoothDevicesReceiver, so the pull ends here.
		scrollViewBluetoothDevices.onRefreshComplete();
	}

	/**
	 * Clears the table and builds enough rows for noOfCells, rounded up to whole rows. Example:
	 * screenWidth 720 with 3 columns gives cells 240 wide by 360 tall; screenHeight 1280 gives
	 * margin 12, clamped to 5.
	 */
	private void divideTableInCells(int noOfCells)
	{
		tableLayoutBluetoothDevices.removeAllViews();
		devicesAdded = 0;

		int cellWidth = (int)((float)(MainActivity.screenWidth)/cellsInARow);
		int cellHeight = (int)(1.5f * cellWidth);
		int margin = (MainActivity.screenHeight)/100;
		if(margin < 1) margin = 1;
		else if(margin > 5) margin = 5;

		// With 10 cells and 3 columns, 10 % 3 = 1 so 2 are added, making 12 cells in 4 rows; with
		// 4 columns, 2 are added, making 12 in 3 rows.
		int oddCells = (noOfCells % cellsInARow);
		if(oddCells != 0) noOfCells += (cellsInARow-oddCells);
		int noOfRows = (noOfCells)/cellsInARow;
		for(int r=0;r<noOfRows;r++)
		{
			TableRow tableRow = new TableRow(this);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			tableLayoutBluetoothDevices.addView(tableRow, rowParams);

			for(int c=0;c<cellsInARow;c++)
			{
				LinearLayout wifiLayout = new LinearLayout(this);
				wifiLayout.setOrientation(LinearLayout.VERTICAL);
				wifiLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				// Width 0 with weight 1/cellsInARow makes the columns share the row equally;
				// cellWidth only sets the fixed height.
				TableRow.LayoutParams wifiParams = new TableRow.LayoutParams(0, cellHeight, 1f/cellsInARow);
				// Column index 1 gets only a top margin, while the other columns get margins on
				// all sides except the bottom.
				if(c != 1)
					wifiParams.setMargins(margin, margin, margin, 0);
				else
					wifiParams.setMargins(0, margin, 0, 0);
				tableRow.addView(wifiLayout, wifiParams);
			}
		}
	}

	/**
	 * Maps a flat index to row index / cellsInARow and cell index % cellsInARow; for example,
	 * index 7 with 3 columns is row 2, cell 1. At most one row is appended, sized like those from
	 * divideTableInCells, so the index may be at most one row past the end, which holds while
	 * callers pass devicesAdded in order.
	 */
	private LinearLayout getCellAtIndex(int index) throws ArrayIndexOutOfBoundsException
	{
		int rowNo = index / cellsInARow;
		int cellNo = index % cellsInARow;

		int rowCount = tableLayoutBluetoothDevices.getChildCount();
		if(rowNo >= rowCount)
		{
			int cellWidth = (int)((float)(MainActivity.screenWidth)/cellsInARow);
			int cellHeight = (int)(1.5f * cellWidth);
			int margin = (MainActivity.screenHeight)/100;
			if(margin < 1) margin = 1;
			else if(margin > 5) margin = 5;

			TableRow tableRow = new TableRow(this);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			tableLayoutBluetoothDevices.addView(tableRow, rowParams);
			for(int c=0;c<cellsInARow;c++)
			{
				LinearLayout wifiLayout = new LinearLayout(this);
				wifiLayout.setOrientation(LinearLayout.VERTICAL);
				wifiLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				TableRow.LayoutParams wifiParams = new TableRow.LayoutParams(0, cellHeight, 1f/cellsInARow);
				if(c != 1)
					wifiParams.setMargins(margin, margin, margin, 0);
				else
					wifiParams.setMargins(0, margin, 0, 0);
				tableRow.addView(wifiLayout, wifiParams);
			}
			// Row count now includes the row just added
			rowCount = tableLayoutBluetoothDevices.getChildCount();
		}

		// If the row is still missing, or the row has too few cells, an
		// ArrayIndexOutOfBoundsException is thrown instead of returning a cell.
		if(rowCount > rowNo)
		{
			TableRow row = (TableRow)tableLayoutBluetoothDevices.getChildAt(rowNo);
			int cellCount = row.getChildCount();
			if(cellCount > cellNo)
			{
				return (LinearLayout)row.getChildAt(cellNo);
			}
			else
			{
				throw new ArrayIndexOutOfBoundsException("cell index "+cellNo+" is greater then cell count "+cellCount);
			}
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException("row index "+rowNo+" is greater then row count "+rowCount);
		}
	}

	/**
	 * Walks every descendant recursively and reports a match when any non-container TextView's
	 * text equals deviceMac exactly, so the address text written by addBluetoothDevice acts as the
	 * duplicate key.
	 */
	private boolean isDeviceAlreadyAdded(ViewGroup viewGroup, String deviceMac)
	{
		boolean isAdded = false;
		int count = viewGroup.getChildCount();
		for(int i=0;i<count;i++)
		{
			View view = viewGroup.getChildAt(i);
			if(view instanceof ViewGroup)
			{
				if(isDeviceAlreadyAdded((ViewGroup)view, deviceMac)) isAdded = true;
			}
			else if(view instanceof TextView)
			{
				TextView textView = (TextView)view;
				String text = textView.getText().toString();
				if(text.equals(deviceMac)) isAdded = true;
			}
		}
		return isAdded;
	}

	/**
	 * Index of the next free cell; divideTableInCells resets it to 0.
	 */
	private int devicesAdded;
	private void addBluetoothDevice(BluetoothDevice device)
	{
		// The counter is advanced only after a cell is obtained, so a thrown lookup leaves it
		// unchanged.
		LinearLayout deviceLayout = getCellAtIndex(devicesAdded);
		devicesAdded++;

		// Picks one of three backgrounds at random; default shares the case 0 background.
		int deviceBackground = new Random().nextInt(3);
		String deviceName = device.getName();
		String deviceMac = device.getAddress();
		Log.i(TAG, "addBluetoothDevice :: deviceName:"+deviceName+" deviceMac:"+deviceMac);

		switch (deviceBackground)
		{
			case 0:
			default:
				deviceLayout.setBackgroundResource(R.drawable.box_background_1);
				break;
			case 1:
				deviceLayout.setBackgroundResource(R.drawable.box_background_2);
				break;
			case 2:
				deviceLayout.setBackgroundResource(R.drawable.box_background_3);
				break;
		}

		// The details icon is aligned right and added invisible, so it takes up space without
		// being shown.
		RelativeLayout relativeLayoutDetails = new RelativeLayout(this);
		TableLayout.LayoutParams relativeParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutDetails.setLayoutParams(relativeParams);
		deviceLayout.addView(relativeLayoutDetails);

		ImageView imageViewDetails = new ImageView(this);
		RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		detailsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageViewDetails.setLayoutParams(detailsParams);
		imageViewDetails.setImageResource(R.drawable.icon_details);
		imageViewDetails.setVisibility(View.INVISIBLE);
		relativeLayoutDetails.addView(imageViewDetails);

		ImageView imageViewDevice = new ImageView(this);
		TableRow.LayoutParams imageViewParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageViewParams.setMargins(0,0,0,getDimen(R.dimen.margin_medium));
		imageViewDevice.setLayoutParams(imageViewParams);
		imageViewDevice.setImageResource(R.drawable.yellow_android);
		deviceLayout.addView(imageViewDevice);

		TextView textViewName = new TextView(this);
		TableRow.LayoutParams nameParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		textViewName.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));
		textViewName.setLayoutParams(nameParams);
		textViewName.setGravity(Gravity.CENTER);
		textViewName.setText(deviceName);
		deviceLayout.addView(textViewName);

		TextView textViewMac = new TextView(this);
		TableRow.LayoutParams macParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		textViewMac.setPadding(0, getDimen(R.dimen.padding_small), 0, getDimen(R.dimen.padding_small));
		textViewMac.setLayoutParams(macParams);
		textViewMac.setGravity(Gravity.CENTER);
		// This text must stay the raw getAddress value, because isDeviceAlreadyAdded compares
		// against it to skip repeats.
		textViewMac.setText(deviceMac);
		deviceLayout.addView(textViewMac);
	}

	private int getDimen(int dimenId)
	{
		// getDimension returns pixels as a float, which the cast truncates.
		return (int)getResources().getDimension(dimenId);
	}

	private BroadcastReceiver bluetoothDevicesReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// When Bluetooth device found
			if(BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// The found device comes from the broadcast's EXTRA_DEVICE extra; its address
				// decides whether a new cell is filled.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.i(TAG, "Device Found :: Name: "+device.getName()+" Address: "+device.getAddress());
				if(!isDeviceAlreadyAdded(tableLayoutBluetoothDevices, device.getAddress()))
				{
					addBluetoothDevice(device);
				}
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		// The receiver is registered in onCreate; the catch covers the IllegalArgumentException
		// that Android throws for a receiver that is not registered.
		super.onDestroy();
		try {unregisterReceiver(bluetoothDevicesReceiver);}
		catch(IllegalArgumentException e)	{e.printStackTrace();}

		// Cancelling stops the self-restarting onFinish cycle; the null checks cover runs where
		// ads were never set up.
		if(adBannerTimer != null)
		{
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
		if(adView != null)
		{
			adView.destroy();
			adView = null;
		}
	}
}
