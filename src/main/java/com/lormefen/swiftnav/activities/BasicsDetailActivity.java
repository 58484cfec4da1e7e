package com.lormefen.swiftnav.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Basic;
import com.lormefen.util.Utils;

public class BasicsDetailActivity extends HtmlViewActivity {
	private String sectionTitle = "Basics";
	private static final int MENU_CLOSE = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);

		// get the ID for the details from the intent
		Intent passedIntent = getIntent();
		Uri detailUri = passedIntent.getData();
		int detailID = -1;
		// Only content URIs with the path /view_detail and an id parameter are used. Otherwise
		// detailID stays -1 and the failure message is shown.
		if (detailUri != null
				&& detailUri.getScheme().equalsIgnoreCase("content")) {
			String idString = detailUri.getQueryParameter("id");
			if (idString != null
					&& detailUri.getEncodedPath()
							.equalsIgnoreCase("/view_detail")) {
				detailID = Integer.parseInt(idString);
				if (detailID > 0) {
					Log.d("AAPS2012", "BasicsDetailActivity id: " + idString);

					DataManager dMgr = new DataManager(this);
					if (dMgr.openDB()) {
						Basic basic = dMgr.getBasic(detailID);
						if (basic != null) {
							// save data for later
							sectionTitle = basic.title;

							// Uses transit.css to preserve any other styles
							String detailHtml = Utils.webViewContent(
									basic.details, "transit.css");
							// Details of 20 characters or fewer count as empty and show the
							// item-empty message.
							if (basic.details.length() > 20) { // don't load empty
															// html content
								loadHtmlDataWithBasePath(detailHtml,
										"file:///android_asset/");
							} else { // no content for this item
								loadHtmlData(Utils.webViewContent(
										"<p><strong>"
												+ getString(R.string.html_load_item_empty)
												+ "</strong></p>",
										"transit.css"));
							}
						} else {
							Log.w("AAPS2012",
									"Unable to find details for ID: "
											+ detailID);
							detailID = -1;
						}
						// Runs only when openDB succeeded.
						dMgr.cleanUp();
					} else {
						detailID = -1;
					}
				}
			}
		}

		if (detailID <= 0) { // if we have invalid data, show a message
							// explaining the failure
			loadHtmlData(Utils
					.webViewContent("<p><strong>"
							+ getString(R.string.html_load_failed)
							+ "</strong></p>", "transit.css"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// sectionTitle keeps "Basics" when no entry was found.
		getWindow().setTitle(sectionTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_CLOSE, 0, R.string.menu_close);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// Every item reports handled; only MENU_CLOSE has an action.
		switch (item.getItemId()) {
		case MENU_CLOSE:
			finish();
			break;
		}
		return true;
	}
}
