/*
 * Shows the phone number, network operator name and network country code reported by the telephony
 * service, under a fixed cellular network title. onCreate finds the three text views, sets up the
 * navigation drawer and the optional banner, and only then reads the telephony values, because
 * that step writes into those views. Drawer navigation finishes both this screen and a live
 * connected networks screen. onDestroy stops the banner timer and releases the banner.
 */
package com.syranex.wispy.detailedview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syranex.wispy.ConnectedNetworks;
import com.syranex.wispy.MainActivity;
import com.syranex.wispy.R;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;

public class ConnectedMobileNetworkDetail extends Activity 
{
	private final String TAG="ConnectedMobileNetworkDetail";
	
	private TextView textViewMobileNumber, textViewMobileOperator, textViewMobileCountry;
	
	private DrawerLayout drawerLayoutMain;
	private ListView listViewNavigationDrawer;
	private ArrayAdapterMenuItem menuListAdapter;
	
	private AdView adView;
	private CountDownTimer adBannerTimer;
	/**
	 * Same alternating flag as elsewhere: false hides the banner on the next timer finish, true
	 * reloads it.
	 */
	private boolean whichBannerAd;
	private LinearLayout adBannerLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_connected_mobile_network_detail);
		
		try
		{
			AppEventsLogger.newLogger(this).logEvent(getClass().getName());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// A null or blank title would leave the layout's own title in place.
		setTopBarTitle(getString(R.string.cellular_network));
		
		textViewMobileNumber=(TextView) findViewById(R.id.textViewConnectedMobileSimNumber);
		textViewMobileOperator=(TextView) findViewById(R.id.textViewConnectedMobileOperator);
		textViewMobileCountry=(TextView) findViewById(R.id.textViewConnectedMobileCountry);

		setLeftMenu();
		
		//ADS
		if(MainActivity.showAds)
			setBannerAds();
		
		// Runs last because it writes into the text views found above.
		getConnectedMobileConnectionInfo();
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

		// Self-restarting countdown of BANNER_CHANGE_DELAY seconds; each finish flips between
		// hiding the banner and reloading it, until onDestroy cancels the timer.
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

		// No position simply returns to a previous screen here; every non-null intent opens a new
		// screen, and a null one only closes the drawer.
		Intent intent=MainActivity.getIntentByPosition(this, position);

		if(intent!=null)
		{
			// Finishing the connected networks screen as well keeps it off the back stack behind
			// the new screen.
			if(ConnectedNetworks.connectedNetworks!=null)
				ConnectedNetworks.connectedNetworks.finish();

			startActivity(intent);
			finish();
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
	
	private void getConnectedMobileConnectionInfo()
	{
		// On a device without telephony, the three fields keep whatever text the layout gives
		// them.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) 
		{			
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			String mobilePhoneNumber = telephonyManager.getLine1Number();
			String mobilePhoneOperator = telephonyManager.getNetworkOperatorName();
			String mobileCountry = telephonyManager.getNetworkCountryIso();

			// The tag is extended with a suffix so these three values can be filtered apart from
			// the banner log lines.
			Log.i(TAG+"Connected Mobile Network", "number: "+mobilePhoneNumber);
			Log.i(TAG+"Connected Mobile Network", "operator: "+mobilePhoneOperator);
			Log.i(TAG+"Connected Mobile Network", "country: "+mobileCountry);
			
			textViewMobileNumber.setText(mobilePhoneNumber);
			textViewMobileOperator.setText(mobilePhoneOperator);
			textViewMobileCountry.setText(mobileCountry);			
		}
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only a later back leaves the screen and asks the main
		// screen, if alive, for a full-screen ad.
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

		// Cancelling the timer first keeps onFinish from using the banner after it is destroyed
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
