package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.activities.search.SearchVenueActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Sponsor;

import org.robolectric.Robolectric;

// The way a user goes to the venue screens from the home screen, for the venue tests.
public final class VenueTrip
{
	private VenueTrip() {}

	// Home, then the venue button; waits until the map's sponsor update has stored the sponsors.
	public static VenueMap map()
	{
		SplashView home = Host.launch(SplashView.class).get();
		home.findViewById(R.id.venueButton).performClick();
		VenueMap map = next(home, VenueMap.class);
		Host.idleUntil(() -> sponsor(map, 1503) != null, 10000);
		return map;
	}

	// The map's search button.
	public static SearchVenueActivity search()
	{
		return search(map());
	}

	public static SearchVenueActivity search(VenueMap map)
	{
		map.findViewById(R.id.floorSearchButton).performClick();
		return next(map, SearchVenueActivity.class);
	}

	// The search list filtered by the text typed in its box.
	public static ListView typed(SearchVenueActivity search, String text)
	{
		((EditText) search.findViewById(R.id.ascrs_search_text)).setText(text);
		return search.getListView();
	}

	public static void clickRow(SearchVenueActivity search, String filter)
	{
		ListView list = typed(search, filter);
		list.getAdapter().getView(0, null, list).performClick();
	}

	// The sponsor page as the search opens it from the map.
	public static SponsorActivity sponsorPage(VenueMap map, String name)
	{
		SearchVenueActivity search = search(map);
		clickRow(search, name);
		return next(search, SponsorActivity.class);
	}

	// Alpha's page: the bundled database has Alpha taking messages.
	public static SponsorActivity messagingSponsorPage()
	{
		return sponsorPage(map(), "Alpha");
	}

	// A click on a link the sponsor page holds.
	public static void click(SponsorActivity page, String url)
	{
		WebView web = page.findViewById(R.id.web_view);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(TextUtils.htmlEncode(url)));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	// Builds the activity the given one started last, as the system would start it.
	public static <T extends Activity> T next(Activity from, Class<T> cls)
	{
		Intent sent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, sent).setup().get();
	}

	public static Sponsor sponsor(Activity ctx, int id)
	{
		DataManager dm = new DataManager(ctx);
		dm.openPremiumDB();
		try
		{
			return dm.getSponsor(id);
		}
		finally
		{
			dm.cleanUp();
		}
	}
}
