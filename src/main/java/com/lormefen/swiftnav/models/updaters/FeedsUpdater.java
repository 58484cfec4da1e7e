package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Feed;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************************
  This class implements the base AsyncUpdater to fetch new social media feed info and store in the DB.
  JSON is expected in this format:
  {"feeds": [
      {"id" : xx,
       "url" : "www....",
       "category": "...",
       "description": "...",
       "account": "...",
       "password": "..."
      }, ...
    ]
   }
 *****************************************************************************************************/

public class FeedsUpdater extends AsyncUpdater implements Constants {

	/**
	 * Sets up the "feeds" updater. Unlike the other updaters, a finished parse always reports
	 * changes, whether or not any feed was stored.
	 */
	public FeedsUpdater(Activity cxt, String lastUpdateSetting, String url, long interval) {
		super(cxt, lastUpdateSetting, url, interval, "feeds", false);
		caller = cxt;
		
		// handler to receive json data back from thread
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
				case MSG_PARSE_SUCCEEDED:
					updaterDone(true);
					break;
				
				case MSG_PARSE_FAILED:
					Log.d("AAPS2012", "Feed JSON parse failed: "+msg.obj);
					updaterDone(false);
					break;
					
				// Any other message code is the HTTP response, carried under the "RESPONSE" bundle
				// key.
				default:
					Bundle jsonData = msg.getData();	
					String bundleResult = jsonData.getString("RESPONSE"); // get the result
			        parseJSONresult(bundleResult,"feed");   // start task to parse the result to JSON
			        break;
				}
		     }
		};
	}
	
	/* ************************************************************************************************
	 * setFieldsOfObject() - load JSON-parsed Feed fields into a Feed object suitable for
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
				Log.d("AAPS2012", "update existing feed: "+thisID);
				Feed feed = createFeedFromJSON( thisObj, thisID );  // build Feed obj from JSON
				if (feed == null) return UNCHANGED;	// an incomplete record is skipped
				dManager.updateFeed(feed);
				result = UPDATED;
			} else {
				Feed feed = createFeedFromJSON( thisObj, thisID );  // build Feed obj from JSON
				if (feed == null) return UNCHANGED;
				dManager.insertFeed(feed);
				result = ADDED;
			}
		} catch(JSONException je) {
			Log.e("AAPS2012","error getting JSON id: "+je.getMessage());
		}
		return result;
	}
	
	// builds and returns a Feed object from given JSONObject
	private Feed createFeedFromJSON(JSONObject jsonObj, int jsonID) {
			
		Feed feedObj = new Feed();
		feedObj.serverId = jsonID;
		try {
			// All five keys are required; a single missing key makes the whole feed come back
			// null.
			feedObj.feedURL = jsonObj.getString("url");
			feedObj.category = jsonObj.getString("category");
			feedObj.details = jsonObj.getString("description");
			feedObj.account = jsonObj.getString("account");
			feedObj.passwd = jsonObj.getString("password");
		} catch(JSONException je){
			Log.e("AAPS2012","error setting fields: "+je.getMessage());
			feedObj = null;
		}
		
		return feedObj;
	}
	
}
