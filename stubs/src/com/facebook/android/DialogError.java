/*
 * Stand-in for the Facebook Android SDK class of the same name (the 2010 SDK), the type of
 * Facebook.DialogListener.onError. The SDK is not served by any registry, so the build compiles
 * this instead. The stand-in shows no dialog, so it never reports one.
 */
package com.facebook.android;

public class DialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
