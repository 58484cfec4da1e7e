/*
 * Stand-in for the Facebook Android SDK class of the same name (the 2010 SDK), written from the
 * calls in EditProfileActivity and com.lormefen.facebook. The SDK is not served by any registry, so
 * the build compiles this instead. Requests really go to https://graph.facebook.com/, which on
 * this machine is the replacement server.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Runs Graph API requests of a session on a background thread and reports to a listener on that
 * thread.
 */
public class AsyncFacebookRunner {
	private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * GETs https://graph.facebook.com/<graphPath>?<params>&access_token=<token> and hands the
	 * body, also that of an error status, to listener.onComplete.
	 */
	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(get(graphPath, parameters));
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	/**
	 * Ends the session on a background thread, then calls listener.onComplete with "true". The
	 * session lives only in this app, so there is no server session to end.
	 */
	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				fb.setAccessToken(null);
				fb.setAccessExpires(0);
				listener.onComplete("true");
			}
		}.start();
	}

	private String get(String graphPath, Bundle parameters) throws IOException {
		StringBuilder url = new StringBuilder(GRAPH_BASE_URL).append(graphPath).append('?');
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				url.append(encode(key)).append('=').append(encode(parameters.getString(key))).append('&');
			}
		}
		url.append("access_token=").append(encode(fb.getAccessToken()));
		Log.d("AAPS2012", "Facebook request: " + url);

		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null)
				return "";
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s != null ? s : "", "UTF-8");
	}

	/**
	 * Callbacks of request and logout, all called on the background thread.
	 */
	public static interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onFileNotFoundException(FileNotFoundException e);

		public void onMalformedURLException(MalformedURLException e);

		public void onFacebookError(FacebookError e);
	}
}
