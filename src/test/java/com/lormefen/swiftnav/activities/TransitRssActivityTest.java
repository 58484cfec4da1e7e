/*
 * Checks the departures list opened from the transit menu's first row. Its three server rows come
 * sorted by title. The activity is singleTop, so a search arrives through newIntent on the same
 * instance and filters the rows by title. The test also checks the empty text, a list launched
 * directly by a search, suggestions from the content provider, and a suggestion's link opening the
 * browser. Fresh instances from the same feed intent check a row click and the Main menu item,
 * because each of those actions finishes its activity.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TransitRssActivityTest
{
	@Test
	public void departuresFromTheServerSortedByTitleOpenTheirLinksAndSearch() throws Exception
	{
		TransitMenu menu = TransitMenuTest.openMenu();
		shadowOf(menu.getListView()).performItemClick(0);
		Intent feed = shadowOf(menu).getNextStartedActivity();
		ActivityController<TransitRssActivity> controller = Robolectric.buildActivity(TransitRssActivity.class, feed).setup();
		TransitRssActivity departures = controller.get();
		ListView list = departures.getListView();
		// The rows come from the server in the background, so this waits until all three are
		// listed.
		Host.idleUntil(() -> list.getCount() == 3, 10000);
		shadowOf(list).populateItems();
		// Sorting by title puts the uppercase "Terminal" row before the lowercase "departures"
		// row, because uppercase letters order before lowercase ones.
		assertEquals("ORD Terminal 3 construction", text(list, 0, R.id.text1));
		assertEquals("Arriving flights are landing on time.", text(list, 1, R.id.text2));
		assertEquals("ORD departures: delays of 15 minutes or less", text(list, 2, R.id.text1));

		// The search dialog sends ACTION_SEARCH to the same (singleTop) activity: a title filter.
		ActivityInfo info = departures.getPackageManager().getActivityInfo(
				new ComponentName(departures, TransitRssActivity.class), PackageManager.GET_META_DATA);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
		assertTrue(shadowOf(departures).clickMenuItem(R.id.transit_search_menu));
		// newIntent hands ACTION_SEARCH to the existing instance, as singleTop would, and the
		// query "terminal" leaves one row.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "terminal"));
		assertEquals(1, list.getCount());
		// Column 1 of the row cursor holds the title.
		assertEquals("ORD Terminal 3 construction", ((Cursor) list.getItemAtPosition(0)).getString(1));
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such flight"));
		assertEquals(0, list.getCount());
		// With no matches, the empty view shows list_empty.
		assertEquals(departures.getString(R.string.list_empty), ((TextView) departures.findViewById(android.R.id.empty)).getText().toString());
		// A search can also open the list.
		TransitRssActivity first = Robolectric.buildActivity(TransitRssActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such flight")).setup().get();
		assertEquals(first.getString(R.string.list_empty), ((TextView) first.findViewById(android.R.id.empty)).getText().toString());

		// Suggestions: the URI the platform builds from the activity's searchable xml (search_transit.xml).
		assertEquals(R.xml.search_transit, info.metaData.getInt("android.app.searchable"));
		// The last path segment, "arrivals", is the query that the suggestion provider matches
		// against.
		Uri suggest = Uri.parse("content://com.lormefen.aaps_2012.SearchContentProvider/transit/search_suggest_query/arrivals");
		Cursor suggestions = departures.getContentResolver().query(suggest, null, null, null, null);
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("ORD arrivals: on time", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String link = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		assertEquals("http://www.flightstatus.example/ORD/arrivals", link);
		// Handing the suggestion's ACTION_VIEW intent to the list must start the browser with the
		// same link and finish the list.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		assertBrowser(departures, link);

		// A row opens its link in the browser; menu Main closes the list.
		TransitRssActivity again = Robolectric.buildActivity(TransitRssActivity.class, feed).setup().get();
		shadowOf(again.getListView()).performItemClick(2);
		assertBrowser(again, "http://www.flightstatus.example/ORD/departures");
		// Another instance is needed because the row click finished the previous one.
		TransitRssActivity third = Robolectric.buildActivity(TransitRssActivity.class, feed).setup().get();
		assertTrue(shadowOf(third).clickMenuItem(R.id.transit_menu_main));
		assertTrue(third.isFinishing());
	}

	private static String text(ListView list, int row, int id)
	{
		// Reads a text field from a child view, so the list must already have been populated.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static void assertBrowser(TransitRssActivity from, String url)
	{
		// The next started intent is consumed, and the activity that sent it must be finishing.
		Intent browser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
		assertTrue(from.isFinishing());
	}
}
