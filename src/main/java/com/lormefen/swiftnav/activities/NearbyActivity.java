/*
 * Shows businesses as pins on a map, lets the user filter them by category, and can instead show
 * just one business named in a content URI. onCreate sets up the map, the popup and the pin
 * images, then handleIntent either draws the single business or calls updateLocations, which
 * rebuilds the overlay list from DataManager. onResume starts an AsyncUpdater, and its
 * updateFinished callback reloads every pin when data changed. Tapping a pin fills and places one
 * shared popup view, whose button opens BusinessDetailActivity for the tapped item.
 * currentMenuFilter is shared state: updateLocations skips work when it already matches, so
 * callers reset it to force a reload.
 */
package com.lormefen.swiftnav.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NearbyActivity extends MapActivity 
	implements AsyncUpdater.OnUpdateListener, Constants {

	// constants
	private static final int MENU_SEARCH = 0;
	/**
	 * The MENU_SHOW_* values double as currentMenuFilter states and as the numeric tags of the
	 * on-screen filter buttons read by mapBtnClick.
	 */
	private static final int MENU_SHOW_ALL = 1;
	private static final int MENU_SHOW_HOTELS = 2;
	private static final int MENU_SHOW_FOOD = 3;
	private static final int MENU_SHOW_OTHER = 4;
	public static final int MSG_FOUND_NOTHING = 0;
	public static final int MSG_FOUND_BUSINESSES = 1;
	/**
	 * Map centre in degrees. getPoint turns it into microdegrees, and the venue pin sits 0.001
	 * degrees north and east of it.
	 */
	private static final float CENTER_LAT = 41.8498F;
	private static final float CENTER_LONG = -87.6205F;
	private static final float CC_V_OFFSET = 0.001F;	
	private static final float CC_H_OFFSET = 0.001F;
	/**
	 * Display density, for example 1.5 on a high-density screen. It is set in onCreate and used to
	 * turn dp sizes into pixels.
	 */
	private static float screenPixScale = 1;
	private static final int ZOOM_FACTOR = 14;
	/**
	 * Filter state used while a single business from an intent is shown. It differs from every
	 * menu filter, so any later filter choice reloads.
	 */
	private static final int JUST_SHOW_ONE = 11;
	// display fields
	private MapView myMap;
	private MapController mapController;
	private MyLocationOverlay whereAmI = null;
	private AsyncUpdater fetchResults;
	private ProgressDialog progDialog = null;
	private RelativeLayout screenLayout = null;
	private BitmapDrawable redPin;
	private BitmapDrawable purplePin;
	private ImageButton popupBtn;
	/**
	 * True while handleIntent has put one business on the map; onResume then skips the background
	 * update.
	 */
	private boolean showSinglePoint = false;
	
	// popup stuff
	private static final int POPUP_HIDE_DELAY = 10000;
	private View popup = null;
	/**
	 * Records whether the popup is visible, so touch handling and onDestroy know when to hide or
	 * remove it.
	 */
	private boolean showingPopup = false;
	/**
	 * Last tapped item; the popup's detail button reads its serverId.
	 */
	private NearbyItem curPopupItem = null;
	/**
	 * Given in dp and converted to pixels in onCreate.
	 */
	private int defaultPopupWidth = 160;
	private int defaultPopupHeight = 90;
	private int screenWidth = 320;
	
	// state
	private int currentMenuFilter = MENU_SHOW_ALL;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
 		setContentView(R.layout.nearby_map);

		Log.d("AAPS2012", "showing map in Nearby Activity");
 		
 		myMap = (MapView) findViewById(R.id.nearby_map_view);
 		screenLayout = (RelativeLayout) findViewById(R.id.nearby_top_layout);
 		
 		mapController = myMap.getController();
 		myMap.setBuiltInZoomControls(true);
 		mapController.animateTo(getPoint(CENTER_LAT, CENTER_LONG));
 		mapController.setZoom(ZOOM_FACTOR);
 		
 		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
 		
		// The int compound assignments below truncate, e.g. at density 1.5 a width of 160 becomes
		// 240 pixels and a height of 90 becomes 135.
		screenPixScale = getBaseContext().getResources().getDisplayMetrics().density;
		defaultPopupWidth *= screenPixScale;
		defaultPopupHeight *= screenPixScale;

		screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;

		// popup is only inflated when the layout has nearby_top_layout, and popup is dereferenced
		// further down, so the layout must provide it.
		if (screenLayout != null) {
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popup = vi.inflate(R.layout.map_popup, null);
			// Initial centred params; showPopup later replaces them with params anchored to the
			// map.
			RelativeLayout.LayoutParams thisLP = new RelativeLayout.LayoutParams(defaultPopupWidth, defaultPopupHeight);
			thisLP.addRule(RelativeLayout.CENTER_VERTICAL);
			thisLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			popup.setLayoutParams(thisLP);
		}
		
		// setup the location overlay
		whereAmI = new MyLocationOverlay(this, myMap);
		
		// set pin bitmap(s)
		redPin = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.mappin_red));	
		// Premium businesses get the purple pin as their own marker; the others fall back to the
		// overlay's red default marker.
		purplePin = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.mappin_purple));
		
		popupBtn = (ImageButton) popup.findViewById(R.id.bus_detail_button);
		popupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showNearbyDetail();
			}
		});
		
		// MENU_SHOW_ALL-1 differs from MENU_SHOW_ALL, so the updateLocations call inside
		// handleIntent is not skipped by its unchanged-filter check.
		currentMenuFilter = MENU_SHOW_ALL-1;
		handleIntent(getIntent(), true);
    }
    
    @Override
    public void onNewIntent(Intent newIntent) {
    	setIntent(newIntent);
    	// With fromCreate false, a new intent that is not a single-pin URI leaves the current pins
    	// as they are.
    	handleIntent(newIntent, false);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	whereAmI.enableMyLocation();
    	// While one business is shown the updater is not started, because its callback would
    	// replace that pin with the full list.
    	if (!showSinglePoint) {
        	showSinglePoint = false;
        	fetchResults = DataManager.getBusinessUpdater(this);
        	// A true result shows the title-bar spinner until updateFinished hides it.
        	if (fetchResults.update()) {
        		setProgressBarIndeterminateVisibility(true);
        	} else {
        		Log.d("AAPS2012", "no need for Business updater yet");
        	}
    	}
    }
    
    public void onPause() {
    	super.onPause();
    	whereAmI.disableMyLocation();
		setProgressBarIndeterminateVisibility(false);
    	if (fetchResults != null) {
    		// Flags the running update to stop and closes its database before the activity leaves
    		// the foreground.
    		fetchResults.updateCancelled = true;
    		fetchResults.closeDB();
    	}
    }
    
    public void onDestroy() {
    	super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
    	if (fetchResults != null) {
    		fetchResults.updateCancelled = true;
    		fetchResults.closeDB();
    	}
    	// The popup is attached to the map only while it is shown, so it is removed only then.
    	if (showingPopup)
    		myMap.removeView(popup);
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.nearby_menu, menu);
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean res = true;
    	
    	switch (item.getItemId()) {
	    	case R.id.maps_search:
	    		onSearchRequested();
	    		break;
    		case R.id.maps_menu_all:
    			updateLocations(MENU_SHOW_ALL);
    			break;
    		case R.id.maps_menu_main:
    			// The main-menu entry closes this screen, returning to the previous activity.
    			finish();
    			break;
    		case R.id.maps_menu_hotels:
    			updateLocations(MENU_SHOW_HOTELS);
    			break;
    		case R.id.maps_menu_food:
    			updateLocations(MENU_SHOW_FOOD);
    			break;
    		case R.id.maps_menu_other:
    			updateLocations(MENU_SHOW_OTHER);
    			break;
    		default: 
    			res = super.onOptionsItemSelected(item);
    			break;
    	}

    	return res;
    }

    /**
     * Shows the one business named by a /view_pin content URI, centring the map on it at zoom 17;
     * when called from onCreate, anything else falls through to the full list. The id and any
     * present lat and long must be decimal integers, since parseInt throws otherwise. When the id
     * is missing, the path differs or the lookup fails, showSinglePoint keeps its previous value.
     */
    private void handleIntent(Intent intent, boolean fromCreate) {
    	Uri detailUri = intent.getData(); 
    	// Expected form: content URI with path /view_pin and integer query parameters id, lat and
    	// long. An absent or zero lat or long counts as missing; the pin itself is placed at the
    	// stored business coordinates, not the URI ones.
    	if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
    		String idString = detailUri.getQueryParameter("id");
    		if (idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_pin")) {
    			int id = Integer.parseInt(idString);
    			if (id >= 0) {
    				Log.d("AAPS2012", "show single business: " + idString);
					String latString = detailUri.getQueryParameter("lat");
					String longString = detailUri.getQueryParameter("long");
					int latitude = latString == null ? 0 : Integer.parseInt(latString);
					int longitude = longString == null ? 0 : Integer.parseInt(longString);
					// Coordinates are only checked for presence. For example, lat=0 or a missing
					// long logs an error and falls back to the full list.
					if (latitude == 0 || longitude == 0) {
						Log.e("AAPS2012", "no coordinates: " + detailUri.getQueryParameter("lat") + "," + detailUri.getQueryParameter("long"));
	    				showSinglePoint = false;    				
					} else {
						Log.d("AAPS2012", "show point: " + latitude + "," + longitude);
						DataManager dMgr = new DataManager(this);
						if (dMgr.openDB()) {
							try {
								Business b = dMgr.getBusiness(id);
								if (b != null) {
									List<Overlay> listOfOverlays = myMap.getOverlays();
									// Clearing removes earlier pins. The location overlay is
									// re-added before the business overlay, so the pin draws on
									// top.
									listOfOverlays.clear();
									NearbyItemizedOverlay overlay = new NearbyItemizedOverlay(redPin);
									GeoPoint busPoint = new GeoPoint(b.latitude, b.longitude);
									overlay.addItem(new NearbyItem(busPoint, b.title, b.subtitle,
											b.serverId, b.premium, purplePin));
									// populate must run after every item is added so that
									// ItemizedOverlay knows about them.
									overlay.readyToDisplay();
				    				currentMenuFilter = JUST_SHOW_ONE;
				    				showSinglePoint = true;
									listOfOverlays.add(whereAmI);
									listOfOverlays.add(overlay);
									mapController.animateTo(busPoint);
									mapController.setZoom(17);
								} else {
									Log.e("AAPS2012", "Unable to find business for id " + id);
								}
							} catch (ClassCastException c) {
								Log.v("AAPS2012", "NearbyActivity sort error: " + c);
							} catch (Exception ex) {
								Log.v("AAPS2012", "NearbyActivity error: " + ex);
							} finally {
								// cleanUp runs whether the lookup succeeded or threw.
								dMgr.cleanUp();
							}
						} else {
							Log.e("AAPS2012", "Unable to get DataManager");
		    				showSinglePoint = false;
						} 
					}
    			} else {
    				Log.d("AAPS2012", "no id or not correct path: " + detailUri.getEncodedPath());
    				showSinglePoint = false;
    			}
    		}
    	} else {
    		Log.d("AAPS2012", "no intent or not in correct format");
    		if (detailUri != null)
    			Log.d("AAPS2012", "   URI scheme: " + detailUri.getScheme());
    		showSinglePoint = false;
    	}
    	
    	// if showing single point then done
    	if (showSinglePoint)
    		return;
    	// otherwise, show all locations
    	if (fromCreate)
    		updateLocations(MENU_SHOW_ALL);
    }

    /**
     * Replaces all pins with the businesses matching a filter plus a fixed venue pin, then
     * redraws. A filter equal to currentMenuFilter returns at once, and unknown filters load the
     * full list through the default branch. If the database cannot be opened, only the location
     * overlay and an empty pin overlay are attached.
     */
    private void updateLocations(int filter) {
    	DataManager dMgr = new DataManager(this);
    	
    	// nothing to do if the filter hasn't changed
    	if (currentMenuFilter == filter)
    		return;
    	// The filter is recorded before loading, so a failed load is not retried for that filter
    	// until the state is reset.
    	currentMenuFilter = filter;

    	List<Overlay> listOfOverlays = myMap.getOverlays();
    	listOfOverlays.clear();
    	NearbyItemizedOverlay overlay = new NearbyItemizedOverlay(redPin);

    	if (dMgr.openDB()) {
    		List<Business> businessList = null;
    		try {
	    		switch(filter) {
	    			case MENU_SHOW_ALL:
	    			default:
	    				businessList = dMgr.getAllBusinesses();
	    				break;
	    			case MENU_SHOW_HOTELS:
	    				businessList = dMgr.getCategoryBusinesses("category_hotel");
	    				break;
	    			case MENU_SHOW_FOOD:
	    				businessList = dMgr.getCategoryBusinesses("category_restaurant");
	    				break;
	    			case MENU_SHOW_OTHER:
	    				businessList = dMgr.getCategoryBusinesses("category_retail");
	    				break;
	    			case JUST_SHOW_ONE:
	    				businessList = new ArrayList<Business>();
	    				businessList.add(dMgr.getBusiness(2));
	    				break;
	    		}
	    		// Each business becomes a pin at its stored coordinates; premium ones carry the
	    		// purple marker.
	    		Iterator<Business> itr = businessList.iterator(); 
	    		while(itr.hasNext()) {
	    			Business b = itr.next();
	    			overlay.addItem(new NearbyItem(new GeoPoint(b.latitude, b.longitude), 
	    							b.title, b.subtitle, b.serverId, b.premium, purplePin));
	    		}
	    		// add the venue itself to the map
    			overlay.addItem(new NearbyItem(getPoint(CENTER_LAT+CC_H_OFFSET, CENTER_LONG+CC_V_OFFSET), "McCormick Place", "",0, true,
    					new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.venue_logo))));
	    		// The venue pin is custom with id 0, so its popup hides the detail button.
	    		// populate then registers every item added above.
	    		overlay.readyToDisplay();
    		} catch (ClassCastException c) {
    			Log.v("AAPS2012", "NearbyActivity sort error: " + c);
    		} catch (Exception ex) {
    			// Failures are only logged; the overlay is still attached below.
    			Log.v("AAPS2012", "NearbyActivity error: " + ex);
    		} finally {
    			dMgr.cleanUp();
    		}
    	}
		// The location overlay goes first so business pins draw above it, and invalidate makes the
		// map redraw with the new list.
		listOfOverlays.add(whereAmI);
		listOfOverlays.add(overlay);
		myMap.invalidate();
    }
	
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is drawn.
		return false;
	}

	@Override
	protected boolean isLocationDisplayed() {
		return false;
	}
	
	public MapView getMapView() {
		return myMap;
	}
	
	/**
	 * Handles the on-screen filter buttons, whose tags hold a MENU_SHOW_* number as text. A tag
	 * that does not parse leaves tagNum at 0, which reaches the default branch and is only logged.
	 */
	public void mapBtnClick(View v) {
		int tagNum = 0;
		try {
			tagNum = Integer.parseInt(v.getTag().toString());
		} catch (NumberFormatException nfe) {
			Log.e("AAPS2012", "Could not parse " + v.getTag());
		}
		switch(tagNum) {
			case MENU_SHOW_ALL:
				updateLocations(MENU_SHOW_ALL);
				break;
			case MENU_SHOW_HOTELS:
				updateLocations(MENU_SHOW_HOTELS);
				break;
			case MENU_SHOW_FOOD:
				updateLocations(MENU_SHOW_FOOD);
				break;
			case MENU_SHOW_OTHER:
				updateLocations(MENU_SHOW_OTHER);
				break;
			default:
				Log.d("AAPS2012", "unknown map button: " + v.getTag());				
		}
	}

	public void searchNearby(View view) {
		onSearchRequested();		
	}

    /**
     * Opens the detail screen for the last tapped pin through a content URI carrying its serverId.
     * It also records a page view whose path uses the title with spaces turned into underscores,
     * e.g. "Main Cafe" gives /Nearby/Main_Cafe.
     */
    private void showNearbyDetail() {
    	if(curPopupItem != null) {
    		Intent i = new Intent(this,BusinessDetailActivity.class);
        	i.setData(Uri.parse("content://nearby/view_detail?id=" + curPopupItem.serverId));
        	Utils.trackPageViews("/Nearby/" + curPopupItem.getTitle().replace(' ', '_'));
        	startActivity(i);
    	}
    }
    
	/**
	 * Pin overlay with a red default marker. Items are added with addItem, and readyToDisplay must
	 * follow before the overlay is drawn or tapped.
	 */
	private class NearbyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private List<NearbyItem> items = new ArrayList<NearbyItem>();
		private Drawable marker;
		
		public NearbyItemizedOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			marker = defaultMarker;
		}
		
		/**
		 * populate calls this for each index below size().
		 */
		protected NearbyItem createItem(int i) {
			return items.get(i);
		}
		
	    public int size() {
	    	return(items.size());
	    }
	    
	    public void readyToDisplay() {
	    	populate();
	    }
	    	  
	    @Override
	    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	      // Every draw pass is forwarded with shadow set to false. boundCenterBottom then anchors
	      // the default marker's bottom centre at the point, taking effect from the next draw.
	      super.draw(canvas, mapView, false);
	      boundCenterBottom(marker);
	    }
	    
	    public void addItem(NearbyItem item) {
	    	items.add(item);
	    }

	    @Override
	    protected boolean onTap(int i) {
	      // Remembers the tapped item for the detail button, pans to it and opens the popup.
	      // isCustom is passed as premium, so only premium pins with a non-zero id get the button;
	      // returning true marks the tap as handled.
	      curPopupItem = items.get(i);
	      mapController.animateTo(curPopupItem.getPoint());
	      showPopup(curPopupItem.getTitle(), curPopupItem.getSnippet(), curPopupItem.isCustom, curPopupItem.serverId, curPopupItem.getPoint());
	      return(true);
	    }

	}
	
	/**
	 * Pin carrying the business serverId and, when custom, its own marker.
	 */
	private class NearbyItem extends OverlayItem {
		private final Drawable customMarker;
		private boolean isCustom = false;
		private int serverId = -1;
		
		public NearbyItem(GeoPoint point, String title, String snippet,
				int id, boolean custom, Drawable custMarker) {
			super(point, title, snippet);
			serverId = id;
			isCustom = custom;
			customMarker = custMarker;
			// The marker must be non-null, since its bounds are set here from its intrinsic size
			// with the top-left corner at 0,0.
			customMarker.setBounds(0, 0,  customMarker.getIntrinsicWidth(),  customMarker.getIntrinsicHeight());			
		}
		
		public Drawable getMarker(int stateBitset) {
			// Returning null makes the overlay use its default red marker.
			if (isCustom)
				return customMarker;
			return null;
		}
		
		public int getId() {
			return serverId;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches go to the map first; a new press then hides any open popup.
		super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN &&
				showingPopup) {
			popup.setVisibility(View.GONE);
			showingPopup = false;
		}
		return false;
	}
	
	class popupHider implements Runnable {
		@Override
		public void run() {
			// Hides the popup and clears the flag. The null check covers layouts where no popup
			// was inflated.
			if (popup != null) {
				popup.setVisibility(View.GONE);
				showingPopup = false;
			}
		}
	}
	
	/**
	 * Fills the shared popup with a title and subtitle, sizes it from the measured text, and pins
	 * it above pt on the map.
	 */
	public void showPopup(String title, String subtitle, boolean premium, int id, GeoPoint pt) {
		showingPopup = true;
		popup.setVisibility(View.VISIBLE);
		TextView textVw = (TextView) popup.findViewById(R.id.bus_title);
		textVw.setText(title);
		TextView subTextVw = (TextView) popup.findViewById(R.id.bus_addr);
		subTextVw.setText(subtitle);
		
		// calculate width needed
		Rect textBounds = new Rect();
		Paint paint = new Paint();
		paint.setTextSize(18);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		// This replaces the sans-serif typeface set above, so text is measured in the default
		// typeface at a fixed size of 18 pixels.
		paint.setTypeface(Typeface.DEFAULT);
		int popupWidth = defaultPopupWidth;
		int titleWidth = 0;
		int subtitleWidth = 0;
		// Button allowance of 40 dp, or 60 dp when the detail button is shown, e.g. 60 or 90
		// pixels at density 1.5.
		int buttonWidth = (int) (40 * screenPixScale);
		if (premium && id != 0) {
			buttonWidth = (int) (60 * screenPixScale);  // make room for button
			popupBtn.setVisibility(View.VISIBLE);
		} else
			popupBtn.setVisibility(View.GONE);
		
		paint.getTextBounds(title, 0, title.length(), textBounds);
		titleWidth = textBounds.right;
		// Subtitles of 10 characters or fewer are not measured, so their width stays 0.
		if (subtitle.length() > 10) {
			paint.setTextSize(14);
			paint.getTextBounds(subtitle, 0, subtitle.length(), textBounds);
			subtitleWidth = textBounds.right;
		}

		// Width is (text + button) * density. For example, a title of 100 with no button at
		// density 1.5 gives (100+60)*1.5 = 240 pixels. If neither text qualifies, for instance a
		// title of 20 pixels or less with a short subtitle, the popup wraps its content.
		if (titleWidth > 20 && titleWidth > subtitleWidth) {
			popupWidth = (int) ((titleWidth+buttonWidth)*screenPixScale);
		} else if (subtitleWidth > titleWidth) 
				popupWidth = (int) ((subtitleWidth+buttonWidth)*screenPixScale);
		else {
			Log.d("AAPS2012", "setting map popup width to wrap");
			popupWidth = MapView.LayoutParams.WRAP_CONTENT;
		}
		
		// Caps the width at the screen width minus 10, e.g. 390 on a 320-pixel screen becomes 310,
		// with each text line limited to 310 minus the button allowance. WRAP_CONTENT is negative,
		// so it is never capped.
		if (popupWidth > screenWidth-10) {
			popupWidth = screenWidth-10;
			textVw.setWidth(popupWidth - buttonWidth);
			subTextVw.setWidth(popupWidth - buttonWidth);
		}
		
		// The one popup view is detached before it is re-added, since a view may have only one
		// parent. The new MapView params anchor its bottom centre to pt, so it moves with the map.
		myMap.removeView(popup);
		popup.setVisibility(View.VISIBLE);
		myMap.addView(popup, new MapView.LayoutParams(popupWidth,
				defaultPopupHeight, pt, MapView.LayoutParams.BOTTOM_CENTER));
	}
	
	/**
	 * Converts degrees to microdegrees, truncating toward zero, e.g. 41.8498 becomes about
	 * 41849800; float inputs may shift the last digits.
	 */
	private GeoPoint getPoint(double lat, double lon) {
		return(new GeoPoint((int)(lat*1000000.0),(int)(lon*1000000.0)));  
	}
	/**
	 * Updater callback. It hides the spinner and, only when data changed, resets the filter so
	 * updateLocations reloads all pins.
	 */
	public void updateFinished(boolean foundChanges) {
		Log.d("AAPS2012", "updated JSON for businesses: " + foundChanges);
		setProgressBarIndeterminateVisibility(false);
		if (foundChanges) {
			currentMenuFilter = MENU_SHOW_ALL-1;
			updateLocations(MENU_SHOW_ALL);
		}
	}
}
