/*
 * Syncs the sponsor list from a server JSON feed into the database. The constructor's handler
 * hands the fetched text to parseJSONresult and closes the run through updaterDone. Each parsed
 * sponsor object reaches setFieldsOfObject, which inserts or updates it depending on whether its
 * id is already in dbIDs. Detail fields are left blank here.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Sponsor;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorsUpdater extends AsyncUpdater implements Constants {
	
	public SponsorsUpdater(Activity cxt,String lastUpdateSetting,String url, long interval) {
		super(cxt,lastUpdateSetting,url,interval,"sponsor",true);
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
					Log.d("AAPS2012","Sponsors JSON parse failed: "+msg.obj);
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

	/**
	 * Returns 1 for an insert, 2 for an update, and 0 when "id" or a required field is missing.
	 */
	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
        int result = 0;
		try {
			int thisID = thisObj.getInt("id");
			// Both branches build the Sponsor the same way; only the DB call and the returned code
			// differ.
			if (dbIDs.contains(new Integer(thisID))) {
				// it is in the DB
				Sponsor sponsor = createSponsorFromJSON(thisObj,thisID);
				if (sponsor == null) return UNCHANGED;	// an incomplete record is skipped
				dManager.updateSponsor(sponsor);
				result = UPDATED;
			} else {
				// it is not in the DB, so insert it
				Sponsor sponsor = createSponsorFromJSON(thisObj,thisID);
				if (sponsor == null) return UNCHANGED;
				dManager.insertSponsor(sponsor);
				result = ADDED;
			}
		} catch (JSONException je) {
			Log.e("AAPS2012","error getting JSON id: "+je.getMessage());
		}
		return result;
	}

	/**
	 * name and slug are required, and a missing one nulls the record. details, logoFileName and
	 * web_url are set to empty strings, which SponsorUpdater.update() treats as a reason to fetch
	 * details. booth and premium are copied only when present and non-null.
	 */
	private Sponsor createSponsorFromJSON(JSONObject jsonObj, int jsonID) {
		Sponsor sponsorObj = new Sponsor();
		sponsorObj.serverId = jsonID;
		try {
			sponsorObj.eventId = 1;
			sponsorObj.name = jsonObj.getString("name");
			sponsorObj.slug = jsonObj.getString("slug");
			sponsorObj.details = "";
			sponsorObj.logoFileName = "";
			sponsorObj.web_url = "";
			if (!jsonObj.isNull("booth")) {
				sponsorObj.booth = jsonObj.getString("booth");
			}
			if (!jsonObj.isNull("premium")) {
				sponsorObj.premium = jsonObj.getBoolean("premium");
			}
		} catch (JSONException je) {
			Log.e("AAPS2012","error setting fields: "+je.getMessage());
			sponsorObj = null;
		}
		return sponsorObj;
	}

}
