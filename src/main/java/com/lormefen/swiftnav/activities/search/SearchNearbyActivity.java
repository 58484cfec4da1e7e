/*
 * Lists businesses matching a search query. For a view intent, it instead looks up one business by
 * id, opens its detail screen or its pin on the nearby map, and finishes. Search results come from
 * DataManager as a cursor that BusinessCursorViewBinder binds to rows, and its click listeners
 * lead to the same two screens through handleNearbyRowClick. The DataManager is made lazily and
 * cleaned up in onDestroy, together with the adapter's cursor.
 */
package com.lormefen.swiftnav.activities.search;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.activities.BusinessDetailActivity;
import com.lormefen.swiftnav.activities.NearbyActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.util.Utils;

public class SearchNearbyActivity extends ListActivity {

	private static final String TAG = "SearchNearby";

	private DataManager dMgr = null;
	private TextView emptyMsg = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.white_list);
        emptyMsg = (TextView) findViewById(android.R.id.empty);
        handleIntent(getIntent());
	}

	@Override public void onNewIntent(Intent newIntent) {
	    // setIntent is needed because doSearchQuery reads the query from getIntent(), not from its
	    // parameter.
	    setIntent(newIntent);
	    handleIntent(newIntent);
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        // changeCursor(null) closes the adapter's last cursor, which from Honeycomb on is not
        // managed by the activity.
        if (getListAdapter() != null) {
			((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
		}
        if (dMgr != null) {
			dMgr.cleanUp();
		}
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			doSearchQuery(intent);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			int busId = 0;
			boolean isPremium = false;
			Business bus = null;
			Uri uri = intent.getData();

			if (uri != null) {
				// The data is read as "id/flag" or a bare "id". "42/1" gives business 42 as
				// premium and "42/0" business 42 on the map. "42/x" sets the id before the flag
				// fails to parse, so business 42 goes to the map.
				String[] dataArray = uri.toString().split("/");

				if ((dataArray != null) && (dataArray.length>1)) {
					try {
						busId = Integer.parseInt(dataArray[0]);
						if (Integer.parseInt(dataArray[1]) > 0) {
							isPremium = true;
						}
					} catch (NumberFormatException e) {
						Log.d(TAG, "unable to parse business id from "+uri);
					}
				} else 	try {
					busId = Integer.parseInt(uri.toString());
				} catch (NumberFormatException e) {
					Log.d(TAG, "unable to parse business id from "+uri);
				}

				// A failed parse leaves zero, so only positive ids are looked up, and the database
				// is cleaned up again right after the single read.
				if (busId > 0) {
	        		if (dMgr == null) {
	        			dMgr = new DataManager(this);
	        		}
					if (dMgr.openDB()) {
						bus = dMgr.getBusiness(busId);
						dMgr.cleanUp();
					} else {
						Log.e(TAG, "can't open DataManager");
					}
				} else {
					Log.e(TAG, "can't get a business ID from provider");
				}
			}

			if (bus != null) {
				if (isPremium) {
					// Spaces in the title become underscores, so "Main Hall" is tracked as
					// /Nearby/Main_Hall.
					Utils.trackPageViews("/Nearby/"+bus.title.replace(' ', '_'));
					showPremiumBusiness(bus.serverId);
				} else {
					showNearbyLocation(bus.serverId, bus.latitude, bus.longitude);
				}
			}

			// This runs whether or not a business was found, so a view intent never leaves this
			// list on screen.
			finish();
		} else {
			Log.e(TAG, "Unknown action: "+intent.getAction());
		}
	}

	private void checkForEmpty() {
		if (getListView().getAdapter().getCount() == 0) {
			emptyMsg.setText(R.string.search_list_empty);
		}
	}

	private void doSearchQuery(Intent searchIntent) {
		String query = getIntent().getStringExtra(SearchManager.QUERY);

		if (dMgr == null) {
			dMgr = new DataManager(this);
		}

		if (dMgr.openDB()) {
			Cursor c = dMgr.getSearchedBusinessCursor(query);
			// From Honeycomb on, startManagingCursor is not used for this cursor: the previous
			// search's cursor is closed here, and the last one at destroy.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			    startManagingCursor(c);
			} else if (getListAdapter() != null) {
			    ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
			}

			// Each column in the from-array binds to the view at the same position in the
			// to-array, and the binder below handles all four.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(
			        this, R.layout.nearby_search_row, c, new String[] { "title", "subtitle", "premium", "serverId" }, 
			        new int[] { android.R.id.text1, android.R.id.text2, R.id.more_button, R.id.red_pin });

			adapter.setViewBinder(new BusinessCursorViewBinder());

			setListAdapter(adapter);
			checkForEmpty();
		} else {
			Log.e(TAG, "Unable to open searched DB");
		}
	}

	/**
	 * columnIndex is the cursor position of the bound column, so these constants must match where
	 * the query puts serverId, title, subtitle and premium, or no branch applies.
	 */
	private class BusinessCursorViewBinder implements SimpleCursorAdapter.ViewBinder {
		private static final int ID_COLUMN = 1;
		private static final int TITLE_COLUMN = 2;
		private static final int SUBTITLE_COLUMN = 3;
		private static final int PREMIUM_COLUMN = 6;

		/**
		 * This is a field that is not reset on each call, so once any column has been bound it
		 * stays true.
		 */
		boolean retval = false;

		@Override
		public boolean setViewValue(View view, final Cursor cursor, int columnIndex) {
			// Each call reads the row's id, position and premium flag, because every listener
			// built below needs them; they are final so each listener keeps this row's values.
			final int thisId = cursor.getInt(ID_COLUMN);
			final int thisLat = cursor.getInt(cursor.getColumnIndex("latitude"));
			final int thisLong = cursor.getInt(cursor.getColumnIndex("longitude"));
			final boolean isPremium;
			int isPremiumInt = cursor.getInt(PREMIUM_COLUMN);
			if (isPremiumInt == 1) {
				isPremium = true;
			} else {
				isPremium = false;
			}

			if (columnIndex == TITLE_COLUMN) {
				TextView tv = (TextView) view;
				tv.setText(cursor.getString(TITLE_COLUMN));

				((View) tv.getParent()).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleNearbyRowClick(thisId, isPremium, thisLat, thisLong);
					}
				});

				retval = true;
			} else if (columnIndex == SUBTITLE_COLUMN) {
				TextView tv = (TextView) view;
				tv.setText(cursor.getString(SUBTITLE_COLUMN));

				retval = true;
			} else if (columnIndex == PREMIUM_COLUMN) {
				// Only premium rows show this button; GONE also removes its space from the row.
				if (isPremium) {
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPremiumBusiness(thisId);
						}
					});
				} else {
					view.setVisibility(View.GONE);
				}

				retval = true;
			} else if (columnIndex == ID_COLUMN) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleNearbyRowClick(thisId, isPremium, thisLat, thisLong);
					}
				});

				retval = true;
			}

			return retval;
		}
	}

	private void showNearbyLocation(int id, int latitude, int longitude)
	{
		Intent showPin = new Intent(this, NearbyActivity.class);
		showPin.setData(Uri.parse("content://nearby/view_pin?id="+id+"&lat="+latitude+"&long="+longitude));
		startActivity(showPin);
	}

	private void showPremiumBusiness(int id)
	{
		Intent showPremium = new Intent(this, BusinessDetailActivity.class);
		showPremium.setData(Uri.parse("content://nearby/view_detail?id="+id));
		startActivity(showPremium);
	}

	private void handleNearbyRowClick(int id, boolean premium, int lat, int lng) {
		if (premium) {
			showPremiumBusiness(id);
		} else {
			showNearbyLocation(id, lat, lng);
		}
	}

}
