package com.lormefen.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A Graph API request listener that only logs failures. Subclasses handle the reply in
 * onComplete, which is called on the request's background thread.
 */
public abstract class BaseRequestListener implements RequestListener {

	public void onIOException(IOException e) {
		Log.e("AAPS2012", "Facebook request failed: " + e.getMessage());
	}

	public void onFileNotFoundException(FileNotFoundException e) {
		Log.e("AAPS2012", "Facebook resource not found: " + e.getMessage());
	}

	public void onMalformedURLException(MalformedURLException e) {
		Log.e("AAPS2012", "Facebook request URL malformed: " + e.getMessage());
	}

	public void onFacebookError(FacebookError e) {
		Log.e("AAPS2012", "Facebook error: " + e.getMessage());
	}
}
