/*
 * Serves as the home screen: onCreate starts an analytics session, hooks six image buttons to
 * onClick, schedules splashhandler to show the menu pod after four seconds, and, when the Utils
 * existence checks fail, calls Utils.copyDatabaseFile for the basic and then the premium database,
 * seeding last-update preferences after each successful copy. onResume opens the database and, if
 * no current premium event is stored, starts the events updater, whose completion calls
 * updateFinished to hide the spinner. onClick and the options menu map view or item IDs to
 * activities, logging a page view first. onDestroy stops the session that onCreate started.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.swiftnav.models.updaters.EventsUpdater;
import com.lormefen.util.Utils;

public class SplashView extends Activity implements View.OnClickListener, AsyncUpdater.OnUpdateListener, Constants
{
	private static final int MENU_DMA = 0;
	private static final int MENU_HELP = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_PRELOAD = 3;
	
	private AsyncUpdater fetchResults;
	private DataManager dMgr = null;
	private boolean foundDB = false;
	GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		tracker = GoogleAnalyticsTracker.getInstance();
		// The session must be running before trackPageView here and dispatch in onResume;
		// onDestroy stops it.
		tracker.startNewSession("UA-00000000-0", this);
		tracker.trackPageView("/App_loaded");
		
		// Event Buttons
		ImageButton venueBtn	= (ImageButton)findViewById(R.id.venueButton);	
		ImageButton nearbyBtn   = (ImageButton)findViewById(R.id.nearbyButton);
		ImageButton eventsBtn   = (ImageButton)findViewById(R.id.eventsButton);
		ImageButton transitBtn  = (ImageButton)findViewById(R.id.transitButton);
		ImageButton favBtn      = (ImageButton)findViewById(R.id.favButton);
		ImageButton networkBtn  = (ImageButton)findViewById(R.id.networkButton);
		venueBtn.setOnClickListener(this);
		nearbyBtn.setOnClickListener(this);
		eventsBtn.setOnClickListener(this);
		transitBtn.setOnClickListener(this);
		favBtn.setOnClickListener(this);
		networkBtn.setOnClickListener(this);
		
        // The Handler is created on the main thread in onCreate, so splashhandler runs there after
        // 4000 ms and may touch views.
        new Handler().postDelayed(new splashhandler(), 4000); 
		
		// The basic and premium databases are checked independently; a failed copy is only logged
		// and leaves the preferences untouched.
		if(!Utils.dataBaseExists())
		{	
			if(!Utils.copyDatabaseFile(this, false))
			{
				Log.e("AAPS2012", "database not copied, empty one will be created");
			}
			else
			{
				// After a successful copy, the basic and business sources get the same fixed
				// last-update value, so later readers of these keys start from a known time.
				foundDB = true;
				
				// set the last update dates for each of the json sources
				SharedPreferences settings = getSharedPreferences("aaps_2012_prefs", 0);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putLong("lastBasicUpdateDate", 1349566000000L);
			    editor.putLong("lastBusinessUpdateDate", 1349566000000L);
			    editor.commit();
			}
		}
		else 
		{
			foundDB = true;
		}
		
		// Same pattern as the basic database, but the fixed value seeds the attendee, session and
		// sponsor keys.
		if(!Utils.premDataBaseExists())
		{	
			if(!Utils.copyDatabaseFile(this, true))
			{
				Log.e("AAPS2012", "premium database not copied, empty one will be created");
			}
			else
			{	
				// set the last update dates for each of the json sources
				SharedPreferences settings = getSharedPreferences("aaps_2012_prefs", 0);
			    SharedPreferences.Editor editor = settings.edit();

			    editor.putLong("lastAttendeeUpdateDate", 1349566000000L);
			    editor.putLong("lastSessionUpdateDate", 1349566000000L);
			    editor.putLong("lastSponsorUpdateDate", 1349566000000L);
			    editor.commit();
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		tracker.stopSession();
	}
	
	@Override
	protected void onResume()
	{	
		super.onResume();
		tracker.dispatch();
		// A new DataManager is made on each resume; cleanUp runs on both branches after a
		// successful open, before any async update starts.
		DataManager dMgr = new DataManager(this);
		
		if(dMgr.openDB())
		{	
			// Events are fetched only when no current premium event is stored; otherwise the
			// resume just closes the database.
			if(dMgr.currentPremiumEvent() == null)
			{
				dMgr.cleanUp();
				Log.d("AAPS2012", "starting EventsUpdater");
				EventsUpdater fetchResults = DataManager.getEventsUpdater(this);
				if(fetchResults != null)
				{
					// The spinner is shown only when update() reports that an update started;
					// updateFinished hides it again.
					if(fetchResults.update())
						setProgressBarIndeterminateVisibility(true);	
				}
			}
			else
			{
				Log.d("AAPS2012", "Found current event");
				dMgr.cleanUp();
			}
		}
		else 
			Log.e("AAPS2012", "unable to open database, not updating events");
	}

	/**
	 * Callback from the updater; foundChanges is not used, so the spinner is hidden whether or not
	 * anything changed.
	 */
	public void updateFinished(boolean foundChanges) 
	{
		Log.d("AAPS2012", "events JSON loaded");
		setProgressBarIndeterminateVisibility(false);
	}
	
	// Create Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
	    Intent intent;
	    // Basics and help log a page view before launching, preload does not, and any other item
	    // is passed to the superclass.
	    switch (item.getItemId()) 
	    {
	        case R.id.basics_menu:
	        {
		        tracker.trackPageView("/Basics");
		        intent = new Intent(this, BasicsMenu.class);
		        startActivity(intent);
		        return true;
	        }
	        case R.id.help_menu:
			{
				tracker.trackPageView("/Help");
				intent = new Intent(this, InfoView.class);
				// The help page is handed to InfoView as the intent's data URI.
				intent.setData(Uri.parse("content://info/help_home.html"));
				startActivity(intent);
				return true;
			}
	        case R.id.preload_menu:
	        {
	        	intent = new Intent(this, PreloadActivity.class);
	        	startActivity(intent);
	   
	        	return true;
	        }
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	

	public void onClick(View v) 
	{
	    Intent i = null;
	    // Each known button logs its page view and picks its activity; an unknown ID leaves i
	    // null, so nothing is started.
	    switch (v.getId()) 
	    {
		    case R.id.venueButton:
		    {
		    	tracker.trackPageView("/Venue");
		        i = new Intent(this, VenueMap.class);
		        break;
		    }
		    case R.id.nearbyButton:
		    {
		    	tracker.trackPageView("/Nearby");
		        i = new Intent(this, NearbyActivity.class);
		        break;
		    }
		    case R.id.eventsButton:
		    {
		    	tracker.trackPageView("/Sessions/Menu");		    	
		        i = new Intent(this, SessionsMenuActivity.class);
		        break;
		    }
		    case R.id.transitButton:
		    {
		    	tracker.trackPageView("/Transit");
		        i = new Intent(this, TransitMenu.class);
		        break;
		    }
		    case R.id.favButton:
		    {
		    	tracker.trackPageView("/Favorites");
		        i = new Intent(this, FavoriteActivity.class);
		        break;
		    }
		    case R.id.networkButton:
		    {
		    	tracker.trackPageView("/Attendees");
		        i = new Intent(this, NetworkMeTabActivity.class);
		        break;
		    }
	    }
	    if(i != null)
	        startActivity(i);
	}
	
	// shows the menu pod once the splash delay has passed
	class splashhandler implements Runnable
	{
	    public void run() 
	    {
	    	findViewById(R.id.menu_pod).setVisibility(View.VISIBLE);  
	    }
	}
}
