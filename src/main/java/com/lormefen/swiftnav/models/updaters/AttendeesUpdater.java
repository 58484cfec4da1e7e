/*
 * Syncs the premium attendee table with the server's attendee list. The base in-memory parser
 * passes each array element to setFieldsOfObject(), which inserts or updates by checking the IDs
 * loaded at construction. It then deletes local rows whose IDs were absent from the reply. The
 * added, updated and deleted counts decide whether the listener is told there were changes.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Attendee;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates Attendee table locally.
 */
public class AttendeesUpdater extends AsyncUpdater implements Constants {
	
	private final SimpleDateFormat dateFormat;
	
	public AttendeesUpdater(Activity cxt, String lastUpdateSetting, String url, long interval) {
		super(cxt, lastUpdateSetting, url, interval, "attendee", true);
		
		this.caller = cxt;
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:'00Z'");
	    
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
					Log.d("AAPS2012", "Sessions JSON parse failed: "+msg.obj);
					updaterDone(false);
					break;
				
				default:
					String bundleResult =msg.getData().getString("RESPONSE");
					parseJSONresult(bundleResult, "");
					break;
			}
    		}
    	};
    	
	}
	

	/**
	 * Consolidates create/update insert method.
	 */
	protected int setFieldsOfObject(JSONObject thisObj) {
		int result = 0;
		
		try {
			int thisID = thisObj.getInt("id");
			// The base constructor fills dbIDs only when the throttle time has come; otherwise the
			// list stays empty and every record takes the insert branch.
			if ( dbIDs.contains( new Integer(thisID) ) ) {
				Attendee attendee = createAttendeeFromJSON(thisObj, thisID);
				if (attendee == null) return UNCHANGED;	// an incomplete record is skipped
    			dManager.updateAttendee( attendee );
    			result = UPDATED;
			} else {
				Attendee attendee = createAttendeeFromJSON(thisObj, thisID);
				if (attendee == null) return UNCHANGED;
				dManager.insertAttendee( attendee );
    			result = ADDED;
			}
		} catch (JSONException je) {
			// A missing or non-integer id leaves result at 0, the same value as UNCHANGED, so
			// nothing is counted.
			Log.e("AAPS2012", "error getting JSON id: "+je.getMessage() );
		}
		
		return result;
	}
	
	
	private Attendee createAttendeeFromJSON(JSONObject jsonObj, int jsonID) {
		Attendee attendeeObj = new Attendee();
		attendeeObj.userId = jsonID;
		
		try {
			// Every attendee is stored under event 1, whatever the reply holds, and the JSON id
			// becomes userId.
			attendeeObj.eventId = 1;
			// first_name and last_name are required; if either is missing, getString throws, the
			// method returns null and the record is skipped.
			attendeeObj.first_name = jsonObj.getString("first_name");
			attendeeObj.last_name = jsonObj.getString("last_name");
			
			// The optional fields keep the Attendee defaults when absent or JSON null; a hidden or
			// private_messages value that is present but not a boolean still throws and nulls the
			// whole record.
			if (!jsonObj.isNull("affiliation"))
				attendeeObj.company = jsonObj.getString("affiliation");
    		
    		if (!jsonObj.isNull("title"))
    			attendeeObj.title = jsonObj.getString("title");
    		
    		if (!jsonObj.isNull("photo_url"))
    			attendeeObj.photo_url = jsonObj.getString("photo_url");
    		
    		if (!jsonObj.isNull("hidden"))
    			attendeeObj.hidden = jsonObj.getBoolean("hidden");
    		
    		if (!jsonObj.isNull("private_messages"))
    			attendeeObj.messages = jsonObj.getBoolean("private_messages");
			
		} catch (JSONException je) {
			Log.e("AAPS2012", "error setting fields: "+je.getMessage() );
			attendeeObj = null;
		}
		
		return attendeeObj;
	}
}
