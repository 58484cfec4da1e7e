/*
 * Checks the sponsor detail screen. The first test loads attendees, opens sponsor "Alpha" and
 * waits for the HTML refreshed from the server. It then checks, in this order, the favourite
 * button, the note round trip, the attendee link and the venue-map link. The map link comes last
 * because it finishes the page. The second test opens an unknown id and expects the load-failed
 * page, and its note button must start nothing.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SponsorActivityTest
{
	/**
	 * Returns the HTML that was last passed to loadDataWithBaseURL on the page's web view.
	 */
	static String page(SponsorActivity page)
	{
		return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void pageRefreshedWithFavouriteNoteMapAndReps()
	{
		VenueMap map = VenueTrip.map();
		// The reps are attendees, which the network screen loads.
		DataManager.getAttendeesUpdater(map).update();
		DataManager dm = new DataManager(map);
		// The && short-circuits, so attendee 9 is looked up only after the premium database has
		// opened.
		Host.idleUntil(() -> dm.openPremiumDB() && dm.getAttendee(9) != null, 10000);
		// The DataManager was needed only for this wait, so it is cleaned up before the page
		// opens.
		dm.cleanUp();
		SponsorActivity page = VenueTrip.sponsorPage(map, "Alpha");
		// Refreshed from the server in the background.
		Host.idleUntil(() -> page(page).contains("<p>Contract research from discovery to the clinic"), 10000);
		String html = page(page);
		assertTrue(html.contains("src=\"http://app.conference.example/logos/alpha.png\""));
		assertTrue(html.contains("<strong>Expertise:</strong> Contract research"));
		assertTrue(html.contains("http://www.alpha-labs.example"));
		assertTrue(html.contains("value=\"Tom Becker\""));

		page.findViewById(R.id.favorite_button).performClick();
		// Adding a favourite shows the add-favourite message and hides the button, and the sponsor
		// with id 1337 then reads as a favourite.
		assertEquals(page.getString(R.string.add_favorite_sponsor_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.GONE, page.findViewById(R.id.favorite_button).getVisibility());
		assertTrue(VenueTrip.sponsor(page, 1337).favorite);

		page.findViewById(R.id.note_button).performClick();
		// Peeking leaves the intent in the queue, so VenueTrip.next can still take it to build the
		// note screen.
		Intent toNote = shadowOf(page).peekNextStartedActivityForResult().intent;
		NoteActivity note = VenueTrip.next(page, NoteActivity.class);
		((EditText) note.findViewById(R.id.note)).setText("Ask about the phase I unit");
		note.findViewById(R.id.send_button).performClick();
		assertTrue(note.isFinishing());
		// Robolectric activities are not linked, so the note screen's OK result is handed back to
		// the page by hand; only then does the page show the note.
		shadowOf(page).receiveResult(toNote, Activity.RESULT_OK, null);
		assertTrue(page(page).contains("<div class=\"note\">Ask about the phase I unit</div>"));

		// Tapping the attendee link with id 9 must open person detail for id 9.
		VenueTrip.click(page, "swift://attendee?id=9&name=Tom_Becker");
		Intent person = shadowOf(page).getNextStartedActivity();
		assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
		assertEquals("content://person/view_detail?id=9", person.getDataString());

		VenueTrip.click(page, "swift://venue_map?id=alpha-laboratories");
		// The venue-map link resolves alpha-laboratories to a pin at floor 0, x 200, y 300, and
		// the page finishes afterwards.
		assertEquals("content://venue/view_pin?floor=0&x=200&y=300", shadowOf(page).getNextStartedActivity().getDataString());
		assertTrue(page.isFinishing());
	}

	@Test
	public void unknownSponsorShowsTheErrorPageAndItsNoteButtonOpensNothing()
	{
		Host.prepare();
		// Id 999999 is taken as a sponsor that does not exist, so the page shows the load-failed
		// string.
		Intent i = new Intent().setData(Uri.parse("content://venue/view_detail?id=999999"));
		SponsorActivity page = Robolectric.buildActivity(SponsorActivity.class, i).setup().get();
		assertTrue(page(page).contains(page.getString(R.string.html_load_failed)));
		page.findViewById(R.id.note_button).performClick();
		// A null intent means the note button started nothing.
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
