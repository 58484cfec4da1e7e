/*
 * Builds the main transit menu: a list of five labeled rows with icons, where a tap either opens a
 * screen in the app or hands a web address to the system viewer, and each choice records a tracked
 * page view. While the menu is created it also asks the feed updater for a refresh. It shows the
 * title-bar spinner when update() returns true and hides it again in updateFinished, onPause or
 * onDestroy.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

/**
 * Main menu screen for airport departures, transit, traffic, shuttle buses and directions.
 *
 */
public class TransitMenu extends ListActivity implements AsyncUpdater.OnUpdateListener, Constants {
	/**
	 * Row positions used by onListItemClick; each must equal the index of its label in items and
	 * of its icon in icons.
	 */
	private static final int AIRPORT_IDX = 0;
	private static final int TRANSIT_IDX = 1;
	private static final int TRAFFIC_IDX = 2;
	private static final int SHUTTLE_IDX = 3;
	private static final int INFO_IDX = 4;
	private String[] items = { "Airport Departures", "CTA Info", "Traffic Info",
			"Shuttle Buses", "Directions & Parking" };

	/**
	 * Drawables in the same order as items; IconicAdapter reads both arrays with the same
	 * position, so the two arrays must keep the same length and order.
	 */
	private int[] icons = { R.drawable.airport_icon,
			R.drawable.transit_icon,
			R.drawable.traffic_icon,
			R.drawable.bus_icon, 
			R.drawable.yield_icon };
	private AsyncUpdater fetchResults;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must run before setContentView, because Android throws when a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
 
        setContentView(R.layout.transit_menu);

        setListAdapter(new ArrayAdapter<String>(this,R.layout.transit_row,R.id.label, items));
        // Rows are drawn by IconicAdapter, which puts each label next to its icon.
        setListAdapter(new IconicAdapter());
        
        fetchResults = DataManager.getFeedUpdater(this);
        
        // The spinner is shown only when update() returns true; updateFinished hides it when the
        // updater reports back.
        if (fetchResults.update()) {
        	setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    public void onPause()
    {
    	super.onPause();
		setProgressBarIndeterminateVisibility(false);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
    	// When this activity goes away, the updater is flagged as cancelled and its database is
    	// closed.
    	if ( fetchResults != null )
    	{
    		fetchResults.updateCancelled = true;
    		fetchResults.closeDB();
    	}
    }

    @Override
	public String toString()
	{
		return( "Transit" );
	}
    
    /*
	 * called when the feed updater has finished
	 * @see com.lormefen.swiftnav.models.updaters.AsyncUpdater.OnUpdateListener#updateFinished(boolean)
	 */
	@Override
	public void updateFinished(boolean foundChanges) {
		Log.d("AAPS2012", "finished JSON at "+SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);
	}
    
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id)
    {
    	// Stays null for any position without a case, so a tap on such a row starts nothing.
    	Intent i = null;
    	
        switch (position)
        {
        case AIRPORT_IDX:
        	i = new Intent(this, TransitRssActivity.class);
        	// TransitRssActivity reads the id query parameter as the feed table, and only for a
        	// content URI whose path is /view_feed.
        	i.setData(Uri.parse("content://transit/view_feed?id=airport"));
        	Utils.trackPageViews("/Transit/Airport");
        	break;
        // Both web cases pass the address to whatever app handles ACTION_VIEW instead of an
        // activity in this app.
        case TRANSIT_IDX:
        	Utils.trackPageViews("/Transit/MTA");
        	i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.transitchicago.com/mobile/"));
        	break;
        case TRAFFIC_IDX:
        	Utils.trackPageViews("/Transit/Traffic");
        	i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=chicago+traffic"));
        	break;
        case SHUTTLE_IDX:
        	i = new Intent(this, ShuttleBusActivity.class);
        	Utils.trackPageViews("/Transit/Shuttle");
        	break;
        case INFO_IDX:
        	i = new Intent(this, TransportActivity.class);
        	Utils.trackPageViews("/Transit/Overview");
        	break;
        }
    	if( i != null )
    		startActivity(i);
    }
  
    class IconicAdapter extends ArrayAdapter<String> 
    {
	      IconicAdapter() {
	        super(TransitMenu.this, R.layout.transit_row, items);
	      }
	  
	      @Override
	      public View getView(int position, View convertView,
                          ViewGroup parent) 
	      {
	        // The label text and the left-side icon both come from position; for example, position
	        // 3 gives Shuttle Buses with the bus icon.
	        View row=getLayoutInflater().inflate(R.layout.transit_row, parent, false);
	        TextView label = (TextView) row.findViewById(R.id.label);
	        
	        label.setText(items[position]);
	        label.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
	        
	        return(row);
	      }
    }
}
