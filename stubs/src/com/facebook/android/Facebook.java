/*
 * Sign-in stand-in for the Facebook Android SDK class of the same name (the 2010 SDK), written from
 * the calls in EditProfileActivity and com.lormefen.facebook. The SDK is not served by any
 * registry, so the build compiles this instead. No login dialog is shown: authorize hands out a
 * stand-in token at once.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Holds the session: the access token and its expiry time in milliseconds (0 means it never
 * expires).
 */
public class Facebook {
	private static final String STAND_IN_TOKEN = "stand-in-facebook-token";
	private static final long STAND_IN_LIFETIME = 3600 * 1000L;

	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook() {
	}

	/**
	 * Completes at once, without a dialog: the session gets the stand-in token for an hour and
	 * the listener's onComplete receives it as "access_token" and "expires_in" (seconds).
	 */
	public void authorize(Context context, String applicationId, String[] permissions,
			DialogListener listener) {
		Log.d("AAPS2012", "Facebook stand-in sign-in for app " + applicationId);
		setAccessToken(STAND_IN_TOKEN);
		setAccessExpires(System.currentTimeMillis() + STAND_IN_LIFETIME);
		Bundle values = new Bundle();
		values.putString("access_token", STAND_IN_TOKEN);
		values.putString("expires_in", String.valueOf(STAND_IN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * Callbacks of authorize.
	 */
	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
