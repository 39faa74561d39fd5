/*
 * Stand-in for Facebook's app events, used to measure ads: it logs nothing and sends nothing.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public static void activateApp(Context context, String applicationId) {
	}

	public static void deactivateApp(Context context, String applicationId) {
	}

	public void logEvent(String eventName) {
	}
}
