package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Event;
import com.lormefen.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************************
  This class implements the base AsyncUpdater to fetch new/updated event info and store in the DB.
 *****************************************************************************************************/

public class EventsUpdater extends AsyncUpdater implements Constants {

	/**
	 * Same flow as the other updaters for the "events" data set; a finished parse reports changes
	 * only if at least one event was written.
	 */
	public EventsUpdater(Activity cxt, String lastUpdateSetting, String url, long interval) {
		super(cxt, lastUpdateSetting, url, interval, "events", false);
		caller = cxt;
		
		// handler to receive json data back from thread
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
				case MSG_PARSE_SUCCEEDED:
					if(foundChanges) {
						updaterDone(true);
					} else {
						updaterDone(false);
					}
					break;
				
				case MSG_PARSE_FAILED:
					Log.d("AAPS2012", "Event JSON parse failed: "+msg.obj);
					updaterDone(false);
					break;
					
				// Any other message code is the HTTP response, carried under the "RESPONSE" bundle
				// key.
				default:
					Bundle jsonData = msg.getData();	
					String bundleResult = jsonData.getString("RESPONSE"); // get the result
				    Log.d("AAPS2012", "got HTTP response at "+SystemClock.elapsedRealtime());
			        parseJSONresult(bundleResult,"event");   // start task to parse the result to JSON
			        break;
				}
		     }
		};
	}
	
	/* ************************************************************************************************
	 * setFieldsOfObject() - load JSON-parsed Event fields into a Event object suitable for
	 *    storage in the DB
	 * *********************************************************************************************** */
	
	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
		// Returns 0 when the id or a required field cannot be read, 1 for an insert and 2 for an
		// update of an id already in dbIDs.
		int result = 0;
		try {
			int thisID = thisObj.getInt("id");
			if(dbIDs.contains(new Integer(thisID))) {		// do we need to update or add to DB?
				Log.d("AAPS2012", "update existing event: "+thisID);
				Event event = createEventFromJSON( thisObj, thisID );  // build Event obj from JSON
				if (event == null) return UNCHANGED;	// an incomplete record is skipped
				dManager.updateEvent(event);
				result = UPDATED;
			} else {
				Event event = createEventFromJSON( thisObj, thisID );  // build Event obj from JSON
				if (event == null) return UNCHANGED;
				dManager.insertEvent(event);
				result = ADDED;
			}
		} catch(JSONException je) {
			Log.e("AAPS2012","error getting JSON id: "+je.getMessage());
		}
		return result;
	}
	
	// builds and returns a Event object from given JSONObject
	private Event createEventFromJSON( JSONObject jsonObj, int jsonID) {
			
		Event eventObj = new Event();
		eventObj.serverId = jsonID;
		try {
			// Title, both dates, premium, description, twitter_tag and url are required; any
			// missing key makes this return null.
			eventObj.title = jsonObj.getString("title");
			eventObj.startDate = Utils.parseEventDateToTimestamp(jsonObj.getString("start_date"),false);
			eventObj.endDate = Utils.parseEventDateToTimestamp(jsonObj.getString("end_date"),true);
			eventObj.premium = jsonObj.getBoolean("premium");
			// An absent flag keeps the object's default; a flag that is present must be a boolean,
			// otherwise the whole event comes back null.
			if(jsonObj.has("has_attendees"))
				eventObj.hasAttendees = jsonObj.getBoolean("has_attendees");
			if(jsonObj.has("has_sessions"))
				eventObj.hasSessions = jsonObj.getBoolean("has_sessions");
			if(jsonObj.has("has_sponsors"))
				eventObj.hasSponsors = jsonObj.getBoolean("has_sponsors");
			eventObj.details = jsonObj.getString("description");
			eventObj.twitterTag = jsonObj.getString("twitter_tag");
			eventObj.websiteURL = jsonObj.getString("url");
			if(jsonObj.has("floor_map_file_name"))
				eventObj.floormapFile = jsonObj.getString("floor_map_file_name");
			// Every event built here, whether inserted or updated, has its favorite flag written
			// as false.
			eventObj.favorite = false;
		} catch(JSONException je){
			Log.e("AAPS2012","error setting fields: "+je.getMessage());
			eventObj = null;
		}
		
		return eventObj;
	}
	
}
