/*
 * Small working replacement for the helper class of the same name, written from the calls in
 * TwitterActivity. The library is not served by any registry, so the build compiles this instead.
 */
package org.curiouscreature.android.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.util.Log;

public final class IOUtilities {

	private IOUtilities() {
	}

	/**
	 * Copies everything up to the end of the input stream.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Closes the stream if there is one; an error on closing is only logged.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.d("AAPS2012", "could not close stream: " + e);
			}
		}
	}
}
