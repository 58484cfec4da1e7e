/*
 * Robolectric test of the preload screen reached from the home screen's menu. Before the run,
 * attendee 1 and sponsor 1337 are marked as favourites. The test presses the button and advances
 * the main looper clock until the progress text ends with "all done". It then checks the database:
 * every session and attendee was updated, and exactly the premium sponsors were. Finally it
 * confirms that the favourites and the sponsor's request links survived the reload.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Sponsor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreloadActivityTest
{
	@Test
	public void theButtonLoadsEveryListAndDetailAndSaysWhenDoneKeepingFavourites()
	{
		// A person and a sponsor marked as favourites, as their pages do, before the reload.
		PeopleActivityTest.open();
		SplashView home = Host.launch(SplashView.class).get();
		DataManager marks = new DataManager(home);
		marks.openPremiumDB();
		marks.saveFavorite("attendee", 1, true);
		marks.saveFavorite("sponsor", 1337, true);
		marks.cleanUp();
		// The preload menu item starts PreloadActivity, which the test builds from the intent that
		// was sent.
		assertTrue(shadowOf(home).clickMenuItem(R.id.preload_menu));
		PreloadActivity preload = Robolectric.buildActivity(PreloadActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TextView progress = preload.findViewById(R.id.preloadTxt);
		preload.findViewById(R.id.preloadBtn).performClick();
		// The clock moves on with the wait, for the 200 ms skip of each non-premium sponsor.
		Host.idleUntil(() -> {
			// Each poll moves the clock on by 100 ms, so the posted 200 ms delays expire while the
			// test waits, up to 90000 in all.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return progress.getText().toString().endsWith("all done");
		}, 90000);

		DataManager dMgr = new DataManager(preload);
		dMgr.openPremiumDB();
		List<Integer> sessions = dMgr.getAllIDs("session", true);
		// The progress log must match exactly, including the session count read back from the
		// database. For example, 12 sessions give "Updating session details: 12".
		assertEquals("\nStarting sessions updater\nUpdating session details: " + sessions.size()
				+ "\nFinished session details, getting sponsors\nFinished sponsor details, getting attendees"
				+ "\nFinished attendee details, all done", progress.getText().toString());
		for (int id : sessions)
			assertTrue("session " + id, dMgr.getSession(id).lastUpdateDate > 0);
		int premium = 0;
		for (int id : dMgr.getAllIDs("sponsor", true))
		{
			Sponsor sponsor = dMgr.getSponsor(id);
			// A sponsor has a non-zero lastUpdateDate exactly when it is premium, because
			// non-premium sponsors are skipped.
			assertEquals("sponsor " + id, sponsor.premium, sponsor.lastUpdateDate > 0);
			premium += sponsor.premium ? 1 : 0;
		}
		List<Integer> attendees = dMgr.getAllIDs("attendee", true);
		for (int id : attendees)
			assertTrue("attendee " + id, dMgr.getAttendee(id).lastUpdateDate > 0);
		dMgr.cleanUp();
		// This lower bound stops the loops above from passing on nearly empty data.
		assertTrue(sessions.size() > 10 && premium > 0 && attendees.size() > 5);

		// Both are still favourites, and the sponsor still takes requests.
		ListView favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get().getListView();
		// The ListView has no child views until the shadow populates it, and the loop below reads
		// those children.
		shadowOf(favorites).populateItems();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < favorites.getChildCount(); i++)
			names.add(((TextView) favorites.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		// Favourites are listed with the person first and then the sponsor, whose id is 1337.
		assertEquals(Arrays.asList("Maria Lopez", "Alpha Laboratories"), names);
		// The sponsor page must still offer both the meeting and the literature request links
		// after its details were reloaded.
		String page = SponsorActivityTest.page(VenueTrip.messagingSponsorPage());
		assertTrue(page.contains("swift://req_meeting") && page.contains("swift://req_literature"));
	}
}
