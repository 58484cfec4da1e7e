package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************************
  This class implements the base AsyncUpdater to fetch details of one session on demand. 
 *****************************************************************************************************/

public class SessionUpdater extends AsyncUpdater implements Constants {

	private static final String TAG		= "SessionUpdater";
	/**
	 * UTC, hours 00 to 23, and the seconds and zone are fixed text, so times are sent to the
	 * minute only.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:'00Z'");
	private Session session;
	public SessionUpdater(Activity cxt, Session sess) {
		// The interval is in seconds; update() scales it to milliseconds.
		super(cxt, null, "", 3600L, "session", true);		// update interval of one hour
		session = sess;
		caller = cxt;
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		jsonURL = "https://app.appmaker.example/session_json.php?sessionID=" + session.slug;
		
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
					Log.d(TAG, "Sessions JSON parse failed: "+msg.obj);
					updaterDone(false);
					break;
					
				default:
					Bundle jsonData = msg.getData();	
					String bundleResult = jsonData.getString("RESPONSE"); // get the result
			        parseJSONresult(bundleResult,"");   // start task to parse the result to JSON
			        break;
				}
		     }
		};
	}

	@Override
	public boolean update() {
		boolean result = false;
		// Returns true only when a request was started. A null session or a URL shorter than 20
		// characters starts nothing.
		if(session != null && this.jsonURL.length() >= 20) {
			result = true;
			// never loaded session details before?
			if(session.lastUpdateDate == 0) {
				performRequest();
			} else {	// we have loaded details before
				if(session.details == null || session.details.length() == 0) {
					performRequest();
				} else if(session.lastUpdateDate + (this.updateInterval * 1000L) < System.currentTimeMillis()) {
					this.jsonURL += "&last_checked_at=";
					// append the time of the last check
					this.jsonURL += this.dateFormat.format(new Date(session.lastUpdateDate));
					performRequest();
				} else {
					Log.d(TAG,"no need for update yet: "+Utils.toSessionTime(session.lastUpdateDate));
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
		int result = 0;
		if(thisObj != null) {
			int length = thisObj.length();
			try {
				// An object with one key or fewer is ignored and returns 0.
				if(length > 1) {
					// A null blurb is stored as "", so each later update() call requests the
					// details again.
					if(!thisObj.isNull("blurb"))
						session.details = thisObj.getString("blurb");
					else
						session.details = "";
					JSONObject speakersObj = thisObj.getJSONObject("speakers");
					if(speakersObj != null && speakersObj.length() > 0) {
						JSONArray ids = speakersObj.names();
						for(int i=0; i<ids.length(); i++) {
							// Speaker ids are the key names. A name that is not a number throws
							// and abandons the update before anything is saved.
							int id = ids.getInt(i);
							if(id > 0)
								session.addSpeaker(id);
							else
								Log.e("AAPS2012","error finding speaker ID: "+ids.getString(i));
						}
					} else {
						Log.e("AAPS2012","speakersObj was empty");
					}
					// The timestamp is set before saving so the stored row carries it.
					session.lastUpdateDate = System.currentTimeMillis();
					dManager.updateSession(session);
					result = UPDATED;
				}
			} catch(JSONException je) {
				Log.e(TAG,"error updating session detail: "+je.getMessage());
			}
			
		}
		return result;
	}

}
