/*
 * Keeps one event login (username, password and user id) in a private SharedPreferences file. The
 * getters return "" when a key is absent or null. Each getter reads the same key whatever eventId
 * it is given. Saving writes all three keys together, and forgetting removes all three together.
 */
package com.lormefen.swiftnav.models;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.lormefen.swiftnav.Constants;

public class EventDataManager implements Constants {
	
	public static String username(Activity ctx, int eventId) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		String retval = settings.getString("eventUsername", "");
		if (retval == null)
			retval = "";
		return retval;
	}
	
	
	public static String password(Activity ctx, int eventId) {
		SharedPreferences settings = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		String retval = settings.getString("eventPassword", "");
		if (retval == null)
			retval = "";
		return retval;
	}
	
	public static String userId(Activity ctx, int eventId) {
		SharedPreferences settings = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		String retval = settings.getString("eventUserId", "");
		if (retval == null)
			retval = "";
		return retval;
	}
	
	public static void saveUserAndPassword(Activity ctx, String username, String password, String userId, int eventId) {
		//get preferences and check for empty values, then save
		if ((username != null && username.length() > 0) && (password != null && password.length() > 0)) {
			SharedPreferences settings = ctx.getSharedPreferences("aaps_2012_prefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("eventUsername", username);
			editor.putString("eventPassword", password);
			editor.putString("eventUserId", userId);
			// commit writes synchronously and returns false on failure; a failure is only logged.
			if (!editor.commit())
				Log.e("AAPS2012", "error in saveUserAndPassword");
		}
		else
			Log.e("AAPS2012", "missing values for saveUserAndPassword");
	}
	
	public static void forgetUserAndPassword(Activity ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("eventUsername");
		editor.remove("eventPassword");
		editor.remove("eventUserId");
		// The three removals take effect together in this single commit.
		if (!editor.commit())
			Log.e("AAPS2012", "error in forgetUserAndPassword");
	}
}
