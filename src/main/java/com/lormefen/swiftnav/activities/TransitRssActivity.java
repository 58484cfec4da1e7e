package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.TransitAlertsUpdater;

public class TransitRssActivity extends ListActivity implements TransitAlertsUpdater.OnRssUpdateListener, Constants{
	

	private static final int MENU_SEARCH = 0;
	private static final int MENU_HELP = 1;
	/**
	 * Defaults to "airport" so row clicks and search still work when the intent carries no
	 * view_feed URI.
	 */
	private String alertTableName = "airport";
	private String sectionTitle = "Transit Alerts";
	private TransitAlertsUpdater fetchResults;
	private TextView loadingMsg;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must run before setContentView, which happens later in handleIntent.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  

        handleIntent(getIntent());
    }
    
    @Override
    public void onNewIntent(Intent newIntent)
    {
    	// Replace the stored intent so later getIntent() calls see the newest one.
    	setIntent(newIntent);
    	Log.d("AAPS2012","newIntent in transit Search");
        handleIntent(newIntent);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
		setProgressBarIndeterminateVisibility(false);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
		// The window title is set on every resume from sectionTitle, which handleIntent sets.
		getWindow().setTitle(sectionTitle);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
    	if ( fetchResults != null )
    	{
    		fetchResults.updateCancelled = true;
    		fetchResults.closeDB();
    	}
    }

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.transit_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.transit_search_menu:
			onSearchRequested();
			handled = true;
		break;
		case R.id.transit_help_menu:
			Log.d("AAPS2012","Show help");
			handled = true;
			break;
		case R.id.transit_menu_main:
			finish();
			handled = true;
		break;
		default:
			handled = super.onOptionsItemSelected(item);
		break;
		}
		return handled;	
	}
	
	@Override
	protected void onListItemClick(ListView list, View v, int position, long id)
	{
		// Only airport rows open a link; their cursor must have a "url" column.
		if( alertTableName.equalsIgnoreCase("airport"))
		{
			Cursor clickedObj = (Cursor)list.getItemAtPosition(position);
			String detailUri = clickedObj.getString(clickedObj.getColumnIndex("url"));
			if( detailUri != null && detailUri.length() > 10)
			{
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(detailUri));
				startActivity(i);
				// Finishing after launching the viewer means Back does not return to this list.
				finish();
			}else
				Log.e("AAPS2012","bad url: "+detailUri);
	    }
	}
	
	private void handleIntent(Intent intent)
	{
        Uri detailUri = intent.getData();
        
        // Three kinds of intent are handled: search text, a single item to view, and a content URI
        // naming an alert table.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
        {
            final String userTxt = intent.getStringExtra(SearchManager.QUERY);
            // A search that comes before any feed sets up the layout and loadingMsg.
            if( loadingMsg == null )
            {
            	setContentView(R.layout.white_list);
            	loadingMsg = (TextView)findViewById(android.R.id.empty);
            }
            
            queryListData(userTxt);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()))
    	{
        	// view a single RSS item
            if (detailUri != null)
            {
            	if( detailUri.toString() != null && detailUri.toString().length() > 10)
    			{
            		Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
    					Uri.parse(detailUri.toString() ));
        			startActivity(i);
        			finish();		
    			}
            }
            else
            	Log.e("AAPS2012","no URL to show for single RSS item");
    	}else if( detailUri != null &&
        		detailUri.getScheme().equalsIgnoreCase("content") )
        {
        	Log.d("AAPS2012","found content Intent");
        	String tableName = detailUri.getQueryParameter("id");
        	if( tableName != null &&
        		detailUri.getEncodedPath().equalsIgnoreCase("/view_feed") )
        	{
        		alertTableName = tableName;
        		
        		if( alertTableName.equalsIgnoreCase("airport") )
        		{
        			sectionTitle = "Airport Departures";
        		}else if( alertTableName.equalsIgnoreCase("traffic") )
        		{
        			sectionTitle = "Traffic Alerts";
        		}else if( alertTableName.equalsIgnoreCase("transit") )
        		{
        			// Any other table name keeps the previous title, "Transit Alerts" by default.
        			sectionTitle = "MBTA Alerts";
        		}
        		// The layout and loadingMsg are set up here, or by a search that comes first; the list
        		// helpers below use loadingMsg.
        		setContentView(R.layout.white_list);
        		
                loadingMsg = (TextView)findViewById(android.R.id.empty);

        		Log.d("AAPS2012","get alerts updater");
    	        fetchResults = DataManager.getAlertsUpdater(this,alertTableName);
    	        // With no updater, or when no update starts, the rows already stored are shown at
    	        // once.
    	        if (fetchResults != null &&
    	        		(fetchResults.update()) )
    	        {
    	        	setProgressBarIndeterminateVisibility(true);
    	        }else
    	        {
    	        	updateListData();
    	        }
        	}
    	}else
    	{
    		Log.e("AAPS2012","Can't get RSS feed to show from the Intent");
    	}
	}
	
	@Override
	public boolean onSearchRequested()
	{
		boolean didIt = false;
		
		// only the airport table supports search
		if( alertTableName.equalsIgnoreCase("airport") )
		{
			Bundle transitBundle = new Bundle();
			transitBundle.putString("table", alertTableName);
			// The table name travels to the search as app data under the key "table".
			startSearch(null, false, transitBundle, false);
			didIt = true;
		}
		
		return( didIt );
	}
	
	/*
	 * called when the alerts updater has finished
	 * @see com.lormefen.swiftnav.models.updaters.TransitAlertsUpdater.OnRssUpdateListener#updateRssFinished(boolean)
	 */
	@Override
	public void updateRssFinished(boolean foundAlerts) {
		Log.d("AAPS2012", "finished RSS at "+SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);
		// The list is reloaded only when the updater reports alerts; otherwise the current rows
		// stay.
		if( foundAlerts )
			updateListData();
	}
	
    private void checkForEmpty()
    {
    	// if the list is empty show the empty message
    	if( getListView().getAdapter().getCount() == 0 )
    	{
    		loadingMsg.setText(R.string.list_empty);
    	}
    }
	
    private void queryListData(String query) 
    {
		
    	// if query does not start with URL scheme, it is text from search box
    	if( !query.startsWith("http://") )
		{
			DataManager dMgr = new DataManager(this);
	    	Log.d("AAPS2012","queryListData()");
	    	if( dMgr.openDB() )
	    	{
	    		Log.v("AAPS2012","opened DB for RSS list");
	            try {
	                // query the alerts matching the search text
	            	Cursor dbCursor = dMgr.getAlertsSearchCursor(alertTableName, query, "title");
	            	// only let the activity manage the cursor before API 11; later the previous
	            	// list's cursor is closed here
	            	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
	            		startManagingCursor(dbCursor);
	            	else if( getListAdapter() != null )
	            		((SimpleCursorAdapter)getListAdapter()).changeCursor(null);
	                // these are the columns we will tie to each item shown in the list
	                String[] columns = new String[] { "title", "body" };
	                // this the list of ids from the layout that will display the matching item from the columns above
	                int[] to = new int[] { R.id.text1, R.id.text2 };
	                // create an adapter from the cursor and display it to the view
	                SimpleCursorAdapter alerts = new SimpleCursorAdapter(
	                		this, 
	                		R.layout.transit_rss_row, 
	                		dbCursor, 
	                		columns, 
	                		to);
	                setListAdapter(alerts);
	            } // catch any SQL errors
	            catch( SQLException e )
	            {
	            	Log.v("AAPS2012","TransitRssActivity sql error: "+e);
	            	getListView().setVisibility(View.GONE);
	            	loadingMsg.setVisibility(View.VISIBLE);
	            	loadingMsg.setText(getString(R.string.error_loading_msg,
	            			e.getLocalizedMessage()) );
	            } // catch any other errors
	            catch( Exception e )
	            {
	            	Log.v("AAPS2012","TransitRssActivity error: "+e);
	            	getListView().setVisibility(View.GONE);
	            	loadingMsg.setVisibility(View.VISIBLE);
	            	loadingMsg.setText(getString(R.string.error_loading_msg,
	            			e.getLocalizedMessage()) );
	            }
	            finally
	            {
		            // Runs after both success and failure, so an empty adapter still gets the
		            // empty message.
		            checkForEmpty();
	            	dMgr.cleanUp();
	            }
            
			}else
			{
				Log.e("AAPS2012","unable to open the database");
			}
		}
    }
    
    /**
     * Shows every alert of the current table, unlike queryListData, which filters by search text.
     */
    private void updateListData()
    {
		DataManager dMgr = new DataManager(this);
    	Log.d("AAPS2012","updateListData()");
    	if( dMgr.openDB() )
    	{
    		Log.v("AAPS2012","opened DB for RSS list");
            try {
                // query all alerts of the current table
            	Cursor dbCursor = dMgr.getAlertsCursor(alertTableName,"title");
            	// only let the activity manage the cursor before API 11; later the previous
            	// list's cursor is closed here
            	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
            		startManagingCursor(dbCursor);
            	else if( getListAdapter() != null )
            		((SimpleCursorAdapter)getListAdapter()).changeCursor(null);
                // these are the columns we will tie to each item shown in the list
                String[] columns = new String[] { "title", "body" };
                // this the list of ids from the layout that will display the matching item from the columns above
                int[] to = new int[] { R.id.text1, R.id.text2 };
                // create an adapter from the cursor and display it to the view
                SimpleCursorAdapter alerts = new SimpleCursorAdapter(
                		this, 
                		R.layout.transit_rss_row, 
                		dbCursor, 
                		columns, 
                		to);
                setListAdapter(alerts);
            } // catch any SQL errors
            catch( SQLException e )
            {
            	Log.v("AAPS2012","TransitRssActivity sql error: "+e);
            	getListView().setVisibility(View.GONE);
            	loadingMsg.setVisibility(View.VISIBLE);
            	loadingMsg.setText(getString(R.string.error_loading_msg,
            			e.getLocalizedMessage()) );
            } // catch any other errors
            catch( Exception e )
            {
            	Log.v("AAPS2012","TransitRssActivity error: "+e);
            	getListView().setVisibility(View.GONE);
            	loadingMsg.setVisibility(View.VISIBLE);
            	loadingMsg.setText(getString(R.string.error_loading_msg,
            			e.getLocalizedMessage()) );
            }
            finally
            {
	            checkForEmpty();
                dMgr.cleanUp();
            }
            
		}
    } 
}
