/*
 * Opens the favourites list from the home screen's button and checks that it starts empty with its
 * empty text. markFavorites then writes one favourite of each kind straight into the databases
 * through DataManager, and a pause and resume rebuilds the list. Each row is checked for its two
 * lines. Each row is also clicked to check the detail page and data it starts, and that page is
 * built to check it does not finish at once. The menu's second item closes the list.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest
{
	@Test
	public void listsTheMarkedRowsOfEachKindEachOpeningItsPage() throws Exception
	{
		SplashView home = Host.launch(SplashView.class).get();
		home.findViewById(R.id.favButton).performClick();
		ActivityController<FavoriteActivity> controller = Robolectric.buildActivity(FavoriteActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		FavoriteActivity favorites = controller.get();
		// Before anything is marked, the list has no rows and the empty view shows its text.
		assertEquals(0, favorites.getListView().getCount());
		assertEquals(favorites.getString(R.string.list_empty_favorites), ((TextView) favorites.findViewById(android.R.id.empty)).getText().toString());

		// The list is built again when the screen comes back.
		markFavorites(home);
		// The same activity is paused and resumed rather than rebuilt, so the check covers the
		// resume path and not onCreate.
		controller.pause().resume();
		ListView list = favorites.getListView();
		// populateItems has Robolectric lay out the adapter's rows, so getChildAt returns them.
		shadowOf(list).populateItems();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.append(text(list, i, android.R.id.text1)).append(" / ").append(text(list, i, android.R.id.text2)).append("\n");
		// Rows come as session, attendee, sponsor, business. Session 102 is stored but not marked,
		// so only 101 appears. Its second line reads as unknown because no time was stored.
		assertEquals("Opening Keynote: Medicines for the Next Decade / Unknown - unknown time\nMaria Lopez / Riverside University\n"
				+ "Alpha Laboratories / booth 100\nLakefront Grand Hotel / 2233 S Lake Shore Dr\n", rows.toString());
		String[] pages = { "SessionDetailActivity content://session/view_detail?id=101",
				"PersonDetailActivity content://person/view_detail?id=1",
				"SponsorActivity content://venue/view_detail?id=1337",
				"BusinessDetailActivity content://nearby/view_detail?id=1" };
		// Row i must start pages[i]. TransitMenuTest.started checks the class and data of the next
		// started intent.
		for (int i = 0; i < pages.length; i++)
		{
			shadowOf(list).performItemClick(i);
			Intent sent = TransitMenuTest.started(favorites, pages[i]);
			// The class is loaded from the intent's component, so one loop can build every kind of
			// detail page.
			Activity page = Robolectric.buildActivity(Class.forName(sent.getComponent().getClassName()).asSubclass(Activity.class), sent).setup().get();
			assertTrue(!page.isFinishing());
		}
		// Menu.FIRST + 1 is the id of the item that finishes the list.
		assertTrue(shadowOf(favorites).clickMenuItem(Menu.FIRST + 1));
		assertTrue(favorites.isFinishing());
	}

	// Stores one row of each kind, as the lists do (the sponsor comes with the bundled database),
	// plus one more session, and marks the four as favourites the way their pages do.
	private static void markFavorites(Activity on)
	{
		DataManager dMgr = new DataManager(on);
		// Sessions, the attendee and the first three favourites go through openPremiumDB. The
		// business and its favourite go through openDB after cleanUp. saveFavorite takes true in
		// the first group and false for the business.
		dMgr.openPremiumDB();
		for (int id : new int[] { 101, 102 })
		{
			Session session = new Session();
			session.serverId = id;
			// The name holds a speaker and a title split by a tilde. The list row shows the title
			// part as its first line.
			session.name = "Maria Lopez~Opening Keynote: Medicines for the Next Decade";
			session.slug = "session-" + id;
			dMgr.insertSession(session);
		}
		Attendee attendee = new Attendee();
		attendee.userId = 1;
		attendee.first_name = "Maria";
		attendee.last_name = "Lopez";
		attendee.company = "Riverside University";
		dMgr.insertAttendee(attendee);
		dMgr.saveFavorite("session", 101, true);
		dMgr.saveFavorite("attendee", 1, true);
		dMgr.saveFavorite("sponsor", 1337, true);
		dMgr.cleanUp();
		dMgr.openDB();
		Business business = new Business();
		business.serverId = 1;
		business.title = "Lakefront Grand Hotel";
		business.subtitle = "2233 S Lake Shore Dr";
		dMgr.insertBusiness(business);
		dMgr.saveFavorite("businesses", 1, false);
		dMgr.cleanUp();
	}

	private static String text(ListView list, int row, int id)
	{
		// Reads a view inside a row, so the rows must already be laid out.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
