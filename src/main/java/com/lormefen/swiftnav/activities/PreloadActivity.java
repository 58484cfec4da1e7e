package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;

import java.util.List;

/**
 * This Activity loads event data at the convention and stages it locally to avoid the expense of accessing the server on each
 * user load. Updates happen through a full chain of commands until all sessions, sponsors and attendees are updated
 * from the server. <br>
 * Updates are loaded on separate threads (via AsyncUpdater objects). When they are complete, they notify this Activity's
 * updateFinished() method to continue the loading process.
 *
 */
public class PreloadActivity extends Activity implements AsyncUpdater.OnUpdateListener, Constants
{
	/**
	 * Drives the preload chain: each updateFinished() call moves from one phase to the next.
	 * "none" matches no branch, so callbacks that arrive while it is "none" do nothing.
	 */
	private String curUpdater = "none";
	private AsyncUpdater fetchResults;
	private DataManager dMgr;
	private TextView mText;
	private List<Integer> curIDs;
	/**
	 * Index into curIDs for the current detail phase. It is set to 0 when a phase starts and
	 * advanced once per finished detail update.
	 */
	private int curIDposition;
	private Session session;
	private Sponsor sponsor;
	private Attendee attendee;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preload_view);
		mText = (TextView)findViewById(R.id.preloadTxt);
		dMgr = new DataManager(this);
		
		findViewById(R.id.preloadBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPreloader();
			}
		});		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Hide the spinner whenever the activity leaves the foreground, so it is not left
		// spinning.
		this.setProgressBarIndeterminateVisibility(false);
	}	
	

	/**
	 * Stop any running update and shut the database down properly
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.setProgressBarIndeterminateVisibility(false);
		// Set the cancel flag before closing the database, so an update still running sees the
		// flag.
		if (fetchResults != null)
		{
			// ensure that any in-progress updates stop quickly and that the database cannot be left hung by unfinished 
			// updates
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
		if (dMgr != null)
		{
			dMgr.cleanUp();
			dMgr = null;
		}
	}	
	
	/**
	 * After the user presses the preload button, starts preloading data, beginning with the sessions updater.
	 */
	private void startPreloader()
	{
		curUpdater = "sessions";
		mText.append("\nStarting " +curUpdater+ " updater");
		// The chain only starts if the premium database opens; otherwise nothing is fetched and no
		// callback follows.
		if (dMgr.openPremiumDB())
		{
			// Cleared before the updater is created, so the sessions list is loaded in full.
			resetLastUpdateTime("lastSessionUpdateDate");
			fetchResults = DataManager.getSessionsUpdater(this);
			if (fetchResults != null)
			{
				if (fetchResults.update())
				{
					setProgressBarIndeterminateVisibility(true);
				}
			}				
		}
	}
	
	/**
	 * Gets the SharedPrefs value for lastUpdateDate and resets it to zero, so that data will get loaded into the db
	 * @param propName
	 */
	private void resetLastUpdateTime(String propName)
	{
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the zeroed value is stored
		// before the next update starts.
		SharedPreferences settings = getSharedPreferences("aaps_2012_prefs", 0);
    	SharedPreferences.Editor editor = settings.edit();	    	
    	editor.putLong(propName, 0);
    	editor.commit();	
	}	
	
	@Override
	public void updateFinished(boolean foundChanges)
	{	
		Log.d("AAPS2012", "finished " +curUpdater+ " JSON at " +SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);

		if (curUpdater.equalsIgnoreCase("sessions"))	// get all session details
		{				    			
			curIDs = dMgr.getAllIDs("session", true);	// all IDs for curUpdater = true	
			// With no session IDs, curUpdater stays "sessions" and the chain ends here, so
			// sponsors and attendees are not loaded.
			if (curIDs.size() > 0)
			{
				mText.append("\nUpdating session details: " +curIDs.size());
				curUpdater = "session_detail";
				curIDposition = 0;
				Log.d("AAPS2012", "get details for " +String.valueOf(curIDs.get(curIDposition)));
				session = dMgr.getSession(curIDs.get(curIDposition));
				fetchResults = DataManager.getSessionUpdater(this, session);
				if (fetchResults.update())			// this is expensive
				{
					setProgressBarIndeterminateVisibility(true);
				}								
			}			
		}
		else if (curUpdater.equalsIgnoreCase("session_detail"))
		{
			// Advance first, then bounds-check. With 3 IDs, positions 0, 1 and 2 are fetched, and
			// the fourth callback reaches 3 and moves on to sponsors.
			curIDposition++;
			if (curIDposition < curIDs.size())
			{	
				Log.d("AAPS2012", "get details for " +String.valueOf(curIDs.get(curIDposition)));
				session = dMgr.getSession(curIDs.get(curIDposition));
				fetchResults = DataManager.getSessionUpdater(this, session);
				if (fetchResults.update())
				{
					setProgressBarIndeterminateVisibility(true);
				}									
			}
			else	// updating is done, do all sponsors
			{			
				mText.append("\nFinished session details, getting sponsors");

				curUpdater = "sponsors";
				resetLastUpdateTime("lastSponsorUpdateDate");
				fetchResults = DataManager.getSponsorsUpdater(this);
				if (fetchResults.update())
				{
					setProgressBarIndeterminateVisibility(true);
				}		
			}			
		}
		else if (curUpdater.equalsIgnoreCase("sponsors"))		// get all sponsor details
		{				    			
			curIDs = dMgr.getAllIDs("sponsor", true);	// all IDs for curUpdater = true	
			if (curIDs.size() > 0)
			{				
				curUpdater = "sponsor_detail";
				curIDposition = 0;
				Log.d("AAPS2012", "get details for " +String.valueOf(curIDs.get(curIDposition)));
				sponsor = dMgr.getSponsor(curIDs.get(curIDposition));
				// Only premium sponsors get a detail fetch. Others are skipped by re-entering this
				// method directly, which runs the sponsor_detail branch and advances the index.
				if (sponsor.premium)
				{
					fetchResults = DataManager.getSponsorUpdater(this, sponsor);
					if (fetchResults.update())			// this is expensive
					{
						setProgressBarIndeterminateVisibility(true);
					}
				}
				else
				{
					// Synchronous re-entry: the next sponsor is handled on this same call stack
					// rather than from an updater callback.
					updateFinished(false);
				}	
			}			
		}
		else if (curUpdater.equalsIgnoreCase("sponsor_detail"))
		{
			curIDposition++;
			if (curIDposition < curIDs.size())
			{	
				Log.d("AAPS2012", "get details for " +String.valueOf(curIDs.get(curIDposition)));
				sponsor = dMgr.getSponsor(curIDs.get(curIDposition));
				fetchResults = DataManager.getSponsorUpdater(this, sponsor);
				if (fetchResults.update())
				{
					setProgressBarIndeterminateVisibility(true);
				}									
			}
			else	// sponsor details updating is done, do all attendees
			{			
				mText.append("\nFinished sponsor details, getting attendees");

				curUpdater = "attendees";
				resetLastUpdateTime("lastAttendeeUpdateDate");
				fetchResults = DataManager.getAttendeesUpdater(this);
				if (fetchResults.update())
				{
					setProgressBarIndeterminateVisibility(true);
				}									
			}			
		}	
		else if (curUpdater.equalsIgnoreCase("attendees"))	// attendee data has been fetched, update details
		{				    			
			curIDs = dMgr.getAllIDs("attendee", true);	// all IDs for curUpdater = true	
			// As with sessions, an empty attendee list leaves the chain stopped in the "attendees"
			// state.
			if (curIDs.size() > 0)
			{
				curUpdater = "attendee_detail";
				curIDposition = 0;
				Log.d("AAPS2012", "get details for " +String.valueOf(curIDs.get(curIDposition)));
				attendee = dMgr.getAttendee(curIDs.get(curIDposition));
				fetchResults = DataManager.getAttendeeUpdater(this, attendee);
				if (fetchResults.update())			// this is expensive
				{
					setProgressBarIndeterminateVisibility(true);
				}								
			}
		}
		else if (curUpdater.equalsIgnoreCase("attendee_detail"))
		{
			curIDposition++;
			if (curIDposition < curIDs.size())
			{	
				Log.d("AAPS2012", "get details for " +String.valueOf(curIDs.get(curIDposition)));
				attendee = dMgr.getAttendee(curIDs.get(curIDposition));
				fetchResults = DataManager.getAttendeeUpdater(this, attendee);
				if (fetchResults.update())
				{
					setProgressBarIndeterminateVisibility(true);
				}											
			}
			else	// attendee updating is done
			{			
				mText.append("\nFinished attendee details, all done");
				// Terminal state. Pressing the button again restarts from sessions.
				curUpdater = "none";	// do nothing else
			}			
		}
		// the following cases are not reachable from the current process
		else if (curUpdater.equalsIgnoreCase("locations"))	// get location details
		{
			mText.append("\nFinished getting all locations");
		}
		else if (curUpdater.equalsIgnoreCase("events"))
		{
			mText.append("\nFinished getting events");
		}
	}
}
