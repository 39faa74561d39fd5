/*
 * Runs a repeated reachability test against one device and shows live statistics and a chart of
 * round-trip times. onCreate reads the IP, name and type from the launching Intent, builds the
 * chart, and starts a background thread. That thread calls InetAddress.isReachable in a loop, with
 * a timeout that grows each round until it passes 5500 ms. Each result goes through updateResults,
 * which updates running totals kept in fields and posts the text and chart changes to the main
 * thread. The refresh button clears the views and starts a new run 500 ms later, and an optional
 * banner ad is shown and hidden on a repeating timer.
 */
package com.syranex.wispy.connecteddevices;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syranex.wispy.ConnectionDetector;
import com.syranex.wispy.MainActivity;
import com.syranex.wispy.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class PingDevice extends Activity {

	private final String TAG = PingDevice.class.getSimpleName();
	public static final String EXTRAS_DEVICE_NAME = "extras_device_name";
	public static final String EXTRAS_DEVICE_IP = "extras_device_ip";
	public static final String EXTRAS_DEVICE_TYPE = "extras_device_type";

	/**
	 * Timeouts are in milliseconds: the first ping waits up to 500 ms, and the run ends as soon as
	 * the next timeout would go past 5500 ms.
	 */
	private final int firstTimeout = 500;
	private final int lastTimeout = 5500;
	/**
	 * Added to the timeout after every ping; it starts at 5 and grows by 5 on each lost reply, so
	 * losses make the timeout climb faster and the run shorter.
	 */
	private int deltaTimeout = 5;
	/**
	 * Expected ping count, computed once per run with a step of 5, which gives (5500 - 500) / 5 =
	 * 1000; progress is measured against it.
	 */
	int possiblePings;
	private long pingStartTime;

	private String deviceIp;
	private TextView textViewDeviceName;
	private TextView textViewDeviceType;
	private TextView textViewTimeElapsed;
	private TextView textViewPingProgress;
	private TextView textViewAverageRTT;
	private TextView textViewStandardDeviation;
	private TextView textViewMinimumRTT;
	private TextView textViewMaximumRTT;
	private TextView textViewPacketLoss;
	private ImageView imageViewDeviceType;
	private ProgressBar progressBarPingProgress;
	private ArrayList<PingResult> arrayListPingResults;
	/**
	 * Running totals for the current run, cleared in startPing and updated per result in
	 * updateResults.
	 */
	long totalRTT;
	long minRTT;
	long maxRTT;
	long sumDeviation;
	int packetsLost;
	private boolean isPinging;
	// Only the thread held here may count its pings; a refresh starts a new one in its place.
	private volatile Thread pingingThread;
	private boolean isUpdatingResults;

	private ImageButton imageButtonRefresh;
	private XYSeries xySeriesPing;
	private XYMultipleSeriesDataset xyMultipleSeriesDatasetPing;
	private XYSeriesRenderer xySeriesRendererPing;
	private XYMultipleSeriesRenderer xyMultipleSeriesRendererPing;
	private GraphicalView graphicalViewPing;

	/**
	 * X position of the next chart point; it counts plotted points, not pings.
	 */
	int pointsAdded;
	LinearLayout linearLayoutChartContainer;
	private LinearLayout adBannerLayout;
	private CountDownTimer adBannerTimer;
	private boolean whichBannerAd;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.connected_device_ping_layout);

		// An analytics failure is caught here so it cannot stop the screen from opening.
		try {
			/* log the event for facebook analytics */
			AppEventsLogger.newLogger(this).logEvent(this.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		imageButtonRefresh = (ImageButton) findViewById(R.id.imageButtonTopBarRefreshButton);
		imageButtonRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		imageViewDeviceType = (ImageView) findViewById(R.id.imageViewPingDeviceType);
		progressBarPingProgress = (ProgressBar) findViewById(R.id.progressBarPingDeviceProgress);

		textViewDeviceName = (TextView) findViewById(R.id.textViewPingDeviceName);
		textViewDeviceType = (TextView) findViewById(R.id.textViewPingDeviceType);
		textViewTimeElapsed = (TextView) findViewById(R.id.textViewPingDeviceTimeElapsed);
		textViewPingProgress = (TextView) findViewById(R.id.textViewPingDeviceProgress);
		textViewAverageRTT = (TextView) findViewById(R.id.textViewPingDeviceAverageRTT);
		textViewStandardDeviation = (TextView) findViewById(R.id.textViewPingDeviceStandardDeviation);
		textViewMinimumRTT = (TextView) findViewById(R.id.textViewPingDeviceMinimumRTT);
		textViewMaximumRTT = (TextView) findViewById(R.id.textViewPingDeviceMaximumRTT);
		textViewPacketLoss = (TextView) findViewById(R.id.textViewPingDevicePacketLoss);

		textViewDeviceName.setSelected(true);
		textViewDeviceType.setSelected(true);
		textViewAverageRTT.setSelected(true);
		textViewStandardDeviation.setSelected(true);
		textViewMinimumRTT.setSelected(true);
		textViewMaximumRTT.setSelected(true);
		textViewPacketLoss.setSelected(true);

		linearLayoutChartContainer = (LinearLayout) findViewById(R.id.linearLayoutPingDeviceChartContainer);
		// The chart is built before resetViews runs, because resetViews uses the series and
		// renderer that getLineChartPing creates.
		graphicalViewPing = getLineChartPing();
		graphicalViewPing.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		graphicalViewPing.setBackgroundColor(Color.WHITE);

		linearLayoutChartContainer.addView(graphicalViewPing);

		arrayListPingResults = new ArrayList<PingDevice.PingResult>();

		Intent intent = getIntent();
		deviceIp = intent.getStringExtra(EXTRAS_DEVICE_IP);
		String deviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		// Only type 0 sets an icon and label; any other value leaves those views as the layout
		// defines them.
		int deviceType = intent.getIntExtra(EXTRAS_DEVICE_TYPE, 0);

		textViewDeviceName.setText(deviceName);
		switch (deviceType) {
		case 0:
			imageViewDeviceType.setImageResource(R.drawable.red_android);
			textViewDeviceType.setText(getString(R.string.android_phone));
			break;
		}

		resetViews();

		// With no connection no run starts, and the refresh button is then the way to start one.
		if (ConnectionDetector.isConnectingToInternet(this)) {
			startPing();
		}

		if (MainActivity.showAds) {
			setBannerAds();
		}
	}

	private void setBannerAds() {
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);

		// Starting at false means the first timer finish hides the banner that was just loaded.
		whichBannerAd = false;

		adView = new AdView(this);
		adView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// alternates between showing and hiding the banner on every finish
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (whichBannerAd) {
					/* Load AdMob Banner Ad */
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.setVisibility(View.VISIBLE);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				} else {
					/* Hide AdMob Banner Ad */
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}

				whichBannerAd = !whichBannerAd ? true : false;
				// Restarting from onFinish makes the timer loop every BANNER_CHANGE_DELAY seconds
				// until onDestroy cancels it; the 5 s ticks do nothing.
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}

	/**
	 * Puts the text, progress and chart back to their zero state, including the 0 to 10 axis range
	 * that updateLineChart only widens.
	 */
	private void resetViews() {
		progressBarPingProgress.setProgress(0);
		textViewTimeElapsed.setText("00:00");
		textViewPingProgress.setText("0%");
		textViewAverageRTT.setText("0.0 ms");
		textViewStandardDeviation.setText("0.0 ms");
		textViewMinimumRTT.setText("0.0 ms");
		textViewMaximumRTT.setText("0.0 ms");
		textViewPacketLoss.setText("0 %");
		xySeriesPing.clear();
		xyMultipleSeriesRendererPing.setXAxisMin(0);
		xyMultipleSeriesRendererPing.setXAxisMax(10);
		xyMultipleSeriesRendererPing.setYAxisMin(0);
		xyMultipleSeriesRendererPing.setYAxisMax(10);
		graphicalViewPing.repaint();
	}

	/**
	 * Starts a run from zero. deltaTimeout is reset before getPossiblePingsCount reads it, so the
	 * expected count is 1000 whatever losses the previous run had.
	 */
	private void startPing() {
		arrayListPingResults.clear();
		xySeriesPing.clear();
		totalRTT = 0;
		// The first reachable reply replaces this minimum; with none, 0 is shown.
		minRTT = Long.MAX_VALUE;
		maxRTT = 0;
		sumDeviation = 0;
		packetsLost = 0;
		pointsAdded = 0;
		deltaTimeout = 5;
		possiblePings = getPossiblePingsCount();
		pingStartTime = System.currentTimeMillis();
		isUpdatingResults = false;
		isPinging = true;
		// isPinging must be true before the thread starts, or its loop would exit at once.
		runPingingThread();
	}

	/**
	 * Runs the ping loop on a background thread so the name lookup and the blocking reachability
	 * checks stay off the main thread.
	 */
	private void runPingingThread() {
		pingingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A failed host lookup ends the thread here, and no results are shown.
					InetAddress address = InetAddress.getByName(deviceIp);
					int timeout = firstTimeout;
					int noOfPings = 0;
					while (isPinging) {
						long startTime = System.currentTimeMillis();
						PingResult result = null;
						// Blocks for up to timeout ms; the wall-clock time around this call is
						// taken as the round-trip time.
						boolean isReachable = address.isReachable(timeout);
						// A refresh during the wait has started another thread, which now counts.
						if (pingingThread != Thread.currentThread()) {
							break;
						}
						if (isReachable) {
							long endTime = System.currentTimeMillis();
							result = new PingResult(true,
									(endTime - startTime));
						} else {
							result = new PingResult(false, 0);
							deltaTimeout = deltaTimeout + 5; // increase timeout
																// on packet loss
						}
						if (result != null) {
							arrayListPingResults.add(result);
							noOfPings++;
							updateResults(result, noOfPings);
						}
						// With no losses the timeout after ping n is 500 + 5n, so it first exceeds
						// 5500 after the 1001st ping, one more than possiblePings.
						timeout = timeout + deltaTimeout;
						if (timeout > lastTimeout) {
							isPinging = false;
							Log.i(TAG, "pinging reached its end");
						}
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		pingingThread.start();
	}

	/**
	 * Folds one result into the running totals and posts the new figures to the main thread;
	 * resultsCount is the number of pings so far, including this one.
	 */
	private void updateResults(final PingResult pingResult,
			final int resultsCount) {
		// The flag is set and cleared on the calling thread around this block; the UI work posted
		// inside it runs later and does not hold the flag.
		if (!isUpdatingResults) {
			isUpdatingResults = true;
			final long RTT = pingResult.timeTaken;
			if (pingResult.isReachable) {
				totalRTT = totalRTT + RTT;
				if (RTT < minRTT)
					minRTT = RTT;
				if (RTT > maxRTT)
					maxRTT = RTT;
			} else {
				packetsLost++;
			}

			// Lost pings count in the divisor but add no time: replies of 10 and 20 ms plus one
			// loss give 30 / 3 = 10 ms.
			final float averageRTT = (float) totalRTT / resultsCount;
			final float minimumRTT = (minRTT <= maxRTT) ? minRTT : 0;
			final float maximumRTT = maxRTT;
			final float standardDeviation = (float) calculateStandardDeviation(
					averageRTT, RTT, resultsCount);
			// Loss is measured against the pings sent so far. For example, 50 lost of 1000 gives
			// 50 * 100 / 1000 = 5 %.
			final int packetLoss = (packetsLost * 100) / resultsCount;
			// Progress is in tenths of a percent, so 250 of 1000 pings gives 250, shown as 25%.
			// Past possiblePings the value goes above 1000, and the label is held at 100%.
			final int progress = (int) (((float) resultsCount / (float) possiblePings) * 1000);
			// The values above are final locals, so the main thread shows this ping's figures even
			// if the fields change before the task runs.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					long timePassed = System.currentTimeMillis() - pingStartTime;
					if (timePassed > 0) {
						// For example, 75300 ms gives 75.3 s, shown as 01:15.
						float timeSeconds = (float) timePassed / 1000;
						String timeElapse = String.format(
								Locale.getDefault(),
								"%02d:%02d",
								(int) (timeSeconds / 60),
								(int) (timeSeconds % 60));
						textViewTimeElapsed.setText(timeElapse);
					}

					progressBarPingProgress.setProgress(progress);
					textViewPingProgress.setText((progress <= 1000) ? (progress / 10)
							+ "%" : 100 + "%");
					// Times under 1000 ms show as milliseconds with two decimals; larger ones
					// switch to seconds, so 1234 ms shows as 1.23 s.
					textViewAverageRTT
							.setText((averageRTT < 1000) ? String.format("%.2f",
									averageRTT) + " ms" : String.format("%.2f",
									averageRTT / 1000) + " s");
					textViewStandardDeviation
							.setText((standardDeviation < 1000) ? String
									.format("%.2f", standardDeviation) + " ms" : String
									.format("%.2f", standardDeviation / 1000) + " s");
					textViewMinimumRTT
							.setText((minimumRTT < 1000) ? String.format(
									"%.2f", minimumRTT) + " ms" : String.format(
									"%.2f", minimumRTT / 1000) + " s");
					textViewMaximumRTT
							.setText((maximumRTT < 1000) ? String.format(
									"%.2f", maximumRTT) + " ms" : String.format(
									"%.2f", maximumRTT / 1000) + " s");
					textViewPacketLoss.setText(packetLoss + " %");

					// The chart gets every fifth ping, plus any ping slower than five times the
					// average, so slow pings between the fifths still appear.
					if (resultsCount % 5 == 0
							|| pingResult.timeTaken > averageRTT * 5) {
						updateLineChart(averageRTT, pingResult);
					}

				}
			});
			isUpdatingResults = false;
		}
	}

	/**
	 * Each call adds the squared gap between this ping and the average so far, then divides by the
	 * count using integer division. For 10 ms then 30 ms, the first call adds 0; the second adds
	 * (30 - 20)^2 = 100, giving 100 / 2 = 50 and a result near 7.07 ms. Lost pings enter with RTT
	 * 0.
	 */
	private double calculateStandardDeviation(float averageRTT, long RTT,
			int uniqueCount) {
		// The sum is cut to a whole number each time it is stored.
		sumDeviation = (long) (sumDeviation + (RTT - averageRTT)
				* (RTT - averageRTT));
		float variance = sumDeviation / uniqueCount;
		return (Math.sqrt(variance));
	}

	/**
	 * Computes (5500 - 500) / deltaTimeout; with the step of 5 set in startPing this is 1000.
	 */
	private int getPossiblePingsCount() {
		return ((lastTimeout - firstTimeout) / deltaTimeout);
	}

	/**
	 * The button stays disabled for the 500 ms pause, so repeated presses cannot stack restarts.
	 */
	private void refresh() {
		imageButtonRefresh.setEnabled(false);
		// Stopping is only a flag. The thread ends at its next check of isPinging, or after its
		// current isReachable wait, once the restart 500 ms later has put a new thread in its place.
		isPinging = false;
		resetViews();
		// The Handler is created in the click callback on the main thread, so the delayed task
		// also runs there.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						imageButtonRefresh.setEnabled(true);
						startPing();
					}
				});
			}
		}, 500);
	}

	/**
	 * Clearing isPinging ends the loop after the ping in progress. Cancelling the ad timer stops
	 * its self-restarting cycle.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isPinging = false;
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
	}

	/**
	 * One ping outcome: timeTaken is the round trip in ms, or 0 when the host did not answer.
	 */
	private class PingResult {
		private boolean isReachable;
		private long timeTaken;

		public PingResult(boolean _isReachable, long _timeTaken) {
			this.isReachable = _isReachable;
			this.timeTaken = _timeTaken;
		}
	}

	/**
	 * Adds the ping as the next point and widens the axes when needed. Axes never shrink here;
	 * only resetViews brings them back to 0 to 10.
	 */
	private void updateLineChart(float avgRTT, PingResult pingResult) {
		float maxRTT = this.maxRTT;
		float newRTT = pingResult.timeTaken;
		if (newRTT > maxRTT) {
			maxRTT = newRTT;
		}
		xySeriesPing.add(pointsAdded, newRTT);
		pointsAdded++;
		double XAXIS_Max = xyMultipleSeriesRendererPing.getXAxisMax();
		double YAXIS_Max = xyMultipleSeriesRendererPing.getYAxisMax();
		if (XAXIS_Max < pointsAdded) {
			xyMultipleSeriesRendererPing.setXAxisMax(pointsAdded);
		}
		// Caps the Y range at five times the average so one spike cannot flatten the rest. For
		// example, with an average of 20 ms and a 300 ms ping, the axis grows only to 100 ms.
		maxRTT = maxRTT > (avgRTT * 5) ? (avgRTT * 5) : maxRTT;
		if (YAXIS_Max < maxRTT) {
			xyMultipleSeriesRendererPing.setYAxisMax(maxRTT);
		}
		graphicalViewPing.repaint();
	}

	/**
	 * Builds the one-series line chart with a white background, black axes and labels, and click,
	 * zoom and pan turned off. It also sets the series and renderer fields that resetViews and
	 * updateLineChart use.
	 */
	private GraphicalView getLineChartPing() {
		xySeriesPing = new XYSeries(getString(R.string.ping));

		xyMultipleSeriesDatasetPing = new XYMultipleSeriesDataset();
		xyMultipleSeriesDatasetPing.addSeries(xySeriesPing);

		xySeriesRendererPing = new XYSeriesRenderer();
		xySeriesRendererPing.setColor(Color.BLUE);
		xySeriesRendererPing.setPointStyle(PointStyle.CIRCLE);

		xySeriesRendererPing.setFillPoints(true);
		xySeriesRendererPing.setLineWidth(2.0f);
		xySeriesRendererPing.setDisplayChartValues(false);

		xyMultipleSeriesRendererPing = new XYMultipleSeriesRenderer();
		xyMultipleSeriesRendererPing.setXAxisMin(0);
		xyMultipleSeriesRendererPing.setXAxisMax(10);
		xyMultipleSeriesRendererPing.setYAxisMin(0);
		xyMultipleSeriesRendererPing.setYAxisMax(10);

		xyMultipleSeriesRendererPing.setApplyBackgroundColor(true);
		xyMultipleSeriesRendererPing.setBackgroundColor(Color.WHITE);
		xyMultipleSeriesRendererPing.setMarginsColor(Color.WHITE);

		xyMultipleSeriesRendererPing.setAxesColor(Color.BLACK);
		xyMultipleSeriesRendererPing.setLabelsColor(Color.BLACK);

		xyMultipleSeriesRendererPing.setXTitle(getString(R.string.no_of_pings));
		xyMultipleSeriesRendererPing
				.setYTitle(getString(R.string.time_in_millis));

		xyMultipleSeriesRendererPing.setXLabelsColor(Color.BLACK);
		xyMultipleSeriesRendererPing.setYLabelsColor(0, Color.BLACK);
		xyMultipleSeriesRendererPing.setClickEnabled(false);
		xyMultipleSeriesRendererPing.setExternalZoomEnabled(false);
		xyMultipleSeriesRendererPing.setPanEnabled(false);
		xyMultipleSeriesRendererPing.setZoomButtonsVisible(false);
		xyMultipleSeriesRendererPing.addSeriesRenderer(xySeriesRendererPing);

		return (ChartFactory.getLineChartView(this,
				xyMultipleSeriesDatasetPing, xyMultipleSeriesRendererPing));
	}

}
