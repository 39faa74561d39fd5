/*
 * Shows the stored details of one Wi-Fi network, chosen by the BSSID passed in the launch intent,
 * and lets the user rename it. onCreate binds the views, the drawer menu and the optional banner
 * ad, then reads the network record from the database and fills the text views. If the record has
 * an ISP position, it also drops a marker on the map and moves the camera there. The rename field
 * and the save button share wifiName and temporaryName, and a successful save writes the new name
 * back to the database.
 */
package com.syranex.wispy.detailedview;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syranex.wispy.MainActivity;
import com.syranex.wispy.R;
import com.syranex.wispy.WifiConnections;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;
import com.syranex.wispy.data.Wifi;
import com.syranex.wispy.database.Database;

public class OfflineWifiDetail extends Activity {
	private final String TAG = "OfflineWifiDetail";
	
	/**
	 * getStringExtra returns null when this key is absent, and that null then becomes wifiBssid
	 * and is used for the lookup and the rename checks.
	 */
	public static final String EXTRAS_WIFI_BSSID = "extras_wifi_bssid";
	
	private String wifiBssid;
	private String wifiName;
	/**
	 * Keeps what the user typed while the rename field is unfocused, because the focus listener
	 * empties the field on focus loss and refills it on focus gain.
	 */
	private String temporaryName;
	
	private GoogleMap googleMap;

	private TextView textViewWifiName;
	private TextView textViewWifiIpAddress;
	private TextView textViewWifiSpeed;
	private TextView textViewWifiMacAddress;
	private TextView textViewRouterExternalIp;
	private TextView textViewRouterBssid;
	private TextView textViewIspName;
	private TextView textViewIspLocation;
	private Button buttonSaveName;
	private EditText editTextChangeName;
	
	private LinearLayout linearLayoutMapContainer;
	
	private Database database;

	private DrawerLayout drawerLayoutMain;
	private ListView listViewNavigationDrawer;
	private ArrayAdapterMenuItem menuListAdapter;

	private LinearLayout adBannerLayout;
	private AdView adView;
	private CountDownTimer adBannerTimer;
	/**
	 * Decides what the next timer finish does: true shows the banner and reloads it, false hides
	 * it. It starts false, so the first finish hides the banner loaded in setBannerAds.
	 */
	private boolean whichBannerAd;

	/**
	 * Empty strings rather than null, so the length() and equals() calls in the listeners work
	 * even when no record was loaded.
	 */
	public OfflineWifiDetail(){
		wifiBssid = "";
		wifiName = "";
		temporaryName = "";
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_connected_wifi_detail);

		//Facebook
		try { AppEventsLogger.newLogger(this).logEvent(getClass().getName()); }
		catch (Exception e) { e.printStackTrace(); }
		//-------
		
		linearLayoutMapContainer = (LinearLayout) findViewById(R.id.linearLayoutIspLocationMap);
		// If the fragment is missing or getMap returns null, the exception is caught and googleMap
		// can stay null. getWifiFromDatabase checks for that before using the map.
		try{
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.fragmentIspLocationMap)).getMap();
			googleMap.setMyLocationEnabled(true);
		} catch (Exception e) { e.printStackTrace();	}
		
		editTextChangeName = (EditText) findViewById(R.id.editTextConnectedWifiChangeName);
		// Example: wifiName is "Home" and the field is empty. Gaining focus shows "Home". The user
		// types "Home2" and focus leaves, so temporaryName becomes "Home2" and the field is
		// cleared. Focusing again restores "Home2".
		editTextChangeName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					//There is no text on edittext
					if(editTextChangeName.getText().toString().length() < 1){
						editTextChangeName.setText(temporaryName.length() > 0 ? temporaryName : wifiName);
					}
				}
				else{
					//Save temporary edittext text
					temporaryName = editTextChangeName.getText().toString();
					editTextChangeName.setText("");
				}
			}
		});
		
		buttonSaveName = (Button) findViewById(R.id.buttonConnectedWifiSaveName);
		buttonSaveName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed, so one made only of spaces counts as empty. A name equal to
				// the current one does nothing. A BSSID that is not in the database also does
				// nothing, with no message.
				String newName = editTextChangeName.getText().toString().trim();
				if(newName.length() < 1){
					Toast.makeText(OfflineWifiDetail.this, getString(R.string.enter_a_name_first), Toast.LENGTH_SHORT).show();
					editTextChangeName.requestFocus();
				}
				else if(!newName.equals(wifiName)){
					if(database.isWifiAvailable(wifiBssid)){
						// A false result keeps the old name everywhere and asks the user for
						// another name.
						if(database.updateWifiName(wifiBssid, newName)){
							wifiName = newName;
							setTopBarTitle(newName);
							textViewWifiName.setText(newName);
							// Clearing the draft makes the next focus gain show the newly saved
							// wifiName.
							temporaryName = "";
							editTextChangeName.setText("");
							
							MainActivity.hideKeyboard(OfflineWifiDetail.this, editTextChangeName);
							textViewWifiName.requestFocus();
						}
						else{
							Toast.makeText(OfflineWifiDetail.this, getString(R.string.try_some_other_name), Toast.LENGTH_SHORT).show();
							editTextChangeName.requestFocus();
						}
					}
				}
			}
		});
		
		// The listeners above only read this view when an event fires, after onCreate has assigned
		// it.
		textViewWifiName = (TextView) findViewById(R.id.textViewConnectedWifiName);
		
		textViewWifiIpAddress = (TextView) findViewById(R.id.textViewConnectedWifiIpAddress);
		textViewWifiSpeed = (TextView) findViewById(R.id.textViewConnectedWifiSpeed);
		
		textViewWifiMacAddress = (TextView) findViewById(R.id.textViewConnectedWifiMacAddress);
		textViewRouterExternalIp = (TextView) findViewById(R.id.textViewConnectedWifiRouterExternalIp);
		textViewRouterBssid = (TextView) findViewById(R.id.textViewConnectedWifiRouterBssid);
		
		textViewIspName = (TextView) findViewById(R.id.textViewConnectedWifiIspName);
		textViewIspLocation = (TextView) findViewById(R.id.textViewConnectedWifiIspLocation);
		
		database = MainActivity.getDatabase(this);

		setLeftMenu();
		
		if(MainActivity.showAds) setBannerAds();

		// Must be set before getWifiFromDatabase, which looks the record up by this value.
		wifiBssid = getIntent().getStringExtra(EXTRAS_WIFI_BSSID);
		getWifiFromDatabase();
	}
	
	/**
	 * A null or blank title leaves whatever title is already shown.
	 */
	private void setTopBarTitle(String title){
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTopBarTitle);
		if(title != null && title.trim().length() > 0){
			textViewTitle.setText(title);
		}
	}
	
	/**
	 * The banner is built in code and added to the layout's ad container, whose visibility comes
	 * from MainActivity.adVisibility.
	 */
	private void setBannerAds(){
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);
		
		whichBannerAd = false;
    	adView = new AdView(this);
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setVisibility(View.VISIBLE);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.admob_banner_id));
        adBannerLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
		
		//Ad Control: alternately show and hide the banner
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {
			public void onTick(long millisUntilFinished) { }

			public void onFinish() {
				if(whichBannerAd){
					Log.i(TAG, "Loading AdMob Banner Ad");
					
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(new AdRequest.Builder().build());
				}
				else{
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}
				whichBannerAd = whichBannerAd ? false : true;
				
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
		//--------------------
	}

	/**
	 * If the drawer list is not in the layout, no adapter or click handler is attached.
	 */
	private void setLeftMenu(){
		//Left Menu -----------------------------
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);
		menuListAdapter = new ArrayAdapterMenuItem(this, MainActivity.getLeftMenuArrayList(this));
		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
		if (listViewNavigationDrawer != null) {
			listViewNavigationDrawer.setAdapter(menuListAdapter);
			listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					onLeftMenuItemClick(position);
				}
			});
		}
		//----------------------------------
	}

	/**
	 * Position 2 with a WifiConnections instance still open just finishes this screen to return to
	 * it. Any other position opens its intent after finishing that instance, and a null intent
	 * only closes the drawer.
	 */
	private void onLeftMenuItemClick(int position){
		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);

		if(position == 2 && WifiConnections.wifiConnections != null){
			//Wifi Connections already open
			finish();
		}
		else{
			Intent intent = MainActivity.getIntentByPosition(this, position);
			if(intent != null){
				if(WifiConnections.wifiConnections != null) WifiConnections.wifiConnections.finish();
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Hides the keyboard for v first, then toggles the drawer open or closed.
	 */
	public void showHideDrawer(View v){
		MainActivity.hideKeyboard(this, v);
		
		if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)){
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		}
		else{
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}

	/**
	 * If the database is null, closed, or throws on the lookup, wifi stays null. The views then
	 * keep their layout defaults and wifiName stays empty.
	 */
	private void getWifiFromDatabase(){
		Wifi wifi = null;
		if(database != null && database.isOpen()){
			try{
				wifi = database.getWifi(wifiBssid);
			}catch(Exception e){
				e.printStackTrace();
			}
		} 
		
		if(wifi != null){
			wifiName = wifi.getWifiName();
			setTopBarTitle(wifiName);
			textViewWifiName.setText(wifiName);
			
			textViewWifiIpAddress.setText(wifi.getWifiIp());
			textViewWifiSpeed.setText(wifi.getWifiSpeed());
			
			textViewWifiMacAddress.setText(wifi.getWifiMac());
			// Shows the BSSID from the intent rather than a value from the record.
			textViewRouterBssid.setText(wifiBssid);
			textViewRouterExternalIp.setText(wifi.getRouterExternalIp());
			
			textViewIspName.setText(wifi.getIspName());
			textViewIspLocation.setText(wifi.getIspLocation());
			
			double latitude = wifi.getIspLatitude();
	        double longitude = wifi.getIspLongitude();
	        // A coordinate of exactly 0 is taken as "no ISP position". A real point on the equator
	        // or prime meridian is also skipped, as is any point when the map could not be set up,
	        // and the map container then keeps its layout visibility.
	        if(googleMap != null && latitude != 0.00 && longitude != 0.00){
		        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title("ISP Location");
		        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
		        googleMap.addMarker(markerOptions);
		        
		        linearLayoutMapContainer.setVisibility(LinearLayout.VISIBLE);
		
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(latitude, longitude)).zoom(8).build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}

	/**
	 * Back first closes an open drawer. Only when the drawer is closed does it leave the screen
	 * and then ask the main activity, if one exists, to show its full-screen ad.
	 */
	@Override
	public void onBackPressed() {
		if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)){
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		}
		else{
			super.onBackPressed();
			if(MainActivity.mainActivity != null)
				MainActivity.mainActivity.showFullScreenAd();
		}
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling stops onFinish from restarting the cycle and touching the banner after it is
		// destroyed below.
		if(adBannerTimer != null){
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
		if(adView != null){
			adView.destroy();
			adView = null;
		}
	}
}
