/*
 * Shows one business's details as HTML in the inherited WebView. onCreate accepts only a content
 * URI with path /view_detail and an id query above zero, loads the matching Business through
 * DataManager, and fills the business.tmpl asset with its logo, description and a map button. The
 * business title, stored in sectionTitle during onCreate, becomes the window title in onResume.
 * The options menu either closes the screen or stores the business as a favorite and shows a
 * confirmation dialog. BusinessWebViewClient catches the map button's swift: link and hands over
 * to NearbyActivity, centred on this business.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.sf.jtpl.Template;

public class BusinessDetailActivity extends HtmlViewActivity {

	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog maps it to the favorite
	 * confirmation.
	 */
	private static final int DIALOG_FAVORITE = 1;

	private static final int MENU_CLOSE = Menu.FIRST;
	private static final int MENU_FAVORITE = Menu.FIRST + 1;

	/** set to "Nearby" and updated once the data has loaded */
	private String sectionTitle = "Nearby";

	/**
	 * Lets the inner BusinessWebViewClient start and finish this activity.
	 */
	private Activity caller = this;

	/** full details of the business passed in */
	private Business bus = null;

    public void onCreate(Bundle savedInstanceState) {
        // webVw, inherited from HtmlViewActivity, is used right after this call, so the parent
        // must have set it up by then.
        super.onCreate(savedInstanceState, /*withLayout=*/false);    // we don't want the standard layout

        // gather extra info from intent
        Intent passedIntent = getIntent();
    	Uri detailUri = passedIntent.getData();

        // Stays -1 unless an id is parsed; for example ".../view_detail?id=42" gives 42.
        int serverID = -1;  // only valid when > 0

        // setup webview
    	WebSettings webSettings = webVw.getSettings();
    	webSettings.setSupportZoom(true);
    	// JavaScript is needed because the map button navigates through an inline onClick handler.
    	webSettings.setJavaScriptEnabled(true);
    	webVw.setWebViewClient(new BusinessWebViewClient());

    	if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
            // make sure URI is what we expect
    		String idString = detailUri.getQueryParameter("id");
            // Both the id parameter and the exact path must be present, otherwise serverID keeps
            // -1 and the failure message is shown.
            if (idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_detail")) {
            	serverID = Integer.parseInt(idString);
            	if (serverID > 0) {
            		// load the data
            		Log.d("AAPS2012", "BusinessDetailActivity id: " + idString);
                    DataManager dMgr = new DataManager(this);
                    if (dMgr.openDB()) {
                    	bus = dMgr.getBusiness(serverID);
                    	if (bus != null) {
                    		sectionTitle = bus.title;
                    		// load business template
                    		Template tpl = null;

                    		// Counts the template bytes read; the check below uses it to choose
                    		// between the rendered page and the empty message.
                    		int totalRead = 0;
                    		try {
                    			InputStream in = getAssets().open("business.tmpl");
                    			if (in != null) {
                    				byte bfr[] = new byte[1000];
                    				StringBuilder sb = new StringBuilder();
                    				int numRead = 0;

                    				// read returns -1 at end of stream, so the loop appends
                    				// 1000-byte chunks until the whole asset is in sb.
                    				while ((numRead = in.read(bfr)) >= 0) {
                    					sb.append(new String(bfr, 0, numRead));

                    					totalRead += numRead;
                    				}
                    				in.close();

                    				tpl = new Template(sb.toString());
                    				
                    				// Only file names longer than four characters get an image
                    				// tag; a name like "a.png" (five characters) passes.
                    				if (bus.logoFileName != null && bus.logoFileName.length() > 4) {
    									tpl.assign("LOGO",
    											"<img src=\"http://media.example/system/logos/" + 
    											bus.serverId + "/original/" + bus.logoFileName + "\" />");
    								} else {
    									tpl.assign("LOGO", "");
    								}

    								tpl.assign("DESCRIPTION", bus.details);
    								
    								String btn_val = "onClick=\"parent.location='swift://nearby_map?id=" + bus.serverId + "'\" />";
    								tpl.assign("LINK_BUTTONS", "<input type=\"button\" name=\"pin_btn\" class=\"pinbutton\" " + btn_val);
									tpl.parse("main");
                    			} else {
                    				Log.d("AAPS2012", "couldn't open template");
                    			}
                    		} catch (FileNotFoundException ex) {
                    			ex.printStackTrace();
                    		} catch (IOException ex) {
                    			ex.printStackTrace();
                    		}

                    		// An exception before any read leaves totalRead at 0, so the null
                    		// template is never rendered; a very short asset also falls back to
                    		// the empty message.
                    		if (totalRead > 20) {
                    			// The asset base path lets relative references in the template,
                    			// such as stylesheets, resolve from the assets folder.
                    			loadHtmlDataWithBasePath(tpl.out(), "file:///android_asset");
                    		} else {
                    			loadHtmlData(Utils.webViewContent("<p><strong>" + getString(R.string.html_load_business_empty) + "</strong></p>",
                    					"transit.css"));
                    		}
                    	} else {
                        	Log.w("AAPS2012", "Unable to find details for ID: " + serverID);
                        }
                    	dMgr.cleanUp();
                    }
            	}
            }
    	}

    	// Only reached with -1, so a parsed id that matches no business leaves the page without
    	// this message.
    	if (serverID < 0) {
    		loadHtmlData(Utils.webViewContent("<p><strong>" + getString(R.string.html_load_failed) + "</strong></p>",
					"transit.css"));
    	}
    }

    public void onResume() {
    	super.onResume();

        // set the title
    	getWindow().setTitle(sectionTitle);
	}

	protected void onDestroy() {
		super.onDestroy();

		// make sure dialogs are closed
    	removeDialog(DIALOG_FAVORITE);
    }
	
	/**
	 * Saves only when the database opens and a business was loaded; the in-memory favorite flag
	 * and the dialog follow a successful save.
	 */
	public void saveFavorite() {
		Log.d("AAPS2012", "saveFavorite");
		// mark as favorite & save to DB
		DataManager dMgr = new DataManager(this);
		if (dMgr != null && dMgr.openDB() && bus != null) {
			dMgr.saveFavorite("businesses", bus.serverId, false);
			dMgr.cleanUp();
			bus.favorite = true;
			
			// show info dialog
			showDialog(DIALOG_FAVORITE);
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

    	switch(id) {
    	case DIALOG_FAVORITE:
    		dialog = createFavDialog();
    		break;
		}
    	
    	return dialog;
    }

    private Dialog createFavDialog() {
    	Log.d("AAPS2012", "createFavDialog");
		AlertDialog.Builder alertDB = new AlertDialog.Builder(this);
		alertDB.setTitle("Favorite");
		alertDB.setMessage(getString(R.string.add_favorite_business_msg));
		alertDB.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return alertDB.create();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.business_menu, menu);

        return true;
    }

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case R.id.menu_close:
			finish();
			break;

		case R.id.menu_favorite:
			saveFavorite();
			break;
		}

		return true;
	}

	private class BusinessWebViewClient extends WebViewClient {
        /**
         * Returns true only for a well-formed nearby_map link; other URLs, including unknown
         * swift: links, return false so the WebView loads them.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	if (url.startsWith("swift:")) {
        		Uri linkUri = Uri.parse(url);

        		String idString = linkUri.getQueryParameter("id");
        		if (idString != null && linkUri.getAuthority().equalsIgnoreCase("nearby_map")) {
        			// need to switch to nearby mode, center on this ID
        			if (bus != null) {
                    	Intent intent = new Intent(caller, NearbyActivity.class);
                    	intent.setData(Uri.parse("content://nearby/view_pin?id=" + bus.serverId + "&lat=" + 
                    		bus.latitude + "&long=" + bus.longitude));
                        caller.startActivity(intent);
                    	caller.finish();        				
        			} else {
        				Log.d("AAPS2012", "no premium business, should not be showing the \"Map\" button");
        			}
                    // The activity is finished even when no business is loaded, so the screen
                    // closes on any matching link.
                    finish();

                    return true;
        		} else {
        			Log.e("AAPS2012", "no ID or unknown swift link: " + linkUri.getAuthority());
        		}
        	} else {
        		Log.d("AAPS2012", "let webView load " + url);
        	}
        	return false;
        }
	}
}
