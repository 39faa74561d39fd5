package com.syranex.wispy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Starts the app as a user does, on a device whose Wi-Fi is connected, with the stand-in servers
 * up; every screen a test opens is closed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	protected ActivityController<MainActivity> mainController;
	protected MainActivity main;

	@Before
	public void startApp() throws Exception {
		StandInServer.start();
		Radios.wifiConnected();
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible();
		opened.add(controller);
		return controller.get();
	}

	/** Opens the screen that the activity started last, which must be of the given class. */
	protected <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	@After
	public void closeScreens() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException alreadyClosed) {
				// the screen finished or was destroyed by the test itself
			}
		}
		mainController.pause().stop().destroy();
	}
}
