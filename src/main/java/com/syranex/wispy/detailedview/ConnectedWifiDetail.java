/*
 * Shows details of the Wi-Fi network the device is connected to and records them in the app
 * database, keyed by the router BSSID. onCreate wires the views, the rename field, the navigation
 * drawer and optional banner ads. Then, when a BSSID is present, getConnectedWifiInfo reads the
 * connection, inserts or reads the stored row and fills the views. It then starts getIspInfo,
 * which fetches the public IP record on a background thread. extractInfoFromResult parses that
 * record, geocodes its coordinates on the same thread and hands off to the UI thread to fill the
 * ISP views, place a map marker and store the ISP fields. wifiName and wifiBssid are shared by the
 * rename handler and these steps.
 */
package com.syranex.wispy.detailedview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import com.syranex.wispy.database.Database;

import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectedWifiDetail extends Activity 
{
	/**
	 * Log tag used by the ad timer and ISP lookup messages.
	 */
	private final String TAG = "ConnectedWifiDetail";
	
	public static final String EXTRAS_PARENT_ACTIVITY             = "parent_activity";
	
	/**
	 * Obtained from MainActivity in onCreate; its lookups and updates here are all keyed by
	 * wifiBssid.
	 */
	private Database database = null;
	
	// Left menu
	private DrawerLayout drawerLayoutMain                       = null;
	private ListView     listViewNavigationDrawer               = null;
	private ArrayAdapterMenuItem menuListAdapter                = null;
	
	// Banner Ad
	private CountDownTimer adBannerTimer = null;
	/**
	 * Decides what the next timer expiry does: true reloads and shows the banner, false hides it.
	 * It is reset to false when ads are set up, so the first expiry hides the banner loaded at
	 * start.
	 */
	private boolean whichBannerAd        = false;
	private LinearLayout adBannerLayout  = null;
	private AdView adView                = null;
	
	private LinearLayout linearLayoutMapContainer   = null;
	private EditText editTextChangeName             = null;
	private Button buttonSaveName                   = null;
	
	private TextView textViewWifiName               = null;
	private TextView textViewWifiIpAddress          = null;
	private TextView textViewWifiSpeed              = null;
	private TextView textViewWifiMacAddress         = null;
	private TextView textViewRouterExternalIp       = null;
	private TextView textViewRouterBssid            = null;
	private TextView textViewIspName                = null;
	private TextView textViewIspLocation            = null;
	
	// Google maps
	private GoogleMap googleMap                 = null;
	
	/**
	 * BSSID of the connected router, set by getConnectedWifiInfo; it is the key for the database
	 * reads and writes here, including the rename and the ISP update.
	 */
	private String wifiBssid   = "";
	/**
	 * Displayed name: the SSID without its surrounding quotes, replaced by a stored name when the
	 * database has one, and by the new name after a successful rename.
	 */
	private String wifiName = "";
	
	private WifiManager          wifiManager                    = null;
	/**
	 * Menu position of the screen that opened this one, passed as an intent extra, or 0 when the
	 * extra is absent. onLeftMenuItemClick compares it with the clicked position.
	 */
	private int                  parentActivity                 = 0;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before any findViewById below, which would otherwise return null.
		setContentView(R.layout.main_connected_wifi_detail);
 
        // A failure in event logging is printed and ignored, so the screen still opens.
        try {
			// Facebook
			AppEventsLogger.newLogger(this).logEvent(getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Set parameters before updating user interface
        linearLayoutMapContainer = (LinearLayout)findViewById(R.id.linearLayoutIspLocationMap);
        
        // Maps
        try {
	        // If the fragment lookup or getMap fails, the exception is printed and googleMap can
	        // stay null, but the rest of the screen still opens.
	        MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.fragmentIspLocationMap));
	        googleMap               = mapFragment.getMap();
	        googleMap.setMyLocationEnabled(true);
        } catch(Exception exception) { exception.printStackTrace(); }
        
        editTextChangeName = (EditText)findViewById(R.id.editTextConnectedWifiChangeName);
        // Leaving the field stores the typed text in temporaryName and clears the field. Focusing
        // it again while it is empty restores that text, or the current wifiName if nothing was
        // typed. Example: type "Office" and tap elsewhere, and the field empties; tap back, and
        // "Office" reappears.
        editTextChangeName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) 
			{
				if(hasFocus)
				{
					String tempName = editTextChangeName.getText().toString();
					if(tempName.length() < 1)
					{
						editTextChangeName.setText((temporaryName.length() > 0) ? temporaryName : wifiName);
					}
				}
				else
				{
					temporaryName       = editTextChangeName.getText().toString();
					editTextChangeName.setText("");
				}
			}
		});
        
        buttonSaveName = (Button)findViewById(R.id.buttonConnectedWifiSaveName);
        buttonSaveName.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) 
			{
				// The name is trimmed first, so an entry of only spaces counts as empty and
				// triggers the prompt. A name equal to the current one, or a BSSID with no stored
				// row, leads to no action and no message.
				String newName = editTextChangeName.getText().toString().trim();
				
				if(newName.length() < 1)
				{
					Toast.makeText(ConnectedWifiDetail.this, getString(R.string.enter_a_name_first), Toast.LENGTH_SHORT).show();
					editTextChangeName.requestFocus();
				}
				else if(!newName.equals(wifiName) && database.isWifiAvailable(wifiBssid))
				{
					// The label, title and rename state change only when the database reports that
					// the update succeeded. Otherwise the user is asked for another name and the
					// field keeps focus.
					if(database.updateWifiName(wifiBssid, newName))
					{
						wifiName = newName;
						// When Wifi name is updated, change the top bar title, so user knows which Wifi he is currently viewing
						setTopBarTitle(newName);
						
						// Set wifi name view
						textViewWifiName.setText(newName);
						
						// Clearing temporaryName stops the focus handler from restoring the name
						// just saved.
						temporaryName = "";
						editTextChangeName.setText("");
						
						MainActivity.hideKeyboard(ConnectedWifiDetail.this, editTextChangeName);
						textViewWifiName.requestFocus();
					}
					else
					{
						Toast.makeText(ConnectedWifiDetail.this, getString(R.string.try_some_other_name), Toast.LENGTH_SHORT).show();
						editTextChangeName.requestFocus();
					}
				}
			}
		});
        
        // Define variables belong to Wifi information
        textViewWifiName               = (TextView)findViewById(R.id.textViewConnectedWifiName);
        textViewWifiIpAddress          = (TextView)findViewById(R.id.textViewConnectedWifiIpAddress);
        textViewWifiSpeed              = (TextView)findViewById(R.id.textViewConnectedWifiSpeed);
        textViewWifiMacAddress         = (TextView)findViewById(R.id.textViewConnectedWifiMacAddress);
        
        // Define variables belong to Wifi router information
        textViewRouterExternalIp       = (TextView)findViewById(R.id.textViewConnectedWifiRouterExternalIp);
        textViewRouterBssid            = (TextView)findViewById(R.id.textViewConnectedWifiRouterBssid);
        textViewIspName                = (TextView)findViewById(R.id.textViewConnectedWifiIspName);
        textViewIspLocation            = (TextView)findViewById(R.id.textViewConnectedWifiIspLocation);
        
        // Used both for the BSSID check at the end of onCreate and for reading the connection
        // details.
        wifiManager                    = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
        
        // Activity identifier
        parentActivity = getIntent().getIntExtra(EXTRAS_PARENT_ACTIVITY, 0);
        
        // The database must be set before getConnectedWifiInfo runs, because that method reads and
        // inserts rows. It skips storage only if the database is null or closed.
        database = MainActivity.getDatabase(this);
        
        // Set left menu
        setLeftMenu();
        
        // Set Ads
        if(MainActivity.showAds)
        {
        	// Banner Ad
            setBannerAds();
        }
        
        // A null BSSID means no Wi-Fi connection yet (the SSID may then be a placeholder), so
        // there is nothing to show or save.
        if(wifiManager.getConnectionInfo().getBSSID() == null)
        {
        	// Activity will be destroyed as soon as it opens
        	finish();
        }
        else
        {
	        // Get connected Wifi information
	        getConnectedWifiInfo();
        }
	}//End of onCreate(..)
	
	/**
	 * Text typed in the rename field, kept while the field is unfocused; see the focus listener in
	 * onCreate.
	 */
	private String temporaryName = "";
	
	// Top bar title setter
	private void setTopBarTitle(String title)
	{
		 // A blank or null title is ignored, so the previous title stays visible.
		 TextView textViewTitle = (TextView)findViewById(R.id.textViewTopBarTitle);
		 if((title != null) && (title.trim().length() > 0))
			 textViewTitle.setText(title);
	}
	
	// Add banner AD
	private void setBannerAds()
	{
		// The container's visibility comes from MainActivity. The AdView inside it is created
		// here, loaded once, and then driven by the timer.
		adBannerLayout   = (LinearLayout)findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);
		
		whichBannerAd = false;
		adView       = new AdView(this);
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        // Alternate between reloading and hiding the banner every 15 seconds
        adBannerTimer =  new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) 
        {
			// Only the end of each countdown matters; the 5-second ticks do nothing.
			@Override
			public void onTick(long millisUntilFinished) { }
			
			@Override
			public void onFinish() 
			{
				if(whichBannerAd)
				{
					Log.i(TAG, "Loading AdMob Banner Ad");
			        adView.setVisibility(View.VISIBLE);
			        AdRequest adRequest = new AdRequest.Builder().build();
			        adView.loadAd(adRequest);
				}
				else
				{
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}
				
				// Flipping the flag and restarting in onFinish makes the timer run indefinitely,
				// alternating between hiding and reloading, until onDestroy cancels it.
				whichBannerAd = !whichBannerAd;
				
				adBannerTimer.start();
			}
		};
		
		adBannerTimer.start();
	}
	
	// Left menu
	private void setLeftMenu()
	{
	    // Set menu array adapter
	    drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);
	    // The list entries come from MainActivity, so this drawer shows the same menu as other
	    // screens that use it.
	    menuListAdapter = new ArrayAdapterMenuItem(this, MainActivity.getLeftMenuArrayList(this));
	    listViewNavigationDrawer = (ListView)findViewById(R.id.navigation_drawer);
	    
	    // The click listener is attached only when the layout contains the drawer list.
	    if(listViewNavigationDrawer != null)
	    {
	        listViewNavigationDrawer.setAdapter(menuListAdapter);
	        listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					onLeftMenuItemClick(position);
				}
			});
	    }
	}// End of setLeftMenu() method
	
	// Left menu item click
	private void onLeftMenuItemClick(int position)
	{
		// Close the menu
		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		
		// When the clicked entry is the Wi-Fi connections screen that opened this one, and that
		// screen still exists, finishing returns to it instead of starting a second copy. Any
		// other entry with a resolvable intent starts that screen and closes this one. It also
		// closes a parent connections screen, so that screen does not stay behind.
		if((position == parentActivity) && (parentActivity == MainActivity.LEFT_MENU_WIFI_CONNECTIONS) && (WifiConnections.wifiConnections != null))
		{
			// WifiConnections is already opened, just return to it
			finish();
		}
		else
		{
			Intent intent = MainActivity.getIntentByPosition(this, position);
			if(intent != null)
			{
				if((parentActivity == MainActivity.LEFT_MENU_WIFI_CONNECTIONS) && 
					(WifiConnections.wifiConnections != null))
				{
					// close previous WifiConnections activity
					WifiConnections.wifiConnections.finish();
				}
				
				startActivity(intent);
				finish();
			}
		}
	}// End of onLeftMenuItemClick(..)
	
	// Show/hide drawer
	public void showHideDrawer(View view)
	{
		// The keyboard is hidden first so it does not cover the drawer.
		MainActivity.hideKeyboard(this, view);
		
		if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer))
		{
	        drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		}
		else
		{
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}// End of showHideDrawer(..)
	
	//#################################################
	// Connected Wifi Information
	//#################################################
	// Get connected Wifi information
	private void getConnectedWifiInfo()
	{
		// Reads the current connection once; every value below comes from this snapshot.
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		wifiName = wifiInfo.getSSID();
		
		if(wifiName == null)
		{
			// user disconnected from Wifi
			
			return;
		}
		
		// The platform reports a text SSID wrapped in double quotes. Each end is stripped
		// separately, so "\"Home\"" becomes Home.
		if(wifiName.charAt(0) == '"')
			wifiName = wifiName.substring(1);

		if(wifiName.charAt(wifiName.length() - 1) == '"')
			wifiName = wifiName.substring(0, wifiName.length() - 1);
		
		int linkSpeeData            = wifiInfo.getLinkSpeed();
		
		String linkSpeed            = linkSpeeData + " Mbps";
		String macAddress           = wifiInfo.getMacAddress();
		wifiBssid                   = wifiInfo.getBSSID();
		
		// The IPv4 address is packed with the first octet in the lowest byte. Shifting right by 0,
		// 8, 16 and 24 bits and masking each byte gives the dotted order. Example: 0x0101A8C0
		// gives 192.168.1.1.
		int ip = wifiInfo.getIpAddress();
	    String wifiIp = String.format(Locale.US, "%d.%d.%d.%d", 
	    		(ip & 0xff),
	    		(ip >> 8 & 0xff),
	    		(ip >> 16 & 0xff),
	    		(ip >> 24 & 0xff));
	    
	    Log.i("ConnectedWifiDetail CoonectedWifi", "Wifi :: Name:"+wifiName
	    		+" IP-Address:"+wifiIp
	    		+" Speed:"+linkSpeed
	    		+" Mac-Address:"+macAddress);
	    Log.i("ConnectedWifiDetail CoonectedWifi", "Router :: BSSID: "+wifiBssid);
	    
	    if(database != null && database.isOpen())
	    {
	    	// A known BSSID keeps its stored name, which may be a user rename, over the SSID. An
	    	// unknown BSSID gets a new row with empty ISP fields and zero coordinates, which the
	    	// ISP lookup fills in later.
	    	if(database.isWifiAvailable(wifiBssid))
	    	{
	    		String nameFromDatabase = "";
	    		// A failed read leaves the SSID as the name.
	    		try {
	    			nameFromDatabase = database.getWifi(wifiBssid).getWifiName();
	    		} catch (SQLException e) { e.printStackTrace(); }
	    		if((nameFromDatabase != null) && (nameFromDatabase.length() > 0))
	    			wifiName = nameFromDatabase;
	    	}
	    	else
	    	{
	    		database.insertWifi(wifiBssid, wifiName, wifiIp, linkSpeed, macAddress, "", "", "", 0, 0);
	    	}
	    }
	    
	    // Set top bar title
	    setTopBarTitle(""+wifiName);
	    
	    // Set Wifi data
	    textViewWifiName.setText(""+wifiName);
	    textViewWifiIpAddress.setText(""+wifiIp);
	    textViewWifiSpeed.setText(linkSpeed);
	    textViewWifiMacAddress.setText(""+macAddress);
	    
	    // Set Router data
	    textViewRouterBssid.setText(""+wifiBssid);
	    
	    // The ISP lookup starts last, after wifiBssid is set, because its result is stored under
	    // that key.
	    getIspInfo();
	}//End of getConnectedWifiInfo() method
	
	//#################################################
	// ISP Information
	//#################################################
	private void getIspInfo()
	{
		Log.i(TAG,"getIspInfo");
		
		// Network I/O cannot run on the UI thread, so the request runs on a plain thread that is
		// not tracked or cancelled with the activity.
		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				String link = "http://ipinfo.io/json";
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httppost = new HttpGet(link);
				
				try 
				{
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity resEntity = response.getEntity();
					String result = EntityUtils.toString(resEntity);
					
					Log.i(TAG, "result:"+result);
					
					// Only a 200 response is parsed. Any exception, including a JSON error from
					// parsing, is printed and dropped; the ISP views then stay unchanged and
					// nothing is stored.
					if(response.getStatusLine().getStatusCode() == 200)
					{
						// information is fetched
						extractInfoFromResult(result);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}//End of try-catch block
			}// End of run() method
		});
		
		thread.start();
	}//End of getIspInfo() method
	
	/**
	 * Runs on the lookup thread: it parses the response, geocodes, and posts the view and database
	 * updates to the UI thread.
	 */
	private void extractInfoFromResult(String result) throws JSONException
	{
		JSONObject jsonObject = new JSONObject(result);
		
		// getString throws when a key is missing, so a response lacking any of these seven fields
		// aborts the whole update.
		String externalIp     = jsonObject.getString("ip");
		String hostName       = jsonObject.getString("hostname");
		String city           = jsonObject.getString("city");
		String region         = jsonObject.getString("region");
		String country        = jsonObject.getString("country");
		String location       = jsonObject.getString("loc");
		String orgnization    = jsonObject.getString("org");
		
		String host = "";
		// The hostname is used unless it is empty or the literal "no hostname"; then the
		// organization is used, and if both are empty the ISP name shows blank. Example: hostname
		// "no hostname" with org "AS1234 Example Net" yields the org.
		if((hostName != null) && (hostName.length() > 0) && (!hostName.equalsIgnoreCase("no hostname")))
		{
			host = hostName;
		}
		else if((orgnization != null) && (orgnization.length() > 0))
			host = orgnization;
		final String hostNameFinal = host;
		
		Log.i(TAG, "ExternalIp:"+externalIp+ " location:"+location);
		
		// Geocoding may wait on the network, so it runs here on the lookup thread. Without a result
		// (a malformed location or no geocoding backend) the address list stays null.
		List<Address> geocoded = null;
		try {
			// loc holds "latitude,longitude", so "37.38,-122.08" splits into 37.38 and -122.08.
			// Only one address is requested.
			String[] loc = location.split(",");
			geocoded = new Geocoder(ConnectedWifiDetail.this, Locale.getDefault()).getFromLocation(Double.parseDouble(loc[0]), Double.parseDouble(loc[1]), 1);
		} catch (Exception e) { e.printStackTrace(); }
		final List<Address> addresses = geocoded;
		
		// Views, the map and the handling of the Geocoder result must run on the UI thread.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// If the location cannot be parsed, these defaults remain: an empty location
				// string and coordinates 0, 0. Both are still shown and stored below.
				String locationInString = "";
				double latitude         = 0;
				double longitude        = 0;
				
				try {
					String[] loc = location.split(",");
					latitude     = Double.parseDouble(loc[0]);
					longitude    = Double.parseDouble(loc[1]);
					
					Log.i(TAG, "latitude:"+latitude+"longitude:"+longitude);
					
					// The marker is placed before the address text is built, so the map shows even
					// when the address step fails.
					placeMarkOnMap(latitude, longitude);
					
					try {
						// At most one result was requested. Without one, addresses is null and the
						// catch below falls back to the country alone.
						if(addresses.size() > 0)
						{
							String addy1 = addresses.get(0).getAddressLine(0);
					        String addy2 = addresses.get(0).getAddressLine(1);
					        String addy3 = addresses.get(0).getAddressLine(2);
					        
					       // Each of the three address slots uses the matching geocoded line when
					       // present, or else the city, region or country from the response,
					       // joined with ", ". Example: lines "12 Main St", none and "USA", with
					       // region "CA", give "12 Main St, CA, USA".
					       if((addy1 != null) && (addy1.length() > 0))
					    	   locationInString += addy1;
					       else if((city != null) && (city.length() > 0))
					    	   locationInString += city;
					       
					       if((addy2 != null) && (addy2.length() > 0))
					       {
					    	   if(locationInString.length() > 0)
					    		   locationInString += ", ";
					    	   locationInString += addy2;
					       }
					       else if((region != null) && (region.length() > 0))
					       {
					    	   if(locationInString.length() > 0)
					    		   locationInString += ", ";
					    	   locationInString += region;
					       }
					       
					       if((addy3 != null) && (addy3.length() > 0))
					       {
					    	   if(locationInString.length() > 0)
					    		   locationInString += ", ";
					    	   locationInString += addy3;
					       }
					       else if((country != null) && (country.length() > 0))
					       {
					    	   if(locationInString.length() > 0)
					    		   locationInString += ", ";
					    	   locationInString += country;
					       }
						}
						else
						{
							// Without geocoded lines, the text is built from city, region and
							// country only, skipping any that are blank, e.g. "Austin, Texas, US".
							if((city != null) && (city.length() > 0))
								locationInString += city;
							
							if((region != null) && (region.length() > 0))
							{
								if(locationInString.length() > 0)
									locationInString += ", ";
								locationInString += region;
							}
							
							if((country != null) && (country.length() > 0))
							{
								if(locationInString.length() > 0)
									locationInString += ", ";
								locationInString += country;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						
						// Any failure in the address step replaces whatever was built with the
						// country alone.
						if(country != null)
							locationInString = country;
					}
				} catch (Exception e) { e.printStackTrace(); }
				
				// These lines run even when the location step failed, so the IP and ISP name still
				// reach the views and the database.
				textViewRouterExternalIp.setText(externalIp);
	    		textViewIspName.setText(hostNameFinal);
	    		textViewIspLocation.setText(locationInString);
	    		
	    		// Overwrites the row found or inserted in getConnectedWifiInfo with the ISP data
	    		// and coordinates.
	    		database.updateWifiIspInfo(wifiBssid, externalIp, hostNameFinal, locationInString, latitude, longitude);
			}// End of run() method
		});
	}// End of extractInfoFromResult(..)
	
	private void placeMarkOnMap(double latitude, double longitude) 
	{
		// Adds a blue marker titled with the ISP location label, then centres the camera on that
		// point.
		MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(getString(R.string.isp_location));
		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
		googleMap.addMarker(markerOptions);
		
		// The map container is made visible only once a location has been parsed.
		linearLayoutMapContainer.setVisibility(View.VISIBLE);
		 
		CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(new LatLng(latitude, longitude)).zoom(6).build();
	    googleMap.animateCamera(CameraUpdateFactory
	        .newCameraPosition(cameraPosition));
	}
	
	// If user is in left menu and presses back button,
    // Close only left menu, otherwise, close activity
	@Override
    public void onBackPressed() 
    {
    	// Back closes only the drawer when it is open. Otherwise the activity closes and a
    	// full-screen ad is requested from MainActivity, if its instance exists.
    	if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer))
        {
        	drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        }
        else
        {
        	super.onBackPressed();
        	
        	if(MainActivity.mainActivity != null)
        		MainActivity.mainActivity.showFullScreenAd();
        }
    }
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// The timer restarts itself, so it must be cancelled here or it would keep toggling the
		// destroyed AdView.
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
}// End of ConnectedWifiDetail class
