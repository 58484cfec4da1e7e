package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.lormefen.HTTPRequestHelper;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for updating the local app database from server JSON.
 */
public class AsyncUpdater implements Constants {
	
	/**
	 * Result codes returned by setFieldsOfObject. JSONparser counts only ADDED and UPDATED.
	 * UNCHANGED shares the value 0 with a failed write, so neither is counted.
	 */
	private static final String TAG = "AsyncUpdater";

	protected static final int ADDED = 1;
	protected static final int UNCHANGED = 0;
	protected static final int UPDATED = 2;
	protected static final int DELETED = 3;

	/**
	 * Subclass handlers match on the two parse codes below. Any other what value is treated as the
	 * server response carrying a RESPONSE string.
	 */
	protected static final int MSG_GET_SUCCEEDED = 0;
	public static final int MSG_PARSE_SUCCEEDED = 1;
	public static final int MSG_PARSE_FAILED = 2;
	
	/**
	 * The json URL, update pref and update interval, set in the constructor.
	 */
	protected String				jsonURL;
	protected String				lastUpdateSettingName;
	protected long					updateInterval;
	
	protected Activity				caller;
	
	/**
	 * ID list of items currently in the local database.
	 */
	protected List<Integer>			dbIDs;
	
	protected Handler				handler;
	protected DataManager			dManager;
	/**
	 * Checked before the request, before parsing and before posting results. Once set, no result
	 * message is posted and the listener is not called.
	 */
	public boolean				updateCancelled	= false;
	protected boolean			isPremium		= false;
	protected boolean 			foundChanges 	= false;  // for caller to check at finish
	private String				jsonEntity;  // set in parseJSONresult()
	private String				rawJSON;
	protected Context 			dbContext;
	private Thread 				parseThread;
	
	private String 		currTable;
	/**
	 * Static, so it is shared by every updater and set by the first premium one constructed.
	 */
	private static String currentPremiumEventServerPath = null;
	
	
	public interface OnUpdateListener {
		public void updateFinished(boolean changes);
	}
	
	/**
	 * @param cxt - context
	 * @param lastUpdateSetting - name of the last update time pref, may be null
	 * @param url - JSON server script path (appended to the premium base path for premium tables)
	 * @param interval - server update minimum interval throttle, in seconds
	 * @param tableName - local database table name 
	 * @param premium - whether to use the premium database and server
	 */
	public AsyncUpdater(Context cxt, String lastUpdateSetting, String url, long interval, String tableName, boolean premium) {
		this.dbContext = cxt;
		this.lastUpdateSettingName = lastUpdateSetting;
		this.currTable = tableName;
		this.updateInterval = interval;
		this.dManager = new DataManager(cxt);
		this.dbIDs = new ArrayList<Integer>();
		this.isPremium = premium;
		
		// if premium, set to current server evt JSON base path
		if (premium) {
			if (currentPremiumEventServerPath == null) {
				currentPremiumEventServerPath = "http://app.conference.example";
			}
			if (currentPremiumEventServerPath != null) {
				// updater must be pre-configured with locations json URL
				if (currTable.equals("locations")) {
					this.jsonURL = url;
				}
				else {
					this.jsonURL = currentPremiumEventServerPath + url;
				}
			}
			else {
				Log.e(TAG, "could not find a current premium event");
				this.jsonURL = null;
			}
		} else {
			this.jsonURL = url;
		}
		
		
		Log.d("AAPS2012", "json url: " + jsonURL);
		
		// assemble IDs currently existing locally (for lookups)
		if ( jsonURL != null && 
		     lastUpdateSettingName != null &&
		     Utils.updateTimeHasCome(dbContext, lastUpdateSettingName, updateInterval )) {
			this.getExistingIDs();
		}
	}
	
 
	/**
	 * Perform update.
	 * @return returns TRUE if we were able to hit the necessary web service
	 * for the update, but still need to parse/insert data. This returns
	 * FALSE if we're not going to do anything.
	 */
	public boolean update() {
		boolean performed = false;
		// request if the throttle allows it, or if the local table is empty
		
		if ( this.lastUpdateSettingName == null  || Utils.updateTimeHasCome(dbContext, this.lastUpdateSettingName, this.updateInterval )) {
			if (this.jsonURL != null) {
				// Premium tables other than locations ask only for records changed since the saved
				// update time. The parameter is joined with '&' or '?' depending on whether the
				// URL already has a query.
				if (isPremium && !currTable.equalsIgnoreCase("locations")) {
					// add a date-time filter if not calling for entire table at once
					if (this.jsonURL.contains("?")) {
						this.jsonURL = jsonURL + "&last_checked_at=" + Utils.toServerDate(Utils.getLastUpdateTime(
								this.dbContext, this.lastUpdateSettingName));
					}
					else {
						this.jsonURL = jsonURL + "?last_checked_at=" + Utils.toServerDate(Utils.getLastUpdateTime(
								this.dbContext, this.lastUpdateSettingName));
					}
					Log.d(TAG, lastUpdateSettingName + " jsonURL: " + this.jsonURL);
				}
				this.performRequest();
				performed = true;
			} else {
				Log.e(TAG, "jsonURL is null, can't update");
			}
		} else {
			// Even when throttled, an empty local table forces a full fetch. isJSONTableEmpty also
			// resets the saved time.
			if (isJSONTableEmpty()) {
				Log.i(TAG, "getting all values since local table is empty");
				Log.d(TAG, "jsonURL: " + this.jsonURL);
				this.performRequest();  // local table is empty, forces server get
				performed = true;
			} else {
				// local table exists, but we need to throttle
				Log.d(TAG, "no need for update yet");
			}
		}
		return performed;
	}
	
	
	/**
	 * Calls the correct DB open method depending on source.
	 * @return
	 */
	public boolean openDB() {
		if (isPremium) {
			return dManager.openPremiumDB();
		}
		else {
			return dManager.openDB();
		}
	}
	
	
	public void closeDB() {
		if (dManager != null) {
			dManager.cleanUp();
		}
	}
	
	
	/**
	 * Checks for existence of records in local table.
	 * @return - true if there are no local records of its type
	 */
	private boolean isJSONTableEmpty() {
		// A database that fails to open is treated as empty, which forces a fetch.
		boolean empty = true;
		if ( this.openDB() ) {
			int items = this.dManager.getTableItemsCount(this.currTable, isPremium);
			this.closeDB();
			if (items > 0) {
				Log.d(TAG, "found items for " + currTable);
				empty = false;
			}
		} else {
			Log.e(TAG, "error opening local database");
		}
		// triggers update on first attempt for this table
		if (empty) {
			Utils.resetUpdateTime(this.dbContext, this.lastUpdateSettingName);
		}
		return empty;
	}
	
	
	/**
	 * Sends a GET request to the server, to be handled by local handler.
	 */
	protected void performRequest() {
		// The handler must be set before this runs, because the response is delivered through it.
		// Subclasses set it in their constructors, and the base constructor never sends a request.
		ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(handler);
		
		Thread t = new Thread() {
			public void run() {
				if (!updateCancelled) {
					// Empty or very short URLs, 10 characters or fewer, are rejected without a
					// request. The GET runs off the calling thread.
					if (jsonURL != null && jsonURL.length() > 10) {
						HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("Accept", "application/json");
						helper.performGet(jsonURL, "", "", headers);
					} else {
						Log.e(TAG, "empty or bad jsonURL: " + jsonURL );
					}
				}
			}
		};
		t.start();
	}
	
	
	/**
	 * Parse JSON for inserts/updates. All JSON is expected
	 * to come with IDs, to be compared with local IDs.
	 * String json -- raw JSON from server
	 * String jsonEntity -- if present, indicates JSON entity to start in
	 */
	protected void parseJSONresult(String json, String jsonEntity) {
		
		this.rawJSON = json;
		this.jsonEntity = jsonEntity;
		
    	// single objects don't come with []s; need to add array wrapper here
    	if (!rawJSON.startsWith("[")) {
    		StringBuilder strBuilder = new StringBuilder( rawJSON.length() + 2 );
    		strBuilder.append("[");
    		strBuilder.append( rawJSON );
    		strBuilder.append("]");
    		rawJSON = strBuilder.toString();
    	}
    	
    	Log.d(TAG, "JSON size = " + rawJSON.length() );
		
    	// session tables are written to internal storage and stream-parsed;
    	// everything else is parsed in-memory
    	if ( currTable.equals("session") && this.lastUpdateSettingName != null ) {
    		Utils.writeStringToFile(this.dbContext, "tmp_"+currTable, this.rawJSON);
    		Log.d("AAPS2012", "wrote tmp_"+currTable+", start Gson");
    		this.parseThread = new Thread(new JSONstreamReader(), "JSONstreamReader");
	    	this.parseThread.setPriority(Thread.NORM_PRIORITY);
	    	this.parseThread.start();
		} else {
	    	this.parseThread = new Thread(new JSONparser(), "JSONparser");
	    	this.parseThread.setPriority(Thread.NORM_PRIORITY);
	    	this.parseThread.start();
		}
	}

	
	/**
	 * Calls listener prompt that DB is ready to be read.
	 */
	protected void updaterDone(boolean updateAvailable) {
		// Nulls dManager, so this instance cannot open the database again after finishing.
		if (dManager != null) {
			dManager.cleanUp();
			dManager = null;
		}
		
		Log.e(TAG, "updaterDone");
		
		// The caller must implement OnUpdateListener or the cast throws. The reference is dropped
		// whether or not the listener was called.
		if (caller != null) {
			if (!this.updateCancelled) {  // do nothing if cancelled
				((OnUpdateListener) caller).updateFinished(updateAvailable);
			}
			// now clean up external refs
			caller = null;
		}
	}
	
	/**
	 * Generic streamed JSON parser, intended to be over-ridden by sub-classes.
	 */
	protected int readJsonStream(JsonReader reader) throws IOException {
		// The default reports 0 records, i.e. no changes.
		return 0;
	}
	
	
	/**
	 * To be over-written by sub-classes to set object fields during JSON parse.
	 */
	protected int setFieldsOfObject(JSONObject thisObj) {
		// The default returns 0, which JSONparser does not count as a change.
		return 0;
	}
	
	
	/**
	 * Query local database (by data type set in constructor) for existing IDs
	 */
	protected void getExistingIDs() {
		if ( this.openDB() ) {
			this.dbIDs = this.dManager.getAllIDs(this.currTable, this.isPremium);
			Log.d(TAG, "filled dbIDs: " + dbIDs.size() );
			this.closeDB();
			// if table was empty, trigger server fetch of all records
			if (dbIDs == null || dbIDs.size() == 0) {
				Utils.resetUpdateTime(this.dbContext, this.lastUpdateSettingName);
			}
		} else {
			Log.e(TAG, "error opening local database");
		}
	}
	
	
	/**
	 * Records whether there were changes and sends a SUCCESS message to main handler. 
	 */
	protected void reportSuccess(int changes) {
		Log.d(TAG, "found changes: " + changes );
		// Set before the message is posted, because the handler reads foundChanges when it handles
		// MSG_PARSE_SUCCEEDED.
		if (changes > 0) {
			this.foundChanges = true;
		}
		else {
			this.foundChanges = false;
		}
		if (!updateCancelled) {
			handler.sendMessage( Message.obtain(handler, MSG_PARSE_SUCCEEDED) );
		}
	}
	
	
	/**
	 * Just sends a FAILURE message to main handler 
	 */
	protected void reportFailure(String err) {
		if (!updateCancelled) {
			handler.sendMessage( Message.obtain(handler, MSG_PARSE_FAILED, err) );
		}
	}
	
	
	/**
	 * In memory work model - parses JSON, calling the implementing
	 * class's creator method to write to database, by checking
	 * existing IDs.
	 */
	private class JSONparser implements Runnable {
		int i = -1;
		int addedIDs = 0, updatedIDs = 0, deletedIDs = 0;
		int result = 0;
		boolean succeeded = false;
		String errMsg = null;
		List<Integer> serverIDs = new ArrayList<Integer>();
		
		public void run() {
			
			if (!updateCancelled) {
				Log.d("AAPS2012", "using in-memory JSON parser");
			    try {
			    	JSONArray json = new JSONArray(rawJSON);
			    	Log.d(TAG, "parsed JSON, found "+ json.length() + " at " + SystemClock.elapsedRealtime() );
			    	
			    	// A null setting name selects single-record detail mode, as AttendeeUpdater
			    	// uses.
			    	if ( lastUpdateSettingName != null ) {
				    	openDB();  // need to be open for update check
				    	
				    	for (i=0; i < json.length(); i++) {
				    		JSONObject thisObj;
				    		// there is an enclosed JSON object
				    		if (jsonEntity != null && jsonEntity.length() > 0 ) {
				    			thisObj = json.getJSONObject(i).getJSONObject(jsonEntity);
				    		} else {
				    			thisObj = json.optJSONObject(i);  // optional causes continue on error
				    		}
				    		
				    		if (thisObj != null) {
				    			// A missing id throws and fails the whole parse. The ID is
				    			// recorded before the length check, so an object holding only an
				    			// id still protects its local record from deletion.
				    			int thisID = thisObj.getInt("id");
				    			serverIDs.add( new Integer(thisID) );
				    			
				    			// check for empty JSON object
				    			if ( thisObj.length() > 1 ) {
					    			result = setFieldsOfObject(thisObj);
					    			
					    			switch ( result ) {
					    				case ADDED:
					    					addedIDs++;
					    					break;
					    				case UPDATED:
					    					updatedIDs++;
					    					break;
					    				default:
					    					// don't count if failed or unchanged at insert/update
					    			}
				    			} // end check for empty JSONobj
				    		} // end check for JSONobj
				    		else {
				    			Log.e(TAG, "no JSON item at index: "+i );
				    		}
				    	}
			    	} else {
			    		// not parsing whole table - a single object view
			    		if (json.length() > 0) {
			    			JSONObject thisObj;
			    			// jsonEntity must be non-null in this branch. The subclasses pass "".
			    			if (jsonEntity.length() > 0) {
			    				thisObj= json.getJSONObject(0).getJSONObject(jsonEntity);
			    			}
			    			else {
			    				thisObj= json.optJSONObject(0);
			    			}
			    			
			    			if (thisObj != null ) {
				    			if ( openDB() ) {
				    				// run database query to update detail record -- needs to be synchronous
				    				result = setFieldsOfObject(thisObj);
								    if (result == UPDATED) {
								    	updatedIDs++;
								    } else {
								    	Log.e(TAG, "detail update failed, result: " + result);
								    }
				    				
				    				closeDB();
				    			}
			    			} else {
			    				Log.e(TAG, "no JSON item at index 0 in "+json );
			    			}
			    			
			    		}
			    	}
			    	
			    	// check for deleted records
			    	if (serverIDs.size() > 0 && dbIDs != null) {
		    			Iterator<Integer> itr = dbIDs.iterator();
		    			while (itr.hasNext()) {
		    				Integer thisInt = itr.next();
		    				// delete local records no longer on the server
		    				if ( !serverIDs.contains(thisInt) && thisInt.intValue() > 0 ) {
		    					Log.d( TAG, "delete "+currTable+" ID "+thisInt.toString() );
		    					dManager.deleteItem( currTable, thisInt.longValue(), isPremium );
		    					deletedIDs++;
		    				}
		    			}
	    			}

		    		succeeded = true;
				    } catch (JSONException je) {
				    	errMsg = "json parse error: " + je.getMessage();
				    	succeeded = false;
				    } catch (Exception e) {
				    	errMsg = "error getting server data: " + e.getMessage();
				    	succeeded = false;
				    } finally {
				    	Log.d(TAG, "added " + addedIDs + ", updated " + updatedIDs + ", deleted " + deletedIDs);
				    	// update the JSON timestamp pref, if it came with one and the parse succeeded
				    	if ( succeeded && lastUpdateSettingName != null ) {
				    		Utils.saveUpdateTime(dbContext, lastUpdateSettingName);
				    	}
				    	closeDB();
				    }
			    	
			    	if (succeeded) {
			    		// The change total includes deletions, e.g. 2 added + 1 updated + 1
			    		// deleted reports 4.
			    		reportSuccess(addedIDs + updatedIDs + deletedIDs);
			    	}
			    	else {
			    		reportFailure(errMsg);
			    	}
			    
			} // check for user cancel
		}
		
	}

	
	/**
	 * Streams JSON from the temp file written in parseJSONresult().
	 */
	private class JSONstreamReader implements Runnable {
		boolean			succeeded 	= false;
		int 			result 		= 0;
		String 			errMsg		= null;
		List<Integer> 	serverIDs 	= new ArrayList<Integer>();
		
		public void run() {
			if (!updateCancelled) {
				Log.d("AAPS2012", "using streaming JSON parser");
				try {
					// Reads the file written by parseJSONresult.
					FileInputStream in = dbContext.openFileInput("tmp_"+currTable);
					JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					result = readJsonStream(reader);
					
					reader.close();
					// Reached only when readJsonStream returns without an IOException. On failure
					// errMsg stays null, so the failure message carries a null object.
					succeeded = true;
					
				} catch (FileNotFoundException fnFE) {
					Log.e("AAPS2012", "tmp_"+currTable + " not found");
				} catch (UnsupportedEncodingException uee) {
					Log.e("AAPS2012", "UnsupportedEncodingException: "+uee.getMessage());
				} catch (IOException e) {
					Log.e("AAPS2012", "IOException: "+e.getMessage());
				}
				
	    		// As in the in-memory parser, the update time is saved only on success.
	    		if (succeeded) {
	    			// update the JSON timestamp pref
			    	Utils.saveUpdateTime(dbContext, lastUpdateSettingName);
			    	reportSuccess(result);
	    		}
	    		else {
	    			reportFailure(errMsg);
	    		}
			}
		}
	}
}
