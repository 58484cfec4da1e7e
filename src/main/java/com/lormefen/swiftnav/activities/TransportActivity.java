/*
 * Shows the transportation overview page: the details of the category_overview feed from the
 * database, wrapped with transit.css, or the bundled transit.html when that feed is missing or its
 * details are 20 characters or fewer.
 */
package com.lormefen.swiftnav.activities;

import android.os.Bundle;
import android.util.Log;

import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.util.Utils;

public class TransportActivity extends HtmlViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)  
    {
        super.onCreate(savedInstanceState,false);
  
        DataManager dMgr = new DataManager(this);
        if( dMgr.openDB() )
        {
        	Feed transFeed = dMgr.getCategoryFeed("category_overview");
        	if( transFeed != null )
        	{
        		String busHtml = Utils.webViewContent(transFeed.details,"transit.css");
        		// Example: details of 15 characters fall back to transit.html.
        		if( transFeed.details.length() > 20 )
                	loadHtmlDataWithBasePath(busHtml,"file:///android_asset");
                else
                	loadResourceFile("transit.html");
        	}else
        	{
        		Log.w("AAPS2012","Unable to query Transportation feed, showing default");
            	loadResourceFile("transit.html");
        	}
        	
        	dMgr.cleanUp();
        }


    }
	
}
