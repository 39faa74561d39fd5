package com.syranex.wispy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sets this device's radios as a test needs them, and waits for the app. */
final class Radios {

	static final String SSID = "Home";
	static final String BSSID = "00:1a:11:00:00:01";
	static final String IP = "127.0.0.5";
	static final String GATEWAY = "127.0.0.1";
	static final String MAC = "f0:18:98:00:00:05";

	/** The connection WifiManager reports; a test may change it. */
	static WifiInfo connection;

	private Radios() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static WifiManager wifiManager() {
		return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	}

	static ConnectivityManager connectivityManager() {
		return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Wi-Fi on and connected to SSID on loopback addresses; mobile data off. */
	static void wifiConnected() throws Exception {
		wifiManager().setWifiEnabled(true);
		WifiInfo info = connection = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(SSID);
		shadowOf(info).setBSSID(BSSID);
		shadowOf(info).setMacAddress(MAC);
		shadowOf(info).setLinkSpeed(72);
		shadowOf(info).setInetAddress(InetAddress.getByName(IP));
		shadowOf(wifiManager()).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = address(IP);
		dhcp.gateway = address(GATEWAY);
		shadowOf(wifiManager()).setDhcpInfo(dhcp);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		shadowOf(connectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivityManager()).setActiveNetworkInfo(wifi);
	}

	static NetworkInfo network(int type, NetworkInfo.State state) {
		return ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, state);
	}

	/** An IPv4 address as WifiManager reports it: first octet in the low byte. */
	static int address(String ip) throws Exception {
		byte[] b = InetAddress.getByName(ip).getAddress();
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the screen's animations (the drawer's slide) to their end by drawing frame after frame. */
	static void animate(Activity screen) {
		View root = screen.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 40; frame++) {
			idle(25);
			root.draw(canvas);
		}
	}

	/** Pulls the view down far and lets go, as a user does to refresh it. */
	static void pull(View view) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 1, 0));
		for (int y = 20; y <= 1500; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 1500, 0));
	}

	/** The texts of each filled cell of a grid of TableRows, row by row. */
	static List<List<String>> cells(TableLayout table) {
		List<List<String>> cells = new ArrayList<List<String>>();
		for (int row = 0; row < table.getChildCount(); row++) {
			ViewGroup tableRow = (ViewGroup) table.getChildAt(row);
			for (int cell = 0; cell < tableRow.getChildCount(); cell++) {
				if (((ViewGroup) tableRow.getChildAt(cell)).getChildCount() > 0) {
					cells.add(texts(tableRow.getChildAt(cell)));
				}
			}
		}
		return cells;
	}

	/** Runs the main looper in small steps until the condition holds; false after the timeout. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			idle(20);
		}
		return true;
	}

	/** The first TextView under the view, itself included, that shows exactly this text. */
	static TextView find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text of every visible TextView under the view, in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
