/*
 * Sends one picked file to the Wi-Fi Direct group owner over a plain TCP socket, as a background
 * intent service that handles each SEND_FILE intent in turn. The intent carries a content or file
 * URI string, a host and a port; the service connects, opens the URI through the content resolver
 * and hands both streams to the open ShareFileDetailView, whose copyFile does the byte copy and
 * the progress display. Errors are logged and, while that screen still exists, shown on it as a
 * toast.
 */
package com.syranex.wispy.filesharing;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FileTransferService extends IntentService {

		public static final String ACTION_SEND_FILE = "com.syranex.wispy.SEND_FILE";
		public static final String EXTRAS_FILE_PATH = "file_url";
		public static final String EXTRAS_GROUP_OWNER_ADDRESS = "go_host";
		public static final String EXTRAS_GROUP_OWNER_PORT = "go_port";
		/**
		 * Connect timeout in milliseconds, so an unreachable owner fails after five seconds with
		 * an IOException caught below.
		 */
		private static final int SOCKET_TIMEOUT = 5000;
		private final String TAG = "FileTransferService";

		public FileTransferService(String name) {
			super(name);
		}

		public FileTransferService() {
			super("FileTransferService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			Context context = getApplicationContext();
			// Only ACTION_SEND_FILE is handled; intents with any other action do nothing.
			if (intent.getAction().equals(ACTION_SEND_FILE)) {
				String fileUri = intent.getExtras().getString(EXTRAS_FILE_PATH);
				String host = intent.getExtras().getString(EXTRAS_GROUP_OWNER_ADDRESS);
				Socket socket = new Socket();
				int port = intent.getExtras().getInt(EXTRAS_GROUP_OWNER_PORT);

				try {
					Log.i(TAG, "Opening client socket - ");
					// Binding to null lets the system pick a local address and ephemeral port
					// before connecting.
					socket.bind(null);
					socket.connect((new InetSocketAddress(host, port)), SOCKET_TIMEOUT);

					Log.i(TAG, "Client socket - " + socket.isConnected());
					OutputStream stream = socket.getOutputStream();
					ContentResolver cr = context.getContentResolver();
					InputStream is = null;
					try {
						AssetFileDescriptor assetFileDescriptor = cr.openAssetFileDescriptor(Uri.parse(fileUri), "r");
						is = assetFileDescriptor.createInputStream();
					} catch (FileNotFoundException e) {
						Log.e(TAG, e.toString());
						if (ShareFileDetailView.shareFileDetailView != null) {
							ShareFileDetailView.shareFileDetailView.showToast(e.getMessage());
						}
					}
					// is stays null when the URI could not be opened, and then nothing is written
					// to the socket. Nor is it once the detail screen is gone, as that screen ends
					// the Wi-Fi Direct connection when it closes.
					ShareFileDetailView detailView = ShareFileDetailView.shareFileDetailView;
					// On a successful copy, copyFile closes both streams itself.
					if ((is != null) && (stream != null) && (detailView != null)) {
						detailView.copyFile(is, stream);
						Log.i(TAG, "Client: Data written");
					} else {
						Log.i(TAG, "ERROR :: inputStream:" + is + " outputStream:" + stream);
						if (is != null) {
							is.close();
						}
					}
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					if (ShareFileDetailView.shareFileDetailView != null) {
						ShareFileDetailView.shareFileDetailView.showToast(e.getMessage());
					}
				} finally {
					// The socket is closed here only when it connected; closing it also closes its
					// output stream.
					if (socket != null) {
						if (socket.isConnected()) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
