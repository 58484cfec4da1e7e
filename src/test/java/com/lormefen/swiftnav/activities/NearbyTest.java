/*
 * Tests the nearby map through its real drawing and touch handling. openMap launches the home
 * screen, presses its nearby button, builds the map from the recorded intent and waits for the
 * progress spinner to hide. pin() renders the map to a bitmap and taps pixels that match a marker
 * image until the popup with the expected title appears, so a non-null result means that marker is
 * drawn and tappable. Expected businesses are read back through DataManager. search, suggestion
 * and page build the search and detail screens from intents, and next checks the class of each
 * started intent.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.activities.search.SearchNearbyActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

// The nearby map, its filters, the search with its suggestions, the single pin and the business
// page, each from the home screen's nearby button against the replacement server.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyTest
{
	/**
	 * Expected in every map view except a single-pin link with coordinates, always with its own
	 * logo marker.
	 */
	private static final GeoPoint VENUE = new GeoPoint(41850800, -87619500);
	/**
	 * Set by openMap. Tests that use home or shown must call it first, and shown lets a test pause
	 * and resume the map.
	 */
	private SplashView home;
	private ActivityController<NearbyActivity> shown;

	@Test
	public void mapShowsAPinForEveryBusinessAndATapShowsItsPopup()
	{
		NearbyActivity map = openMap();
		List<Business> all = businesses(map);
		// Each stored business must get a marker whose colour follows its premium flag.
		assertEquals(9, all.size());
		for (Business b : all)
		{
			View popup = pin(map, b);
			assertNotNull(b.title, popup);
			assertEquals(b.subtitle, text(popup, R.id.bus_addr));
			// Only premium businesses offer the detail button in their popup.
			assertEquals(b.premium, popup.findViewById(R.id.bus_detail_button).getVisibility() == View.VISIBLE);
		}
		View venue = pin(map, VENUE, R.drawable.venue_logo, "McCormick Place");
		// The venue's popup never has a detail button.
		assertEquals(View.GONE, venue.findViewById(R.id.bus_detail_button).getVisibility());
		// The map pans to the tapped pin and the popup stands on it.
		MapView view = map.getMapView();
		Point at = view.getProjection().toPixels(VENUE, null);
		// A tap pans so the pin's point lands at the centre of the map view. The popup is centred
		// horizontally on that point and its bottom edge sits on it.
		assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), at);
		assertEquals(at.x, (venue.getLeft() + venue.getRight()) / 2);
		assertEquals(at.y, venue.getBottom());
		// The location layer follows the user while the map is in front.
		MyLocationOverlay me = (MyLocationOverlay) view.getOverlays().get(0);
		assertTrue(me.isMyLocationEnabled());
		shown.pause();
		assertFalse(me.isMyLocationEnabled());
		shown.resume();
		assertTrue(me.isMyLocationEnabled());
	}

	@Test
	public void buttonsAndMenuFilterThePinsByCategory()
	{
		NearbyActivity map = openMap();
		List<Business> all = businesses(map);
		ViewGroup buttons = (ViewGroup) map.findViewById(R.id.nearby_map_buttons);
		// Index 0 means all. Indices 1 to 3 pair a category string with a button and a menu item.
		String[] categories = { null, "category_hotel", "category_restaurant", "category_retail" };
		int[] items = { R.id.maps_menu_all, R.id.maps_menu_hotels, R.id.maps_menu_food, R.id.maps_menu_other };
		// Each step changes the filter: buttons 2, 4, 3, 1 with the menu's food, all, other, hotels between.
		int[] filters = { 1, 2, 3, 0, 2, 3, 0, 1 };
		for (int i = 0; i < filters.length; i++)
		{
			int f = filters[i];
			// Even steps press the button at index f, whose tag is the text of f + 1. Odd steps
			// use the menu item for f.
			if (i % 2 == 0)
			{
				View button = buttons.getChildAt(f);
				assertEquals(String.valueOf(f + 1), button.getTag());
				button.performClick();
			}
			else
				assertTrue(shadowOf(map).clickMenuItem(items[f]));
			// After each change, a business has a pin exactly when the filter is all or its
			// category matches. The venue stays in every filter.
			for (Business b : all)
				assertEquals(b.title, f == 0 || b.category.equals(categories[f]), pin(map, b) != null);
			assertNotNull(pin(map, VENUE, R.drawable.venue_logo, "McCormick Place"));
		}
		// The main menu item finishes the map.
		assertTrue(shadowOf(map).clickMenuItem(R.id.maps_menu_main));
		assertTrue(map.isFinishing());
	}

	@Test
	public void searchListsMatchesAndEachRowOpensThePageOrThePin()
	{
		NearbyActivity map = openMap();
		SearchNearbyActivity found = search(map, "Ho");
		ListView list = found.getListView();
		// The query matches three businesses, in the order the titles below check.
		assertEquals(3, list.getChildCount());
		String[] titles = { "Lakefront Grand Hotel", "Print and Poster Shop", "Wabash Noodle House" };
		for (int i = 0; i < 3; i++)
			assertEquals(titles[i], text(list.getChildAt(i), android.R.id.text1));
		// Row 0 is premium and row 1 is plain. The more button shows only on premium rows.
		View premium = list.getChildAt(0), plain = list.getChildAt(1);
		assertEquals("2233 S Lake Shore Dr", text(premium, android.R.id.text2));
		assertEquals(View.VISIBLE, premium.findViewById(R.id.more_button).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.more_button).getVisibility());
		// A premium row or its more button opens the business page by id.
		premium.performClick();
		assertEquals("content://nearby/view_detail?id=1", next(found, BusinessDetailActivity.class).getDataString());
		premium.findViewById(R.id.more_button).performClick();
		assertEquals("content://nearby/view_detail?id=1", next(found, BusinessDetailActivity.class).getDataString());
		// A plain row or its red pin opens the map on a pin link with id and coordinates. Here
		// business 8 is the plain row.
		plain.performClick();
		assertEquals(pinUri(business(found, 8)), next(found, NearbyActivity.class).getDataString());
		plain.findViewById(R.id.red_pin).performClick();
		assertEquals(pinUri(business(found, 8)), next(found, NearbyActivity.class).getDataString());

		// A unique query matches nothing, so the window's empty view shows the empty-list text.
		SearchNearbyActivity none = search(map, "none " + System.nanoTime());
		assertEquals(found.getString(R.string.search_list_empty), text(none.getWindow().getDecorView(), android.R.id.empty));
	}

	@Test
	public void aSuggestionOpensThePageOrThePinFromItsIdAndPremiumData()
	{
		NearbyActivity map = openMap();
		// The suggestion provider is queried directly for the same prefix the search used.
		Cursor c = map.getContentResolver().query(Uri.parse(
				"content://com.lormefen.aaps_2012.SearchContentProvider/nearby/search_suggest_query/Ho"), null, null, null, null);
		assertEquals(3, c.getCount());
		while (c.moveToNext())
		{
			// The intent data column holds the business's server id, which is used to look the
			// business up.
			Business b = business(map, c.getInt(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
			assertEquals(b.title, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			assertEquals(b.subtitle, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
			// The second icon column carries the more-button drawable for premium rows and 0
			// otherwise.
			assertEquals(b.premium ? R.drawable.more_button : 0, c.getInt(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_2)));
			// The search dialog appends the data id to the data with a slash.
			String data = b.serverId + "/" + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
			// Premium suggestions open the page and plain ones the pin, so the screen must read
			// the flag from the data it receives.
			assertEquals(b.premium ? "content://nearby/view_detail?id=" + b.serverId : pinUri(b), suggestion(map, data));
		}
		// The premium flag is the data's, a bare id is not premium, and an id that does not parse opens nothing.
		Business hotel = business(map, 1);
		// For example, "1/0" and "1" both give the pin link for business 1. "x/1" makes the screen
		// finish without starting anything.
		assertEquals(pinUri(hotel), suggestion(map, "1/0"));
		assertEquals(pinUri(hotel), suggestion(map, "1"));
		assertNull(suggestion(map, "x/1"));
	}

	@Test
	public void aPinLinkShowsOnlyThatBusiness()
	{
		SearchNearbyActivity found = search(openMap(), "Wabash");
		// The first row of the Wabash search is tapped on its red pin, which sends a pin link with
		// coordinates.
		found.getListView().getChildAt(0).findViewById(R.id.red_pin).performClick();
		NearbyActivity one = Robolectric.buildActivity(NearbyActivity.class, next(found, NearbyActivity.class)).setup().get();
		for (Business b : businesses(one))
			assertEquals(b.title, b.serverId == 5, pin(one, b) != null);
		assertNull(pin(one, VENUE, R.drawable.venue_logo, "McCormick Place"));
		// A pin link without coordinates shows all the pins.
		NearbyActivity all = Robolectric.buildActivity(NearbyActivity.class,
				new Intent().setData(Uri.parse("content://nearby/view_pin?id=5"))).setup().get();
		assertNotNull(pin(all, VENUE, R.drawable.venue_logo, "McCormick Place"));
	}

	@Test
	public void businessPageShowsItsTemplateAndItsMapButtonShowsItsPin()
	{
		NearbyActivity map = openMap();
		Business grill = business(map, 4);
		BusinessDetailActivity page = page(map, grill);
		WebView web = (WebView) page.findViewById(R.id.web_view);
		ShadowWebView.LoadDataWithBaseURL html = shadowOf(web).getLastLoadDataWithBaseURL();
		// The HTML is loaded with the asset folder as base. It embeds the logo, the details and a
		// pin button whose link uses the swift scheme with the business id.
		assertEquals("file:///android_asset", html.baseUrl);
		assertTrue(html.data.contains("<img src=\"http://media.example/system/logos/4/original/motorrow.png\" />"));
		assertTrue(html.data.contains(grill.details));
		assertTrue(html.data.contains("class=\"pinbutton\" onClick=\"parent.location='swift://nearby_map?id=4'\""));
		assertEquals(grill.title, shadowOf(page.getWindow()).getTitle());

		// The WebViewClient takes the swift link itself, finishing the page and starting the map
		// for that one business.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "swift://nearby_map?id=4"));
		assertTrue(page.isFinishing());
		NearbyActivity one = Robolectric.buildActivity(NearbyActivity.class, next(page, NearbyActivity.class)).setup().get();
		assertNotNull(pin(one, grill));
		// Another business is absent from the single-pin map.
		assertNull(pin(one, business(one, 7)));
	}

	@Test
	public void favoriteMenuSavesTheBusinessForTheFavoritesListAndCloseCloses()
	{
		NearbyActivity map = openMap();
		Business grill = business(map, 4);
		BusinessDetailActivity page = page(map, grill);
		assertTrue(shadowOf(page).clickMenuItem(R.id.menu_favorite));
		// The favourite menu item confirms with a dialog that shows the business message.
		assertEquals(page.getString(R.string.add_favorite_business_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(shadowOf(page).clickMenuItem(R.id.menu_close));
		assertTrue(page.isFinishing());

		home.findViewById(R.id.favButton).performClick();
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class, next(home, FavoriteActivity.class)).setup().get();
		ListView list = favorites.getListView();
		// The list holds just this business, with its title and subtitle as the two lines.
		assertEquals(1, list.getChildCount());
		assertEquals(grill.title, text(list.getChildAt(0), android.R.id.text1));
		assertEquals(grill.subtitle, text(list.getChildAt(0), android.R.id.text2));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("content://nearby/view_detail?id=4", next(favorites, BusinessDetailActivity.class).getDataString());
		// The next day's refresh of the businesses keeps the mark.
		home.getSharedPreferences("aaps_2012_prefs", 0).edit().putLong("lastBusinessUpdateDate", 0).commit();
		// Zeroing the stored update time makes openMap refresh the businesses again. The favourite
		// flag must survive that refresh.
		assertTrue(business(openMap(), 4).favorite);
	}

	// From the home screen's button to the map, once its background update of the businesses is done.
	private NearbyActivity openMap()
	{
		home = Host.launch(SplashView.class).get();
		home.findViewById(R.id.nearbyButton).performClick();
		shown = Robolectric.buildActivity(NearbyActivity.class, next(home, NearbyActivity.class)).setup();
		NearbyActivity map = shown.get();
		View spinner = spinner(map);
		// The spinner is the window's progress_circular. Once it is no longer shown, the
		// background update has stored the businesses.
		Host.idleUntil(() -> !spinner.isShown(), 20000);
		return map;
	}

	// The search dialog's query, delivered as the platform delivers it to the map's searchable.
	private static SearchNearbyActivity search(NearbyActivity map, String query)
	{
		Intent i = new Intent(Intent.ACTION_SEARCH).setClass(map, SearchNearbyActivity.class).putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(SearchNearbyActivity.class, i).setup().get();
	}

	// A chosen suggestion with its data, as the search dialog sends it; the data of the screen it opens.
	private static String suggestion(NearbyActivity map, String data)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(map, SearchNearbyActivity.class);
		SearchNearbyActivity s = Robolectric.buildActivity(SearchNearbyActivity.class, i).setup().get();
		// Handling a suggestion always finishes the screen. The started intent, if there is one,
		// is what the test compares.
		assertTrue(s.isFinishing());
		Intent sent = shadowOf(s).getNextStartedActivity();
		return sent == null ? null : sent.getDataString();
	}

	private static BusinessDetailActivity page(NearbyActivity map, Business b)
	{
		pin(map, b).findViewById(R.id.bus_detail_button).performClick();
		Intent i = next(map, BusinessDetailActivity.class);
		assertEquals("content://nearby/view_detail?id=" + b.serverId, i.getDataString());
		return Robolectric.buildActivity(BusinessDetailActivity.class, i).setup().get();
	}

	private static View pin(NearbyActivity map, Business b)
	{
		// Premium businesses use the purple marker and the others use the red one.
		return pin(map, new GeoPoint(b.latitude, b.longitude), b.premium ? R.drawable.mappin_purple : R.drawable.mappin_red, b.title);
	}

	// Draws the map as the screen does and taps the spots of a pin that show its marker, until the
	// popup shows the title; the popup, or null when no such spot shows it. Custom markers hang from
	// their point, the default one stands on it.
	private static View pin(NearbyActivity map, GeoPoint point, int marker, String title)
	{
		MapView view = map.getMapView();
		Bitmap m = BitmapFactory.decodeResource(map.getResources(), marker);
		// For the red marker the image starts half its width left of the point and its full height
		// above it. For example, a 20×30 image starts at (p.x−10, p.y−30). Other markers start at
		// the point.
		int left = marker == R.drawable.mappin_red ? -m.getWidth() / 2 : 0;
		int top = marker == R.drawable.mappin_red ? -m.getHeight() : 0;
		// Samples every sixth pixel from offset 2 (2, 8, 14 …) inside the marker, redrawing for
		// each try because a tap can pan the map.
		for (int dy = 2; dy < m.getHeight(); dy += 6)
			for (int dx = 2; dx < m.getWidth(); dx += 6)
			{
				// Each try starts with a tap at the map's corner and a fresh drawing, so what the
				// previous tap left is not judged again.
				touch(map, 0, 0);
				Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(screen));
				Point p = view.getProjection().toPixels(point, null);
				int x = p.x + left + dx, y = p.y + top + dy;
				// Pixels off the map, or pixels that differ from the marker image because
				// something covers them, are skipped.
				if (x < 0 || y < 0 || x >= screen.getWidth() || y >= screen.getHeight() || screen.getPixel(x, y) != m.getPixel(dx, dy))
					continue;
				touch(map, x, y);
				View shown = view.findViewById(R.id.bus_title);
				if (shown != null && shown.isShown() && title.equals(((TextView) shown).getText().toString()))
					return (View) shown.getParent().getParent();
			}
		return null;
	}

	// A finger down and up at a pixel of the map, through the activity.
	private static void touch(NearbyActivity map, int x, int y)
	{
		int[] at = new int[2];
		map.getMapView().getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View spinner(Activity a)
	{
		// Looked up by name among the platform's ids, because the spinner lives in the window
		// decor and not in the layout.
		return a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("progress_circular", "id", "android"));
	}

	private static List<Business> businesses(Activity a)
	{
		DataManager d = new DataManager(a);
		assertTrue(d.openDB());
		List<Business> all = d.getAllBusinesses();
		d.cleanUp();
		return all;
	}

	private static Business business(Activity a, int id)
	{
		for (Business b : businesses(a))
			if (b.serverId == id)
				return b;
		// Returns null when no stored business has the id.
		return null;
	}

	private static String pinUri(Business b)
	{
		// The exact pin link that search rows and suggestions must send, compared as a string.
		return "content://nearby/view_pin?id=" + b.serverId + "&lat=" + b.latitude + "&long=" + b.longitude;
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity from, Class<?> screen)
	{
		Intent i = shadowOf(from).getNextStartedActivity();
		// Fails unless the next recorded intent targets the class. Reading it removes it, so each
		// intent is checked once.
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}
}
