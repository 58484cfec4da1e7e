/*
 * The tests drive the tracks menu, the session and poster lists with their search and filter
 * dialogs, the session detail page with its links, reminder, favourite and note, and the
 * disclosure list. menu() starts each test: it launches the home screen, taps the events button
 * and waits until the track and session updates are recorded and the five tracks are listed.
 * shown/open/start build the next activity from the intent the previous one sent. choose drives a
 * filter dialog. row, collect and titles flatten list rows into their visible texts. html, link
 * and find read a page's HTML and stand in for tapping a link. insertSession and drop edit
 * premium.db directly to add a session or break a table.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The sessions area from the home screen's events button, against the replacement server.
@RunWith(RobolectricTestRunner.class)
public class SessionsTest
{
	/**
	 * Title of the first session in the Pharmaceutical Science track, used to find the keynote's
	 * row and page.
	 */
	private static final String KEYNOTE = "Opening Keynote: Medicines for the Next Decade";

	@Test
	public void tracksMenuOpensEachTrackAndItsMenuItems()
	{
		SessionsMenuActivity menu = menu();
		// Menu items are tracks in menu order, with View All last.
		assertEquals(Arrays.asList("Careers and Networking", "Finance and Business", "Posters",
				"Pharmaceutical Science", "View All"), titles(menu.getListView()));
		String[] opens = { SessionsActivity.class.getName(), AscrsFinanceActivity.class.getName(),
				PapersActivity.class.getName(), SessionsActivity.class.getName(), SessionsActivity.class.getName() };
		// Finance and Posters open their own screens with no track URI, so their expected data is
		// null.
		String[] data = { "content://sessions/view_track?title=careers", null, null,
				"content://sessions/view_track?title=science", "content://sessions/view_track?title=view_all" };
		for (int p = 0; p < opens.length; p++)
		{
			shadowOf(menu.getListView()).performItemClick(p);
			Intent sent = shadowOf(menu).getNextStartedActivity();
			assertEquals(opens[p], sent.getComponent().getClassName());
			assertEquals(data[p], sent.getDataString());
		}
		// The help item opens the info page for sessions, and the main item finishes the menu.
		assertTrue(shadowOf(menu).clickMenuItem(R.id.session_help_menu));
		Intent help = shadowOf(menu).getNextStartedActivity();
		assertEquals(InfoView.class.getName(), help.getComponent().getClassName());
		assertEquals("content://info/help_sessions.html", help.getDataString());
		assertTrue(shadowOf(menu).clickMenuItem(R.id.session_menu_main));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void sessionListSplitsTitlesSearchesFiltersByTrackAndTypeAndOpensAPage()
	{
		SessionsActivity list = open(menu(), "Pharmaceutical Science", SessionsActivity.class);
		ListView lv = list.getListView();
		// The track and its sub-tracks, with a date header over each day's first row.
		assertEquals(7, lv.getCount());
		// Row 0 starts a day, so a date header comes before the time, speaker and title; subList
		// keeps only those first three texts.
		assertEquals(Arrays.asList("Oct 19, 2012", "9:00 AM - Maria Lopez", KEYNOTE), row(lv, 0).subList(0, 3));
		// Row 1 falls on the same day, so its header is hidden and collect leaves it out.
		assertEquals(Arrays.asList("10:30 AM", "Hands-on Formulation Workshop"), row(lv, 1));
		// Row 3 shows three texts, so a header appears there as well.
		assertEquals(3, row(lv, 3).size());
		EditText search = list.findViewById(R.id.search_box);
		search.setText("keynote");
		// The search runs when Enter is pressed, leaving three rows that match "keynote".
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(3, lv.getCount());
		search.setText("");
		// Every top-level track is offered, the first one included.
		List<String> tracks = choose(list, R.id.track_button, 0);
		assertEquals(Arrays.asList("Careers and Networking", "Finance and Business", "Posters",
				"Pharmaceutical Science", "View All"), tracks);
		assertEquals(Arrays.asList("Welcome Reception", "Careers Workshop: From Lab to Industry",
				"Mentoring Roundtable"), titles(lv));
		// Type item 4 narrows the careers track down to the roundtable.
		choose(list, R.id.type_button, 4);
		assertEquals(Arrays.asList("Mentoring Roundtable"), titles(lv));
		shadowOf(lv).performItemClick(0);
		assertEquals("content://session/view_detail?id=111", shadowOf(list).getNextStartedActivity().getDataString());
	}

	@Test
	public void dayFilterTakesNowOrAnEventDay()
	{
		SessionsMenuActivity menu = menu();
		// Session times are the venue's wall clock written as UTC.
		long now = System.currentTimeMillis();
		// Worked example: at UTC+2 with now at 10:00 UTC, wall is 12:00 written as UTC, so the
		// inserted session runs from 11:30 to 12:30 in stored time.
		long wall = now + TimeZone.getDefault().getOffset(now);
		insertSession(menu, 901, "Running Now", "careers", null, wall - 1800000L, wall + 1800000L, null);
		SessionsActivity list = open(menu, "View All", SessionsActivity.class);
		// The 14 rows include the inserted session 901.
		assertEquals(14, list.getListView().getCount());
		// Time item 1 means now, so only the session inserted around the current wall time
		// remains.
		choose(list, R.id.time_button, 1);
		assertEquals(Arrays.asList("Running Now"), titles(list.getListView()));
		// Time item 2 is an event day, and four seeded sessions fall on it.
		choose(list, R.id.time_button, 2);
		assertEquals(Arrays.asList(KEYNOTE, "Hands-on Formulation Workshop",
				"Symposium: New Targets in Drug Discovery", "Welcome Reception"), titles(list.getListView()));
	}

	@Test
	public void sessionPageLinksOpenTheSpeakerTheRoomOnTheMapOrSayTheRoomIsUnknown()
	{
		// The People screen loads the attendees whose names the speaker buttons show.
		PeopleActivity people = PeopleActivityTest.open().get();
		// Speaker buttons show attendee names, so the test waits until the attendee update has
		// been recorded.
		Host.idleUntil(() -> updated(people, "lastAttendeeUpdateDate"), 30000);
		SessionDetailActivity page = keynotePage(menu());
		// The speaker link is added after the first render, so the test polls until the attendee
		// link is in the HTML.
		Host.idleUntil(() -> html(page).contains("swift://attendee"), 30000);
		String html = html(page);
		assertTrue(html.contains("<h1>" + KEYNOTE + "</h1>"));
		assertTrue(html.contains("Oct 19, 2012<br/>9:00 AM - 10:00 AM"));
		assertTrue(html.contains("<p>The meeting opens with a look at the medicines"));
		assertTrue(html.contains("value=\"Maria Lopez\""));
		// Room 999 matches no location, so the page shows a failure toast instead of opening the
		// map.
		link(page, "swift://venue_map?room=999");
		assertEquals(page.getString(R.string.show_detail_failed), ShadowToast.getTextOfLatestToast());
		// The page's own map link, taken from its HTML, opens the pin at floor 1, 250, 400.
		link(page, find(html, "href=\"(swift://venue_map[^\"]*)\""));
		Intent map = shadowOf(page).getNextStartedActivity();
		assertEquals(VenueMap.class.getName(), map.getComponent().getClassName());
		assertEquals("content://venue/view_pin?floor=1&x=250&y=400", map.getDataString());
		// The speaker link sits in a parent.location handler, not in an href, hence this different
		// pattern.
		link(page, find(html, "parent.location='(swift://attendee[^']*)'"));
		Intent person = shadowOf(page).getNextStartedActivity();
		assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
		assertEquals("content://person/view_detail?id=1", person.getDataString());
		// Following a link from the page also finishes the page.
		assertTrue(page.isFinishing());
	}

	@Test
	public void favouriteHidesTheButtonAndTheChosenReminderPostsItsNotificationBeforeTheStart()
	{
		SessionDetailActivity page = keynotePage(menu());
		View favourite = page.findViewById(R.id.favorite_button);
		favourite.performClick();
		assertEquals(View.GONE, favourite.getVisibility());
		AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
		// The reminder dialog offers five choices, and choice 2 is 15 minutes before the start.
		assertEquals(5, reminder.getListView().getCount());
		assertEquals("15 minutes before", reminder.getListView().getItemAtPosition(2).toString());
		shadowOf(reminder).clickOnItem(2);
		assertFalse(reminder.isShowing());
		// The keynote starts at 9:00 on the venue's clock, which is the device's here.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) page.getSystemService(Context.ALARM_SERVICE));
		// 9:00 minus 15 minutes gives a trigger at 8:45 local time on October 19, 2012.
		assertEquals(new GregorianCalendar(2012, Calendar.OCTOBER, 19, 8, 45).getTimeInMillis(),
				alarms.peekNextScheduledAlarm().triggerAtTime);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling lets the alarm's broadcast run so it posts the notification before the test
		// counts notifications.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Session notification", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The favourite is kept: the page opened again shows no button.
		SessionDetailActivity again = Robolectric.buildActivity(SessionDetailActivity.class, page.getIntent()).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.favorite_button).getVisibility());
		// Favourites lists it on its own day.
		ListView favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get().getListView();
		// A favourite row holds the title and a short day and time.
		assertEquals(Arrays.asList(KEYNOTE, "Fri - 9:00 AM"), row(favourites, 0));
	}

	@Test
	public void noteIsSavedOnlyWithTextAndShowsOnThePage()
	{
		SessionDetailActivity page = keynotePage(menu());
		page.findViewById(R.id.note_button).performClick();
		IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
		assertEquals("content://note/save_note?type=session&id=101", asked.intent.getDataString());
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, asked.intent).setup().get();
		note.findViewById(R.id.send_button).performClick();
		// An empty note is not saved, and the note screen stays open.
		assertFalse(note.isFinishing());
		((EditText) note.findViewById(R.id.note)).setText("Ask about the pipeline");
		note.findViewById(R.id.send_button).performClick();
		assertTrue(note.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
		shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, null);
		String html = html(page);
		assertTrue(html.contains("<div class=\"note\">Ask about the pipeline</div>"));
		// The first and last note divs match, so the page shows the note exactly once.
		assertEquals(html.indexOf("class=\"note\""), html.lastIndexOf("class=\"note\""));
	}

	@Test
	public void postersFilterByTopicSubTopicAndDaySearchAndOpenAPage()
	{
		PapersActivity posters = open(menu(), "Posters", PapersActivity.class);
		ListView lv = posters.getListView();
		// Five posters are seeded. Passing -1 to choose cancels the sub-topic dialog after reading
		// its eight items.
		assertEquals(5, lv.getCount());
		assertEquals(8, choose(posters, R.id.alt_topic_button, -1).size());
		// A topic keeps the posters whose filter starts with its slug, and its sub-topics are the
		// slugs with the same first two letters.
		choose(posters, R.id.topic_button, 1);
		assertEquals(Arrays.asList("Cellular Uptake of Lipid Nanoparticles", "Folding of a Therapeutic Protein at Low pH"), titles(lv));
		choose(posters, R.id.topic_button, 2);
		// Topic 2's sub-topics are read with choice 0 picked, and the list is left with one
		// poster.
		assertEquals(Arrays.asList("Clinical Trials", "Outcomes Research"), choose(posters, R.id.alt_topic_button, 0));
		assertEquals(Arrays.asList("Adaptive Design in a Phase II Trial"), titles(lv));
		choose(posters, R.id.time_button, 2);
		// The chosen poster is on neither day 2, which leaves no rows, nor any other day than day
		// 3, which leaves it alone.
		assertEquals(0, lv.getCount());
		choose(posters, R.id.time_button, 3);
		assertEquals(1, lv.getCount());
		// Item 0 of the topic and time dialogs clears those filters before the search.
		choose(posters, R.id.topic_button, 0);
		choose(posters, R.id.time_button, 0);
		EditText search = posters.findViewById(R.id.search_box);
		search.setText("lipid");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("Cellular Uptake of Lipid Nanoparticles"), titles(lv));
		shadowOf(lv).performItemClick(0);
		assertEquals("content://session/view_detail?id=201", shadowOf(posters).getNextStartedActivity().getDataString());
	}

	@Test
	public void titleWithManyTildesKeepsAllButTheSpeakerAndItsMailLinkOpensTheChooser()
	{
		SessionsMenuActivity menu = menu();
		// The name has two tildes. The row splits at the first one: the speaker comes before it,
		// and the title keeps the rest, tilde included. 1350896400000 ms is 9:00 on October 22,
		// 2012, written as UTC, which is why the row shows 9:00 AM.
		insertSession(menu, 902, "Dr. Ana Silva~Intro~Part 2", "poster", "ep_education_x", 1350896400000L,
				1350903600000L, "<a href=\"mailto:chair@example.org\">Write to the chair</a>");
		PapersActivity posters = open(menu, "Posters", PapersActivity.class);
		// The inserted poster follows the five seeded ones, so it is row 5.
		List<String> row = row(posters.getListView(), 5);
		assertEquals(Arrays.asList("9:00 AM - Dr. Ana Silva", "Intro~Part 2"), row.subList(1, 3));
		shadowOf(posters.getListView()).performItemClick(5);
		SessionDetailActivity page = start(posters, SessionDetailActivity.class);
		String html = html(page);
		assertTrue(html.contains("<h1>Intro~Part 2</h1>"));
		page.findViewById(R.id.favorite_button).performClick();
		Cursor favourites = new DataManager(page).getFavorites();
		assertTrue(favourites.moveToFirst());
		// The favourite stores the title without the speaker.
		assertEquals("Intro~Part 2", favourites.getString(1));
		link(page, find(html, "href=\"(mailto:[^\"]*)\""));
		Intent chooser = shadowOf(page).getNextStartedActivity();
		// The mailto link opens a chooser that wraps a send intent addressed to the chair.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("chair@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void disclosuresListFilterAsTypedAndOpenTheirPage()
	{
		AscrsFinanceActivity list = open(menu(), "Finance and Business", AscrsFinanceActivity.class);
		assertEquals(Arrays.asList("Laura Adams", "Thomas Brennan", "Maria Castillo", "Kevin Dorsey", "Grace Ellison"),
				titles(list.getListView()));
		((EditText) list.findViewById(R.id.ascrs_search_text)).setText("Acme");
		// Filtering follows the typed text asynchronously, so the test waits for two rows to
		// remain.
		Host.idleUntil(() -> list.getListView().getCount() == 2, 10000);
		assertEquals(Arrays.asList("Laura Adams", "Kevin Dorsey"), titles(list.getListView()));
		shadowOf(list.getListView()).performItemClick(0);
		AscrsDetailActivity page = start(list, AscrsDetailActivity.class);
		assertEquals("content://finance/view_detail?id=1", page.getIntent().getDataString());
		// The page's window title is the person's name.
		assertEquals("Laura Adams", shadowOf(page.getWindow()).getTitle().toString());
		WebView web = page.findViewById(R.id.web_view);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Consultant: Acme Lens Co."));
	}

	@Test
	public void choicesStayOnReturnAndFailedLoadsSayWhy()
	{
		SessionsMenuActivity menu = menu();
		ActivityController<SessionsActivity> sessions = shown(menu, "Pharmaceutical Science", SessionsActivity.class);
		SessionsActivity list = sessions.get();
		choose(list, R.id.track_button, 0);
		EditText search = list.findViewById(R.id.search_box);
		search.setText("Workshop");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Pausing and resuming keeps the chosen track and the search.
		sessions.pause().resume();
		assertEquals(Arrays.asList("Careers Workshop: From Lab to Industry"), titles(list.getListView()));
		ActivityController<PapersActivity> posters = shown(menu, "Posters", PapersActivity.class);
		choose(posters.get(), R.id.topic_button, 1);
		// Posters keep their topic across a pause as well.
		posters.pause().resume();
		assertEquals(2, posters.get().getListView().getCount());

		// An empty format argument leaves the fixed part of the error message, which the texts
		// below must start with.
		String failed = list.getString(R.string.error_loading_msg, "");
		drop(list, "session");
		// With the session table dropped, the next search fails and its message shows in the empty
		// view.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TextView shownMsg = list.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, shownMsg.getVisibility());
		assertTrue(shownMsg.getText().toString().startsWith(failed));
		// The disclosures table is dropped before the finance list opens, so its typed filter
		// fails too.
		drop(list, "ascrs_finance");
		AscrsFinanceActivity finance = shown(menu, "Finance and Business", AscrsFinanceActivity.class).get();
		((EditText) finance.findViewById(R.id.ascrs_search_text)).setText("Acme");
		assertTrue(((TextView) finance.findViewById(android.R.id.empty)).getText().toString().startsWith(failed));
	}

	private static <T extends Activity> ActivityController<T> shown(SessionsMenuActivity menu, String track, Class<T> screen)
	{
		// Clicks the track at its position in the menu, so a menu in a different order still finds
		// the track.
		shadowOf(menu.getListView()).performItemClick(titles(menu.getListView()).indexOf(track));
		Intent sent = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, sent).setup();
	}

	private static void drop(Context ctx, String table)
	{
		// The database is opened by its file path, outside DataManager, to drop the table under
		// the screens.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("premium.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DROP TABLE " + table);
		db.close();
	}

	// The tracks menu as the home screen opens it, once its tracks and sessions updaters are done.
	private static SessionsMenuActivity menu()
	{
		SplashView home = Host.launch(SplashView.class).get();
		home.findViewById(R.id.eventsButton).performClick();
		SessionsMenuActivity menu = start(home, SessionsMenuActivity.class);
		Host.idleUntil(() -> updated(menu, "lastTrackUpdateDate") && updated(menu, "lastSessionUpdateDate")
				&& menu.getListAdapter().getCount() == 5, 30000);
		return menu;
	}

	private static boolean updated(Context ctx, String pref)
	{
		// A pref counts as updated while updateTimeHasCome says no update is due yet within the
		// 14400 window.
		return !Utils.updateTimeHasCome(ctx, pref, 14400);
	}

	private static <T extends Activity> T open(SessionsMenuActivity menu, String track, Class<T> screen)
	{
		return shown(menu, track, screen).get();
	}

	private static SessionDetailActivity keynotePage(SessionsMenuActivity menu)
	{
		SessionsActivity list = open(menu, "Pharmaceutical Science", SessionsActivity.class);
		shadowOf(list.getListView()).performItemClick(0);
		SessionDetailActivity page = start(list, SessionDetailActivity.class);
		// The page waits for its description paragraph, which comes in after the first render.
		Host.idleUntil(() -> html(page).contains("<p>The meeting opens"), 30000);
		return page;
	}

	private static <T extends Activity> T start(Activity from, Class<T> screen)
	{
		Intent sent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	// Opens a filter dialog, picks an item (none when negative), confirms, and returns the items offered.
	private static List<String> choose(ListActivity screen, int button, int item)
	{
		screen.findViewById(button).performClick();
		// The filter dialog is always the latest one shown.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getCount(); i++)
			items.add(dialog.getListView().getItemAtPosition(i).toString());
		if (item >= 0)
			shadowOf(dialog).clickOnItem(item);
		// With no item picked, the negative button closes the dialog without applying anything.
		dialog.getButton(item >= 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the list reload that the dialog button posts.
		shadowOf(Looper.getMainLooper()).idle();
		return items;
	}

	private static List<String> row(ListView list, int position)
	{
		List<String> texts = new ArrayList<String>();
		// A null convertView makes the adapter build a fresh row view for this position.
		collect(list.getAdapter().getView(position, null, list), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts)
	{
		// Skipping hidden views drops headers the adapter hides, so the texts match what the user
		// sees.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	// The last text of each row: a track's or a person's name, or a session's title.
	private static List<String> titles(ListView list)
	{
		List<String> titles = new ArrayList<String>();
		for (int p = 0; p < list.getCount(); p++)
		{
			List<String> texts = row(list, p);
			// The last visible text is taken because titles sit at the end of each row, after any
			// header or time.
			titles.add(texts.get(texts.size() - 1));
		}
		return titles;
	}

	private static String html(SessionDetailActivity page)
	{
		return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
	}

	private static void link(SessionDetailActivity page, String url)
	{
		WebView web = page.findViewById(R.id.web_view);
		// The assertion requires the client to handle the URL itself rather than let the WebView
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	private static String find(String html, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(html);
		// The regex is used as the failure message, so a missing link shows which pattern failed.
		assertTrue(regex, m.find());
		return m.group(1);
	}

	private static void insertSession(Context ctx, int id, String name, String track, String filter,
			long start, long end, String blurb)
	{
		// The day is start minus start % 86400000, which is midnight UTC. For 1350896400000, the
		// remainder is 32400000, so the day is 1350864000000.
		Session s = new Session(1, id, name, "local-" + id, track, "101", blurb, null, null,
				start - start % 86400000L, start, end, false, filter);
		// A current lastUpdateDate is set on the inserted session.
		s.lastUpdateDate = System.currentTimeMillis();
		DataManager dm = new DataManager(ctx);
		dm.openPremiumDB();
		dm.insertSession(s);
		dm.cleanUp();
	}
}
