/*
 * Stand-in for the Facebook Android SDK class of the same name (the 2010 SDK), written from the
 * call in EditProfileActivity. The SDK is not served by any registry, so the build compiles this
 * instead.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Parses a Graph API response body. A body of "false", or an object with "error" or
	 * "error_code", is a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false"))
			throw new FacebookError("request failed");
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		if (json.has("error_code"))
			throw new FacebookError(json.optString("error_msg", json.getString("error_code")));
		return json;
	}
}
