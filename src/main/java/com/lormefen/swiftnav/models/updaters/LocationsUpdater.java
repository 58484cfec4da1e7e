package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.VenueLocation;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************************
  This class implements the base AsyncUpdater to fetch new/updated content for the given locations 
  and store in the DB for maps.
 *****************************************************************************************************/

public class LocationsUpdater extends AsyncUpdater implements Constants {

	/**
	 * The premium flag goes to the base updater, and through isPremium it reaches every location
	 * insert and update.
	 */
	public LocationsUpdater(Activity cxt, String lastUpdateSetting, String url, long interval, boolean premium) {
		super(cxt, lastUpdateSetting, url, interval, "locations", premium);
		caller = cxt;
				
		// handler to receive json data back from thread
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
				// A finished parse reports changes only if at least one location was written.
				case MSG_PARSE_SUCCEEDED:
					if(foundChanges) {
						updaterDone(true);
					} else {
						updaterDone(false);
					}
					break;
				
				case MSG_PARSE_FAILED:
					Log.d("AAPS2012", "Location JSON parse failed: "+msg.obj);
					updaterDone(false);
					break;
					
				default:
					Bundle jsonData = msg.getData();	
					String bundleResult = jsonData.getString("RESPONSE"); // get the result
				    Log.d("AAPS2012", "got HTTP response at "+SystemClock.elapsedRealtime());
			        parseJSONresult(bundleResult,"location");   // start task to parse the result to JSON
			        break;
				}
		     }
		};
	}
	
	/* ************************************************************************************************
	 * setFieldsOfObject() - load JSON-parsed Location fields into a object suitable for storage in DB
	 * *********************************************************************************************** */
	
	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
		// Returns 0 when the id or a required field cannot be read, 1 for an insert and 2 for an
		// update of an id already in dbIDs.
		int result = 0;
		try {
			int thisID = thisObj.getInt("id");
			if(dbIDs.contains(new Integer(thisID))) {		// do we need to update or add to DB?
				Log.d("AAPS2012", "update existing location: "+thisID);
				VenueLocation loc = createLocationFromJSON( thisObj, thisID );  // build Location obj from JSON
				if (loc == null) return UNCHANGED;	// an incomplete record is skipped
				dManager.updateLocation(loc,isPremium);
				result = UPDATED;
			} else {
				VenueLocation loc = createLocationFromJSON( thisObj, thisID );  // build Location obj from JSON
				if (loc == null) return UNCHANGED;
				dManager.insertLocation(loc,isPremium);
				result = ADDED;
			}
		} catch(JSONException je) {
			Log.e("AAPS2012","error getting JSON id: "+je.getMessage());
		}
		return result;
	}
	
	// builds and returns a Location object from given JSONObject
	private VenueLocation createLocationFromJSON( JSONObject jsonObj, int jsonID) {
			
		VenueLocation locObj = new VenueLocation();
		locObj.serverId = jsonID;
		try {
			// Only title is required; other fields are skipped when absent or JSON null and keep
			// the object's defaults.
			locObj.title = jsonObj.getString("title");
			if(!jsonObj.isNull("description"))
				locObj.details = jsonObj.getString("description");
			if(!jsonObj.isNull("logo_file_name"))
				locObj.logoFileName = jsonObj.getString("logo_file_name");
			// Coordinates, floor and type must be numeric when present, otherwise the whole
			// location comes back null.
			if(!jsonObj.isNull("x_coord"))
				locObj.xCoord = jsonObj.getInt("x_coord");
			if(!jsonObj.isNull("y_coord"))
				locObj.yCoord = jsonObj.getInt("y_coord");
			if(!jsonObj.isNull("floor"))
				locObj.floor = jsonObj.getInt("floor");
			if(!jsonObj.isNull("type"))
				locObj.type = jsonObj.getInt("type");
		} catch(JSONException je){
			Log.e("AAPS2012","error setting fields: "+je.getMessage());
			locObj = null;
		}
		
		return locObj;
	}
	
}
