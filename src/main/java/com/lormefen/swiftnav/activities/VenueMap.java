/*
 * Shows one of four venue floor maps in a zoomable view, with an optional red pin at a booth, and
 * starts a sponsors update check on each resume. handleIntent reads a content URI with path
 * /view_pin and floor, x and y query parameters into a pending floor and pin. onResume turns that
 * request into a loadNewFloor call. loadNewFloor tears down the shown floor and posts a delayed
 * loader, which decodes the bitmap and builds a new FloormapView. That view calls back into onDraw
 * to paint the map and pin, and run() invalidates it once a second between resume and pause.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.activities.search.SearchVenueActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.swiftnav.views.FloormapView;

import java.util.List;

public class VenueMap extends Activity
			implements AsyncUpdater.OnUpdateListener, FloormapView.OnDrawListener, Runnable, Constants {

	private static final PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);	// set bitmap filtering
    private static final PaintFlagsDrawFilter remfil = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);	// remove bitmap filtering

	private AsyncUpdater fetchResults;
	private List<VenueLocation> locList = null;

	// map and location data loading
	private Handler mHandler;
	/**
	 * Decoded map of the shown floor; it is recycled and nulled when another floor is loaded, and
	 * its width and height go to the FloormapView with the draw listener.
	 */
	private Bitmap mBitmap;
	private FloormapView scrollView;
	/**
	 * -1 means no floor shown, before the first load and while a new floor loads; it is set only
	 * after a floor bitmap decodes.
	 */
	private int currentFloor = -1;
	private float[] boothPinLoc = null;		// in px coords; null if there's no pin for a location
	/**
	 * Static, decoded in onCreate and dropped in onDestroy; onDraw skips the pin while it is null.
	 */
	private static Bitmap pinBitmap;
	/**
	 * Display density from DisplayMetrics, for example 1.5 on a 240 dpi screen, passed to each new
	 * FloormapView.
	 */
	private float screenDpiFactor = 1.0f;

	// view other floors
	private int newFloor = -1;
	/**
	 * Pending request: newFloor, with -1 meaning none, and this pin in map pixels are set by an
	 * intent or by loadNewFloor; a successful finishFloorLoad resets newFloor to -1.
	 */
	private float[] newPinLoc = null;
	private int currentMenuFilter = 1;

	private static final int MENU_SEARCH = 0;
	private static final int MENU_FLOOR_0 = 1;
	private static final int MENU_FLOOR_1 = 2;
	private static final int MENU_FLOOR_2 = 3;
	private static final int MENU_FLOOR_3 = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to come before setContentView, because window features can only be requested
        // before content is set; it enables the spinner used during the sponsors update.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.venue_view);
        mHandler = new Handler();
        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mappin_red);
        handleIntent(getIntent());
    }

	@Override public void onNewIntent(Intent newIntent) {
	    // setIntent keeps getIntent() in step with the newest intent, and the onResume that
	    // follows loads the floor it asks for.
	    setIntent(newIntent);
	    Log.d("AAPS2012", "newIntent in Venue: "+newIntent.getData());
	    handleIntent(newIntent);
	}

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("VenueMap", "onResume()");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenDpiFactor = dm.density;

        loadCorrectFloormap();

        fetchResults = DataManager.getSponsorsUpdater(this);
        // A true result means a refresh is under way, so the spinner shows until updateFinished
        // hides it.
        if (fetchResults.update()) {
        	setProgressBarIndeterminateVisibility(true);
        } else {
        	Log.d("AAPS2012", "no need for Sponsors update yet");
        }
        // On a first load or a floor switch, scrollView or mBitmap is still null here because a
        // delayed loader decodes the new floor. So the redraw loop only restarts for a floor that
        // is already shown.
        if ((scrollView != null) && (mBitmap != null) && (mHandler != null)) {
        	mHandler.post(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mHandler != null) {
        	mHandler.removeCallbacks(this);
        }
        if (scrollView != null) {
        	scrollView.clearAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pinBitmap = null;
        mBitmap = null;
        if (fetchResults != null) {
        	fetchResults.updateCancelled = true;
        	fetchResults.closeDB();
        }
    }

    @Override
    public boolean onSearchRequested() {
    	Intent search = new Intent(this, SearchVenueActivity.class);
    	startActivity(search);
        return true;
    }

    private void handleIntent(Intent intent) {

    	// check intent to open new map
    	Uri detailUri = intent.getData();
        // Anything but a content URI clears the pending request, so loadCorrectFloormap falls back
        // to the current floor or the default one.
        if ((detailUri == null) || !detailUri.getScheme().equalsIgnoreCase("content"))
        {
    		Log.d("AAPS2012", "no intent or not in correct format");
    		if (detailUri != null) Log.d("AAPS2012", "   URI scheme: "+detailUri.getScheme());
    		newFloor = -1;
    		newPinLoc = null;
        }
        else
        {
        	String floorString = detailUri.getQueryParameter("floor");
        	// Without a floor parameter, or with another path, the pending floor and pin stay as
        	// they were.
        	if ((floorString != null) && detailUri.getEncodedPath().equalsIgnoreCase("/view_pin")) {

        		int floor = Integer.parseInt(floorString);
        		if (floor >= 0) {
	        		Log.d("AAPS2012", "load new VenueMap floor: "+floorString);
	        		newFloor = floor;
					int xCoord = Integer.parseInt(detailUri.getQueryParameter("x"));
					int yCoord = Integer.parseInt(detailUri.getQueryParameter("y"));
					// Zero or negative coordinates open the floor without a pin; for example
					// ?floor=2&x=0&y=40 loads floor 2 unpinned.
					if ((xCoord > 0) && (yCoord > 0)) {
						// convert to float array since this is in pixels
						newPinLoc = new float[] { (float) xCoord, (float) yCoord};
	        		} else {
	        			Log.d("AAPS2012", "no coordinates: "+detailUri.getQueryParameter("x")+","+detailUri.getQueryParameter("y"));
	        			newPinLoc = null;
	        		}
        		} else {
        			Log.d("AAPS2012", "no floor or not correct path: "+detailUri.getEncodedPath());
	        		newFloor = -1;
	        		newPinLoc = null;
        		}
        	}
        }
    }

    // load the requested floor, or the current/default one if none was requested
    private void loadCorrectFloormap() {
        if (newFloor > -1) {
			if (newPinLoc != null) {
				loadNewFloor(newFloor, newPinLoc[0], newPinLoc[1]);
    		} else {
    			loadNewFloor(newFloor, 0, 0);
    		}
        } else {
	        if (currentFloor < 0) {
	        	loadNewFloor(1, 0, 0);	// default to floor 1
	        } else if (boothPinLoc == null) {
	        	// with no coordinates the same floor clears its pin, so a shown pin is left as it is
	        	loadNewFloor(currentFloor, 0, 0);
	        }
        }
    }

    // VIEW OTHER FLOORS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.venue_menu, menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = true;
    	// Each floor item skips the floor already shown, since reloading it would only clear its
    	// pin.
    	switch (item.getItemId()) {
    	case (R.id.maps_menu_main) : {
            finish();       // returns to main menu
    		break;
    	}
    	case (R.id.floor_search) : {
			onSearchRequested();
    		break;
    	}
    	case (R.id.floor0_menu) : {
    		if (currentFloor != 0) {
    			loadNewFloor(0, 0, 0);
    		}
    		break;
    	}
    	case (R.id.floor1_menu) : {
    		if (currentFloor != 1) {
    			loadNewFloor(1, 0, 0);
    		}
    		break;
    	}
    	case (R.id.floor2_menu) : {
    		if (currentFloor != 2) {
    			loadNewFloor(2, 0, 0);
    		}
    		break;
    	}
    	case (R.id.floor3_menu) : {
    		if (currentFloor != 3) {
    			loadNewFloor(3, 0, 0);
    		}
    		break;
    	}
    	default : {
    		handled = super.onOptionsItemSelected(item);
    		break;
    	}
    	}
    	return handled;
    }

	public void showFloor0(View v) {
		if (currentFloor != 0) {
			loadNewFloor(0, 0, 0);
		}
	}

	public void showFloor1(View v) {
		if (currentFloor != 1) {
			loadNewFloor(1, 0, 0);
		}
	}

	public void showFloor2(View v) {
		if (currentFloor != 2) {
			loadNewFloor(2, 0, 0);
		}
	}

	public void showFloor3(View v) {
		if (currentFloor != 3) {
			loadNewFloor(3, 0, 0);
		}
	}

	public void searchVenue(View view) {
		onSearchRequested();
	}

    /**
     * On the same floor this only sets or clears the pin, and it zooms when a pin is set. A
     * different floor is torn down first, then loaded by a loader posted 100 ms later, so the
     * request is parked in newFloor and newPinLoc. The same floor clears its pin only when both
     * coordinates are under 0.01; a new floor gets a pin only when both exceed 0.1.
     */
    private void loadNewFloor(int floorNum, float xCoord, float yCoord)
    {
    	Log.d("AAPS2012", "Load floor "+floorNum);

    	if (currentFloor == floorNum) {
    		if ((xCoord < 0.01f) && (yCoord < 0.01f)) {		// no pin requested
    			boothPinLoc = null;
    		} else {
    			boothPinLoc = new float[] { xCoord, yCoord};
    			scrollView.zoomToPoint(xCoord, yCoord);
    		}
        } else {
    		LinearLayout scrollHolder = (LinearLayout) findViewById(R.id.venue_map_scroll);

    		// clean up current map/floor first
    		if (currentFloor >= 0)
    		{
    			// The redraw loop is stopped and the view detached before the bitmap is recycled,
    			// because drawing a recycled bitmap throws.
    			if (mHandler != null) {
    				mHandler.removeCallbacks(this);
    			}

    			scrollView.onCleanUp();
    			scrollHolder.removeAllViews();
    			mBitmap.recycle();
    			mBitmap = null;
    			// no floor is shown until the new one loads, so a second request meanwhile
    			// cleans up nothing
    			currentFloor = -1;
    		}

    		newFloor = floorNum;

    		if ((xCoord > 0.1f) && (yCoord > 0.1f)) {
				newPinLoc = new float[] { xCoord, yCoord};
    		} else {
    			Log.d("AAPS2012", "no coordinates in loadNewFloor");
    			newPinLoc = null;
    		}

    		// Several quick requests each post a loader, but each loader reads newFloor when it
    		// runs. The first one to run loads the latest request, and the rest find -1. The
    		// Handler is made on the UI thread, so the loader runs there.
    		new Handler().postDelayed(new newFloorLoader(), 100); // load the new floor after a short delay
    	}
    }

	/**
	 * If the floor is not 0 to 3 or decoding fails, mBitmap stays null, currentFloor stays -1 and
	 * newFloor keeps its value, so the next onResume asks for that floor again.
	 */
	private void finishFloorLoad()
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;		// don't scale for screen size.

		switch (newFloor) {
		case (0) : {
			mBitmap = BitmapFactory.decodeResource(this.getResources(),
		    							R.drawable.floor0, opt);
			break;
		}
		case (1) : {
			mBitmap = BitmapFactory.decodeResource(this.getResources(),
		    							R.drawable.floor1, opt);
			break;
		}
		case (2) : {
			mBitmap = BitmapFactory.decodeResource(this.getResources(),
		    							R.drawable.floor2, opt);
			break;
		}
		case (3) : {
			mBitmap = BitmapFactory.decodeResource(this.getResources(),
		    							R.drawable.floor3, opt);
			break;
		}
		default : {
			Log.e("AAPS2012", "unknown floor requested: "+ newFloor);
			break;
		}
		}

		int xCoord = 0;
		int yCoord = 0;
		if (newPinLoc != null) {
			xCoord = (int) newPinLoc[0];
			yCoord = (int) newPinLoc[1];
		}

		// deal with the case where the bitmap doesn't load
		if (mBitmap != null) {
			LinearLayout scrollHolder = (LinearLayout) findViewById(R.id.venue_map_scroll);
			scrollView = new FloormapView(this, 0.4f, screenDpiFactor);
			scrollView.setOnDrawListener(this, mBitmap.getWidth(), mBitmap.getHeight());
			scrollHolder.addView(scrollView);

			// currentFloor is set only after a successful decode, so a failed load leaves no floor
			// marked as shown.
			currentFloor = newFloor;
			newFloor = -1;

			if ((xCoord > 0.01f) && (yCoord > 0.01f)) {
				Log.d("AAPS2012", "try to zoom to our new pin");
				boothPinLoc = new float[] { xCoord, yCoord};
				scrollView.zoomToPoint(xCoord, yCoord);
			} else {
				boothPinLoc = null;
				scrollView.setInitialView(currentFloor);
			}
		} else {
			Log.e("VenueMap", "error loading floormap bitmap");
		}
	}

    // periodically redraw the map
    @Override
	public void run() {
		if (scrollView != null) {
			scrollView.invalidate();
			mHandler.postDelayed(this, 1000);
		}
	}

    @Override
    public void onDraw(Canvas canvas, Matrix matrix, float scale) {

		// Bitmap filtering is on only for these two draws and is switched off again afterwards.
		canvas.setDrawFilter(setfil);
		canvas.drawBitmap(mBitmap, matrix, null);
    	if ((pinBitmap != null) && (boothPinLoc != null)) {
    		// postTranslate adds the pin offset after the map's own scale and shift, so the pin's
    		// top-left lands on map pixel boothPinLoc and the pin is scaled like the map. For
    		// example, scale 0.5 with a pin at (200, 100) puts it 100 and 50 screen pixels from
    		// the map's origin. This changes the matrix passed in.
    		matrix.postTranslate(scale*boothPinLoc[0], scale*boothPinLoc[1]);
    		canvas.drawBitmap(pinBitmap, matrix, null);
    	}
		canvas.setDrawFilter(remfil);
    }

    @Override
    public void updateFinished(boolean foundChanges) {
    	Log.d("AAPS2012", "updated JSON for sponsors: "+foundChanges);
    	setProgressBarIndeterminateVisibility(false);
    }

    // Class for loading new floor location after a delay
    private class newFloorLoader implements Runnable
    {
    	@Override public void run() {
    		// an earlier loader already loaded the floor last asked for
    		if (newFloor >= 0)
    			finishFloorLoad();
    	}
    }
}
