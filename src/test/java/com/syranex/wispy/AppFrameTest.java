package com.syranex.wispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class AppFrameTest extends AppTest {

	@Test
	public void startCountsTheSessionAndOpensDeviceNetworks() {
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt(MainActivity.PREFS_APP_SESSIONS_COUNT, 0));
		follow(main, DeviceNetworks.class);

		Radios.wifiManager().setWifiEnabled(false);
		MainActivity again = open(MainActivity.class, null);
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt(MainActivity.PREFS_APP_SESSIONS_COUNT, 0));
		assertEquals(main.getString(R.string.wifi_is_off_turning_it_on), ShadowToast.getTextOfLatestToast());
		assertTrue(Radios.wifiManager().isWifiEnabled());
		follow(again, DeviceNetworks.class);
	}

	@Test
	public void startFromTheNewWifiNotificationOpensWifiConnections() {
		Intent fromNotification = new Intent(Radios.context(), MainActivity.class)
				.putExtra(MainActivity.EXTRAS_IS_FROM_NOTIFICATION, true);
		follow(open(MainActivity.class, fromNotification), WifiConnections.class);
		assertEquals(MainActivity.LEFT_MENU_WIFI_CONNECTIONS, MainActivity.leftMenuSelection);
	}

	@Test
	public void drawerOpensClosesAndOpensEveryMenuScreen() {
		BluetoothAdapter.getDefaultAdapter().enable();
		BluetoothAdapter.getDefaultAdapter().setName("Test phone");
		Activity screen = follow(main, DeviceNetworks.class);
		View menuButton = ((ViewGroup) screen.findViewById(R.id.textViewTopBarTitle).getParent()).getChildAt(0);
		ListView drawer = (ListView) screen.findViewById(R.id.navigation_drawer);
		android.support.v4.widget.DrawerLayout drawerLayout = (android.support.v4.widget.DrawerLayout) screen.findViewById(R.id.drawerLayout);
		menuButton.performClick();
		Radios.animate(screen);
		assertTrue(drawerLayout.isDrawerOpen(drawer));
		menuButton.performClick();
		Radios.animate(screen);
		assertFalse(drawerLayout.isDrawerOpen(drawer));

		View header = drawer.getAdapter().getView(0, null, drawer);
		assertEquals(Arrays.asList("Test phone", "Android phone", Radios.IP), Radios.texts(header));

		List<Class<? extends Activity>> screens = Arrays.asList(DeviceNetworks.class, WifiConnections.class,
				ConnectedDevices.class, SpeedTest.class, ShareFiles.class, Settings.class, GoPro.class);
		for (int entry : new int[] { 2, 3, 4, 5, 6, 7, 1 }) {
			((ListView) screen.findViewById(R.id.navigation_drawer)).performItemClick(null, entry, entry);
			assertTrue(screen.isFinishing());
			screen = follow(screen, screens.get(entry - 1));
			drawer = (ListView) screen.findViewById(R.id.navigation_drawer);
			TextView chosen = (TextView) drawer.getAdapter().getView(entry, null, drawer).findViewById(R.id.textViewLeftMenuItemTitle);
			TextView other = (TextView) drawer.getAdapter().getView(entry == 1 ? 2 : 1, null, drawer).findViewById(R.id.textViewLeftMenuItemTitle);
			assertEquals(Color.WHITE, chosen.getCurrentTextColor());
			assertEquals(screen.getResources().getColor(R.color.text_color_menu_gray), other.getCurrentTextColor());
		}
	}

	@Test
	public void backTwiceWithinThreeSecondsLeavesAndMainActivityFinishes() {
		Activity screen = follow(main, DeviceNetworks.class);
		screen.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		Radios.idle(3100);
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		Radios.idle(1000);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		mainController.pause().resume();
		assertTrue(main.isFinishing());
	}

	@Test
	public void helpShowsTheHelpPageAndTheVersion() {
		Activity help = open(Help.class, new Intent(Radios.context(), Help.class));
		assertEquals("Help (v1.0)", ((TextView) help.findViewById(R.id.textViewTopBarTitle)).getText().toString());
		String page = shadowOf((android.webkit.WebView) help.findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains(help.getString(R.string.how_text_nine)));
		assertTrue(page.contains(help.getString(R.string.credits_content)));
	}

	@Test
	public void goProOpensTheStoreListing() {
		Activity goPro = open(GoPro.class, new Intent(Radios.context(), GoPro.class));
		assertEquals(goPro.getString(R.string.go_pro), ((TextView) goPro.findViewById(R.id.textViewTopBarTitle)).getText().toString());
		Button getPro = (Button) Radios.find(goPro.getWindow().getDecorView(), goPro.getString(R.string.get_pro));
		getPro.performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.syranex.wispy"), browser.getData());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(MainActivity.PREFS_SHOW_ADS, true));
	}

	@Test
	public void getIntentByPositionGivesNothingForTheHeaderAnUnknownEntryOrTheCurrentScreen() {
		Activity settings = open(Settings.class, null);
		assertNull(MainActivity.getIntentByPosition(settings, MainActivity.LEFT_MENU_DEFAULT_USER_INFO));
		assertNull(MainActivity.getIntentByPosition(settings, 8));
		assertNull(MainActivity.getIntentByPosition(settings, MainActivity.LEFT_MENU_SETTINGS));
		assertEquals(MainActivity.LEFT_MENU_SETTINGS, MainActivity.leftMenuSelection);
		assertEquals(GoPro.class.getName(),
				MainActivity.getIntentByPosition(settings, MainActivity.LEFT_MENU_GO_PRO).getComponent().getClassName());
	}

	@Test
	public void interstitialLoadsFromMinuteTwoThenEveryThreeMinutes() {
		long minute = 60000L;
		long now = System.currentTimeMillis();
		int[] minutesIn = { 1, 3, 4, 6, 7, 9 };
		int[] loadsSoFar = { 0, 1, 1, 2, 2, 3 };
		for (int i = 0; i < minutesIn.length; i++) {
			MainActivity.currentSessionStartTime = now - minutesIn[i] * minute;
			main.showFullScreenAd();
			assertEquals("minute " + minutesIn[i], loadsSoFar[i], interstitialLoads());
		}
	}

	private static int interstitialLoads() {
		int loads = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivty")) {
			if (item.msg.equals("Loading AdMob Interstitial Ad")) {
				loads++;
			}
		}
		return loads;
	}
}
