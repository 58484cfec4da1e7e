/*
 * Stand-in for the Facebook Android SDK class of the same name (the 2010 SDK), written from the
 * calls in EditProfileActivity. The SDK is not served by any registry, so the build compiles this
 * instead.
 */
package com.facebook.android;

/**
 * An error reported by the Graph API in a response body.
 */
public class FacebookError extends Exception {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
