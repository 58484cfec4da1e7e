/*
 * Fetches the detail record of one premium sponsor and writes it back onto that Sponsor object and
 * into the database. For a non-premium sponsor, the constructor schedules an abort. Otherwise it
 * builds the per-sponsor URL and a handler that passes the fetched text to parseJSONresult and
 * finishes through updaterDone. update() uses the sponsor's lastUpdateDate and field contents to
 * decide whether to request. setFieldsOfObject fills the fields, stamps the time and saves.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.util.Utils;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SponsorUpdater extends AsyncUpdater implements Constants {
	
	private static final String TAG = "SponsorUpdater";
	private static final SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:'00Z'");
	/**
	 * This stays null for a non-premium sponsor, which makes update() return false at once.
	 */
	private Sponsor sponsor;
	
	public SponsorUpdater(Activity cxt, Sponsor spons) {
		super(cxt,null,"",3600L,"sponsor", true);
		this.caller = cxt;
		if (spons.premium == false) {
			// if the sponsor is not premium, there is no reason to update, so cancel it
			new Handler().postDelayed(new abortedUpdateHandler(), 200L);
		} else {
			this.sponsor = spons;
			this.jsonURL = "http://app.conference.example/sponsor_json.php?sponsorID="+sponsor.slug+"&eventID=10";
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
						Log.d(TAG,"Sessions JSON parse failed: "+msg.obj);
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
	}

	@Override
	public boolean update() {
		boolean updateDone = false;
		if (sponsor==null || (jsonURL.length()<20)) return false;
		Log.d("AAPS2012","opening sponsor URL: "+jsonURL);
		// A refresh happens on any of three conditions, checked in order: the sponsor was never
		// fetched; its details, logo and web address are all empty; or its data is older than
		// updateInterval. The interval is multiplied by 1000, so it is read as seconds. With 3600,
		// a record stamped an hour and one millisecond ago is fetched again.
		if (sponsor.lastUpdateDate == 0) {
			// doesn't have any last update date
			performRequest();
			updateDone = true;
		} else if (sponsor.details.length()==0 && 
					sponsor.logoFileName.length()==0 && 
					sponsor.web_url.length()==0 ) {
			// some fields are empty
			Log.i(TAG,"details are empty, updating");
			updateDone = true;
			performRequest();
		} else if (sponsor.lastUpdateDate + (updateInterval*1000L) < System.currentTimeMillis()) {
			// hasn't been updated recently
			Log.e("AAPS2012","Need to add timestamp: "+jsonURL);
			updateDone = true;
			performRequest();
		} else {
			// nothing to update
			Log.d(TAG,"no need for update yet: "+Utils.toSessionTime(sponsor.lastUpdateDate));
		}
		return updateDone;
	}

	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
        int result = 0;
		Log.d(TAG,"setFieldsOfObject()");
		if (thisObj != null) {
			int length = thisObj.length();
			try {
				// An object with a single member leaves the sponsor untouched. Null or missing
				// text fields become empty strings, so update() can detect them later.
				if (length> 1) {
					if (!thisObj.isNull("blurb")) {
						sponsor.details = thisObj.getString("blurb");
					} else {
						sponsor.details = "";
					}
					if (!thisObj.isNull("industry")) {
						sponsor.industry = thisObj.getString("industry");
					} else {
						sponsor.industry = "";
					}
					String url = "";
					if (!thisObj.isNull("logo_url")) {
						url = thisObj.getString("logo_url");
					}
					// relative logo paths are prefixed with the server address
					if (!url.startsWith("http://") && !url.startsWith("https://") && url.length()>0) url = "http://app.conference.example" + url;
					sponsor.logoFileName = url;
					if (!thisObj.isNull("blog_url")) {
						sponsor.blog_url = thisObj.getString("blog_url");
					} else {
						sponsor.blog_url = "";
					}
					if (!thisObj.isNull("homepage_url")) {
						sponsor.web_url = thisObj.getString("homepage_url");
					} else {
						sponsor.web_url = "";
					}
					// representatives is required. If it is absent, getJSONObject throws and the
					// catch skips the timestamp and the DB write, although the fields above were
					// already set in memory.
					JSONObject repsObj = thisObj.getJSONObject("representatives");
					if (repsObj!=null && repsObj.length()>0) {
						JSONArray ids = repsObj.names();
						for (int i=0;i<ids.length();i++) {
							// Keys are rep IDs as text. A non-numeric key throws and aborts the
							// rest of the update, while zero or negative keys are only logged. The
							// mapped values are used only for logging.
							int id = ids.getInt(i);
							if (id>0) {
								sponsor.addRep(id);
								Log.d("AAPS2012","added rep "+repsObj.getString(ids.getString(i)));
							} else {
								Log.e("AAPS2012","error finding rep ID: "+ids.getString(i));
							}
						}
					} else {
						Log.e("AAPS2012","repsObj was empty");
					}
					// The stamp is set only after every field parsed, so a failed parse leaves
					// lastUpdateDate unchanged.
					sponsor.lastUpdateDate = System.currentTimeMillis();
					dManager.updateSponsor(sponsor);
					result = UPDATED;
				}
			} catch (JSONException je) {
				Log.e(TAG,"error updating sponsor detail: "+je.getMessage());
			}
		}
		return result;
	}
	
	class abortedUpdateHandler implements Runnable {
		@Override
		public void run() {
			jsonURL = null;
			updaterDone(false);
		}
	}

}
