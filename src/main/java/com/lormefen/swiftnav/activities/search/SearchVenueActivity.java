/*
 * Lists sponsors, or sponsors and venue locations, from the premium database through DataManager,
 * and runs the query again on each keystroke in the filter box. A search intent runs its query. A
 * view intent comes from a suggestion click: it resolves a sponsor id, opens the map or the
 * sponsor page, then finishes. Any other intent lists everything, or sponsors only when the data
 * path is /view_sponsors. Each query opens the database, builds a SimpleCursorAdapter whose binder
 * wires row clicks, swaps it in and closes the database.
 */
package com.lormefen.swiftnav.activities.search;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.util.Utils;

public class SearchVenueActivity extends ListActivity {
    private static final String TAG = "SearchVenue";
    private static final boolean isPremium = true;

    private ImageButton moreBtn;

    private EditText filterText = null;
    private DataManager dMgr = null;
    private TextView emptyMsg = null;
    /**
     * Lets the anonymous TextWatcher reach this activity's doSearchQuery.
     */
    private SearchVenueActivity ctx = this;
    /**
     * Set by handleIntent and read by every later doSearchQuery, including typed filters. Only the
     * fallback branch resets it, so a search intent keeps the previous value.
     */
    private boolean sponsorsOnly = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ascrs_list);

        filterText = (EditText) findViewById(R.id.ascrs_search_text);
        filterText.setHint(R.string.sponsor_search_hint);

        filterText.addTextChangedListener(filterTextWatcher);

        emptyMsg = (TextView)findViewById(android.R.id.empty);

        // The first list comes from the intent, not from the text watcher.
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // Replaces the stored intent so a later getIntent returns this one, not the launch intent.
        setIntent(newIntent);
        handleIntent(newIntent);
    }
    
	public void onDestroy() {
		super.onDestroy();
		
		if (dMgr != null)
			dMgr.cleanUp();
		// changeCursor(null) closes the cursor of the last adapter; earlier cursors are closed in
		// doSearchQuery.
		if (getListAdapter() != null)
			((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
	}

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearchQuery(query);

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // handle a click on a search suggestion
            VenueLocation thisLoc = null;
            Uri uri = intent.getData();
            if (uri != null) {
            	// The whole URI string must be the decimal sponsor id; for example "42" gives 42.
            	int locId = Integer.parseInt(uri.toString());
                if (locId > 0) {
                	if (dMgr == null)
    					dMgr = new DataManager(this);
                	if (dMgr.openPremiumDB()) {
                		Log.d(TAG, "searching premium locations for sponsorId " + locId);
                    	Sponsor thisSponsor = dMgr.getSponsor(locId);
                    	if (thisSponsor != null) {
                    		Log.d(TAG, "searching for location for non-premium sponsor");
                    		// Only non-premium sponsors are looked up by booth name; premium ones
                    		// leave thisLoc null and go to the sponsor page.
                    		if (thisSponsor.premium == false)
                        		thisLoc = dMgr.getLocationByName(thisSponsor.booth, true, "");
                    	}
                    	dMgr.cleanUp();
                    	if (thisLoc != null) {
                    		Log.d(TAG, "show location: " + thisLoc.title);
                			Utils.showVenueLocation(this, thisLoc.floor, thisLoc.xCoord, thisLoc.yCoord);
                    	}
                    	else if (thisSponsor != null) {
                    		Intent sponsorIntent = new Intent(this, SponsorActivity.class);
                    		// The detail page is addressed by the sponsor's serverId, not by the
                    		// id from the URI.
                    		sponsorIntent.setData(Uri.parse("content://venue/view_detail?id=" + thisSponsor.serverId));
                    		startActivity(sponsorIntent);
                    	}
                	}
                	else
                		Log.e(TAG, "can't open DataManager");
                }
                else {
                	Log.e(TAG, "can't get a location ID from provider");

                }
            }
            // Runs on every path, so a suggestion click never leaves this list on screen.
            finish();
        } else {
        	//search all
        	sponsorsOnly = false;
        	Uri uri = intent.getData();
        	if (uri != null) {
        		// The match ignores case; any other path keeps sponsors and locations together.
        		if (uri.getEncodedPath().equalsIgnoreCase("/view_sponsors")) {
        			Log.e(TAG, "view sponsors only");
        			sponsorsOnly = true;
        		}
        	}
            doSearchQuery("");
        }
    }
    
    
	private void checkForEmpty() {
		ListAdapter adapter = this.getListView().getAdapter();
		// ListActivity shows the android.R.id.empty view on its own when the adapter is empty;
		// this only sets that view's text.
		if (adapter.getCount() == 0) {
			emptyMsg.setText(R.string.search_list_empty);
		}
	}
	

	private TextWatcher filterTextWatcher = new TextWatcher() {
		
		public void afterTextChanged(Editable s) { }
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		// Each change rebuilds the whole adapter from a new cursor.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			ctx.doSearchQuery(s.toString());
		}
	};
	
	/**
	 * Premium rows open the sponsor page. Non-premium rows with slug "venue_loc" treat id as a
	 * location id; all other rows map their booth text.
	 */
	private void handleSponsorRowClick(int id, boolean premium, String booth, String slug) {
		if (premium) {
			this.showPremiumPage(id);		
		}
		else {
			//non-premium page
			if (slug.equalsIgnoreCase("venue_loc")) {
				this.showLocationById(id);			
			}
			else {
				this.showBoothForSponsor(booth);
			}
		}
	}
	
	private void showLocationById(int id) {
		//simple open this id in the map view
		if (dMgr == null)
			dMgr = new DataManager(this);
		
		if (dMgr.openPremiumDB()) {
			VenueLocation loc = dMgr.getLocation(id, true);
			// The database is closed once the location has been read, before the map opens.
			dMgr.cleanUp();
			if (loc != null)
				Utils.showVenueLocation(this, loc.floor, loc.xCoord, loc.yCoord);
			else {
				dMgr.cleanUp();
            	Log.e(TAG, "couldn't find location: " + id);
			}
		}
		else
			Log.e(TAG, "Can't open premium DB to search locations");
		
	}
	
	private void showBoothForSponsor(String booth) {
		if (dMgr == null)
			dMgr = new DataManager(this);
		
		if (dMgr.openPremiumDB()) {
			//break up booth
			String singleBooth = booth;
			// Only the first entry of a list is used. For example, "booths 101, 102" becomes
			// "booths 101" and then "booth 101".
			if (booth.contains(",")) {
				String[] booths = booth.split(",");
				singleBooth = booths[0];
				if (singleBooth.contains("booths"))
					singleBooth = singleBooth.replaceAll("booths", "booth");	
			}
			//TODO - handle comma separated list
			VenueLocation loc = dMgr.getLocationByName(singleBooth, true, "");
			dMgr.cleanUp();
			if (loc != null)
				Utils.showVenueLocation(this, loc.floor, loc.xCoord, loc.yCoord);
			else {
				dMgr.cleanUp();
            	Log.e(TAG, "couldn't find location: " + booth);
			}
		}
		else
			Log.e(TAG, "Can't open premium DB to search locations");
	}

	/**
	 * Closes the database and finishes, so going back skips this list.
	 */
	private void showPremiumPage(int sponsorId) {
		Intent intent = new Intent(this, SponsorActivity.class);
		intent.setData(Uri.parse("content://venue/view_detail?id=" + sponsorId));
		startActivity(intent);
		if (dMgr != null)
			dMgr.cleanUp();
		finish();
	}
	
    private void doSearchQuery(String query) {
    	if (dMgr == null)
			dMgr = new DataManager(this);
    	Cursor c;
    	// If the database cannot open, the list stays as it was.
    	if (dMgr.openPremiumDB()) {
    		if (sponsorsOnly)
    			c = dMgr.getSearchedSponsorCursor(query);
    		else
    			c = dMgr.getSearchedSponsorAndLocCursor(query);
    		// Before Honeycomb the activity manages the cursor's lifecycle; on later versions the
    		// cursor is closed by changeCursor instead.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    			startManagingCursor(c);
    		
    		// Maps cursor columns to row views. The binder below handles each of these columns
    		// itself, so the plain text binding is not used for them.
    		String[] from = new String[]{"name", "booth", "premium", "slug"};
    		int[] to = new int[] { R.id.title_label, R.id.booth_label, R.id.more_button, R.id.red_pin };

    		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.sponsor_search_row, c, from, to);

    		adapter.setViewBinder(new VenueCursorViewBinder());

    		// The replaced adapter's cursor is closed here, and the last one in onDestroy.
    		SimpleCursorAdapter replaced = (SimpleCursorAdapter) getListAdapter();
    		setListAdapter(adapter);
    		if (replaced != null)
    			replaced.changeCursor(null);

    		dMgr.cleanUp();
    		// Has to run after setListAdapter, since it reads the adapter from the list view.
    		checkForEmpty();
    	}
    }

    // take advantage of closure here to pass the id to the click handlers
    private class VenueCursorViewBinder implements SimpleCursorAdapter.ViewBinder {
    	/**
    	 * These are fixed cursor positions. Both queries must return the id at 1, name at 2, booth
    	 * at 3, premium flag at 4 and slug at 5.
    	 */
    	private static final int ID_COLUMN = 1;
    	private static final int TITLE_COLUMN = 2;
    	private static final int BOOTH_COLUMN = 3;
    	private static final int PREMIUM_COLUMN = 4;
    	private static final int PIN_COLUMN = 5;

    	/**
    	 * This is a field, not a local, so once any column has been handled it returns true for
    	 * every later call.
    	 */
    	boolean retval = false; // pass through condition

		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// All row values are read on every call so each listener captures this row's data in
			// final locals.
			final int thisId = cursor.getInt(ID_COLUMN);
			boolean premium = false;
			int pInt = cursor.getInt(PREMIUM_COLUMN);
			// A row counts as premium only when the stored value is exactly 1.
			if (pInt == 1)
				premium = true;
			final boolean isPremium = premium;
			final String booth = cursor.getString(BOOTH_COLUMN);
			final String slug = cursor.getString(PIN_COLUMN);

			if (columnIndex == TITLE_COLUMN) {
				TextView tv = (TextView) view;
				String title = cursor.getString(columnIndex);
				tv.setText(title);
				View parent = (View) tv.getParent();
				// The listener goes on the row's parent view, so the whole row is clickable. A
				// recycled row gets its listener replaced.
				parent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						handleSponsorRowClick(thisId, isPremium, booth, slug);
					}
				});
				retval = true;
			}
			else if (columnIndex == BOOTH_COLUMN) {
				TextView tv = (TextView) view;
				// some booths start with 'Room' or 'room', so keep those as they are
				if ((booth.startsWith("Booth") || booth.startsWith("booth") || booth.startsWith("Room") || booth.startsWith("room")))
					tv.setText(booth);
				else if (booth.length() > 0)
					tv.setText("Booth " + booth);
				else
					tv.setText("");
				retval = true;
			}
			else if (columnIndex == PREMIUM_COLUMN) {
				// The more button appears only for premium rows and opens the sponsor page.
				if (isPremium) {
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							showPremiumPage(thisId);
						}
					});
				}
				else
					view.setVisibility(View.GONE);
				retval = true;
			}
			else if (columnIndex == PIN_COLUMN) {
				// open the map at the sponsor's booth
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						showBoothForSponsor(booth);
					}
				});
				retval = true;
			}

			return retval;
		}
    }
}
