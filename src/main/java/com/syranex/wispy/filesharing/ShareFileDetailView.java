/*
 * Shows one peer device, the files already sent to it and a file picker, and drives the sending
 * side of a Wi-Fi Direct share. onCreate reads the device extras, lists that device's history from
 * the database and, when not yet connected, asks ShareFiles to connect after half a second.
 * DeviceInfoListener receives connection info requested by the broadcast receiver and decides
 * whether this side may pick a file. onActivityResult then reads the file's name and size, starts
 * FileTransferService toward the group owner on port 8988 and records the file. The service calls
 * back into copyFile through the static shareFileDetailView field, set in onCreate and cleared in
 * onDestroy.
 */
package com.syranex.wispy.filesharing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.syranex.wispy.MainActivity;
import com.syranex.wispy.R;
import com.syranex.wispy.ShareFiles;
import com.syranex.wispy.database.Database;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("NewApi")
public class ShareFileDetailView extends Activity {

	/**
	 * The broadcast receiver passes this to requestConnectionInfo only while it is non-null, which
	 * lasts from onCreate to onDestroy.
	 */
	public DeviceInfoListener deviceInfoListener;
	private final String TAG = "ShareFileDetailView";
	private final int CHOOSE_FILE_RESULT_CODE = 20;
	private TextView textViewDeviceName;
	private TextView textViewDeviceType;
	private TextView textViewProgress;
	private TextView textViewShareFileWithDeviceName;
	private ImageButton imageButtonSelectFile;
	private LinearLayout linearLayoutFilesContainer;
	private ProgressBar progressBarShareProgress;
	private Database database;
	private String deviceAddress;
	/**
	 * Last connection info from DeviceInfoListener; null until that callback has run.
	 */
	private WifiP2pInfo wifiP2pInfo;
	/**
	 * When true, startConnection skips the Wi-Fi Direct connect.
	 */
	boolean sendingThroughBluetooth;
	private ProgressDialog progressDialog;
	/**
	 * Byte size of the last picked file, written by onActivityResult and read by copyFile on the
	 * service thread; zero or less turns off per-chunk progress updates.
	 */
	private long fileLength;
	/**
	 * The live instance or null; FileTransferService and WiFiDirectBroadcastReceiver reach this
	 * screen only through it.
	 */
	public static ShareFileDetailView shareFileDetailView;

	public static final String EXTRAS_DEVICE_NAME = "extras_device_name";
	public static final String EXTRAS_DEVICE_TYPE = "extras_device_type";
	public static final String EXTRAS_DEVICE_ADDRESS = "extras_device_address";
	public static final String EXTRAS_DEVICE_IS_CONNECTED = "extras_device_is_connected";
	public static final String EXTRAS_COMING_FROM_BLUETOOTH = "extras_coming_from_bluetooth";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.share_file_detail_layout);
		
		try {
			AppEventsLogger.newLogger(this).logEvent(this.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		shareFileDetailView = this;
		deviceInfoListener = new DeviceInfoListener();
		textViewShareFileWithDeviceName = (TextView) findViewById(R.id.textViewShareFileWithDeviceName);
		textViewDeviceName = (TextView) findViewById(R.id.textViewShareFileDeviceName);
		textViewDeviceType = (TextView) findViewById(R.id.textViewShareFileDeviceType);
		textViewProgress = (TextView) findViewById(R.id.textViewShareFileProgress);
		imageButtonSelectFile = (ImageButton) findViewById(R.id.imageButtonShareFileSelectFile);
		imageButtonSelectFile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectFile();
			}
		});
		progressBarShareProgress = (ProgressBar) findViewById(R.id.progressBarShareFileProgress);
		linearLayoutFilesContainer = (LinearLayout) findViewById(R.id.linearLayoutShareFileContainer);

		database = MainActivity.getDatabase(ShareFileDetailView.this);

		Intent intent = getIntent();
		String deviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		// Missing name or type extras become empty strings, so the views and the formatted title
		// show blanks rather than the text null.
		if (deviceName == null) {
			deviceName = "";
		}
		String deviceType = intent.getStringExtra(EXTRAS_DEVICE_TYPE);
		if (deviceType == null) {
			deviceType = "";
		}
		deviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		boolean isConnected = intent.getBooleanExtra(EXTRAS_DEVICE_IS_CONNECTED, false);
		sendingThroughBluetooth = intent.getBooleanExtra(EXTRAS_COMING_FROM_BLUETOOTH, false);

		textViewShareFileWithDeviceName.setText(getString(R.string.share_file_with_device, deviceName));
		textViewDeviceName.setText(deviceName);
		textViewDeviceType.setText(deviceType);
		textViewProgress.setText("0%");

		if ((deviceAddress != null) && (deviceAddress.length() > 0)) {
			updateFilesHistory();
			if (isConnected) {
				imageButtonSelectFile.setVisibility(View.VISIBLE);
			} else {
				// creating group
				Handler handler = new Handler();
				// The connect call waits 500 ms; the Handler was made on the main thread, so
				// runOnUiThread inside it runs startConnection at once.
				handler.postDelayed(new Runnable() {

					public void run() {
						runOnUiThread(new Runnable() {

							public void run() {
								startConnection();
							}
						});
					}
				}, 500);
			}
		}
	}

	private void startConnection() {
		if (!sendingThroughBluetooth) {
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = deviceAddress;
			// A groupOwnerIntent of 0 asks the framework to make the peer the group owner, so this
			// device normally joins as a client and sends to the owner's address.
			config.groupOwnerIntent = 0;
			config.wps.setup = WpsInfo.PBC;
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				progressDialog.dismiss();
			}
			// The outcome is not returned here; it shows up as WIFI_P2P_CONNECTION_CHANGED_ACTION
			// in WiFiDirectBroadcastReceiver.
			ShareFiles.shareFiles.connect(config);
		}
	}

	protected void selectFile() {
		// A reminder dialog comes first; only its OK button launches the system picker, which
		// CATEGORY_OPENABLE limits to content of any type that can be opened as a stream.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShareFileDetailView.this);
		alertDialogBuilder.setMessage(getString(R.string.make_sure_file_name_is_entered));
		alertDialogBuilder.setPositiveButton((getString(R.string.ok)), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, CHOOSE_FILE_RESULT_CODE);
				dialog.dismiss();
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();

	}

	public class DeviceInfoListener implements WifiP2pManager.ConnectionInfoListener {

		public void onConnectionInfoAvailable(WifiP2pInfo info) {
			wifiP2pInfo = info;
			boolean groupFormed = wifiP2pInfo.groupFormed;
			boolean isGroupOwner = wifiP2pInfo.isGroupOwner;
			// No owner address is given while no group has formed.
			String groupOwnerAddress = (wifiP2pInfo.groupOwnerAddress != null) ? wifiP2pInfo.groupOwnerAddress.getHostAddress() : null;
			Log.i(TAG, "onConnectionInfoAvailable :: groupFormed:" + groupFormed + " isGroupOwner:" + isGroupOwner + " groupOwnerAddress:"
					+ groupOwnerAddress);
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				progressDialog.dismiss();
			}
			// Only a client gets the picker, since FileTransferService always connects to the
			// group owner's address; the owner hides it and, when ShareFiles exists, shows that
			// class's file-name message.
			if (groupFormed && isGroupOwner) {
				Log.i(TAG, "starting FileServerAsyncTask");
				imageButtonSelectFile.setVisibility(View.INVISIBLE);
				if (ShareFiles.shareFiles != null) {
					ShareFiles.shareFiles.showFileNameMessage(ShareFileDetailView.this);
				} else {
					Toast
							.makeText(
									ShareFileDetailView.this,
									"The other device is client. Wait for it to send file or try again.",
									Toast.LENGTH_SHORT).show();
				}
			} else if (groupFormed) {
				imageButtonSelectFile.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(ShareFileDetailView.this, getString(R.string.failed_to_create_group), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Runs on FileTransferService's worker thread, so each view change is posted through
	 * runOnUiThread. It copies in 1024-byte chunks, counts bytes in cntSum and, when fileLength is
	 * known, posts the percentage after each chunk, e.g. 3072 of 10240 bytes gives (3072 / 10240)
	 * * 100 = 30. It returns true after closing both streams, or false on an IOException without
	 * posting a final value.
	 */
	public boolean copyFile(InputStream inputStream, OutputStream outputStream) {
		Log.i(TAG, "copyFile :: fileLength:" + fileLength);
		byte buf[] = new byte[1024];
		int len;
		long startTime = System.currentTimeMillis();
		long endTime;
		int cntSum = 0;
		int finalProgress = 0;

		runOnUiThread(new Runnable() {

			public void run() {
				progressBarShareProgress.setMax(100);
				progressBarShareProgress.setProgress(0);
			}
		});
		try {
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
				cntSum += len;
				if (fileLength > 0) {
					// The float division keeps the fraction; integer division would give 0 until
					// the last chunk.
					final int progress = (int) ((((float) cntSum) / fileLength) * 100);
					Log.i(TAG, "copyFile :: progress:" + progress);
					// Values above 100, reached when more bytes arrive than the reported size, are
					// not shown but still become finalProgress.
					if (progress <= 100) {
						runOnUiThread(new Runnable() {

							public void run() {
								progressBarShareProgress.setProgress(progress);
								textViewProgress.setText(progress + "%");
								Log.i(TAG, "copyFile :: updatedProgress:" + progress);
							}
						});
					}
					finalProgress = progress;
				}
			}
			outputStream.close();
			inputStream.close();

			endTime = System.currentTimeMillis() - startTime;
			Log.i(TAG, "Time taken to transfer all bytes is : " + endTime);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return false;
		}
		Log.i(TAG, "finalProgress:" + finalProgress);
		// The final percentage is posted again after 500 ms through a Handler bound to the calling
		// thread's looper, then moved to the UI thread.
		final int progress = finalProgress;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				runOnUiThread(new Runnable() {

					public void run() {
						Log.i(TAG, " updating final progress:" + progress);
						progressBarShareProgress.setProgress(progress);
						textViewProgress.setText(progress + "%");
					}
				});
			}
		}, 500);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or any other request code changes nothing.
		if (requestCode == CHOOSE_FILE_RESULT_CODE && resultCode == Activity.RESULT_OK) {
			Uri fileUri = data.getData();
			String fileName = "";

			Log.i(TAG, "onActivityResult :: uri:" + fileUri.toString());

			String scheme = fileUri.getScheme();
			ContentResolver cr = getContentResolver();
			// Content URIs ask the provider for display name and size, file URIs use the last path
			// segment and the file's length; any other scheme leaves fileName empty and fileLength
			// at its previous value.
			if ("content".equals(scheme)) {

				Cursor cursor = null;
				try {
					cursor = cr.query(fileUri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							fileName = cursor.getString(0);
							fileLength = cursor.getLong(1);
							Log.i(TAG, "fileName = " + fileName + " length = " + fileLength);
						}
					} finally {
						cursor.close();
					}
				}
				// A null display name falls back to the URI's last segment; an empty result set
				// keeps the empty name.
				if (fileName == null) {
					fileName = fileUri.getLastPathSegment();
				}
			} else if ("file".equals(scheme)) {
				fileName = fileUri.getLastPathSegment();
				File f = new File(fileUri.getPath());
				fileLength = f.length();
			}
			String groupOwnerAddress;
			// With no connection info yet, the peer's device address is passed as the host instead
			// of the owner's IP.
			if ((wifiP2pInfo != null) && (wifiP2pInfo.groupOwnerAddress != null)) {
				groupOwnerAddress = wifiP2pInfo.groupOwnerAddress.getHostAddress();
			} else {
				groupOwnerAddress = deviceAddress;
			}
			Log.i(TAG, "group owner address:" + groupOwnerAddress);

			Intent serviceIntent = new Intent(this, FileTransferService.class);
			serviceIntent.setAction(FileTransferService.ACTION_SEND_FILE);
			serviceIntent.putExtra(FileTransferService.EXTRAS_FILE_PATH, fileUri.toString());
			serviceIntent.putExtra(FileTransferService.EXTRAS_GROUP_OWNER_ADDRESS, groupOwnerAddress);
			// The service connects to this fixed port, so the receiving side has to listen on the
			// same one.
			serviceIntent.putExtra(FileTransferService.EXTRAS_GROUP_OWNER_PORT, 8988);
			startService(serviceIntent);

			// Size is stored as text in thousands of bytes with two decimals, e.g. 2048 bytes
			// gives 2.048, shown as 2.05 Kb; the decimal mark follows the default locale.
			String size = String.format("%.2f", (((float) fileLength) / 1000)) + " Kb";
			String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
			// The record is written as soon as the service is started, not after the copy ends,
			// and the list is then rebuilt from the database.
			database.insertFile(deviceAddress, fileName, size, date);
			updateFilesHistory();

			imageButtonSelectFile.setVisibility(View.INVISIBLE);

		}
	}

	@Override
	public void onBackPressed() {
		// Back first cancels an open progress dialog; otherwise it shows MainActivity's
		// full-screen ad when that activity exists, drops the connection and leaves.
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.cancel();
		} else {
			if (MainActivity.mainActivity != null) {
				MainActivity.mainActivity.showFullScreenAd();
			}
			ShareFiles.shareFiles.disconnect();
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Any route out of this screen ends the connection, and clearing the static references
		// stops the service and receiver from reaching this instance.
		ShareFiles.shareFiles.disconnect();
		deviceInfoListener = null;
		shareFileDetailView = null;
		super.onDestroy();
	}

	/**
	 * Rebuilds the list for deviceAddress from scratch, one row per record in cursor order;
	 * nothing is listed while the database is null or closed.
	 */
	private void updateFilesHistory() {
		linearLayoutFilesContainer.removeAllViews();
		if ((database != null) && database.isOpen()) {
			Cursor cursor = database.getFilesCursor(deviceAddress);
			if (cursor.moveToFirst()) {
				do {
					String path = cursor.getString(Database.COLUMN_FILE_PATH);
					String size = cursor.getString(Database.COLUMN_FILE_SIZE);
					String date = cursor.getString(Database.COLUMN_FILE_DATE);
					addFileLayout(path, size, date);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Each row is a horizontal layout whose width is split by weights 0.225, 0.5 and 0.275 between
	 * the icon, a name-and-size column and the date.
	 */
	private void addFileLayout(String path, String size, String date) {
		LinearLayout fileLayout = new LinearLayout(ShareFileDetailView.this);
		android.widget.LinearLayout.LayoutParams fileLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fileLayout.setOrientation(LinearLayout.HORIZONTAL);
		fileLayout.setGravity(Gravity.CENTER_VERTICAL);
		fileLayout.setPadding(getDimen(R.dimen.padding_medium), getDimen(R.dimen.padding_small), getDimen(R.dimen.padding_medium),
				getDimen(R.dimen.padding_small));
		linearLayoutFilesContainer.addView(fileLayout, fileLayoutParams);
		ImageView imageViewFileIcon = new ImageView(ShareFileDetailView.this);
		android.widget.LinearLayout.LayoutParams fileIconLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.225f);
		imageViewFileIcon.setImageResource(R.drawable.icon_file);
		fileLayout.addView(imageViewFileIcon, fileIconLayoutParams);
		LinearLayout linearLayoutPathAndSizeContainer = new LinearLayout(ShareFileDetailView.this);
		android.widget.LinearLayout.LayoutParams pathAndSizeContainerParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
		linearLayoutPathAndSizeContainer.setOrientation(LinearLayout.VERTICAL);
		fileLayout.addView(linearLayoutPathAndSizeContainer, pathAndSizeContainerParams);
		TextView textViewPath = new TextView(ShareFileDetailView.this);
		android.widget.LinearLayout.LayoutParams pathParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textViewPath.setText(path);
		textViewPath.setTextColor(getResources().getColor(R.color.text_color_gray));
		textViewPath.setTextSize(getDimen(R.dimen.text_medium_small));
		linearLayoutPathAndSizeContainer.addView(textViewPath, pathParams);
		TextView textViewSize = new TextView(ShareFileDetailView.this);
		android.widget.LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textViewSize.setText(size);
		textViewSize.setTextColor(getResources().getColor(R.color.text_color_gray));
		textViewSize.setTextSize(getDimen(R.dimen.text_tiny));
		linearLayoutPathAndSizeContainer.addView(textViewSize, sizeParams);
		TextView textViewDate = new TextView(ShareFileDetailView.this);
		android.widget.LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.275f);
		textViewDate.setText(date);
		textViewDate.setTextColor(getResources().getColor(R.color.text_color_gray));
		textViewDate.setTextSize(getDimen(R.dimen.text_tiny));
		fileLayout.addView(textViewDate, dateParams);
	}

	/**
	 * Resolves a dimension resource to pixels, dropping the fraction.
	 */
	private int getDimen(int id) {
		return (int) getResources().getDimension(id);
	}

	/**
	 * Callable from any thread, because the toast is posted to the UI thread; FileTransferService
	 * uses it for errors.
	 */
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {

			public void run() {
				Toast.makeText(ShareFileDetailView.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
