/*
 * Measures network speed on one screen. A worker thread times a HEAD request as the ping,
 * downloads up to one mebibyte a byte at a time, then posts that buffer as a multipart upload, and
 * reports each stage to a main-thread Handler through Message codes. The Handler updates the
 * progress bar, text fields and the two dial gauges, and ignores every message once isTesting is
 * false, so that volatile flag both stops the worker loops and drops late results. Stopping clears
 * the flag, then a self-restarting timer disconnects the shared upload connection and polls until
 * the thread dies before restoring the start button. During the upload a second self-restarting
 * timer animates progress and shows an estimate derived from the download speed, which the
 * measured upload figure replaces on completion; the result can then be shared as text.
 */
package com.syranex.wispy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syranex.wispy.adapters.ArrayAdapterMenuItem;
import com.syranex.wispy.adapters.DialChart;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Random;

import org.cocos2d.opengl.CCGLSurfaceView;

public class SpeedTest extends Activity {

	private static final String TAG = "SpeedTest";

	//Ads
	private AdView adView;
	private LinearLayout adBannerLayout;
	/**
	 * One-shot timer that restarts itself to toggle the banner; whichBannerAd decides whether the
	 * next finish shows a freshly loaded banner (true) or hides it (false).
	 */
	private CountDownTimer adBannerTimer;
	private boolean whichBannerAd;

	private ListView listViewNavigationDrawer;
	private DrawerLayout drawerLayoutMain;
	private ArrayAdapterMenuItem menuListAdapter;

	private ImageButton imageButtonShare;
	private ProgressBar progressBarSpeedTest;
	private TextView textViewProgressState;
	private TextView textViewPingTime;
	private TextView textViewDownloadSpeed;
	private TextView textViewUploadSpeed;
	private Button buttonStartTest;

	/**
	 * Codes in the 10s belong to the download stage and codes in the 20s to the upload stage;
	 * handler switches on them.
	 */
	private final int MSG_DOWNLOAD_STARTED_STATUS = 10;
	private final int MSG_DOWNLOAD_PROGRESS_STATUS = 11;
	private final int MSG_DOWNLOAD_COMPLETE_STATUS = 12;

	private final int MSG_UPLOAD_STARTED_STATUS = 20;
	private final int MSG_UPLOAD_COMPLETE_STATUS = 22;

	/**
	 * One mebibyte (1024 × 1024). The download stops after this many bytes, the buffer holding
	 * them has this size, download progress is a percentage of it, and the whole buffer is what
	 * uploadFile sends.
	 */
	private static final int EXPECTED_SIZE_IN_BYTES = 1048576;
	/**
	 * Minimum gap between download progress messages, so the handler gets about three updates a
	 * second instead of one per byte.
	 */
	private static final int PROGRESS_THRESHOLD = 300; //ms

	/**
	 * Set by uploadFile on the worker thread and disconnected by countDownTimerStopTest on the
	 * main thread to break off an upload in progress.
	 */
	private HttpURLConnection httpConnection;
	private Thread thread;
	/**
	 * Written on the main thread and read inside the worker's loops, hence volatile; true from
	 * startSpeedTest until the upload-complete message or a stop.
	 */
	private volatile boolean isTesting;
	/**
	 * True between the upload-started and upload-complete messages; countDownTimerUploadProgress
	 * keeps re-arming only while it holds.
	 */
	private boolean uploading;

	private ImageView wifiType;

	/**
	 * Counts polls made by countDownTimerStopTest; reset to 0 on every stop request.
	 */
	private int stopTestTries;

	/**
	 * Result of the last completed download; read by the upload estimate and the share text,
	 * cleared by resetValues.
	 */
	private SpeedInfo downloadSpeedInfo;
	private SpeedInfo uploadSpeedInfo;

	private Random random;

	/**
	 * 8 bits per byte divided by 1024 bits per kilobit gives 1/128, so 262144 bytes per second is
	 * 2048 kilobits per second.
	 */
	private static final double BYTE_TO_KILOBIT = 1.0 / 128;
	/**
	 * Step between units in getBytesString and from kilobits to megabits for the gauges.
	 */
	private static final double K_MULTIPLIER = 1024;

	/**
	 * True for 3 seconds after a first back press; a second press inside that window exits.
	 */
	private boolean isBackedBefore = false;

	private DialChart chart;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to come before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_speed_test);

		//Facebook App Event
		try{
			// Failures here are only printed, so event logging cannot abort onCreate.
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			logger.logEvent(this.getClass().getName());
		}
		catch (Exception e){
			e.printStackTrace();
		}

		imageButtonShare = (ImageButton)findViewById(R.id.imageButtonSpeedTestShare);
		imageButtonShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareResult();
			}
		});

		wifiType = (ImageView) findViewById(R.id.wifi_type);

		// Share stays hidden until an upload-complete message makes a result available.
		imageButtonShare.setVisibility(View.INVISIBLE);

		progressBarSpeedTest = (ProgressBar) findViewById(R.id.progressBarSpeedTest);
		textViewProgressState = (TextView) findViewById(R.id.textViewSpeedTestProgressState);
		textViewPingTime = (TextView) findViewById(R.id.textViewSpeedTestPingTime);
		textViewDownloadSpeed = (TextView) findViewById(R.id.textViewSpeedTestDownloadSpeed);
		textViewUploadSpeed = (TextView) findViewById(R.id.textViewSpeedTestUploadSpeed);
		buttonStartTest = (Button) findViewById(R.id.buttonSpeedTestStartTest);
		buttonStartTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// One button both starts and stops; its text and background are switched by
				// startSpeedTest, the stop timer and the upload-complete message.
				if (!isTesting) {
					startSpeedTest();
				}
				else {
					stopSpeedTest();
				}
			}
		});

		buttonStartTest.setText(getString(R.string.start_test));
		buttonStartTest.setBackgroundResource(R.drawable.speed_test_background);
		textViewProgressState.setText(getString(R.string.not_started));
		isTesting = false;
		uploading = false;
		random = new Random();


		setLeftMenu();

		if (MainActivity.showAds) {
			setBannerAds();
		}

		LinearLayout frameLayoutGaugeChart = (LinearLayout) findViewById(R.id.linearLayoutCustomChartContainer);
		LinearLayout linearLayoutGaugeChartSpace = (LinearLayout) findViewById(R.id.linearLayoutGaugeChartSpace);
		// The container is emptied before the GL surface view is added, and the chart is then
		// attached to that surface.
		try { frameLayoutGaugeChart.removeAllViews(); } catch(Exception e){ e.printStackTrace(); }

		CCGLSurfaceView view = DialChart.getSurfaceView(this);
		frameLayoutGaugeChart.addView(view);
		chart = new DialChart();
		chart.addChartInSurfaceView();

		float spaceAboveCharts = chart.getSpaceAboveCharts();
		float chartsHeight = chart.getChartsHeight();

		Log.i("", "spaceAboveCharts:" + spaceAboveCharts + " chartsHeight:" + chartsHeight);

		// Sizes the spacer layout to the chart's height plus the space above it, both read from
		// the chart.
		ViewGroup.LayoutParams layoutParams = linearLayoutGaugeChartSpace.getLayoutParams();
		layoutParams.height = (int)(chartsHeight + spaceAboveCharts);

		// Both gauges top out at 100; values reach them in megabits through updateDownloadingChart
		// and updateUploadingChart, so each dial spans 0 to 100 megabits per second.
		chart.setMaxValue1(100);
		chart.setMaxValue2(100);

		// Sends the analytics screen view 5 seconds after creation.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Tracker t = ((AnalyticsApp) SpeedTest.this.getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
				t.setScreenName("Wi Spy SpeedTest");
				t.send(new HitBuilders.AppViewBuilder().build());
			}
		}, 5000);


		resetValues();
	}//onCreate

	private void setBannerAds() {
		//Banner Ad
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);
		whichBannerAd = false;

		//Create the adView
		adView = new AdView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		adView.setLayoutParams(params);
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest); //Load adView with this ad request

		// Alternates between showing a freshly loaded banner and hiding it
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {
			public void onTick(long millisUntilFinished) { }

			public void onFinish() {
				// The first finish hides the banner loaded at setup; after that each period
				// alternates between a new ad request and hiding, each lasting BANNER_CHANGE_DELAY
				// seconds.
				if (whichBannerAd) {
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.setVisibility(View.VISIBLE);

					AdRequest bannerRequest = new AdRequest.Builder().build();
					adView.loadAd(bannerRequest);
				} else {
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}

				whichBannerAd = !whichBannerAd;
				// Restarting from onFinish makes the one-shot timer repeat until onDestroy cancels
				// it.
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}
	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayout);

		// The item list and the position-to-Intent mapping both come from MainActivity.
		menuListAdapter = new ArrayAdapterMenuItem(this, MainActivity.getLeftMenuArrayList(this));
		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
		// The click listener is attached only when the layout has a navigation list.
		if (listViewNavigationDrawer != null) {
			listViewNavigationDrawer.setAdapter(menuListAdapter);
			listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onLeftMenuItemClick(position);
				}
			});
		}
	}
	private void onLeftMenuItemClick(int position) {
		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		// A null Intent leaves the user on this screen with only the drawer closed.
		final Intent intent = MainActivity.getIntentByPosition(this, position);
		if (intent != null) {
			// While a test runs the user must confirm; Yes clears isTesting so the worker returns
			// at its next check, then navigates away.
			if (isTesting) {
				AlertDialog alertDialog = new AlertDialog.Builder(SpeedTest.this).create();
				alertDialog.setMessage(getString(R.string.do_you_want_to_cancel_speed_test));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (thread != null && thread.isAlive()) {
							isTesting = false;
						}
						startActivity(intent);
						finish();
						// finish only schedules destruction, so onDestroy is called here as well
						// to cancel the timers, destroy the ad and release the chart straight
						// away.
						onDestroy();
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
			else {
				startActivity(intent);
				finish();
				onDestroy();
			}
		}
	}
	public void showHideDrawer(View v) {
		MainActivity.hideKeyboard(this, v);
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		}
		else {
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}

	/**
	 * Starts a run only when ConnectionDetector reports a connection; otherwise a toast is all
	 * that happens.
	 */
	private void startSpeedTest() {
		Log.i(TAG, "startSpeedTest");
		if(!ConnectionDetector.isConnectingToInternet(this)){
			Toast.makeText(SpeedTest.this, getString(R.string.unable_to_connect_to_internet), Toast.LENGTH_SHORT).show();
		}
		else {
			imageButtonShare.setVisibility(View.INVISIBLE);
			// Fields are zeroed and isTesting is set before the worker starts, so its first
			// messages are accepted by the handler and land on cleared fields.
			resetValues();
			isTesting = true;
			thread = new Thread(runnable);

			if (thread != null) {
				thread.start();
			}

			// Icon shows Wi-Fi when available, else mobile; with neither available the previous
			// icon stays.
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mWifi.isAvailable()) {
				wifiType.setImageResource(R.drawable.wifi);
			} else if (mMobile.isAvailable()) {
				wifiType.setImageResource(R.drawable.three_g);
			}

			buttonStartTest.setText(getString(R.string.stop_test));
			buttonStartTest.setBackgroundResource(R.drawable.stop_test_background);
		}
	}
	/**
	 * Stopping is asynchronous: clearing isTesting makes the worker loops and the handler stand
	 * down, an interrupt is tried too, and countDownTimerStopTest then waits for the thread while
	 * the button stays disabled.
	 */
	private void stopSpeedTest() {

		isTesting = false;
		try {
			thread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The upload animation is halted at once because the handler will now ignore the complete
		// message that would otherwise cancel it.
		if (countDownTimerUploadProgress != null) {
			countDownTimerUploadProgress.cancel();
		}

		if (countDownTimerStopTest != null) {
			Toast.makeText(SpeedTest.this, getString(R.string.trying_to_stop_test), Toast.LENGTH_SHORT).show();
			stopTestTries = 0;
			countDownTimerStopTest.start();
			buttonStartTest.setEnabled(false);
		}
	}
	/**
	 * Zeroes the displayed figures and drops the previous download result, so the upload estimate
	 * waits for this run's download.
	 */
	private void resetValues(){
		textViewPingTime.setText("0 ms");
		textViewDownloadSpeed.setText("0 KB");
		textViewUploadSpeed.setText("0 KB");
		progressBarSpeedTest.setProgress(0);
		downloadSpeedInfo = null;
	}

	/**
	 * Runs on the worker thread from the download's finally block. It posts bytesArray as a single
	 * multipart/form-data part, times from just before the first body write until the response
	 * code is read, and reports bytes per second through MSG_UPLOAD_COMPLETE_STATUS. Returns
	 * without any message when isTesting is already false.
	 */
	public void uploadFile(byte[] bytesArray) {
		if (!isTesting) {
			return;
		}
		// Kept in the field so the stop timer can disconnect it from the main thread.
		httpConnection = null;
		DataOutputStream outputStream = null;

		Log.i(TAG, "upload bytesArraySize: " + bytesArray.length);
		InputStream inputStream = new ByteArrayInputStream(bytesArray);

		String pathToOurFile = "dummy.txt";
		String urlServer = "http://www.enchantedlearning.com/asia/pakistan/flag/";
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";
		int bytesRead;
		int bytesAvailable;
		int bufferSize;
		byte[] buffer;
		// With the 1048576-byte array this writes four chunks of 262144 bytes.
		int maxBufferSize = 256 * 1024;

		// Set here too so the elapsed time is defined if opening the connection throws.
		long uploadStartTime = System.currentTimeMillis();
		int bytesOut = 0;

		try
		{
			httpConnection = (HttpURLConnection) new URL(urlServer).openConnection();

			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setUseCaches(false);

			// Only the connect phase is bounded; no read timeout is set here.
			httpConnection.setConnectTimeout(30000);

			httpConnection.setRequestMethod("POST");

			httpConnection.setRequestProperty("Connection", "Keep-Alive");
			httpConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			outputStream = new DataOutputStream(httpConnection.getOutputStream());
			// Opening boundary, part header and a blank line come before the payload; the closing
			// boundary after it carries two extra hyphens.
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + pathToOurFile + "\"" + lineEnd);
			outputStream.writeBytes(lineEnd);

			bytesAvailable = inputStream.available();

			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];

			// Timing restarts here so connection setup and part headers are not counted as upload
			// time.
			uploadStartTime = System.currentTimeMillis();
			bytesOut = 0;

			// Switches the handler to the upload stage and starts its progress animation; arg1 is
			// not read there.
			Message msg = Message.obtain(handler, MSG_UPLOAD_STARTED_STATUS);
			msg.arg1 = 1;
			handler.sendMessage(msg);

			Log.i(TAG, "upload start");
			// read file and write it into form...
			for (bytesRead = inputStream.read(buffer, 0, bufferSize); bytesRead > 0; bytesRead = inputStream.read(buffer, 0, bufferSize))
			{
				Log.i(TAG, "upload outputStream.write");
				// Each pass adds one chunk; available drops from 1048576 to 786432, 524288, 262144
				// and 0, and the read at 0 returns no bytes, which ends the loop.
				bytesOut += bytesRead;

				outputStream.write(buffer, 0, bufferSize);

				bytesAvailable = inputStream.available();
				bufferSize = Math.min( bytesAvailable, maxBufferSize);
			}
			Log.i(TAG, "upload outputStream.write done");
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// After a stop the method returns here; finally still closes the streams, but no
			// completion message is sent.
			if (!isTesting) {
				return;
			}
			// Responses from the server (code and message)
			int serverResponseCode = httpConnection.getResponseCode();
			// The measurement ends after the response is read, so the server's reply time is part
			// of the upload time.
			String serverResponseMessage = httpConnection.getResponseMessage();

			Log.i(TAG, "upload responseCode:" + serverResponseCode + " responseMessage:" + serverResponseMessage);
		}
		catch (Exception ex)
		{
			//Exception handling
			MainActivity.sendException(this, ex.toString(), false);
			// Failures are reported and then fall through, so a completion message is still sent
			// with whatever bytesOut reached.
			ex.printStackTrace();
		}
		finally
		{
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		long uploadTime = System.currentTimeMillis() - uploadStartTime;
		// Guards calculate against a divide by zero when the upload ends within the same
		// millisecond, as a failed connection can.
		if (uploadTime == 0) {
			uploadTime = 1;
		}
		Log.i(TAG, "uploadTime:" + uploadTime + " bytesOut:" + bytesOut);


		// Example: 1048576 bytes in 8000 ms gives 131072 bytes per second, or 1024 kilobits.
		Message msg = Message.obtain(handler, MSG_UPLOAD_COMPLETE_STATUS, calculate(uploadTime, bytesOut));
		msg.arg1 = bytesOut;
		handler.sendMessage(msg);
	}

	/**
	 * Worker body: ping, then download, then from finally always call uploadFile, which itself
	 * returns at once if isTesting has been cleared.
	 */
	private Runnable runnable = new Runnable() { public void run() {
		Log.i(TAG, "runnable :: start");
		runOnUiThread(new Runnable() { @Override public void run() {
			textViewProgressState.setText(getString(R.string.pinging));
		}});

		// Runs off the main thread because the request blocks; -1 means unreachable and is shown
		// as ---.
		final long pingTime = getPingTimeInMillis();
		Log.i(TAG, "getPingTimeInMillis :: returned:" + pingTime);


		runOnUiThread(new Runnable() { @Override public void run() {
			if(pingTime >= 0){
				textViewPingTime.setText(pingTime+" ms");
			}
			else{
				textViewPingTime.setText("---");
			}
		}});

		// Zeroes both gauges before the download starts.
		updateDownloadingChart(0);
		updateUploadingChart(0);

		String downloadFileUrl = "http://www.test-host.example/wxsat/Meteosat7-full-scan.jpg";
		URL url;
		InputStream inputStream = null;
		int read = 0;
		int inputStreamBytesIn = 0;

		//Bytes array
		byte[] bytesArray = new byte[EXPECTED_SIZE_IN_BYTES];


		try {
			url = new URL(downloadFileUrl);
			Log.i(TAG, "runnable :: url.openConnection");
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);

			Log.i(TAG, "runnable :: connection.getInputStream");
			// getInputStream opens the connection; the download-started message is sent only once
			// it succeeds.
			inputStream = connection.getInputStream();
			Log.i(TAG, "runnable :: Message.obtain");
			Message message = Message.obtain(handler, MSG_DOWNLOAD_STARTED_STATUS);
			handler.sendMessage(message);

			// previousTime marks the start of the current progress interval, startTime the start
			// of the whole download.
			long currentTime = 0;
			long previousTime = System.currentTimeMillis();
			long startTime = System.currentTimeMillis();
			int progressInterval = 0;
			long deltaTime = 0;

			Log.i(TAG, "runnable :: before loop");
			// One byte per read call; checking isTesting on every byte lets a stop end the loop,
			// and returning from inside try still runs finally.
			while ((read = inputStream.read()) != -1){
				if (!isTesting) {
					return;
				}

				bytesArray[inputStreamBytesIn++] = (byte) read;
				progressInterval++;

				// deltaTime was computed at the end of the previous pass. Example: 60000 bytes
				// over 300 ms makes calculate give 200000 bytes per second, 1562.5 kilobits, and
				// with 524288 bytes in so far the bar shows 50.
				if(deltaTime >= PROGRESS_THRESHOLD ){
					int currentProgress = (int)((inputStreamBytesIn/(double)EXPECTED_SIZE_IN_BYTES) * 100);
					SpeedInfo currentDownloadingInfo = calculate(deltaTime, progressInterval);

					Message msg = Message.obtain(handler, MSG_DOWNLOAD_PROGRESS_STATUS, currentDownloadingInfo);
					msg.arg1 = (currentProgress);
					msg.arg2 = inputStreamBytesIn;
					handler.sendMessage(msg);

					// Resets the interval so the next message covers only the bytes since this
					// one.
					progressInterval = 0;
					previousTime = System.currentTimeMillis();
				}

				currentTime = System.currentTimeMillis();
				deltaTime = currentTime - previousTime;

				// Stopping at the buffer size keeps inputStreamBytesIn inside the array; a shorter
				// file ends earlier on -1.
				if(inputStreamBytesIn >= EXPECTED_SIZE_IN_BYTES){
					break;
				}
			}

			currentTime = System.currentTimeMillis();
			long inputStreamInTime = (currentTime - startTime);
			if (inputStreamInTime == 0) {
				inputStreamInTime = 1;
			}

			Log.i(TAG, "download inputStreamBytesIn: " + inputStreamBytesIn + " inTime: " + inputStreamInTime);

			// arg1 is not read by the handler, which takes the speed from obj.
			Message msg = Message.obtain(handler, MSG_DOWNLOAD_COMPLETE_STATUS, calculate(inputStreamInTime, inputStreamBytesIn));
			msg.arg1 = (int) inputStreamBytesIn;
			handler.sendMessage(msg);
		} catch (MalformedURLException e){
			MainActivity.sendException(SpeedTest.this, e.toString(), false);
			Log.e(TAG, "" + e.getMessage());
		} catch (IOException e){
			MainActivity.sendException(SpeedTest.this, e.toString(), false);
			Log.e(TAG, "" + e.getMessage());
		} finally {
			// Closing and uploading sit in finally, so the upload stage follows a finished, failed
			// or stopped download alike; only the stopped case is cut short, by uploadFile's own
			// isTesting check.
			if (inputStream != null) {
				try {inputStream.close();}
				catch (IOException e) {
					MainActivity.sendException(SpeedTest.this, e.toString(), false);
					e.printStackTrace();
				}
			}

			//Send to server
			uploadFile(bytesArray);
		}

	}};

	/**
	 * One-shot 500 ms timer that re-arms itself. Each finish disconnects any open upload
	 * connection, then checks the worker; after more than 40 checks with the thread still alive,
	 * roughly 20 seconds, it gives up with a toast and leaves the button disabled.
	 */
	private CountDownTimer countDownTimerStopTest = new CountDownTimer(500, 500) {
		public void onTick(long millisUntilFinished) { }

		public void onFinish() {
			Log.i(TAG, "countDownTimerStopTest :: onFinish");
			// Disconnecting lets a worker waiting inside the upload get out of it.
			if (httpConnection != null) {
				httpConnection.disconnect();
				httpConnection = null;
			}
			// The UI is reset to its not-started state only once the test thread has ended. The
			// wait for it is kept short, as a hung read can hold it for long, so the screen keeps
			// answering while the timer looks again.
			if (thread.isAlive()) {
				try {
					thread.join(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
				stopTestTries++;

				// stopTestTries reaches 41 on the 41st live check, which is when polling stops.
				if (stopTestTries > 40) {
					Toast.makeText(SpeedTest.this, getString(R.string.failed_to_stop_test), Toast.LENGTH_LONG).show();
					return;
				}

				countDownTimerStopTest.start();
			}
			else {
				Log.i(TAG, "countDownTimerStopTest :: onFinish :: thread is dead");
				textViewProgressState.setText(getString(R.string.not_started));
				progressBarSpeedTest.setProgress(0);

				buttonStartTest.setText(getString(R.string.start_test));
				buttonStartTest.setBackgroundResource(R.drawable.speed_test_background);
				buttonStartTest.setEnabled(true);
				Toast.makeText(SpeedTest.this, getString(R.string.speed_test_stopped), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Fires onFinish after 500 ms and re-arms itself while uploading, so the bar climbs one step
	 * about every half second; at 100 it drops back to 75 and climbs again, because the upload
	 * sends no progress messages of its own.
	 */
	private CountDownTimer countDownTimerUploadProgress = new CountDownTimer(500, 1000) {
		public void onTick(long millisUntilFinished) { }

		public void onFinish() {
			if (uploading) {
				if (progressBarSpeedTest.getProgress() < 100) {
					progressBarSpeedTest.incrementProgressBy(1);

					// Upload speed is only estimated from the download speed while uploading
					if (downloadSpeedInfo != null) {
						// divisor is between 7 and 11. For example, a download of 4096 kilobits with
						// divisor = 8 gives estimatedKiloBits = 512 plus 0 to 9.
						int divisor = random.nextInt(5) + 7;
						int estimatedKiloBits = random.nextInt(10) + (int) downloadSpeedInfo.kiloBits / divisor;
						// Only the gauge gets the estimate; the upload text field is set from the
						// measured result on completion.
						updateUploadingChart(estimatedKiloBits);
					} else {
						Log.i(TAG, "downloadSpeedInfo null");
					}
				} else {
					progressBarSpeedTest.setProgress(75);
				}

				countDownTimerUploadProgress.start();
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so every message from the worker is handled
	 * there. When isTesting is false every message is ignored, which is how the results of a
	 * stopped run are dropped.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!isTesting) {
				return false;
			}

			switch (msg.what) {

			case MSG_DOWNLOAD_STARTED_STATUS :
				textViewProgressState.setText(getString(R.string.downloading));
				return true;
			case MSG_DOWNLOAD_PROGRESS_STATUS :
				SpeedInfo info = (SpeedInfo) msg.obj;
				// arg1 carries the percentage of EXPECTED_SIZE_IN_BYTES downloaded so far.
				progressBarSpeedTest.setProgress(msg.arg1);
				updateDownloadingChart((float) info.kiloBits);
				return true;
			case MSG_DOWNLOAD_COMPLETE_STATUS:
				progressBarSpeedTest.setProgress(100);
				SpeedInfo downloadSpeedInfo = (SpeedInfo) msg.obj;

				// Stored in the field for the upload estimate and the share text.
				SpeedTest.this.downloadSpeedInfo = downloadSpeedInfo;

				textViewDownloadSpeed.setText(getBytesString(downloadSpeedInfo.speedInBytes));
				updateDownloadingChart((float) downloadSpeedInfo.kiloBits);
				return true;
			case MSG_UPLOAD_STARTED_STATUS:
				progressBarSpeedTest.setProgress(0);
				textViewProgressState.setText(getString(R.string.uploading));
				uploading = true;
				countDownTimerUploadProgress.start();
				return true;
			case MSG_UPLOAD_COMPLETE_STATUS:
				uploading  = false;
				// Cancelling ends the self-restart of countDownTimerUploadProgress.
				countDownTimerUploadProgress.cancel();
				progressBarSpeedTest.setProgress(100);
				textViewProgressState.setText(getString(R.string.completed));
				buttonStartTest.setText(getString(R.string.start_test));
				buttonStartTest.setBackgroundResource(R.drawable.speed_test_background);
				buttonStartTest.setEnabled(true);


				SpeedInfo upSpeedInfo = (SpeedInfo) msg.obj;
				uploadSpeedInfo = upSpeedInfo;

				textViewUploadSpeed.setText(getBytesString(upSpeedInfo.speedInBytes));
				imageButtonShare.setVisibility(View.VISIBLE);
				// The dialog is shown before isTesting is cleared; from here the button starts a
				// new run.
				showCompletionDialog();

				// Clearing the flag ends the run; any later message is ignored.
				isTesting = false;

				updateUploadingChart((float) upSpeedInfo.kiloBits);

				return true;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Times a HEAD request from before opening the connection until the response code is read, so
	 * name lookup and connection setup are included. Any exception yields -1; the connect phase is
	 * bounded at 10 seconds.
	 */
	private long getPingTimeInMillis() {
		Log.i(TAG, "getPingTimeInMillis");

		boolean reachable = false;
		long startTime = System.currentTimeMillis();
		HttpURLConnection urlc = null;
		try {
			URL url = new URL("http://www.test-host.example/");
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestMethod("HEAD");
			urlc.setConnectTimeout(10000);
			int responseCode = urlc.getResponseCode();
			System.out.println(responseCode + "");
			reachable = true;
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlc != null) {
				urlc.disconnect();
			}
		}


		long timeInMillis = -1;
		if(reachable){

			long endTime = System.currentTimeMillis();
			timeInMillis = endTime - startTime;
		}


		return timeInMillis;
	}
	/**
	 * Hands the summary text to the system chooser as a plain-text send.
	 */
	private void shareResult() {
		String story = getStoryToShare();
		Log.i(TAG, "shareResult :: story:" + story);

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, story);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_test_result_using)));
	}
	/**
	 * Fixed opening lines with the store link come first, then a download line and an upload line,
	 * each present only once that result exists.
	 */
	private String getStoryToShare() {
		String wispyLink = "https://play.google.com/store/apps/details?id=com.syranex.wispy";

		String story = getString(R.string.internet_speed_story_start);
		story += "\n";
		story += wispyLink;
		story += "\n";
		story += "\n";
		story += getString(R.string.internet_speed_story_mid);
		story += "\n";
		if (downloadSpeedInfo != null) {
			story += getString(R.string.download_speed) + " " + getBytesString(downloadSpeedInfo.speedInBytes);
			story += "\n";
		}
		if (uploadSpeedInfo != null) {
			story += getString(R.string.upload_speed) + " " + getBytesString(uploadSpeedInfo.speedInBytes);
		}

		return story;
	}

	/**
	 * Integer division truncates bytes per second before the kilobit conversion; every caller
	 * passes a timeInMillis above 0. Example: 262144 bytes in 2000 ms gives 131072 bytes per
	 * second and 1024 kilobits.
	 */
	private SpeedInfo calculate(final long timeInMillis, final long intervalByteCount) {
		final SpeedInfo info = new SpeedInfo();
		// Bytes per second over the elapsed milliseconds
		final long speedInBytes = intervalByteCount * 1000 / timeInMillis;
		final double speedInKilobits = speedInBytes * BYTE_TO_KILOBIT;

		info.speedInBytes = speedInBytes;
		info.kiloBits = speedInKilobits;

		return info;
	}

	/**
	 * Divides by 1024 until the value is below 1024 or has reached GB, printing two decimals with
	 * the default locale's separator. Example: 1536 gives 1.50 KB, 262144 gives 256.00 KB, 500
	 * gives 500.00 Bytes.
	 */
	public static String getBytesString(double bytes) {
		String s;
		if (bytes >= K_MULTIPLIER) {
			double bytesKB = bytes / K_MULTIPLIER;
			if (bytesKB >= K_MULTIPLIER) {
				double bytesMB = bytesKB / K_MULTIPLIER;
				if (bytesMB >= K_MULTIPLIER) {
					double bytesGB = bytesMB / K_MULTIPLIER;
					s = String.format(Locale.getDefault(), "%.2f GB", bytesGB);
				} else {
					s = String.format(Locale.getDefault(), "%.2f MB", bytesMB);
				}
			} else {
				s = String.format(Locale.getDefault(), "%.2f KB", bytesKB);
			}
		} else {
			s = String.format(Locale.getDefault(), "%.2f Bytes", bytes);
		}
		return s;
	}

	/**
	 * kiloBits feeds the gauges and speedInBytes the text fields and the share text, both as rates
	 * per second.
	 */
	private static class SpeedInfo {
		public double kiloBits = 0;
		public double speedInBytes = 0;
	}

	/**
	 * Called from the handler on the main thread, where runOnUiThread runs the dialog code
	 * immediately.
	 */
	private void showCompletionDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(SpeedTest.this)
				.setMessage(getString(R.string.speed_test_complete_now_share_result))
				.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						shareResult();
						dialogInterface.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				})
				.create();
				dialog.show();
			}
		});
	}

	/**
	 * Converts kilobits to megabits for the download gauge, so 2048 kilobits shows as 2; also
	 * called from the worker thread before the download.
	 */
	private void updateDownloadingChart(final float speedInKiloBits) {
		float speedInMegaBits = (float) (speedInKiloBits / K_MULTIPLIER);

		if (chart != null) {
			chart.setValue1(speedInMegaBits);
		}
	}
	/**
	 * Same conversion for the upload gauge, fed by both the estimate timer and the final measured
	 * value.
	 */
	private void updateUploadingChart(final float speedInKiloBits) {
		float speedInMegaBits = (float) (speedInKiloBits / K_MULTIPLIER);

		if (chart != null) {
			chart.setValue2(speedInMegaBits);
		}
	}

	@Override
	public void onBackPressed() {
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		}
		else if (!isBackedBefore) {
			// Colours the two words placed into the localised message, which takes them as format
			// arguments.
			String back = "<font color='#B8B8B8'>" + getString(R.string.back) + "</font>";
			String exit = "<font color='#B8B8B8'>" + getString(R.string.exit) + "</font>";
			String fullString = getString(R.string.press_back_again_to_exit, back, exit);

			Toast.makeText(this, Html.fromHtml(fullString), Toast.LENGTH_SHORT).show();

			isBackedBefore = true;
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				public void run() {
					isBackedBefore = false;
				}
			};
			// Clears the flag after 3 seconds, so a later single press only shows the hint again.
			handler.postDelayed(r, 3000);
		}
		else{
			//Exit
			MainActivity.killApp = true;
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i(TAG, "onDestroy");

		if (adBannerTimer != null) { adBannerTimer.cancel(); adBannerTimer = null; }

		if (thread != null) {
			if (thread.isAlive()) {
				// Clearing the flag is the only signal the worker gets; it stops at its next check
				// rather than at once.
				isTesting = false; //Stop uploading
			}
			thread = null;
		}
		if (countDownTimerUploadProgress != null) {
			countDownTimerUploadProgress.cancel();
			countDownTimerUploadProgress = null;
		}

		if (countDownTimerStopTest != null) {
			countDownTimerStopTest.cancel();
			countDownTimerStopTest = null;
		}

		if(adView != null) { adView.destroy(); adView = null; }

		if (chart != null) {
			chart.removeFromParentAndCleanup(false);
			chart.onDestroy();
			chart = null;
		}
	}

	@Override
	public void onResume() {super.onResume();}

	@Override
	public void onPause() {super.onPause();}

}//SpeedTest
