package com.syranex.wispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syranex.wispy.adapters.DialChart;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.List;

import standin.StandInServer;

public class SpeedTestTest extends AppTest {

	/**
	 * Each follow call takes the current screen and the activity class expected next, so the chain
	 * goes main, then DeviceNetworks, then SpeedTest.
	 */
	private SpeedTest openSpeedTest() {
		Activity screen = follow(main, DeviceNetworks.class);
		((ListView) screen.findViewById(R.id.navigation_drawer)).performItemClick(null, 4, 4);
		return follow(screen, SpeedTest.class);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Button startButton(Activity screen) {
		return (Button) screen.findViewById(R.id.buttonSpeedTestStartTest);
	}

	/** Waits for the running test's completion dialog. */
	private static AlertDialog result(Activity screen) throws InterruptedException {
		// The assert fails the test if the label has not read "Completed" within 60000 ms, so a
		// stalled run fails instead of hanging.
		assertTrue(Radios.waitFor(() -> text(screen, R.id.textViewSpeedTestProgressState).equals("Completed"), 60000));
		// The dialog is read after the label changes, so a short idle first lets the completion
		// work finish.
		Radios.idle(10);
		// The latest dialog is global, so if no new dialog was shown this could return one from an
		// earlier step.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static DialChart chart() {
		// The dial is the first child of the shared director's running scene, so this only works
		// while the SpeedTest scene is running.
		return (DialChart) CCDirector.sharedDirector().getRunningScene().getChildren().get(0);
	}

	/** The needles are the dial's children at z order 2, after the background and the two meters. */
	private static float needleAngle(int dial) {
		List<CCNode> children = chart().getChildren();
		// For example, dial 0 gives child 3 and dial 1 gives child 4.
		return children.get(3 + dial).getRotation();
	}

	@Test
	public void startTestPingsDownloadsUploadsAndShowsTheResult() throws Exception {
		SpeedTest screen = openSpeedTest();
		assertEquals("Not started", text(screen, R.id.textViewSpeedTestProgressState));
		// At rest the second needle points at angle(0): 0 percent gives 0 / 100 * 256 - 128 =
		// -128.
		assertEquals(-128f, needleAngle(1), 0);
		// The counter is static and grows across tests, so only the growth during this test is
		// checked.
		long uploadedBefore = StandInServer.uploadedBytes;

		startButton(screen).performClick();
		assertEquals("Stop test", startButton(screen).getText().toString());
		Radios.idle(10);
		String state = text(screen, R.id.textViewSpeedTestProgressState);
		// On loopback the phases pass quickly, so after 10 ms any of the three may be showing.
		assertTrue(state, state.equals("Pinging") || state.equals("Downloading") || state.equals("Uploading"));
		AlertDialog done = result(screen);

		assertTrue(text(screen, R.id.textViewSpeedTestPingTime).matches("\\d+ ms"));
		assertTrue(text(screen, R.id.textViewSpeedTestDownloadSpeed).matches("\\d+\\.\\d\\d (KB|MB|GB)"));
		// Upload may show a speed in Bytes, while download must reach at least KB.
		assertTrue(text(screen, R.id.textViewSpeedTestUploadSpeed).matches("\\d+\\.\\d\\d (Bytes|KB|MB|GB)"));
		assertTrue(StandInServer.uploadedBytes - uploadedBefore >= 1048576);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageButtonSpeedTestShare).getVisibility());
		assertEquals("Start test", startButton(screen).getText().toString());
		assertTrue(done.isShowing());
		assertEquals(screen.getString(R.string.speed_test_complete_now_share_result), shadowOf(done).getMessage().toString());
		// Each needle must sit where the scale puts the chart's stored value, within 0.01 degrees.
		assertEquals(angle(chart().getValue1()), needleAngle(0), 0.01);
		assertEquals(angle(chart().getValue2()), needleAngle(1), 0.01);
	}

	/** The dial's scale: 0-1 takes the first tenth, then 1-5, 5-10, 10-50, 50-75, 75-90 and 90-100. */
	private static float angle(float megabits) {
		// The values are upper bounds, so a megabits value above 100 would run i past the end of
		// the arrays; callers only pass values from 0 to 95.
		float[] values = { 0, 1, 5, 10, 50, 75, 90, 100 };
		float[] percents = { 0, 10, 20, 30, 70, 80, 90, 100 };
		int i = 1;
		// The loop stops at the first bound that is not below megabits. For 30 it passes 1, 5 and
		// 10 and stops at i = 4, whose bound is 50.
		while (megabits > values[i]) {
			i++;
		}
		// For 30 this gives 30 + (30 - 10) * (70 - 30) / (50 - 10) = 50 percent, and the next line
		// turns that into 0.5 * 256 - 128 = 0 degrees. For 0.5 it gives 5 percent, which is -115.2
		// degrees.
		float percent = percents[i - 1] + (megabits - values[i - 1]) * (percents[i] - percents[i - 1]) / (values[i] - values[i - 1]);
		return percent / 100 * 256 - 128;
	}

	@Test
	public void stopDuringATestGoesBackToNotStarted() {
		SpeedTest screen = openSpeedTest();
		startButton(screen).performClick();
		// The second click, on the same button, asks the running test to stop.
		startButton(screen).performClick();
		assertEquals(screen.getString(R.string.trying_to_stop_test), ShadowToast.getTextOfLatestToast());
		// The button stays disabled while the stop is pending, so a third click cannot start a new
		// run meanwhile.
		assertFalse(startButton(screen).isEnabled());
		Radios.idle(1500);
		assertEquals("Not started", text(screen, R.id.textViewSpeedTestProgressState));
		assertEquals("Start test", startButton(screen).getText().toString());
		assertTrue(startButton(screen).isEnabled());
		// After the stop, the "stopped" toast replaces the "trying to stop" toast.
		assertEquals(screen.getString(R.string.speed_test_stopped), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopWhileTheHostHangsKeepsTheScreenAnsweringUntilTheTestEnds() throws Exception {
		SpeedTest screen = openSpeedTest();
		// a request that never ends holds the one-threaded stand-in server, so the test's ping hangs
		Socket hang = new Socket("127.0.0.1", 80);
		// The request has no blank line after its headers, so it never ends and the server keeps
		// waiting for the rest.
		hang.getOutputStream().write("HEAD / HTTP/1.1\r\nHost: hang\r\n".getBytes());
		// The pause lets the server accept this connection before the speed test connects.
		Thread.sleep(300);
		// Closing the socket after 5000 ms frees the server, so the hung ping can end and the test
		// can finish stopping.
		new Thread(() -> {
			try {
				Thread.sleep(5000);
				hang.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		startButton(screen).performClick();
		startButton(screen).performClick();
		long before = System.currentTimeMillis();
		Radios.idle(1500);
		// The 1500 ms idle must return within 3000 ms of wall time, which shows the main thread is
		// not blocked by the hung request.
		assertTrue(System.currentTimeMillis() - before < 3000);
		// The test cannot end while the server hangs, so the button is still disabled here.
		assertFalse(startButton(screen).isEnabled());
		// The socket closes at about 5 s, and the 20000 ms limit leaves room for the test to end
		// after that.
		assertTrue(Radios.waitFor(() -> text(screen, R.id.textViewSpeedTestProgressState).equals("Not started"), 20000));
		assertTrue(startButton(screen).isEnabled());
	}

	@Test
	public void withoutAConnectionStartStartsNothing() {
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Both Wi-Fi and mobile are set to DISCONNECTED, so the app sees no connection of
			// either type.
			org.robolectric.Shadows.shadowOf(Radios.connectivityManager()).setNetworkInfo(type, Radios.network(type, NetworkInfo.State.DISCONNECTED));
		}
		SpeedTest screen = openSpeedTest();
		startButton(screen).performClick();
		assertEquals(screen.getString(R.string.unable_to_connect_to_internet), ShadowToast.getTextOfLatestToast());
		// A full second of idle time shows that nothing started later either.
		Radios.idle(1000);
		assertEquals("Not started", text(screen, R.id.textViewSpeedTestProgressState));
		assertEquals("Start test", startButton(screen).getText().toString());
	}

	@Test
	public void shareSendsTheStoryWithBothSpeeds() throws Exception {
		SpeedTest screen = openSpeedTest();
		startButton(screen).performClick();
		AlertDialog done = result(screen);
		String download = text(screen, R.id.textViewSpeedTestDownloadSpeed);
		String upload = text(screen, R.id.textViewSpeedTestUploadSpeed);

		screen.findViewById(R.id.imageButtonSpeedTestShare).performClick();
		// Both the share button and the dialog's positive button share, so two chooser intents are
		// expected.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Radios.idle(10);
		for (int i = 0; i < 2; i++) {
			// Each chooser wraps an ACTION_SEND intent whose text must hold the speeds exactly as
			// the screen showed them.
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			String story = send.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(story, story.startsWith(screen.getString(R.string.internet_speed_story_start)));
			assertTrue(story, story.contains("Download speed: " + download));
			assertTrue(story, story.contains("Upload speed: " + upload));
		}
	}

	@Test
	public void leavingWithTheDrawerDuringATestAsksFirst() throws Exception {
		SpeedTest screen = openSpeedTest();
		startButton(screen).performClick();
		((ListView) screen.findViewById(R.id.navigation_drawer)).performItemClick(null, 6, 6);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.do_you_want_to_cancel_speed_test), shadowOf(ask).getMessage().toString());
		assertFalse(screen.isFinishing());
		// On loopback the test ends at once; its results reach the screen before the answer, as on a phone
		result(screen);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Radios.idle(10);
		assertTrue(screen.isFinishing());
		assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bytesShowInTheLargestUnitReached() {
		assertEquals("1023.00 Bytes", SpeedTest.getBytesString(1023));
		assertEquals("1.50 KB", SpeedTest.getBytesString(1536));
		assertEquals("1.00 MB", SpeedTest.getBytesString(1048576));
		assertEquals("2.00 GB", SpeedTest.getBytesString(2147483648.0));
	}

	@Test
	public void dialMapsEachPartOfItsScaleAndRejectsValuesOutsideIt() {
		openSpeedTest();
		DialChart chart = chart();
		// The reported charts height must match the bounding box of child 1, the first meter.
		assertEquals(chart.getChildren().get(1).getBoundingBox().size.height, chart.getChartsHeight(), 0.01);
		// The values cover the scale's parts: below 1, the bound 5, and values inside 10-50,
		// 50-75, 75-90 and 90-100.
		float[] values = { 0.5f, 5, 30, 60, 80, 95 };
		for (float value : values) {
			chart.setValue1(value);
			assertEquals("value " + value, angle(value), needleAngle(0), 0.01);
		}
		// -1, 100 and 150 are all rejected, so 100 itself lies outside the accepted range. The
		// value and needle stay at 95, the last value the loop above set.
		for (float rejected : new float[] { -1, 100, 150 }) {
			chart.setValue1(rejected);
			assertEquals(95, chart.getValue1(), 0);
			assertEquals(angle(95), needleAngle(0), 0.01);
		}
	}
}
