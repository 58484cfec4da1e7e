package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the track menu, starting background updates of tracks and sessions and requerying when an
 * update reports changes.
 */
public class SessionsMenuActivity extends ListActivity implements AsyncUpdater.OnUpdateListener, Constants {
	private SimpleCursorAdapter adapter;
	private AsyncUpdater fetchResults;
	private AsyncUpdater tracksResults;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.white_list);

        tracksResults = DataManager.getTracksUpdater(this);
        // update() returning true means an update was started, so the spinner is shown until
        // updateFinished hides it.
        if (tracksResults.update()) {
        	setProgressBarIndeterminateVisibility(true);
        }
        // The tracks and sessions updaters are kept apart, so onDestroy stops both.
        fetchResults = DataManager.getSessionsUpdater(this);
        if (fetchResults.update()) {
        	setProgressBarIndeterminateVisibility(true);
        }

        // Define the on-click listener for the list items
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            // Retrieve the cursor at the given index
            if (index >= 0) {
            	Cursor c = (Cursor) parent.getItemAtPosition(index);
            	// The tracks cursor must contain a "slug" column.
            	loadSessionsTrack(c.getString(c.getColumnIndex("slug")));
            }
          }});
	}

	@Override
	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
		try {
			if (adapter != null) {
				// The adapter is dropped along with its cursor; onResume builds a new one.
				adapter.getCursor().close();
				adapter = null;
			}
		} catch (Exception e) {
			// don't prevent closing the activity
			Log.d("AAPS2012", "error in onPause()");
		} finally {
			DataManager dMgr = new DataManager(this);
			dMgr.cleanUp();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateListData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		if (fetchResults != null) {
			// Flags the running update to stop and closes its database.
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
		if (tracksResults != null) {
			tracksResults.updateCancelled = true;
			tracksResults.closeDB();
		}
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu using the xml description
		getMenuInflater().inflate(R.menu.session_menu, menu);
		return true; 
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		Intent i;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.session_menu_main:
			finish();
			break;
		case R.id.session_help_menu:
			Utils.trackPageViews("/Sessions/Help");
			i = new Intent(this, InfoView.class);
			// Fill it with our html file uri
			i.setData(Uri.parse("content://info/help_sessions.html"));
			startActivity(i);		
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void updateFinished(boolean foundChanges) {
		Log.d("AAPS2012", "finished JSON at " + SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);
		// The list is re-queried only when the update actually changed data.
		if (foundChanges) {
			// recreate entire list, to reflect the updated entries
			updateListData();
		}
	}

	/**
	 * Open a new database connection and run the main query for the tracks menu.
	 * Called after the activity is resumed, and in updateFinished when
	 * the update found changes.
	 */
	private void updateListData() {
		Cursor dbCursor;

		DataManager dMgr = new DataManager(this);
		if (dMgr.openPremiumDB()) {
			try {
				// make sure adapter isn't still pointed at an old DB connection
				if (adapter != null) {
					adapter.changeCursor(null); // closes the previous cursor
					adapter = null;
				}
				// instead make a new query for updated tracks
				dbCursor = dMgr.getTracksCursor("");
				// Maps the "title" column into R.id.text1 of each track_row.
				adapter = new SimpleCursorAdapter(this, R.layout.track_row, dbCursor, 
						new String[] {"title"}, new int[] {R.id.text1});
				setListAdapter(adapter);
			} catch (SQLException e) {
				Log.v("AAPS2012", "SessionsMenuActivity sql error: " + e);
			} catch (Exception ex) {
				Log.v("AAPS2012", "SessionsMenuActivity error: " + ex);
			} finally {
				dMgr.cleanUp();
			}
		}
	}


	/**
	 * Requests a SessionsActivity show the talks for this specific track. 
	 * @param trackSlug
	 */
	private void loadSessionsTrack(String trackSlug) {
		Intent i;

		// The "poster" slug opens PapersActivity with no data URI instead of a filtered sessions
		// list.
		if ("poster".equals(trackSlug)) {
			// poster sessions is a special activity that ONLY shows similar poster data
			i = new Intent(this, PapersActivity.class);
		} else if ("finance".equals(trackSlug)) {
			i = new Intent(this, AscrsFinanceActivity.class);
		} else {
			// create an intent to start the sessions activity
			i = new Intent(this, SessionsActivity.class);
			try {
				// The slug is encoded so characters such as spaces survive as a query value.
				// SessionsActivity decodes it back.
				i.setData(Uri.parse("content://sessions/view_track?title=" + URLEncoder.encode(trackSlug, "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				// Reached only if UTF-8 is unsupported. Spaces become underscores and other
				// characters go in raw.
				i.setData(Uri.parse("content://sessions/view_track?title=" + trackSlug.replace(' ', '_')));
			}
		}
		
		Utils.trackPageViews("/Sessions/" + trackSlug.replace(' ', '_'));
		// starts a new activity, without closing the old one
		startActivity(i);
	}
}
