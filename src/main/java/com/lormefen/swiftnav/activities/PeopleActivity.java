/*
 * Shows a searchable list of attendees read from a local database and opens a detail screen for
 * the tapped row. On create it starts a background attendee update, and when that update reports
 * changes it reloads the list through updateListData, which replaces the adapter's cursor with a
 * fresh query. Typing in the search box, a search intent and a resume all lead to that same query
 * with the current filter text. The cursor is closed in onPause and rebuilt in onResume, so the
 * adapter field is null between those two calls.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

/**
 * Displays the list of attendees
 *
 */
public class PeopleActivity extends ListActivity implements AsyncUpdater.OnUpdateListener, Constants {

	private String sectionTitle = "People";

	/**
	 * Both ids count up from Menu.FIRST, so they stay distinct within the menu handled in
	 * onMenuItemSelected.
	 */
	private static final int MENU_HOME = Menu.FIRST;
	private static final int MENU_SEARCH = Menu.FIRST + 1;
	
	private SimpleCursorAdapter adapter = null;
	
	/**
	 * Bound to the list's empty view, so it shows only while the list has no rows. It starts with
	 * the loading text, and checkForEmpty switches it to the empty-list text.
	 */
	private TextView loadingMsg;
	private ImageView image;
	private EditText filterText = null;
	private AsyncUpdater fetchResults;

	// Sets up the initial list.
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.people_list);
		loadingMsg = (TextView)findViewById(android.R.id.empty);
		filterText = (EditText) findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);

		// The spinner is shown only when update() returns true, and updateFinished hides it again
		// when the updater calls back.
		fetchResults = DataManager.getAttendeesUpdater(this);
		if (fetchResults.update()) {
			setProgressBarIndeterminateVisibility(true);
		}

	}

	/**
	 * Only stores the intent; Android calls onResume after this, and onResume passes the stored
	 * intent to handleIntent.
	 */
	@Override
    public void onNewIntent( Intent newIntent )
    {
        // Happens when search activity returns a result to an existing instance
        setIntent(newIntent);
        Log.d("AAPS2012", "newIntent in people Search");
    }

	@Override
	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
		// The cursor is closed and the adapter dropped here, so onResume must rebuild the list,
		// which it does through handleIntent.
		try {
			if (adapter != null) {
				adapter.getCursor().close();
				adapter = null;
			}
		} catch (Exception e) {
			Log.d("AAPS2012", "error in onPause()");
		} finally {
			new DataManager(this).cleanUp();
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		getWindow().setTitle(sectionTitle);
		handleIntent(getIntent());
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		filterText.removeTextChangedListener(filterTextWatcher);
		if (fetchResults != null) {
			// Marks the running updater as cancelled and closes its database as the activity goes
			// away.
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}

	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_HOME, 0, R.string.menu_main);
        menu.add(0, MENU_SEARCH, 0, R.string.menu_search);
        return true;
    }    
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	super.onMenuItemSelected(featureId, item);
    	switch (item.getItemId()) {
	    	case MENU_HOME:
	    		finish();
	    		break;
	    	case MENU_SEARCH:
	    		onSearchRequested();
	    		break;
	    	default:  
	    		break;
    	}
        return true;
    }

 	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
 		
 		// With a cursor adapter, the item at a position is the shared cursor moved to that row, so
 		// its columns are read directly.
 		Cursor clickedObj = (Cursor)l.getItemAtPosition(position);
 		int userId = clickedObj.getInt(clickedObj.getColumnIndex("serverId"));
		Log.d("AAPS2012", "clicked " + userId);
		loadPersonDetail(userId, clickedObj.getString(clickedObj.getColumnIndex("full_name")));
	}
 	
 	private void loadPersonDetail(int userId, String fullName) {
 		Intent i = new Intent(this, PersonDetailActivity.class);
 		// PersonDetailActivity parses this URI, taking the id query parameter from the
 		// /view_detail path.
 		i.setData(Uri.parse("content://person/view_detail?id=" + userId));
		// Spaces become underscores in the page name, so "A B" is tracked as "/Attendees/A_B".
		Utils.trackPageViews("/Attendees/" + fullName.replace(' ', '_'));
 		this.startActivity(i);
 	}


 	private void handleIntent(Intent intent) {
 		
 		Uri detailUri = intent.getData();
 		
 		// A search intent only sets the filter text; the text watcher then runs the query, so
 		// updateListData is not called directly here.
 		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
 			
 			Log.d("AAPS2012", "search people");
 			filterText.setText(intent.getStringExtra(SearchManager.QUERY));
 			
 		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
 			
 			if (detailUri != null) {
 				// View data longer than ten characters is forwarded as a new view intent and this
 				// list closes; shorter data leaves the list unchanged.
 				if (detailUri.toString() != null && detailUri.toString().length() > 10) {
 		 			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(detailUri.toString())));
 		 			finish();
 		 		}
 			} else {
 				Log.e("AAPS2012", "no URL to show for single RSS item");
 			}
 		} else {
 			
	 		// Any other intent, including the launch intent, re-runs the query with whatever is
	 		// already in the search box, so the filter survives a pause and resume.
	 		String query = filterText.getText().toString();
	 		updateListData(query);

 		}
 		
 	}
 	
 	private void checkForEmpty() {
 		// The message changes only when an adapter is present and has zero rows; while the adapter
 		// is null the loading text stays.
 		if ((getListView().getAdapter() != null) && (getListView().getAdapter().getCount() == 0)) {
 			loadingMsg.setText(R.string.list_empty);
 		} 		
 	}

 	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
				// Re-queries on every character change, so each keystroke builds a new cursor and
				// adapter.
				updateListData(s.toString());
		}
		
		
 	};

	@Override
	public void updateFinished(boolean foundChanges) {
		setProgressBarIndeterminateVisibility(false);
		// An empty search string reloads the full unfiltered list, whatever the search box holds.
		if (foundChanges) {		
			updateListData("");
		}
	}

 	private void updateListData(String searchTxt) {
 		DataManager dMgr = new DataManager(PeopleActivity.this);
		Log.d("AAPS2012", "updateListData()");
		loadingMsg.setVisibility(View.VISIBLE);
		// If the database cannot be opened, nothing changes except that the message view is made
		// visible.
		if (dMgr.openPremiumDB()) {
			Log.v("AAPS2012", "opened DB for Attendees");
			try {
				// The old cursor is closed before the new query, so each refresh leaves only one
				// open cursor, the one held by the adapter.
				if (adapter != null) {
					adapter.getCursor().close();
					adapter = null;
				}
	 			Cursor dbCursor = dMgr.getAttendeesCursor(searchTxt);

	 			// Maps the full_name and company columns, in that order, to the two text views of
	 			// each row.
	 			adapter = new SimpleCursorAdapter(this, R.layout.people_row, dbCursor, 
	 					new String[] {"full_name", "company"},
	 					new int[] {R.id.text1, R.id.text2});
	 			
	 		    setListAdapter(adapter);

 			} catch (SQLException e) {
 				Log.v("AAPS2012", "SQL error: " + e);
 				// On failure the list is hidden and the message view shows the error text instead.
 				getListView().setVisibility(View.GONE);
 				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
 			} catch (Exception ex) {
 				Log.v("AAPS2012", "error: " + ex);
 				getListView().setVisibility(View.GONE);
 				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, ex.getLocalizedMessage()));
			} finally {
	 			// Runs on success and on failure, so the empty-list check and the release of the
	 			// database happen either way.
	 			checkForEmpty();
				dMgr.cleanUp();
			}
		}

 	}
	
}
