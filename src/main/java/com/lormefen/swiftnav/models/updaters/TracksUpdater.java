/*
 * Syncs the track list from a server JSON feed into the database. The constructor's handler passes
 * fetched text to parseJSONresult and ends the run through updaterDone, reporting a change only
 * when foundChanges is set. Each parsed object goes to setFieldsOfObject, which inserts the track
 * or updates it depending on whether its id is already in dbIDs.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Track;

import org.json.JSONException;
import org.json.JSONObject;

public class TracksUpdater extends AsyncUpdater implements Constants {
	
	public TracksUpdater(Activity cxt,String lastUpdateSetting,String url, long interval) {
		super(cxt,lastUpdateSetting,url,interval,"tracks",true);
		this.caller = cxt;
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case MSG_PARSE_SUCCEEDED: // JSON parsing finished
					if (foundChanges) {
						updaterDone(true);
					} else {
						updaterDone(false);
					}
					break;
				case MSG_PARSE_FAILED: // JSON parsing failed
					Log.d("AAPS2012","Tracks JSON parse failed: "+msg.obj);
					updaterDone(false);
					break;
				default:
					Bundle bundle = msg.getData();
					String bundleResult = bundle.getString("RESPONSE");
					// get the result from the bundle
					parseJSONresult(bundleResult,"");
					break;
				}
			}
		};
	}
	
	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
        // Stays 0 when "id" cannot be read, so the object counts as neither added nor updated.
        int result = 0;
		try {
			int thisID = thisObj.getInt("id");
			// Both branches build the Track the same way; a null result from incomplete JSON is
			// reported as UNCHANGED with no DB write.
			if (dbIDs.contains(new Integer(thisID))) {
				// it is in the DB
				Track track = createTrackFromJSON(thisObj,thisID);
				if (track == null) return UNCHANGED;	// an incomplete record is skipped
				dManager.updateTrack(track);
				result = UPDATED;
			} else {
				// it is not in the DB, so insert it
				Track track = createTrackFromJSON(thisObj,thisID);
				if (track == null) return UNCHANGED;
				dManager.insertTrack(track);
				result = ADDED;
			}
		} catch (JSONException je) {
			Log.e("AAPS2012","error getting JSON id: "+je.getMessage());
		}
		return result;
	}

	/**
	 * The server's name becomes the track title. slug and name are required, and a missing one
	 * returns null. parent is copied only when present and non-null.
	 */
	private Track createTrackFromJSON(JSONObject jsonObj,int jsonId) {
		Track trackObj = new Track();
		trackObj.serverId = jsonId;
		try {
			trackObj.slug = jsonObj.getString("slug");
			trackObj.title = jsonObj.getString("name");
			if (!jsonObj.isNull("parent")) {
				trackObj.parent = jsonObj.getString("parent");
			}
		} catch (JSONException je) {
			Log.e("AAPS2012","error setting fields: "+je.getMessage());
			trackObj = null;
		}
		return trackObj;
	}
}
