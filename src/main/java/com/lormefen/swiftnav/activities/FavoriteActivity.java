/*
 * Lists the user's saved favorites from the local database and opens the matching detail screen
 * when a row is tapped. onResume builds a cursor adapter over DataManager.getFavorites showing
 * each row's title and details; onPause closes that cursor and drops the adapter so the next
 * resume queries again. A row's category column picks the detail activity, its serverId goes into
 * the content URI, and its title into the tracked page path. The options menu adds one entry,
 * which closes the screen.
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
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

public class FavoriteActivity extends ListActivity implements Constants {
    /**
     * Null means the list must be rebuilt; updateListData queries only while it is null.
     */
    private SimpleCursorAdapter adapter;
    /**
     * The list's empty view, reused for both the no-favorites text and error text.
     */
    private TextView loadingMsg;
    private static final int MENU_EDIT = Menu.FIRST;
    private static final int MENU_HOME = Menu.FIRST + 1;
    
    @Override   
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        setContentView(R.layout.favorite_list);
        loadingMsg = (TextView) findViewById(android.R.id.empty);
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Categories are compared case-insensitively, so "Session" and "session" both open
                // SessionDetailActivity; any other category is ignored.
                if (position >= 0) {
                	Cursor c = (Cursor) parent.getItemAtPosition(position);
                    String category = c.getString(c.getColumnIndex("category"));
                    if(category.equalsIgnoreCase("attendee") )
                    	loadPersonDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
                    else if(category.equalsIgnoreCase("session"))
                    	loadSessionDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
                    else if(category.equalsIgnoreCase("sponsor"))
                    	loadSponsorDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
                    else if(category.equalsIgnoreCase("businesses"))
                    	loadBusinessDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
                }         
            }
        });
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        setProgressBarIndeterminateVisibility(false);
        try {
        	if (adapter != null) {
        		// Closing the cursor and nulling the adapter forces a fresh query on resume; any
        		// failure is only logged and cleanUp still runs in finally.
        		adapter.getCursor().close();
        		adapter = null;
        	}	
        } catch (Exception e) {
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
    public String toString() {
        return "Favorite";
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_HOME, 0, R.string.menu_main);

        return true;
    }

    @Override
    public boolean onMenuItemSelected (int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);

        switch (item.getItemId()) {
            case MENU_HOME:
                finish();
                break;

            case MENU_EDIT:
                break;
        }
        return true;
    }

    private void checkForEmpty() {
    	ListAdapter lAdapter = getListView().getAdapter();
    	// Runs only when an adapter is set; after an error the error text stays.
    	if (lAdapter != null && lAdapter.getCount() == 0) {
    		loadingMsg.setText(R.string.list_empty_favorites);
    	}
    }
    
    private void updateListData() {        	
    	Cursor dbCursor;
    	DataManager dMgr = new DataManager(this);
    	// If the database cannot be opened, nothing changes and the previous view stays.
    	if (adapter == null && dMgr.openDB()) {
    		try {
    			dbCursor = dMgr.getFavorites();

    			adapter = new SimpleCursorAdapter(this,  R.layout.favorite_row,  dbCursor, 
    					new String[] { "title", "details" }, 
    					new int[] { android.R.id.text1, android.R.id.text2 });

    			setListAdapter(adapter);

    		} catch (SQLException pe) {
    			Log.v("AAPS2012", "Favorites sql error: " + pe);
    			getListView().setVisibility(View.GONE);
    			loadingMsg.setVisibility(View.VISIBLE);
    			loadingMsg.setText(getString(R.string.error_loading_msg, pe.getLocalizedMessage()));
    		} catch (Exception e) {
    			Log.v("AAPS2012", "Favorites error: " + e);
    			getListView().setVisibility(View.GONE);
    			loadingMsg.setVisibility(View.VISIBLE);
    			loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
    		} finally {
    			checkForEmpty();
                // From Honeycomb on, the database is left open here while the adapter still reads
                // from the cursor; onPause calls cleanUp.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                	dMgr.cleanUp();
                }
    		}
    	}
    }
    
    private void loadSessionDetail(int sessionId, String sessionTitle) {
        Intent i = new Intent(this, SessionDetailActivity.class);
        // A serverId of 42 gives a URI ending "?id=42"; only spaces in the title are changed for
        // the page path, e.g. "Opening Keynote" becomes "/Sessions/Opening_Keynote".
        i.setData(Uri.parse("content://session/view_detail?id=" + sessionId));
        Utils.trackPageViews("/Sessions/" + sessionTitle.replace(' ', '_'));
        startActivity(i);
    }

    private void loadPersonDetail(int userId, String fullName) {
        Intent i = new Intent(this, PersonDetailActivity.class);
        i.setData(Uri.parse("content://person/view_detail?id=" + userId));
        Utils.trackPageViews("/Attendees/" + fullName.replace(' ', '_'));
        startActivity(i);
    }

    private void loadBusinessDetail(int busId, String title) {
        Intent i = new Intent(this, BusinessDetailActivity.class);
        i.setData(Uri.parse("content://nearby/view_detail?id=" + busId));
        Utils.trackPageViews("/Nearby/" + title.replace(' ', '_'));
        startActivity(i);
    }

    private void loadSponsorDetail(int sponsId, String title) {
        Intent i = new Intent(this, SponsorActivity.class);
        // Sponsors open SponsorActivity under the venue authority and are tracked under "/Venue/".
        i.setData(Uri.parse("content://venue/view_detail?id=" + sponsId));
        Utils.trackPageViews("/Venue/" + title.replace(' ', '_'));
        startActivity(i);
    }
}
