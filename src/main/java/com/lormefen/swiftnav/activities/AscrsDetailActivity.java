package com.lormefen.swiftnav.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.AscrsFinance;
import com.lormefen.util.Utils;

public class AscrsDetailActivity extends HtmlViewActivity {
	private String pageTitle = "Financial Disclosure";
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
        
	    // get the ID for the details from the intent 
	    Intent passedIntent = getIntent();
	    Uri detailUri = passedIntent.getData();
	    int authorID = -1;
	    // Only content URIs with the path /view_detail and an id parameter are used. Anything else
	    // leaves authorID at -1, so the failure message below is shown.
	    if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
	    	String idString = detailUri.getQueryParameter("id");
	    	if (idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_detail")) {
	    		authorID = Integer.parseInt(idString);
	    		if (authorID > 0) {
		    		Log.d("AAPS2012", "AscrsDetailActivity id: "+idString);
		        	
			    	DataManager dMgr = new DataManager(this);
			    	if (dMgr.openPremiumDB()) {
			        	AscrsFinance detail = dMgr.getAscrsFinancialDetail(authorID);
			        	if (detail != null) {
			        		pageTitle = detail.first_name + " " + detail.last_name;
			        		
			            	// Uses transit.css to preserve any other styles
			        		String detailHtml = Utils.webViewContent(detail.body, "transit.css");
			            	// A wrapped result of 20 characters or fewer counts as having no body
			            	// and gets the item-empty message instead.
			            	if (detailHtml.length() > 20) { // don't load empty html content
			                	loadHtmlDataWithBasePath(detailHtml, "file:///android_asset/");
			            	}
			            	else { // no content for this item
			                	loadHtmlData(Utils.webViewContent("<p><strong>"+getString(R.string.html_load_item_empty)+"</strong></p>", "transit.css"));
			            	}
			        	}
			        	else {
			        		Log.w("AAPS2012", "Unable to find details for ID: "+authorID);
			        		authorID = -1;
			        	}
				    	dMgr.cleanUp();
			    	}
			    	else
			    		authorID = -1;
		    	}
	    	}
	    }
	    
	    // An id that loaded nothing, zero included, reaches this message.
	    if (authorID <= 0) { // if we have invalid data, show a message explaining the failure
	    	loadHtmlData(Utils.webViewContent("<p><strong>"+getString(R.string.html_load_failed)+"</strong></p>", "transit.css"));
	    }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// pageTitle keeps "Financial Disclosure" unless a record was found in onCreate.
    	getWindow().setTitle(pageTitle);
    }
}
