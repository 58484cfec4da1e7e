package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;

public class InfoView extends Activity implements Constants {
    private WebView webVw = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.info_view);
        
        // get the content URI from the intent
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Stored first so that later getIntent() calls return this intent rather than the one that
        // started the activity.
        setIntent(newIntent);
        handleIntent(newIntent);
    }
    
    /**
     * Handle the intent passed to this activity and load the correct
     * info page based on the intents content field "path" value.
     * 
     * @param intent
     */
    private void handleIntent(Intent intent) {
    	Uri detailUri = intent.getData();
    	
    	// Intents without data, or with a non-content scheme, leave the page as it was.
    	if (detailUri != null && detailUri.getScheme().equalsIgnoreCase(
                ContentResolver.SCHEME_CONTENT)) {
	        webVw = (WebView) findViewById(R.id.info_webview);
	        if (webVw != null && detailUri.getEncodedPath() != null) {
	        	webVw.loadUrl("file:///android_asset" + detailUri.getEncodedPath());
	        }
    	}
    }
}
