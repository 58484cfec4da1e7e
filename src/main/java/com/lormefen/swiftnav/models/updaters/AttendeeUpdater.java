/*
 * Fetches one attendee's detail fields from the premium server and copies them into the given
 * Attendee and its local row. A null update setting sends the base parser down its single-object
 * path, so throttling relies on the attendee's own lastUpdateDate, not a stored pref. update()
 * sends the GET, the reply returns through the handler, parseJSONresult() runs setFieldsOfObject()
 * on a worker thread, and the resulting parse message ends in updaterDone().
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates a single Attendee record.
 */
public class AttendeeUpdater extends AsyncUpdater implements Constants {
	
	private static final String TAG = "AttendeeUpdater";
	private Attendee 	attendee = null;
	private final SimpleDateFormat dateFormat;
	
	
	public AttendeeUpdater(Activity cxt, Attendee att) {
		// The 14400-second interval is four hours; the URL the base constructor builds here is
		// replaced below.
		super(cxt, null, "", 14400, "attendee", true);
		
		attendee = att;
		// UTC, hours 00-23. Seconds are always written as a literal 00 followed by Z.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:'00Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.jsonURL = "http://app.conference.example/attendee_json.php?userID=" + this.attendee.userId + 
				       "&eventID=10";
		
		// updaterDone() casts caller to OnUpdateListener, so the activity passed in must implement
		// that interface.
		this.caller = cxt;
	    
    	// A Handler built with no arguments binds to the constructing thread's looper, so parse
    	// results and the listener callback arrive on that thread.
    	this.handler = new Handler() {
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
				
				case MSG_PARSE_SUCCEEDED:
					if ( foundChanges ) {
						updaterDone(true); // hook
					}
					else {
						updaterDone(false);
					}
					break;
				case MSG_PARSE_FAILED:
					Log.d(TAG, "Sessions JSON parse failed: "+msg.obj);
					updaterDone(false);
					break;
				
				default:
					// Any other message is taken as the GET reply, with its body read from the
					// RESPONSE entry; the empty entity name makes the parser use array element 0
					// directly.
					String bundleResult =msg.getData().getString("RESPONSE");
					parseJSONresult(bundleResult, "");
					break;
			}
    		}
    	};
    	
	}
	
	
	/**
	 * Override to set JSON date.
	 */
	public boolean update() {
		boolean performed = false;
		if (this.attendee != null) {
			// A zero date means no earlier fetch, so the full record is requested with no time
			// filter.
			if (this.attendee.lastUpdateDate == 0) {
	    		this.performRequest();
	    		performed = true;
	    	} else if ( (this.attendee.lastUpdateDate + (this.updateInterval * 1000) ) < System.currentTimeMillis() ) {
	    		this.jsonURL = this.jsonURL + "&last_checked_at="+this.dateFormat.format( new Date(this.attendee.lastUpdateDate) );
	    		this.performRequest();
	    		performed = true;
	    	} else {
	    		Log.d(TAG, "no need for update yet: "+Utils.toEventDate(this.attendee.lastUpdateDate, true));
	    	}
		}
    	
    	return performed;
	}
	
	
	/**
	 * Set in-memory Attendee object, update local database.
	 */
	protected int setFieldsOfObject(JSONObject thisObj) {
		int result = 0;
		
		Log.d(TAG, "setFieldsOfObject()");
		
		if (thisObj != null) {
			// An object with only one key, such as a bare id, writes nothing and returns 0, which
			// the single-object parser logs as a failed detail update.
			int objLen = thisObj.length();
			
			try {
				// skip objects with no detail fields
				if ( objLen > 1) {
					if (!thisObj.isNull("blurb"))
						attendee.details = thisObj.getString("blurb");
		    		else attendee.details = "";
		    		
		    		if (!thisObj.isNull("affiliation_url"))
		    			attendee.co_url = thisObj.getString("affiliation_url");
		    		else attendee.co_url = "";
		    		
		    		if (!thisObj.isNull("homepage_url"))
		    			attendee.web_url = thisObj.getString("homepage_url");
		    		else attendee.web_url = "";
		    		
		    		if (!thisObj.isNull("blog_url"))
		    			attendee.blog_url = thisObj.getString("blog_url");
		    		else attendee.blog_url = "";
		    		
		    		if (!thisObj.isNull("facebook_photo"))
		    			attendee.facebook_photo = thisObj.getString("facebook_photo");
		    		else attendee.facebook_photo = "";
		    		
		    		if (!thisObj.isNull("facebook_profile_url"))
		    			attendee.facebook_page = thisObj.getString("facebook_profile_url");
		    		else attendee.facebook_page = "";
		    		
		    		if (!thisObj.isNull("twitter_name"))
		    			attendee.twitter_name = thisObj.getString("twitter_name");
		    		else attendee.twitter_name = "";
		    		
		    		if (!thisObj.isNull("contact_info"))
		    			attendee.contact_info = thisObj.getString("contact_info");
		    		else attendee.contact_info = "";
		    		
		    		if (!thisObj.isNull("linkedin_profile_url"))
		    			attendee.linkedin_page = thisObj.getString("linkedin_profile_url");
		    		else attendee.linkedin_page = "";
		    		
		    		// update last update date finally
		    		attendee.lastUpdateDate = System.currentTimeMillis();
		    		// lastUpdateDate is set just before the write, so the saved row carries the
		    		// time that the next update() check compares against.
		    		dManager.updateAttendee(attendee);
		    		result = UPDATED;
				}
			} catch (JSONException je) {
				// On an exception nothing is written and 0 is returned, but fields assigned before
				// it stay changed on the in-memory attendee.
				Log.e(TAG, "error updating attendee detail: "+je.getMessage() );
			}
		}
		return result;
	}
}
