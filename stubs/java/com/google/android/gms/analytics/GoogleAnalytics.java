/*
 * Stand-in for Google Analytics, which needs Google Play services: it hands out trackers that keep
 * their hits in memory and send nothing.
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public void enableAutoActivityReports(Application application) {
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
	}
}
