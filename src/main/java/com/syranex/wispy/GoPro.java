package com.syranex.wispy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syranex.wispy.adapters.ArrayAdapterMenuItem;

/**
 * Tells what the pro version adds and opens its store listing. Nothing here buys or unlocks it.
 */
public class GoPro extends Activity {

	private static final String PRO_LISTING = "https://play.google.com/store/apps/details?id=com.syranex.wispy";
	private ListView listViewNavigationDrawer;
	private DrawerLayout drawerLayoutMain;
	private boolean isBackedBefore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_go_pro);
		((TextView) findViewById(R.id.textViewTopBarTitle)).setText(getString(R.string.go_pro));
		setLeftMenu();
	}

	public void openProListing(View view) {
		MainActivity.showWebPage(PRO_LISTING);
	}

	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);
		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
		listViewNavigationDrawer.setAdapter(new ArrayAdapterMenuItem(this, MainActivity.getLeftMenuArrayList(this)));
		listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
				Intent intent = MainActivity.getIntentByPosition(GoPro.this, position);
				if (intent != null) {
					startActivity(intent);
					finish();
				}
			}
		});
	}

	public void showHideDrawer(View view) {
		MainActivity.hideKeyboard(this, view);
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer))
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		else
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else if (!isBackedBefore) {
			String back = "<font color='#B8B8B8'>" + getString(R.string.back) + "</font>";
			String exit = "<font color='#B8B8B8'>" + getString(R.string.exit) + "</font>";
			Toast.makeText(this, Html.fromHtml(getString(R.string.press_back_again_to_exit, back, exit)), Toast.LENGTH_SHORT).show();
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
}
