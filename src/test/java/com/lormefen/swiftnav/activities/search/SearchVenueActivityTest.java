/*
 * Tests the venue search screen: its list of sponsors followed by locations, filtering by typed
 * text and by a search query, what each row, red pin and more button opens, the suggestions
 * content provider, and sponsors whose booth has no location. Each opened screen is reduced by
 * opened to the started class's simple name plus the intent's data string. That string is compared
 * against PAGE followed by a sponsor id, or PIN followed by floor, x and y. The data come from the
 * bundled database after VenueTrip's path from the home screen.
 */
package com.lormefen.swiftnav.activities.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.activities.VenueTrip;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Sponsor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchVenueActivityTest
{
	private static final String PAGE = "SponsorActivity content://venue/view_detail?id=";
	private static final String PIN = "VenueMap content://venue/view_pin?floor=";

	/**
	 * Builds a new row view for position i without a recycled view, so each call reflects the
	 * adapter's current filter.
	 */
	private static View row(ListView list, int i)
	{
		return list.getAdapter().getView(i, null, list);
	}

	private static String title(ListView list, int i)
	{
		return ((TextView) row(list, i).findViewById(R.id.title_label)).getText().toString();
	}

	private static String opened(Activity from)
	{
		Intent sent = shadowOf(from).getNextStartedActivity();
		String cls = sent.getComponent().getClassName();
		// Keeps only the text after the last dot of the class name, giving the form used by PAGE
		// and PIN.
		return cls.substring(cls.lastIndexOf('.') + 1) + " " + sent.getDataString();
	}

	private static SearchVenueActivity suggestion(String data)
	{
		// The data is either a suggestion's intent data or a bare sponsor id.
		return Robolectric.buildActivity(SearchVenueActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(data))).setup().get();
	}

	@Test
	public void sponsorsThenLocationsFilteredAndOpened()
	{
		SearchVenueActivity search = VenueTrip.search();
		ListView list = search.getListView();
		// 8 sponsor rows come first, then 14 location rows.
		assertEquals(8 + 14, list.getAdapter().getCount());
		assertEquals("Alpha Laboratories", title(list, 0));
		assertEquals(View.GONE, row(list, 5).findViewById(R.id.more_button).getVisibility());
		// Locations start at index 8, right after the 8 sponsors.
		assertEquals("booth 100", title(list, 8));

		VenueTrip.typed(search, "101");
		// "101" matches three rows, and the sponsor row comes first.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Beta Materials", title(list, 0));
		row(list, 0).performClick();
		assertEquals(PAGE + "1126", opened(search));
		// Opening a result finishes the search screen.
		assertTrue(search.isFinishing());
		row(list, 2).performClick();
		assertEquals(PIN + "1&x=250&y=400", opened(search));
		VenueTrip.typed(search, "Lakeshore");
		row(list, 0).performClick();
		assertEquals(PIN + "0&x=600&y=500", opened(search));
		VenueTrip.typed(search, "Gamma");
		// On a sponsor row, the red pin opens the map at the booth and the more button opens the
		// sponsor page.
		row(list, 0).findViewById(R.id.red_pin).performClick();
		assertEquals(PIN + "0&x=600&y=300", opened(search));
		row(list, 0).findViewById(R.id.more_button).performClick();
		assertEquals(PAGE + "1070", opened(search));
	}

	@Test
	public void searchQueryAndSuggestions()
	{
		SearchVenueActivity search = VenueTrip.search();
		// An ACTION_SEARCH intent replaces the filter with its query. "prairie" still matches
		// "Prairie Scientific".
		search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "prairie"));
		assertEquals(1, search.getListView().getAdapter().getCount());
		assertEquals("Prairie Scientific", title(search.getListView(), 0));

		// The typed text "North" is the last path segment of the suggest query.
		Cursor c = search.getContentResolver().query(Uri.parse(
				"content://com.lormefen.aaps_2012.SearchContentProvider/sponsor/search_suggest_query/North"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Northside Supplies", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The suggestion's intent data is fed back to the search screen as an ACTION_VIEW intent.
		SearchVenueActivity picked = suggestion(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		assertEquals(PIN + "0&x=400&y=500", opened(picked));
		assertTrue(picked.isFinishing());
		assertEquals(PAGE + "1430", opened(suggestion("1430")));
		// An id that matches no sponsor opens nothing.
		picked = suggestion("999");
		assertTrue(picked.isFinishing());
		assertNull(shadowOf(picked).getNextStartedActivity());
	}

	@Test
	public void sponsorWithoutABoothLocation()
	{
		SearchVenueActivity search = VenueTrip.search();
		DataManager dm = new DataManager(search);
		dm.openPremiumDB();
		// 1601's booth "hall B" has no location (LocationLookupTest gets null for it), and 1602
		// lists two booths.
		dm.insertSponsor(new Sponsor(1601, "annex-books", "Annex Books", 1, "hall B", "", "", "", "", "", false, false, false));
		dm.insertSponsor(new Sponsor(1602, "twin-labs", "Twin Labs", 1, "booths 106, 107", "", "", "", "", "", false, false, false));
		// Closes the DataManager's databases before the search screen reads the new rows.
		dm.cleanUp();

		// A list of booths is shown at its first booth.
		VenueTrip.clickRow(search, "Twin");
		// Booth 106, the first of the two, is at floor 0, (600, 500).
		assertEquals(PIN + "0&x=600&y=500", opened(search));
		// No location for the booth: the row opens nothing, the suggestion opens the sponsor page,
		// and that page's map button only says so.
		VenueTrip.clickRow(search, "Annex");
		assertNull(shadowOf(search).getNextStartedActivity());
		SponsorActivity page = VenueTrip.next(suggestion("1601"), SponsorActivity.class);
		// VenueTrip.click asserts that the link is in the page's HTML and that the page's
		// WebViewClient takes it over.
		VenueTrip.click(page, "swift://venue_map?id=annex-books");
		assertEquals(page.getString(R.string.show_detail_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
