/*
 * Shows the basics list from the local database, grouped by category, and sends each tap to a
 * detail page, the Twitter screen or an external browser. onCreate starts the basics updater and
 * builds the list. updateFinished rebuilds the list when the updater reports changes. onPause
 * closes the adapter's cursor and the database, and onResume rebuilds the list. The view binder
 * records each row's category in categoryArray, so a row can compare its category with the row
 * above and show a header only when the category changes.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Basic;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

public class BasicsMenu extends ListActivity implements AsyncUpdater.OnUpdateListener, Constants {
	/**
	 * Home is the only menu item added; choosing it just finishes this activity.
	 */
	private static final int MENU_HOME = Menu.FIRST+1;

    private SimpleCursorAdapter adapter;
    private AsyncUpdater fetchResults;
    /**
     * Holds one slot per cursor row. A slot stays "" until the binder stores that row's category.
     * The array is recreated whenever the adapter is rebuilt.
     */
    private String[] categoryArray;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.grey_list);
        
        fetchResults = DataManager.getBasicsUpdater(this);
        // The spinner is shown only when update() returns true; updateFinished hides it again.
        if (fetchResults.update()) {
        	setProgressBarIndeterminateVisibility(true); // show the progress indicator
        }
        // Shows the rows already stored without waiting for the update to finish.
        updateListData();
    }

    @Override
    public void onPause() {
        super.onPause();
        setProgressBarIndeterminateVisibility(false);
        
        try {
	        if (adapter != null) {
	        	adapter.getCursor().close();
	        	adapter = null;
	        }
        }
        catch (Exception e) {
        	Log.d("AAPS2012", "error in onPause()");
        }
        finally { // make sure we close the database
			DataManager dMgr = new DataManager(this);
			dMgr.cleanUp();
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// onResume also runs after onCreate, so the list is built twice on first start; each
    	// rebuild closes the previous cursor through changeCursor(null).
    	updateListData();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        setProgressBarIndeterminateVisibility(false);
    	if (fetchResults != null) {
    		// Flags the updater as cancelled and closes its database as the activity is destroyed.
    		fetchResults.updateCancelled = true;
    		fetchResults.closeDB();
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_HOME, 0, R.string.menu_main);
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    super.onMenuItemSelected(featureId, item);
	    
	    switch (item.getItemId()) {
	    case MENU_HOME:
	    	finish();
	    	break;
	    }
	    
		return true;
	}

	/**
	 * Called by the updater when it ends. The list is reloaded only when changes were found.
	 */
	public void updateFinished(boolean foundChanges) {
        setProgressBarIndeterminateVisibility(false);  // hide the progress indicator
		if (foundChanges) {
			updateListData();
		}
	}

    /*
     * loads an individual detail item for BasicsDetailActivity to display in html
     */
    private void loadBasicsDetail(int basicId, String basicTitle) {
		Intent i = new Intent(this, BasicsDetailActivity.class);
		// add the ID of the item so the details can be retrieved from the DB
		i.setData(Uri.parse("content://basics/view_detail?id="+basicId));
		// Spaces in the title become underscores in the tracked path, so "Hotel Info" is tracked
		// as "/Basics/Hotel_Info".
		Utils.trackPageViews("/Basics/"+basicTitle.replace(' ', '_'));
		startActivity(i);
    }

    /*
     * loads an independent web browser for a messages item
     */
    private void loadBrowser(int itemId) {
    	// Ids of zero or less do nothing.
    	if (itemId > 0) {
			DataManager dMgr = new DataManager(this);
			if (dMgr.openDB()) {
		        try {
		        	Basic basic = dMgr.getBasic(itemId);
					// The stored details hold the address wrapped in paragraph tags. The tags are
					// stripped, and the rest is opened with a VIEW intent. If no row is found, the
					// exception is caught and logged.
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse(basic.details.replace("<p>", "").replace("</p>", ""))));
		        }
		        catch (SQLException e) {
		            Log.v("AAPS2012", "BasicsMenu sql error: " + e);
		        }
		        catch (Exception ex) {
		            Log.v("AAPS2012", "BasicsMenu error: " + ex);
		        }
		        finally {
		        	dMgr.cleanUp();
		        }
	        }
			else {
				Log.e("AAPS2012", "error opening database");
			}
    	}
    }

    /*
     * loads nearby location information
     */
    private void loadNearbyMap() {
		Intent i = new Intent(this, NearbyActivity.class);
		Utils.trackPageViews("/Nearby");
		startActivity(i);
    }
    
    private void updateListData() {
        DataManager dMgr = new DataManager(this);
        if (dMgr.openDB()) {
	        try {
	        	if (adapter != null) {
	        		adapter.changeCursor(null); // closes the previous cursor
	        		adapter = null;
	        	}
	        	// Rows are ordered by category and then title, so rows of one category sit
	        	// together, which the header logic in the binder relies on.
	        	Cursor dbCursor = dMgr.getBasicsCursor("category, title");
	        
	        	adapter = new SimpleCursorAdapter(this, R.layout.basics_row, dbCursor,
	        			new String[] { "title", "category" }, new int[] { R.id.basics_row_title, R.id.category_header });
	        	
	            categoryArray = new String[adapter.getCount()];
	            // The "" value marks a row whose category the binder has not yet recorded.
	            for (int i=0; i<categoryArray.length; i++) {
	            	categoryArray[i] = "";
	            }
	        	
	        	adapter.setViewBinder(new BasicsCursorViewBinder());
	        	
	        	setListAdapter(adapter);
	        }
	        catch (SQLException e) {
	            Log.e("AAPS2012", "BasicsMenu sql error: " + e);
	        }
	        catch (Exception ex) {
	            Log.v("AAPS2012", "BasicsMenu error: " + ex);
	        }
	        finally { // only close if we have auto-closed before now
				// On Honeycomb and later the database is left open here and is closed in onPause
				// instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			        dMgr.cleanUp();
				}
	        }
        
        	// The click listener is set only when the database opened. Matching is
        	// case-insensitive. Within category_messages, "twitter feed" opens TwitterActivity,
        	// the feedback title opens the browser, and any other title opens the HTML detail.
        	// Rows in every other category open the HTML detail.
        	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        			if (position >= 0) {
        				Cursor c = (Cursor)parent.getItemAtPosition(position);
        				Log.d("AAPS2012", "clicked basics menu item: "+c.getString(c.getColumnIndex("title")));
        				if (c.getString(c.getColumnIndex("category")).equalsIgnoreCase("category_messages")) { // messages item
        		            if (c.getString(c.getColumnIndex("title")).equalsIgnoreCase("twitter feed")) {
        		            	Log.d("AAPS2012", "show twitter feed");
        		            	Utils.trackPageViews("/Twitter");
        		            	startActivity(new Intent(BasicsMenu.this, TwitterActivity.class));
        		            }
        		            else if (c.getString(c.getColumnIndex("title")).equalsIgnoreCase("submit feedback for this app")) { // use browser for feedback form
        		            	loadBrowser(c.getInt(c.getColumnIndex("serverId")));
        		            }
        		            else { // html view
        		            	loadBasicsDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
        		            }
        				}
        				else { // basics html
        					loadBasicsDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
        				}
        			}
    			}
    		});
        }
    }

    private class BasicsCursorViewBinder implements SimpleCursorAdapter.ViewBinder {
        /**
         * Cursor column positions the binder expects for title and category; the adapter's
         * columnIndex is compared against them.
         */
        private static final int TITLE_COLUMN = 2;
        private static final int CATEGORY_COLUMN = 3;
        
    	boolean retval = false;
    	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (columnIndex == TITLE_COLUMN) {
                TextView tv = (TextView)view;
                // Sets the title text directly from the cursor.
                tv.setText(cursor.getString(TITLE_COLUMN));
            }
            else if (columnIndex == CATEGORY_COLUMN) {
            	String category = cursor.getString(CATEGORY_COLUMN);
            	int curRow = cursor.getPosition();
            	String prevCategory = "";
            	// A row's category is recorded only the first time that row is bound.
            	if ("".equalsIgnoreCase(categoryArray[curRow])) {
            		categoryArray[curRow] = category;
            	}
            	// The previous row's slot is still "" if that row has not been bound yet, so the
            	// category check then finds a mismatch and shows a header.
            	if (curRow > 0) {
            		prevCategory = categoryArray[curRow-1];
            	}
            	
            	// only show a header on the first row of each category
            	if (curRow == 0 || !category.equalsIgnoreCase(prevCategory)) {
                	// Views are recycled, so visibility is set in both branches. For example, with
                	// rows in categories A, A, B: row 0 shows the A header, row 1 matches row 0
                	// and is hidden, and row 2 differs and shows the B header.
                	view.setVisibility(View.VISIBLE);
            		// Both extra categories get a visible but empty header, and any unlisted
            		// category gets the messages header.
            		if (category.equalsIgnoreCase("category_attendees")) {
            			((TextView)view).setText(R.string.basics_header_attendees);
            		}
            		else if (category.equalsIgnoreCase("category_exhibitors")) {
            			((TextView)view).setText(R.string.basics_header_exhibitors);
            		}
            		else if (category.equalsIgnoreCase("category_extra1")) {
            			((TextView)view).setText("");
            		}
            		else if (category.equalsIgnoreCase("category_extra2")) {
            			((TextView)view).setText("");
            		}
            		else {
            			((TextView)view).setText(R.string.basics_header_messages);
            		}
            	}
            	else {
            		((TextView)view).setText("");
                	view.setVisibility(View.GONE);
            	}
            	
                // Returning true tells the adapter this binder has already set the view.
                retval = true;
            }
            return retval;
        }
    }
}
