package com.lormefen.swiftnav.activities;

import android.os.Bundle;
import android.util.Log;

import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.util.Utils;

/**
 * Displays the transit schedules from the category record.
 */
public class ShuttleBusActivity extends HtmlViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);

		DataManager dMgr = new DataManager(this);
		// If the database cannot be opened, no content is loaded at all.
		if (dMgr.openDB()) {
			Feed busFeed = dMgr.getCategoryFeed("category_shuttle");
			if (busFeed != null) {
				String busHtml = Utils.webViewContent(busFeed.details, "transit.css");
				// HTML of 20 characters or fewer is treated as empty, and the packaged page is
				// shown instead. The asset base path lets transit.css resolve.
				if (busFeed.details.length() > 20) {
					loadHtmlDataWithBasePath(busHtml, "file:///android_asset");
				} else {
					// default to loading the local, packaged shuttle bus info instead
					loadResourceFile("shuttle.html");
				}
			} else {
				Log.w("AAPS2012", "Unable to query shuttle bus feed, showing default");
				// default to loading the local, packaged shuttle bus info instead
				loadResourceFile("shuttle.html");
			}
			// close the DB
			dMgr.cleanUp();
		}
	}

}
