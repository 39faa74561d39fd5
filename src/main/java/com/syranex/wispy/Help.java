/*
 * Shows the app's help screen. onCreate logs an event, puts the app version in the title, builds
 * the help page as HTML in a WebView and fills the navigation drawer; when MainActivity.showAds is
 * set it also starts banner rotation and asks MainActivity to show a full-screen ad. The banner
 * timer restarts itself on each finish, so the banner alternates between shown and hidden until
 * onDestroy cancels the timer and destroys the AdView. Back first closes an open drawer; otherwise
 * two presses within 3 seconds are needed, and the second sets MainActivity.killApp before
 * leaving.
 */
package com.syranex.wispy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;

public class Help extends Activity {
	private final String TAG = "Help";
	/**
	 * True only during the 3-second window after a first back press; onBackPressed reads it to
	 * decide whether to exit.
	 */
	private boolean isBackedBefore = false;
	private WebView webView;
	private CountDownTimer adBannerTimer;
	private AdView adView;
	/**
	 * Decides what the next timer finish does: true loads and shows the banner, false hides it.
	 */
	private boolean whichBannerAd;
	private LinearLayout adBannerLayout;
	
	private DrawerLayout drawerLayoutMain;
	private ArrayAdapterMenuItem menuListAdapter;
	private ListView listViewNavigationDrawer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_help);
		
		try {
			//Facebook Logging
			AppEventsLogger.newLogger(this).logEvent(getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Stays null if the package lookup fails, and the title then gets no version suffix.
		String version = null;
		String str = "";
		
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// For versionName "1.2" the suffix is " (v1.2)", appended to the help string in the title.
		if (version != null && version.length() > 0) {
			str = " (v" + version + ")";
		}
		
		setTopBarTitle(getString(R.string.help) + str);
		setHelpWebView();
		setLeftMenu();
		
		// Both ad steps run only after the rest of the screen is set up, and are skipped entirely
		// when ads are off.
		if (MainActivity.showAds) {
			setBannerAds();
			MainActivity.mainActivity.showFullScreenAd();
		}
	}
	
	private void setBannerAds() {
		//Reference the Layout Container for the Ad
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		
		//Set the Visibility of the Layout Container
		adBannerLayout.setVisibility(MainActivity.adVisibility);
        
        // Starts false because the banner is loaded just below, so the first timer finish hides it
        // rather than loading it again.
        whichBannerAd = false;
		adView = new AdView(this);
		adView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
        	ViewGroup.LayoutParams.WRAP_CONTENT
        ));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
		
		// Total length is BANNER_CHANGE_DELAY seconds (30 would give 30000 ms); onTick does
		// nothing, so the 5000 ms tick interval has no effect.
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {
			@Override
			public void onTick(long millisUntilFinished) { }

			@Override
			public void onFinish() {
				if (whichBannerAd) {
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(new AdRequest.Builder().build());
				}else {
					adView.setVisibility(View.GONE);
					Log.i(TAG, "Hiding AdMob Banner Ad");
				}
				
				// Flips the choice, so the banner is shown for one full period and hidden for the
				// next.
				whichBannerAd = whichBannerAd ? false : true;
				// Restarting from inside onFinish makes the timer loop forever, until onDestroy
				// cancels it.
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}
	
	private void setTopBarTitle(String _str) {
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTopBarTitle);
		
		// A null or blank title leaves whatever text the layout already holds.
		if (_str != null && _str.trim().length() > 0) {
			textViewTitle.setText(_str);
		}
	}
	
	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout) this.findViewById(R.id.drawerLayout);
        menuListAdapter = new ArrayAdapterMenuItem(this, MainActivity.getLeftMenuArrayList(this));
        listViewNavigationDrawer = (ListView) this.findViewById(R.id.navigation_drawer);
        
        // When the layout has no drawer list, no adapter or click listener is attached, so drawer
        // picks never reach onLeftMenuItemClick.
        if (listViewNavigationDrawer != null) {
        	listViewNavigationDrawer.setAdapter(menuListAdapter);
            listViewNavigationDrawer.setOnItemClickListener(new ListView.OnItemClickListener() {
            	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    onLeftMenuItemClick(position);
                }
            });
        }
	}
	
	private void onLeftMenuItemClick(int position) {
        // The drawer is closed even when the position yields no intent, in which case this screen
        // stays open.
        drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        Intent intent = MainActivity.getIntentByPosition(this, position);
        
		if (intent != null) {
	        startActivity(intent);
	        // Finishing here keeps drawer navigation from stacking screens on top of the help
	        // page.
	        finish();
		}
    }
	
	public void showHideDrawer(View _v) {
		// Hides the soft keyboard for the given view before toggling, so the drawer does not open
		// under it.
		MainActivity.hideKeyboard(this, _v);
		
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        }else {
        	drawerLayoutMain.openDrawer(listViewNavigationDrawer);
        }
	}
	
	private void setHelpWebView() {
		webView = (WebView)findViewById(R.id.webViewHelp);
		
		//Help
        String str = "";
        
        // The page is plain string concatenation, and the string resources go in unescaped, so any
        // markup they contain is rendered by the WebView.
        str += "<html>";
        str += "<body>";
        
        str += "<p align=\"center\">";
        str += "<b>";
        str += "<font color='#E56A62'>";
        str += getString(R.string.find_intruders_in_your_network);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        str += "<br>";
        
        //About This App
        str += "<p align=\"left\">";
        str += "<b>";
        str += "<font color='#E56A62'>";
        str += getString(R.string.about_this_app);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        
        str += "<p align=\"justify\">";
        str += getString(R.string.help_text_one);
        str += "</p>";
        
        str += "<p align=\"justify\">";
        str += getString(R.string.help_text_two);
        str += "</p>";
        str += "<br>";
        
        //How to Use?
        str += "<p align=\"left\">";
        str += "<b>";
        str += "<font color='#E56A62'>";
        str += getString(R.string.how_to_use);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        
        str += "<p align=\"justify\">";
        str += getString(R.string.how_text_one);
        str += "</p>";
        
        // Each step of the usage guide is a pair: a bold coloured heading from one resource, then
        // a justified paragraph from the next.
        str += "<p align=\"left\">";
        str += "<b>";
        str += "<font color='#E56A62'>";
        str += getString(R.string.how_text_two);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        str += "<p align=\"justify\">";
        str += getString(R.string.how_text_three);
        str += "</p>";
        
        str += "<p align=\"left\">";
        str += "<b>";
        str += "<font color='#E56A62'>";
        str += getString(R.string.how_text_four);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        str += "<p align=\"justify\">";
        str += getString(R.string.how_text_five);
        str += "</p>";
        
        str += "<p align=\"left\">";
        str += "<b>";
        str += "<font color='#E56A62'>";
        str += getString(R.string.how_text_six);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        str += "<p align=\"justify\">";
        str += getString(R.string.how_text_seven);
        str += "</p>";
        
        str += "<p align=\"left\">";
        str += "<b>";
        str += "<font color='#E56A62'>";
        str += getString(R.string.how_text_eight);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        str += "<p align=\"justify\">";
        str += getString(R.string.how_text_nine);
        str += "</p>";
        
        str += "<p align=\"left\">";
        str += "<b>";
        str += "<font color='#E56A62'>";
        str += getString(R.string.how_text_ten);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        str += "<p align=\"justify\">";
        str += getString(R.string.how_text_eleven);
        str += "</p>";
        
        str += "<p align=\"left\">";
        str += "<b>";
        str += "<font color='#E56A62'>";
        str += getString(R.string.how_text_twelve);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        str += "<p align=\"justify\">";
        str += getString(R.string.how_text_thirteen);
        str += "</p>";
        str += "<br>";
        str += "<br>";
        
        // Credits close the page, centred and in a different colour from the section headings.
        str += "<p align=\"center\">";
        str += "<b>";
        str += "<font color='#000080'>";
        str += getString(R.string.credits);
        str += "</font>";
        str += "</b>";
        str += "</p>";
        str += "<p align=\"center\">";
        str += "<font color='#000080'>";
        str += getString(R.string.credits_content);
        str += "</font>";
        str += "</p>";
        
        str += "</body>";
        str += "</html>";
        
        // Declaring utf-8 keeps non-ASCII translated text from being misread. With a base URL the
        // data is not read as a URL, so the '#' of the colours does not cut the page short.
        webView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
	}
	
	public void onBackPressed() {
		// An open drawer takes priority; that press only closes it and leaves the exit state
		// untouched.
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
  			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
  		}else {
  			if (isBackedBefore) {
				// The shared flag is set before super.onBackPressed finishes the activity.
				MainActivity.killApp = true;
				super.onBackPressed();
  			}else {
  				// The grey-wrapped words are passed as format arguments into
  				// press_back_again_to_exit, and Html.fromHtml turns their font tags into coloured
  				// text in the toast.
  				String backString = "<font color='#B8B8B8'>" + getString(R.string.back) + "</font>";
  				String exitString = "<font color='#B8B8B8'>" + getString(R.string.exit) + "</font>";
  			    String fullString = getString(R.string.press_back_again_to_exit, backString, exitString);
  			    Toast.makeText(this, Html.fromHtml(fullString), Toast.LENGTH_SHORT).show();
  				
  				isBackedBefore = true;
  				Handler	handler = new Handler();
  	        	
  	        	Runnable runnable = new Runnable(){
  					public void run() {
  						isBackedBefore = false;
  				    }
  				};
  				// After 3000 ms the flag is cleared, so only a second press within that window
  				// exits.
  				handler.postDelayed(runnable, 3000);
  			}
  		}
	}

	@Override
	protected void onDestroy() {
		// The timer must be cancelled, because otherwise its self-restarting onFinish would keep
		// calling into an AdView that is destroyed here.
		super.onDestroy();

		//Dereference AdMob Timer
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
		
		//Dereference AdMob Views
		if (adView != null) {
			// Destroyed only when setBannerAds ran, because adView stays null when ads are off.
			adView.destroy();
			adView = null;
		}
	}
}
