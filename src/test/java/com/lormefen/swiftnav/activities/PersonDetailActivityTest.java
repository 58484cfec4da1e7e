/*
 * Robolectric tests of the person detail screen. One test opens Emily Carter from the People list,
 * after linking her as a speaker to session 102 in the premium database. It checks the HTML page,
 * then adds her as a favourite, saves a note and follows the session link. The other test inserts
 * an attendee directly to check which text is escaped and how a short Twitter handle appears, and
 * shows that an unknown id starts no note screen.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonDetailActivityTest
{
	@Test
	public void personPageShowsTheAttendeeAndLeadsToFavouriteNoteAndSession()
	{
		PeopleActivity people = PeopleActivityTest.open().get();
		Intent open = PeopleActivityTest.clickRow(people, "Emily Carter");
		// Emily speaks at session 102, as its session page update records.
		DataManager dm = new DataManager(people);
		// The inserted rows live in the premium database, which must be open before the inserts
		// run.
		dm.openPremiumDB();
		Session workshop = new Session();
		workshop.serverId = 102;
		workshop.name = "Hands-on Formulation Workshop";
		workshop.slug = "formulation-workshop";
		dm.insertSession(workshop);
		// Attendee 3 is Emily, the same id the note URI carries below; this row makes her a
		// speaker of session 102.
		dm.insertSpeaker(3, 102);
		// The manager is closed before the screen opens, so the activity reads the rows through
		// its own connection.
		dm.cleanUp();

		PersonDetailActivity person = Robolectric.buildActivity(PersonDetailActivity.class, open).setup().get();
		WebView web = person.findViewById(R.id.web_view);
		// Her details text comes in after the first page, so the test polls the loaded HTML until
		// a phrase from it appears.
		Host.idleUntil(() -> page(web).contains("cells take up nanoparticles"), 20000);
		String html = page(web);
		assertTrue(html.contains("<h1>Emily Carter</h1>"));
		assertTrue(html.contains("Research Fellow<br/>Lakeview Institute"));
		assertTrue(html.contains("emily.carter@lakeview.example"));
		assertTrue(html.contains("user_twitter_feed('member_tweets', 60, 'ecarter_lab')"));
		assertTrue(html.contains("<a href=\"swift://session?id=102\">Hands-on Formulation Workshop</a>"));

		// Marking her as a favourite shows a confirmation dialog and hides the favourite button.
		person.findViewById(R.id.favorite_button).performClick();
		assertEquals(person.getString(R.string.add_favorite_person_msg), NetworkMeTabActivityTest.dialogMessage());
		assertEquals(View.GONE, person.findViewById(R.id.favorite_button).getVisibility());

		person.findViewById(R.id.note_button).performClick();
		// The note screen is started for a result, so the page can rebuild itself when the note
		// comes back.
		Intent noteIntent = shadowOf(person).getNextStartedActivityForResult().intent;
		assertEquals("content://note/save_note?type=attendee&id=3", noteIntent.getDataString());
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, noteIntent).setup().get();
		((EditText) note.findViewById(R.id.note)).setText("Ask about uptake studies");
		note.findViewById(R.id.send_button).performClick();
		// The note's own result code is handed back to the page, which then reloads its HTML with
		// the note included.
		shadowOf(person).receiveResult(noteIntent, shadowOf(note).getResultCode(), null);
		assertTrue(page(web).contains("<div class=\"note\">Ask about uptake studies</div>"));

		// Calling the WebViewClient directly stands in for tapping the session link. The page
		// starts the session screen and then finishes itself.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "swift://session?id=102");
		Intent session = shadowOf(person).getNextStartedActivity();
		assertEquals(SessionDetailActivity.class.getName(), session.getComponent().getClassName());
		assertEquals("content://session/view_detail?id=102", session.getDataString());
		assertTrue(person.isFinishing());
	}

	@Test
	public void pageShowsTextAsTextAndShortHandlesAndAnUnknownPersonTakesNoNote()
	{
		DataManager dm = new DataManager(Host.launch(SplashView.class).get());
		dm.openPremiumDB();
		Attendee ann = new Attendee();
		ann.userId = 9001;
		ann.first_name = "Ann";
		ann.last_name = "Lee";
		ann.contact_info = "Ann Lee <ann@test.example>";
		// The details hold real tags and a bare ampersand, so the test can tell apart text that is
		// escaped from text that is kept as HTML.
		ann.details = "<p>Uptake & release of <b>tablets</b></p>";
		ann.twitter_name = "annlee";
		dm.insertAttendee(ann);
		dm.cleanUp();
		String html = page(person(9001).findViewById(R.id.web_view));
		// Contact info is shown as text: its angle brackets come out as &lt; and &gt;.
		assertTrue(html.contains("<div class=\"contact\">Ann Lee &lt;ann@test.example&gt;</div>"));
		// In the details, only the ampersand is escaped and the b tags stay markup.
		assertTrue(html.contains("Uptake &amp; release of <b>tablets</b>"));
		assertTrue(html.contains("user_twitter_feed('member_tweets', 60, 'annlee')"));

		// Id 99999 matches no attendee, so tapping the note button starts nothing.
		PersonDetailActivity nobody = person(99999);
		nobody.findViewById(R.id.note_button).performClick();
		assertNull(shadowOf(nobody).getNextStartedActivity());
	}

	private static PersonDetailActivity person(int id)
	{
		// Builds the detail intent directly instead of going through the People list.
		Intent open = new Intent().setData(Uri.parse("content://person/view_detail?id=" + id));
		return Robolectric.buildActivity(PersonDetailActivity.class, open).setup().get();
	}

	private static String page(WebView web)
	{
		// Returns the HTML most recently passed to loadDataWithBaseURL, so a reload after a note
		// replaces what it gives.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
