/*
 * Syncs the local basics table in the regular, not premium, database with venue pages from the
 * server. Each reply element wraps its record under a venue_page key, which the handler names when
 * it starts the in-memory parse. setFieldsOfObject() then writes each record, and the base parser
 * removes local rows that the reply no longer lists.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Basic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates Basic table locally.
 */
public class BasicsUpdater extends AsyncUpdater implements Constants {
	
	public BasicsUpdater(Activity cxt, String lastUpdateSetting, String url, long interval) {
		super(cxt, lastUpdateSetting, url, interval, "basics", false);
		
		this.caller = cxt;
	    
    	this.handler = new Handler() {
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
				
				case MSG_PARSE_SUCCEEDED:
					if ( foundChanges ) {
						updaterDone(true); // listener hook
					}
					else {
						updaterDone(false);
					}
					break;
				case MSG_PARSE_FAILED:
					Log.d("AAPS2012", "Basic JSON parse failed: "+msg.obj);
    				updaterDone(false);
					break;
				
				default:
					String bundleResult =msg.getData().getString("RESPONSE");
					// Example: an element {venue_page: {id: 5, ...}} yields the inner object with
					// id 5; an element without venue_page throws, and the whole parse reports
					// failure.
					parseJSONresult(bundleResult, "venue_page");
					break;
			}
    		}
    	};
    	
	}
	

	/**
	 * Updates when dbIDs holds the ID, otherwise inserts. A missing id or required field returns 0,
	 * which counts as no change.
	 */
	protected int setFieldsOfObject(JSONObject thisObj) {
		int result = 0;
		
		try {
			int thisID = thisObj.getInt("id");
			if ( dbIDs.contains( new Integer(thisID) ) ) {
				Log.d("AAPS2012", "update existing basic: "+thisID );
				Basic basic = createBasicFromJSON(thisObj, thisID);
				if (basic == null) return UNCHANGED;	// an incomplete record is skipped
    			dManager.updateBasic( basic );
    			result = UPDATED;
			} else {
				Basic basic = createBasicFromJSON(thisObj, thisID);
				if (basic == null) return UNCHANGED;
				dManager.insertBasic( basic );
    			result = ADDED;
			}
		} catch (JSONException je) {
			Log.e("AAPS2012", "error getting JSON id: "+je.getMessage() );
		}
		
		return result;
	}
	
	
	private Basic createBasicFromJSON(JSONObject jsonObj, int jsonID) {
		Basic basicObj = new Basic();
		basicObj.serverId = jsonID;
		
		try {
			// title, category and description are all required, and description is stored as
			// details; if any of them is missing, this returns null.
			basicObj.title = jsonObj.getString("title");
			basicObj.category = jsonObj.getString("category");
			basicObj.details = jsonObj.getString("description");
		} catch (JSONException je) {
			Log.e("AAPS2012", "error setting fields: "+je.getMessage() );
			basicObj = null;
		}
		
		return basicObj;
	}
}
