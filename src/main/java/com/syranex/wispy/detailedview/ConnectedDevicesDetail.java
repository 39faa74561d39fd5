/*
 * Shows one remembered network device, picked by index from the shared ConnectedDevices list, and
 * lets the user rename it, ping it, scan its services or delete it from history. onCreate wires
 * the views and listeners, then reads the index extra and fills the fields through updateText. The
 * rename, ping, scan and delete actions all act on the device field set there. Renaming writes to
 * the database, the title and the shared list entry; deleting removes the database row, asks a
 * live list screen to reload and closes this one. A navigation drawer and, when enabled, a
 * self-restarting banner timer complete the screen, and onDestroy stops the timer and releases the
 * banner.
 */
package com.syranex.wispy.detailedview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syranex.wispy.ConnectedDevices;
import com.syranex.wispy.MainActivity;
import com.syranex.wispy.R;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;
import com.syranex.wispy.connecteddevices.PingDevice;
import com.syranex.wispy.connecteddevices.ScanServices;
import com.syranex.wispy.data.Device;
import com.syranex.wispy.database.Database;

public class ConnectedDevicesDetail extends Activity {

	private DrawerLayout drawerLayoutMain;
	private ListView listViewNavigationDrawer;
	/**
	 * Intent extra key for the position of the device in
	 * ConnectedDevices.arrayListConnectedDevices.
	 */
	public static String EXTRAS_DEVICE_INDEX = "extras_device_index";
	private Device device;
	private EditText editTextChangeDeviceName;
	private TextView textViewDeviceIpAddress, textViewDeviceMacAddress, textViewDeviceManufacturer, textViewNetworkName, textViewNetworkGateway, textViewDeviceStatus,textViewFirstDiscovery,textViewLatestDiscovery;
	private Button buttonSaveDeviceName;
	private LinearLayout linearLayoutScanServices, linearLayoutPingDevice, linearLayoutDelete;
	private ArrayAdapterMenuItem menuListAdapter;
	private AdView adView;
	private CountDownTimer adBannerTimer;
	/**
	 * Alternates on each timer finish: false means the next finish hides the banner, true means it
	 * shows and reloads it.
	 */
	private boolean whichBannerAd;
	private LinearLayout adBannerLayout;
	private final String TAG="ConnectedDevicesDetail";
	private int deviceIndex;
	/**
	 * Holds the typed name while the field is unfocused, because losing focus clears the field; it
	 * is put back when focus returns.
	 */
	private String temporaryName="";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_connected_device_detail);
		
		try
		{
			AppEventsLogger.newLogger(this).logEvent(getClass().getName());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		editTextChangeDeviceName=(EditText) findViewById(R.id.editTextConnectedDeviceChangeName);
		// The field is blank whenever it is unfocused and refills on focus, preferring the stashed
		// text, then the device name, then empty. Example: typing Printer and tapping elsewhere
		// stores Printer and clears the field; focusing again shows Printer.
		editTextChangeDeviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus)
				{
					if(editTextChangeDeviceName.getText().toString().length()<1)
						editTextChangeDeviceName.setText(temporaryName.length()>0 ? temporaryName:(device!=null ? device.getName():""));					
				}
				else
				{
					temporaryName=editTextChangeDeviceName.getText().toString();
					editTextChangeDeviceName.setText("");
				}

			}
		});
		buttonSaveDeviceName=(Button) findViewById(R.id.buttonConnectedDeviceSaveName);
		buttonSaveDeviceName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String deviceName=editTextChangeDeviceName.getText().toString().trim();

				// Input is trimmed first, so a name of only spaces counts as empty and nothing is
				// saved.
				if(deviceName.length()<1)
				{
					Toast.makeText(ConnectedDevicesDetail.this, getString(R.string.enter_a_name_first), Toast.LENGTH_SHORT).show();
					editTextChangeDeviceName.requestFocus();
				}
				else
				{
					saveDeviceNameInDatabase(deviceName);
					setTopBarTitle(deviceName);
					
					// The device field was taken from this same list entry, so renaming the entry
					// also changes the name that ping, scan and a later refocus read.
					if(ConnectedDevices.arrayListConnectedDevices!=null && ConnectedDevices.arrayListConnectedDevices.size()>deviceIndex)
						ConnectedDevices.arrayListConnectedDevices.get(deviceIndex).setName(deviceName);
					
					//clear the edit text which got text to play with
					editTextChangeDeviceName.setText("");

					MainActivity.hideKeyboard(ConnectedDevicesDetail.this, editTextChangeDeviceName);
					// Moving focus off the field runs its focus listener after the clear, so
					// temporaryName becomes empty and the next focus shows the device's new name.
					textViewDeviceIpAddress.requestFocus();
				}
			}
		});

		
		//text views
		textViewDeviceIpAddress=(TextView) findViewById(R.id.textViewConnectedDeviceIpAddress);
		textViewDeviceMacAddress=(TextView) findViewById(R.id.textViewConnectedDeviceMacAddress);
		textViewDeviceManufacturer=(TextView) findViewById(R.id.textViewConnectedDeviceManufacturer);
		textViewNetworkName=(TextView) findViewById(R.id.textViewConnectedDeviceNetworkName);
		textViewNetworkGateway=(TextView) findViewById(R.id.textViewConnectedDeviceNetworkGateway);
		textViewDeviceStatus=(TextView) findViewById(R.id.textViewConnectedDeviceStatus);
		textViewFirstDiscovery=(TextView) findViewById(R.id.textViewConnectedDeviceFirstDiscovery);
		textViewLatestDiscovery=(TextView) findViewById(R.id.textViewConnectedDeviceLatestDiscovery);
		
		
		//marquee text views
		textViewDeviceMacAddress.setSelected(true);
		textViewDeviceManufacturer.setSelected(true);
		textViewNetworkName.setSelected(true);
		textViewNetworkGateway.setSelected(true);
		textViewFirstDiscovery.setSelected(true);
		textViewLatestDiscovery.setSelected(true);
		
		

		linearLayoutScanServices=(LinearLayout) findViewById(R.id.linearLayoutConnectedDeviceScanServices);
		linearLayoutPingDevice=(LinearLayout) findViewById(R.id.linearLayoutConnectedDevicePingDevice);
		linearLayoutDelete=(LinearLayout) findViewById(R.id.linearLayoutConnectedDeviceDelete);

		linearLayoutScanServices.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				scanServices();
			}
		});

		linearLayoutPingDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				pingDevice();				
			}
		});

		linearLayoutDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				delete();

			}
		});
		
		// A missing extra gives index 0; if the index is out of range, device stays null, the
		// fields keep their layout text, ping and scan services report it offline and delete does
		// nothing.
		deviceIndex=getIntent().getIntExtra(EXTRAS_DEVICE_INDEX, 0);

		if(ConnectedDevices.arrayListConnectedDevices!=null && ConnectedDevices.arrayListConnectedDevices.size()>deviceIndex)
		{
			device=ConnectedDevices.arrayListConnectedDevices.get(deviceIndex);
			
			if(device!=null)
				updateText(device);
		}
		
		// Must run before any back press or drawer toggle, since both use the drawer fields set
		// here.
		setLeftMenu();

		//ADS
		if(MainActivity.showAds)
			setBannerAds();
	}	
	
	private void setTopBarTitle(String deviceName)
	{
		TextView textViewTitle=(TextView) findViewById(R.id.textViewTopBarTitle);
		
		if(deviceName!=null && deviceName.trim().length()>0)
			textViewTitle.setText(deviceName);
	}
	
	
	private void setBannerAds()
	{


		adBannerLayout=(LinearLayout)findViewById(R.id.adLayout);		
		adBannerLayout.setVisibility(MainActivity.adVisibility);

		whichBannerAd=false;

		adView = new AdView(this);
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setVisibility(AdView.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());

		// Counts down BANNER_CHANGE_DELAY seconds and restarts itself from onFinish, so the banner
		// alternates between hidden and reloaded each period; with a 30 second delay it hides at
		// 30 s, reloads at 60 s and hides at 90 s. The 5000 ms tick interval has no effect because
		// onTick is empty.
		adBannerTimer=new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {

			@Override
			public void onTick(long millisUntilFinished) {
				//not being used
			}

			@Override
			public void onFinish() {


				if(whichBannerAd)
				{
					Log.i(TAG, "Loading AdMob Banner Ad");                
					adView.setVisibility(AdView.VISIBLE);
					adView.loadAd(new AdRequest.Builder().build());
				}
				else
				{
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(AdView.GONE);
				}

				whichBannerAd=whichBannerAd ? false:true;

				// Restarting from inside onFinish keeps the cycle going until onDestroy cancels
				// the timer.
				adBannerTimer.start();
			}
		};        

		adBannerTimer.start();
	}

	private void setLeftMenu()
	{

		drawerLayoutMain=(DrawerLayout)findViewById(R.id.drawerLayout);		        
		menuListAdapter = new ArrayAdapterMenuItem(this, MainActivity.getLeftMenuArrayList(this));

		listViewNavigationDrawer=(ListView)findViewById(R.id.navigation_drawer);


		// Without the list view the drawer gets no items and no click handling.
		if(listViewNavigationDrawer!=null)
		{
			listViewNavigationDrawer.setAdapter(menuListAdapter);

			listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {

					onLeftMenuItemClick(position);
				}
			});
		}

	}

	private void onLeftMenuItemClick(int position)
	{
		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);

		// Position 3, while the device list screen is still alive, just closes this screen to
		// return to that list instead of opening a new copy.
		if(position==3 && ConnectedDevices.connectedDevices!=null)
			finish();
		else
		{
			// A null intent leaves both screens open; only the drawer closes.
			Intent intent=MainActivity.getIntentByPosition(this, position);

			if(intent!=null)
			{
				// The list screen is finished too, so it is not left on the back stack behind the
				// new screen.
				if(ConnectedDevices.connectedDevices!=null)
					ConnectedDevices.connectedDevices.finish();

				startActivity(intent);
				finish();
			}
		}
	}

	public void showHideDrawer(View view)
	{
		MainActivity.hideKeyboard(this, view);

		if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer))
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		else
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
	}

	private void scanServices()
	{

		// Ping and scan both refuse a missing or offline device with the same toast.
		if(device==null || device.isOnline()==false)
			Toast.makeText(this, getString(R.string.device_is_offline), Toast.LENGTH_SHORT).show();
		else
		{
			Intent intent=new Intent(ConnectedDevicesDetail.this, ScanServices.class);
			// ScanServices is given its extras under PingDevice's key names, so both screens read
			// the same keys.
			intent.putExtra(PingDevice.EXTRAS_DEVICE_IP, device.getIp());
			intent.putExtra(PingDevice.EXTRAS_DEVICE_NAME, device.getName());
			intent.putExtra(PingDevice.EXTRAS_DEVICE_TYPE, device.getType());
			startActivity(intent);
		}
	}

	private void pingDevice()
	{

		if(device==null || device.isOnline()==false)
			Toast.makeText(this, getString(R.string.device_is_offline), Toast.LENGTH_SHORT).show();
		else
		{
			Intent intent=new Intent(ConnectedDevicesDetail.this, PingDevice.class);
			intent.putExtra(PingDevice.EXTRAS_DEVICE_IP, device.getIp());
			intent.putExtra(PingDevice.EXTRAS_DEVICE_NAME, device.getName());
			intent.putExtra(PingDevice.EXTRAS_DEVICE_TYPE, device.getType());

			startActivity(intent);
		}
	}


	private void delete()
	{
		new AlertDialog.Builder(ConnectedDevicesDetail.this)
		.setTitle(getString(R.string.app_name))
		.setMessage(getString(R.string.do_you_want_to_delete_this_device_from_history))
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//delete from database
				if(device!=null && MainActivity.getDatabase(ConnectedDevicesDetail.this).deleteDevice(device.getMac(), device.getNetwork())>0)
				{
					// Only a positive row count is treated as deleted; with zero rows or a null
					// device the dialog just closes and this screen stays.
					Toast.makeText(ConnectedDevicesDetail.this, getString(R.string.device_deleted), Toast.LENGTH_SHORT).show();		//device deleted successfully
					
					// Reloads the list screen from the database so the removed device is gone
					// there before this screen finishes.
					if(ConnectedDevices.connectedDevices!=null)
						ConnectedDevices.connectedDevices.getPreviousDevicesFromDatabase(false);
					
					finish();
				}			
			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	public void updateText(Device device)
	{
		// Concatenating with an empty string turns a null getter result into the text null instead
		// of passing null on.
		setTopBarTitle(""+device.getName());
		
		textViewDeviceIpAddress.setText(""+device.getIp());
		textViewDeviceMacAddress.setText(""+device.getMac());
		textViewDeviceManufacturer.setText(""+device.getManufacturer());
		
		String networkName=device.getNetwork();

		//if network name got inverted commas, remove them
		if(networkName.length()>0)
		{
			// Each quote is stripped on its own, so a stored name of "Home" shows as Home, and a
			// name quoted on one side only loses just that quote.
			if(networkName.charAt(0)=='"')
				networkName=networkName.substring(1);

			if(networkName.charAt(networkName.length()-1)=='"')
				networkName=networkName.substring(0, networkName.length()-1);
		}

		textViewNetworkName.setText(networkName);
		textViewNetworkGateway.setText(""+device.getGateway());

		// Status text and its left icon follow isOnline(), the same flag that ping and scan check.
		if(device.isOnline())
		{
			textViewDeviceStatus.setText(getString(R.string.device_connected));
			textViewDeviceStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_device_connected,0,0,0);
		}
		else
		{
			textViewDeviceStatus.setText(getString(R.string.device_not_connected));
			textViewDeviceStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_device_not_connected,0,0,0);
		}
		
		textViewFirstDiscovery.setText(device.getFirstDiscovery());
		textViewLatestDiscovery.setText(device.getLatestDiscovery());
	}

	/**
	 * this method is designed in a way that,
	 * if a device with a matching mac address and network name is available then it will only update name otherwise, insert a new record in database
	 */
	protected void saveDeviceNameInDatabase(String deviceName)
	{
		// Any exception is printed and swallowed; the caller goes on to update the title and the
		// list regardless. The database is closed either way.
		Database database=new Database(this);
		try
		{
			database.open();

			// Every value except the new name is taken from the device as it was loaded.
			String deviceMac=device.getMac();
			String deviceIp=device.getIp();
			String manufacturer=device.getManufacturer();
			String network=device.getNetwork();
			String deviceGateway=device.getGateway();
			String firstDiscovery=device.getFirstDiscovery();
			String latestDiscovery=device.getLatestDiscovery();

			/*
			updating an entry of a device in database only if a device with matching mac address and the network is available 
			inserting a new entry in database otherwise
			 */

			if(database.isDeviceAvailable(deviceMac, network))
			{
				Log.i(TAG, "updating device in database :: mac "+deviceMac+" and name "+deviceName);
				// The update call takes no gateway or first discovery, unlike the insert below,
				// which writes all fields.
				database.updateDevice(deviceMac, deviceName, deviceIp, manufacturer, network, latestDiscovery);
			}
			else
			{
				Log.i(TAG, "inserting device in database :: mac "+deviceMac+" and name "+deviceName);
				database.insertDevice(deviceMac, deviceName, deviceIp, manufacturer, network, deviceGateway, firstDiscovery, latestDiscovery);
			}
		}
		catch (Exception e) {
			e.printStackTrace();		
		}
		finally
		{
			// Closing is guarded by isOpen so that a failure inside open() does not lead to
			// closing a database that never opened.
			if(database.isOpen())
				database.close();
		}
	}

	@Override
	public void onBackPressed() {
		
		// Back first closes an open drawer; only a later back leaves the screen, after which a
		// full-screen ad is requested from the main screen if it is still alive.
		if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer))
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		else
		{
			super.onBackPressed();

			if(MainActivity.mainActivity!=null)
				MainActivity.mainActivity.showFullScreenAd();
		}
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the timer first stops onFinish from touching the banner after it is destroyed
		// below.
		if(adBannerTimer!=null)
		{
			adBannerTimer.cancel();
			adBannerTimer=null;
		}        

		if (adView != null)
		{
			adView.destroy();
			adView=null;
		}

	}
}
