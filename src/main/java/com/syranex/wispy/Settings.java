/*
 * Shows a settings screen whose only setting is a push-notification on/off image. The setting is
 * stored as the "push_notification" boolean in default shared preferences, which defaults to true,
 * and is mirrored in the static pushNotificationButtonIsOn. onCreate builds the top bar and the
 * left navigation drawer fed by MainActivity's menu list. When MainActivity.showAds is set, it
 * also adds an AdMob banner that a self-restarting CountDownTimer alternately hides and reloads.
 * Back first closes the drawer, then needs a second press within three seconds to leave, and
 * onDestroy stops the timer and destroys the banner.
 */
package com.syranex.wispy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;

public class Settings extends Activity {

	public static final String TAG = "Settings";
	/**
	 * Static so other classes can read the latest toggle state without this activity; onCreate and
	 * changeImage both set it to match the stored preference.
	 */
	public static boolean pushNotificationButtonIsOn;
	private ImageView onOffPushNotification;
	private SharedPreferences sharedPreferences;
	// Left menu
	private ListView listViewNavigationDrawer;
	private DrawerLayout drawerLayoutMain;
	private ArrayAdapterMenuItem menuListAdapter;
	/**
	 * Set by the first back press and cleared 3000 ms later; a second press while it is still true
	 * exits.
	 */
	private boolean isBackedBefore = false;
	// AdMob
	private LinearLayout adBannerLayout;
	private CountDownTimer adBannerTimer;
	/**
	 * Chooses the next timer phase: false means the next finish hides the ad, true means it shows
	 * and reloads it.
	 */
	private boolean whichBannerAd;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_setting);
		//-----AppEventsLogger------------------------------------
		try {
			AppEventsLogger.newLogger(this).logEvent(this.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must be assigned before the toggle is read below and before any tap can reach
		// changeImage.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setTopBarTitle(getString(R.string.settings));
		// Sets drawerLayoutMain, which showHideDrawer and onBackPressed use without a null check.
		setLeftMenu();
		if (MainActivity.showAds)
			setBannerAds();
		// Making Push Notification Button
		onOffPushNotification = (ImageView)findViewById(R.id.push_notification_button);
		// A missing key counts as on, the same default that changeImage and the broadcast receiver
		// use.
		pushNotificationButtonIsOn = sharedPreferences.getBoolean("push_notification", true);
		if (pushNotificationButtonIsOn) 
			onOffPushNotification.setImageResource(R.drawable.on_button);
		else 
			onOffPushNotification.setImageResource(R.drawable.off_button);
		onOffPushNotification.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeImage();
			}
		});
	}
	// changes the on off push notification image
	public void changeImage() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Decides from the stored value rather than the static field or the image, so each tap
		// flips the preference: a stored true writes false and shows off_button, and the next tap
		// writes true back.
		if(sharedPreferences.getBoolean("push_notification", true)) {
			pushNotificationButtonIsOn = false;
			editor.putBoolean("push_notification" ,false);
			onOffPushNotification.setImageResource(R.drawable.off_button); 
		}
		else {
			pushNotificationButtonIsOn = true;
			editor.putBoolean("push_notification" ,true);
			onOffPushNotification.setImageResource(R.drawable.on_button);		
		}	
		// commit writes synchronously, so the new value is saved before the method returns.
		editor.commit(); 
	}
	// adds the AdMob banner and alternately hides and reloads it on a timer
	private void setBannerAds() {
		adBannerLayout = (LinearLayout)findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);
		// The first onFinish hides the banner loaded just below, the next one shows it and reloads
		// it, and so on.
		whichBannerAd = false;
		//------Making AdMob Banner---------
		adView = new AdView(this);
		adView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// BANNER_CHANGE_DELAY is taken as seconds: with 30, each phase lasts 30000 ms; the 5000 ms
		// tick interval has no effect because onTick is empty.
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {	
				if(whichBannerAd)
				{
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.setVisibility(View.VISIBLE);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				}			
				else {
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}
				whichBannerAd = !whichBannerAd;
				// Restarting from onFinish makes the cycle endless until onDestroy cancels the
				// timer.
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}
	
	public void showHideDrawer( View view){
		// Hides the keyboard before toggling, so the drawer is not opened over an open keyboard.
		MainActivity.hideKeyboard(this, view);
		if( drawerLayoutMain.isDrawerOpen( listViewNavigationDrawer ) )
			drawerLayoutMain.closeDrawer( listViewNavigationDrawer );
		else
			drawerLayoutMain.openDrawer( listViewNavigationDrawer );
	}
	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout)findViewById( R.id.drawerLayout );
		menuListAdapter = new ArrayAdapterMenuItem( this , MainActivity.getLeftMenuArrayList(this) );
		listViewNavigationDrawer = (ListView)findViewById( R.id.navigation_drawer );
		// When the layout has no navigation_drawer list, the adapter and click listener are
		// skipped.
		if( listViewNavigationDrawer != null ) {
			listViewNavigationDrawer.setAdapter( menuListAdapter );
			listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onLeftMenuItemClick( position );
				}
			});
		}
	}
	private void onLeftMenuItemClick(int position) {
		drawerLayoutMain.closeDrawer( listViewNavigationDrawer );
		// A null intent means the position opens nothing, so the drawer closes and this screen
		// stays; otherwise this activity finishes so the new screen replaces it.
		Intent intent = MainActivity.getIntentByPosition(this, position);
		if( intent != null ) {
			startActivity(intent);
			finish();
		}
	}
	private void setTopBarTitle(String title) {
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTopBarTitle);
		// A null or blank title keeps whatever text the layout already has.
		if( title != null && title.trim().length() > 0 )
			textViewTitle.setText(title);
	}
	@Override
	public void onBackPressed() { 
		if( drawerLayoutMain.isDrawerOpen( listViewNavigationDrawer ) )
			drawerLayoutMain.closeDrawer( listViewNavigationDrawer );
		else if(isBackedBefore == false) {
			// The back and exit words are wrapped in grey font tags and passed into the format
			// string, and Html.fromHtml turns the result into styled text for the toast.
			String back = "<font color='#B8B8B8'>"+getString(R.string.back)+"</font>";
			String exit = "<font color='#B8B8B8'>"+getString(R.string.exit)+"</font>";
			String fullString = getString(R.string.press_back_again_to_exit, back, exit);
			Toast.makeText(this, Html.fromHtml(fullString), Toast.LENGTH_SHORT).show();
			isBackedBefore = true;
			final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					isBackedBefore = false;
				}
			};
			handler.postDelayed(runnable, 3000);
		} else {
			// Flags MainActivity before finishing; what killApp triggers is handled there.
			MainActivity.killApp = true;
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both fields stay null when ads were off, hence the checks; cancelling first keeps the
		// restarting timer from using adView after it is destroyed.
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}
}
