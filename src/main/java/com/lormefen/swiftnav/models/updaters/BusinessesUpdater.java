package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Business;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************************
  This class implements the base AsyncUpdater to fetch new/updated business info and store in the DB.
 *****************************************************************************************************/

public class BusinessesUpdater extends AsyncUpdater implements Constants {

	/**
	 * Sets up the "businesses" updater (non-premium) with a main-thread handler that moves through
	 * fetch, parse and finish by message code.
	 */
	public BusinessesUpdater(Activity cxt, String lastUpdateSetting, String url, long interval) {
		super(cxt, lastUpdateSetting, url, interval, "businesses", false);
		caller = cxt;
		
		// handler to receive json data back from thread
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
				// Code 1 ends a parse run. Search icons are reloaded only when at least one
				// business was written. The run still reports changes when the DB cannot be
				// opened.
				case MSG_PARSE_SUCCEEDED:
					if(foundChanges) {
						// since the last update we have changed at least one business - need to load logos
						if(dManager != null) {
							if(dManager.openDB()) {
								dManager.updateBusinessSearchIcons(caller);
							}
						}
						updaterDone(true);
					} else {
						updaterDone(false);
					}
					break;
				
				case MSG_PARSE_FAILED:
					Log.d("AAPS2012", "Business JSON parse failed: "+msg.obj);
					updaterDone(false);
					break;
					
				// Any other code is taken as the HTTP response, read from the "RESPONSE" bundle
				// key and handed on to be parsed.
				default:
					Bundle jsonData = msg.getData();	
					String bundleResult = jsonData.getString("RESPONSE"); // get the result
				    Log.d("AAPS2012", "got HTTP response at "+SystemClock.elapsedRealtime());
			        parseJSONresult(bundleResult,"business");   // start task to parse the result to JSON
			        break;
				}
		     }
		};
	}
	
	/* ************************************************************************************************
	 * setFieldsOfObject() - load JSON-parsed Business fields into a Business object suitable for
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
				Log.d("AAPS2012", "update existing business: "+thisID);
				Business bus = createBusinessFromJSON( thisObj, thisID );  // build Business obj from JSON
				if (bus == null) return UNCHANGED;	// an incomplete record is skipped
				dManager.updateBusiness(bus);
				result = UPDATED;
			} else {
				Business bus = createBusinessFromJSON( thisObj, thisID );  // build Business obj from JSON
				if (bus == null) return UNCHANGED;
				dManager.insertBusiness(bus);
				result = ADDED;
			}
		} catch(JSONException je) {
			Log.e("AAPS2012","error getting JSON id: "+je.getMessage());
		}
		return result;
	}
	
	// builds and returns a Business object from given JSONObject
	private Business createBusinessFromJSON( JSONObject jsonObj, int jsonID) {
			
		Business busObj = new Business();
		busObj.serverId = jsonID;
		try {
			// Title, subtitle, category and description are required; if any is missing the whole
			// object comes back null.
			busObj.title = jsonObj.getString("title");
			busObj.subtitle = jsonObj.getString("subtitle");
			busObj.category = jsonObj.getString("category");
			busObj.details = jsonObj.getString("description");
			// getString yields the text "null" for a JSON null, so a null logo is never stored as
			// a file name.
			if(!jsonObj.getString("logo_file_name").equalsIgnoreCase("null"))
				busObj.logoFileName = jsonObj.getString("logo_file_name");
			// Degrees are scaled by a million and truncated toward zero, e.g. 45.1234567 becomes
			// 45123456.
			if(!jsonObj.isNull("latitude"))
				busObj.latitude = (int)(jsonObj.getDouble("latitude")*1e6);
			if(!jsonObj.isNull("longitude"))
				busObj.longitude =  (int)(jsonObj.getDouble("longitude")*1e6);
			if(!jsonObj.isNull("logo_height"))
				busObj.logoHeight = jsonObj.getInt("logo_height");
			if(!jsonObj.isNull("premium"))
				busObj.premium = jsonObj.getBoolean("premium");
			busObj.favorite = false;
		} catch(JSONException je){
			Log.e("AAPS2012","error setting fields: "+je.getMessage());
			busObj = null;
		}
		
		return busObj;
	}
	
}
