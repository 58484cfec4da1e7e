/*
 * Stand-in for the Google Analytics v1 tracker class of the same name, written from the calls in
 * SplashView and Utils. The library is not served by any registry, so the build compiles this
 * instead. It sends nothing: every call is only logged.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
		Log.d("AAPS2012", "analytics session started: " + accountId);
	}

	public void trackPageView(String pageUrl) {
		Log.d("AAPS2012", "analytics page view: " + pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d("AAPS2012", "analytics event: " + category + "/" + action + "/" + label + " (" + value + ")");
	}

	public void dispatch() {
		Log.d("AAPS2012", "analytics dispatch");
	}

	public void stopSession() {
		Log.d("AAPS2012", "analytics session stopped");
	}
}
