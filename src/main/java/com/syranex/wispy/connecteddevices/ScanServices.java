package com.syranex.wispy.connecteddevices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Lists the well-known services that accept a TCP connection on a device, found by trying each port
 * of SERVICE_PORTS in turn on a background thread.
 */
public class ScanServices extends Activity {

	private final String TAG = ScanServices.class.getSimpleName();

	private static final int CONNECT_TIMEOUT = 300; // ms
	private static final int[] SERVICE_PORTS = { 21, 22, 23, 25, 53, 80, 110, 139, 143, 443, 445, 3389, 8080 };
	private static final String[] SERVICE_NAMES = { "FTP", "SSH", "Telnet", "SMTP", "DNS", "HTTP", "POP3", "NetBIOS",
			"IMAP", "HTTPS", "SMB", "RDP", "HTTP" };

	private String deviceIp;
	private ImageButton imageButtonRefresh;
	private ProgressBar progressBarScanProgress;
	private LinearLayout linearLayoutServicesContainer;
	// Only the thread held here may change the screen; refresh and onDestroy replace or clear it.
	private volatile Thread scanThread;

	private LinearLayout adBannerLayout;
	private CountDownTimer adBannerTimer;
	private boolean whichBannerAd;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.connected_device_scan_services_layout);

		try {
			AppEventsLogger.newLogger(this).logEvent(this.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		imageButtonRefresh = (ImageButton) findViewById(R.id.imageButtonTopBarRefreshButton);
		imageButtonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});

		ImageView imageViewDeviceType = (ImageView) findViewById(R.id.imageViewScanServicesDeviceType);
		TextView textViewDeviceName = (TextView) findViewById(R.id.textViewScanServicesDeviceName);
		TextView textViewDeviceType = (TextView) findViewById(R.id.textViewScanServicesDeviceType);
		progressBarScanProgress = (ProgressBar) findViewById(R.id.progressBarScanServicesDeviceProgress);
		progressBarScanProgress.setMax(SERVICE_PORTS.length);
		linearLayoutServicesContainer = (LinearLayout) findViewById(R.id.linearLayoutScanServicesContainer);

		Intent intent = getIntent();
		deviceIp = intent.getStringExtra(PingDevice.EXTRAS_DEVICE_IP);
		textViewDeviceName.setText(intent.getStringExtra(PingDevice.EXTRAS_DEVICE_NAME));
		switch (intent.getIntExtra(PingDevice.EXTRAS_DEVICE_TYPE, 0)) {
		case 0:
			imageViewDeviceType.setImageResource(R.drawable.red_android);
			textViewDeviceType.setText(getString(R.string.android_phone));
			break;
		}

		if (ConnectionDetector.isConnectingToInternet(this)) {
			startScan();
		}

		if (MainActivity.showAds) {
			setBannerAds();
		}
	}

	private void setBannerAds() {
		adBannerLayout = (LinearLayout) findViewById(R.id.adLayout);
		adBannerLayout.setVisibility(MainActivity.adVisibility);
		whichBannerAd = false;

		adView = new AdView(this);
		adView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		adView.setVisibility(View.VISIBLE);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_banner_id));
		adBannerLayout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());

		// alternates between showing and hiding the banner on every finish
		adBannerTimer = new CountDownTimer(MainActivity.BANNER_CHANGE_DELAY * 1000, 5000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (whichBannerAd) {
					Log.i(TAG, "Loading AdMob Banner Ad");
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(new AdRequest.Builder().build());
				} else {
					Log.i(TAG, "Hiding AdMob Banner Ad");
					adView.setVisibility(View.GONE);
				}
				whichBannerAd = !whichBannerAd;
				adBannerTimer.start();
			}
		};
		adBannerTimer.start();
	}

	/**
	 * Clears the list and scans again from the first port. A scan still running stops at its next
	 * port and its results are dropped.
	 */
	private void startScan() {
		linearLayoutServicesContainer.removeAllViews();
		progressBarScanProgress.setProgress(0);
		scanThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread thisScan = Thread.currentThread();
				int openServices = 0;
				for (int i = 0; i < SERVICE_PORTS.length && thisScan == scanThread; i++) {
					boolean isOpen = isPortOpen(SERVICE_PORTS[i]);
					if (isOpen) {
						openServices++;
					}
					showProgress(thisScan, i + 1, isOpen ? SERVICE_PORTS[i] + " – " + SERVICE_NAMES[i] : null);
				}
				if (openServices == 0) {
					showProgress(thisScan, SERVICE_PORTS.length, getString(R.string.no_open_services_found));
				}
			}
		});
		scanThread.start();
	}

	private boolean isPortOpen(int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(deviceIp, port), CONNECT_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void showProgress(final Thread scan, final int portsTried, final String service) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (scan != scanThread) {
					return;
				}
				progressBarScanProgress.setProgress(portsTried);
				if (service != null) {
					TextView textViewService = new TextView(ScanServices.this);
					textViewService.setText(service);
					textViewService.setTextColor(getResources().getColor(R.color.text_color_gray));
					textViewService.setPadding(0, (int) getResources().getDimension(R.dimen.padding_small), 0,
							(int) getResources().getDimension(R.dimen.padding_small));
					linearLayoutServicesContainer.addView(textViewService);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		scanThread = null;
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
