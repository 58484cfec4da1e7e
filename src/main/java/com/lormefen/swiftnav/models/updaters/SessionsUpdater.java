/*
 * Keeps the local session table in step with a server JSON feed. The constructor's handler takes
 * the fetched text from the "RESPONSE" bundle key and hands it to parseJSONresult. readJsonStream
 * then streams the JSON, rebuilds each flat object and passes it to setFieldsOfObject, which
 * inserts or updates the session through dManager. It finally deletes stored sessions whose IDs
 * the feed no longer lists. The parse outcome messages end the run through updaterDone, which
 * reports true only when foundChanges is set.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionsUpdater extends AsyncUpdater implements Constants {
	
	/**
	 * Pattern used for start and end times. kk is the hour of day from 1 to 24, and the seconds
	 * are the literal text 00Z, so a time ending in :30:00Z matches but one ending in :30:15Z does
	 * not.
	 */
	private final SimpleDateFormat dateFormat;
	
	public SessionsUpdater(Activity cxt,String lastUpdateSetting,String url,long interval) {
		super(cxt,lastUpdateSetting,url,interval,"session",true);
		this.caller = cxt;
		dateFormat =  new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:'00Z'");
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A success or failure message finishes the run once through updaterDone, and
				// failure always reports no change. Any other message code is treated as a
				// download result that carries the body under RESPONSE.
				switch(msg.what) {
				case MSG_PARSE_SUCCEEDED: // JSON parsing finished
					if (foundChanges) {
						updaterDone(true);
					} else {
						updaterDone(false);
					}
					break;
				case MSG_PARSE_FAILED: // JSON parsing failed
					Log.d("AAPS2012","Sessions JSON parse failed: "+msg.obj);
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
	protected int readJsonStream(JsonReader reader) throws IOException {
		// These counters feed both the summary log and the return value. serverIDs collects every
		// id that is read, including objects too small to be parsed.
		int addedIDs = 0;
		int updatedIDs = 0;
		int deletedIDs = 0;
		boolean foundEnd = false;
		List<Integer> serverIDs = new ArrayList<Integer>();
		String lastName = null;
		Map obj = new LinkedHashMap();
		
		if (lastUpdateSettingName!=null) {
			openDB();
			while (!foundEnd) {

				// Cancellation is checked once per token. The DB is closed before returning 0, so
				// no partial count is reported.
				if (updateCancelled) { closeDB(); return 0; }
				
				JsonToken token = reader.peek();
			   switch (token) {
			    case BEGIN_ARRAY:
			      reader.beginArray();
			      break;
			    case END_ARRAY:
			      reader.endArray();
			      break;
			    case BEGIN_OBJECT:
			      reader.beginObject();
			      obj = new LinkedHashMap();
			      break;
			    case END_OBJECT: // this is when an entry ends
			      reader.endObject();
			        // If "id" is missing or not numeric, getInt throws. The object is then logged
			        // and skipped, and its id is not added to serverIDs.
			        try {
				        JSONObject newObj = new JSONObject(obj);
				        // process new object
				        serverIDs.add(new Integer(newObj.getInt("id")));
				        // Because the id is recorded first, an object such as {"id":7} keeps
				        // stored row 7 from deletion without changing it.
				        if (newObj.length()>1) { // if only 1 member, we haven't got a JSONObject - don't try to parse
					        int result = setFieldsOfObject(newObj);
					    	switch (result) {
					    	case ADDED: // inserted
					    		addedIDs++;
					    		break;
					    	case UPDATED: // updated
					    		updatedIDs++;
					    		break;
					    	}
				        }
			        } catch (JSONException e) {
			          Log.e("SessionsUpdater", "JSONObject parse error: "+obj.toString());
			        }
			      break;
			    case NAME:
			      lastName = reader.nextName();
			      break;
			    case STRING:
			      if (lastName!=null) obj.put(lastName, reader.nextString());
			      break;
			    case NUMBER:
			      // A number is read as its token text and boxed as a Long, so an id of 42 reaches
			      // the JSONObject in a form that getInt accepts.
			      if (lastName!=null) obj.put(lastName, new Long(reader.nextString()));
			      break;
			    case BOOLEAN:
			      boolean b = reader.nextBoolean();
			      if (lastName!=null) {
				      if (b) {
				        obj.put(lastName, new Boolean(true));
				      } else {
				        obj.put(lastName, new Boolean(false));
				      }
			      }
			      break;
			    case NULL:
			      reader.nextNull();
			      if (lastName!=null) obj.put(lastName, null);
			      break;
			    case END_DOCUMENT:
			      Log.d("gson", "EOD");
			      foundEnd = true;
			      break;
			   }
			}
		}
		
		// delete orphan DB entries
		if (serverIDs.size()>0 && dbIDs!=null) {
			// check if any DB IDs that were not in the updates
			Iterator<Integer> itr = dbIDs.iterator();
			// Runs only when the feed produced at least one id, so an empty feed never clears the
			// table, and IDs of zero or below are never deleted. Example: the DB holds 3, 5 and 9
			// and the feed lists 3 and 9, so only 5 is deleted.
			while (itr.hasNext()) {
				// A cancel here still closes the DB, but the return value leaves out the deletions
				// made so far.
				if (updateCancelled) { closeDB(); return addedIDs+updatedIDs; }
				Integer thisInt = itr.next();
				if (!serverIDs.contains(thisInt) && thisInt>0) {
					Log.d("AAPS2012", "delete sessions ID "+thisInt.toString());
					dManager.deleteItem("session",thisInt.longValue(),true);
					deletedIDs++;
				}
			}
		}
		
		closeDB();

		Log.d("AAPS2012","added "+addedIDs+", updated "+updatedIDs+", deleted "+deletedIDs);
		
		return addedIDs+updatedIDs+deletedIDs;

	}
	
	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
        // Stays 0 when "id" cannot be read. Whether the id is already in dbIDs decides between
        // update and insert, and both branches build the Session the same way.
        int result = 0;
		try {
			int thisID = thisObj.getInt("id");
			if (dbIDs.contains(new Integer(thisID))) {
				// it is in the DB
				Session session = createSessionFromJSON(thisObj,thisID);
				if (session == null) return UNCHANGED;	// an incomplete record is skipped
				dManager.updateSession(session);
				result = UPDATED;
			} else {
				// it is not in the DB, so insert it
				Session session = createSessionFromJSON(thisObj,thisID);
				if (session == null) return UNCHANGED;
				dManager.insertSession(session);
				result = ADDED;
			}
		} catch (JSONException je) {
			Log.e("AAPS2012","error getting JSON id: "+je.getMessage());
		}
		return result;
	}

	/**
	 * eventId is fixed to 1. long_name, slug, date, start_time and end_time are required, and a
	 * missing one nulls the whole record so the caller skips it. The other fields are set only
	 * when present and non-null.
	 */
	private Session createSessionFromJSON(JSONObject jsonObj, int jsonID) {
		Session sessionObj = new Session();
		sessionObj.serverId = jsonID;
		try {
			sessionObj.eventId = 1;
			sessionObj.name = jsonObj.getString("long_name");
			sessionObj.slug = jsonObj.getString("slug");
			
			String sessionDate = jsonObj.getString("date");
			sessionObj.date = Utils.parseEventDateToTimestamp(sessionDate,false);
			String tempDate = jsonObj.getString("start_time");
			sessionObj.startTime = Utils.fromServerDate(tempDate,dateFormat);
			tempDate = jsonObj.getString("end_time");
			sessionObj.endTime = Utils.fromServerDate(tempDate,dateFormat);

			if (!jsonObj.isNull("room")) {
				sessionObj.room = jsonObj.getString("room");
			}
	
			if (!jsonObj.isNull("track")) {
				sessionObj.track = jsonObj.getString("track");
			}
			if (!jsonObj.isNull("session_type")) {
				sessionObj.sessionType = jsonObj.getString("session_type");
			}
			
			if (!jsonObj.isNull("twitter_tag")) {
				sessionObj.twitterTag = jsonObj.getString("twitter_tag");
			}
			
			if (!jsonObj.isNull("filter")) {
				sessionObj.filter = jsonObj.getString("filter");
			}
			
		} catch (JSONException je) {
			Log.e("AAPS2012","error setting fields: "+je.getMessage());
			sessionObj = null;
		}
		return sessionObj;
	}
}
