/*
 * Runs each updater that DataManager's factory builds and checks what it stores in swiftnav.db and
 * premium.db. Before each test the home screen is launched and a DataManager opens both databases;
 * after it, cleanUp closes them. A test either lets a screen start its own updater and waits on
 * that screen's fetchResults, or builds an updater and calls update() or posts a hand-made reply
 * on its handler. In each case the updater setting caller to null marks the end that every wait
 * polls. Raw SQL through database() prepares delta cases and empties tables, and ShadowLog counts
 * messages from RSS runs and parse failures.
 */
package com.lormefen.swiftnav.models.updaters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.activities.NetworkMeTabActivity;
import com.lormefen.swiftnav.activities.PersonDetailActivity;
import com.lormefen.swiftnav.activities.SessionDetailActivity;
import com.lormefen.swiftnav.activities.SplashView;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.activities.TransitRssActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.util.Utils;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The updaters against the replacement server, each built by DataManager's factory as its screen
// builds it, after the app's first start.
@RunWith(RobolectricTestRunner.class)
public class UpdatersTest
{
	/**
	 * Saved as the last update time so that the next run asks only for changes after it.
	 */
	private static final long FIRST_START_UPDATE_TIME = 1349566000000L;
	/**
	 * The current event's expected startDate and the base for session start times.
	 */
	private static final long OCT_19_2012 = 1350604800000L;
	private SplashView home;
	private DataManager dm;

	@Before
	public void firstStart()
	{
		home = Host.launch(SplashView.class).get();
		dm = new DataManager(home);
		dm.openDB();
		dm.openPremiumDB();
	}

	@After
	public void closeDatabases()
	{
		dm.cleanUp();
	}

	@Test
	public void venueScreensStoreAndShowTheVenueData()
	{
		// SplashView starts the events updater itself when no event is stored.
		Host.idleUntil(() -> dm.currentPremiumEvent() != null, 20000);
		assertEquals("Annual Meeting and Exposition 2012", dm.currentPremiumEvent().title);
		assertEquals(OCT_19_2012, dm.currentPremiumEvent().startDate);

		assertTrue(shadowOf(home).clickMenuItem(R.id.basics_menu));
		// The basics menu item starts a list screen; finished waits for that screen's updater.
		ListActivity basics = (ListActivity) finished(start(next(home)));
		assertEquals(8, basics.getListAdapter().getCount());
		assertEquals("category_messages", dm.getBasic(7).category);
		assertEquals("Twitter Feed", dm.getBasic(7).title);

		finished(press(R.id.nearbyButton));
		assertEquals(9, dm.getTableItemsCount("businesses", false));
		// Compared within 1.
		assertEquals(41853200, dm.getBusiness(1).latitude, 1);
		assertTrue(dm.getBusiness(1).premium);

		ListActivity transit = (ListActivity) finished(press(R.id.transitButton));
		assertTrue(dm.getCategoryFeed("category_shuttle").details.contains("Shuttle buses"));
		// The first transit row opens the airport feed, which fills to three alerts.
		shadowOf(transit.getListView()).performItemClick(0);
		ListActivity airport = (ListActivity) start(next(transit));
		Host.idleUntil(() -> airport.getListAdapter() != null && airport.getListAdapter().getCount() == 3, 20000);
	}

	@Test
	public void sessionAndPeopleScreensStoreTracksSessionsAttendeesAndDetails()
	{
		ListActivity tracks = (ListActivity) finished(press(R.id.eventsButton));
		// The tracks updater runs beside the sessions one; the menu lists the top-level tracks
		// and the seeded "View All" row.
		Host.idleUntil(() -> tracks.getListAdapter().getCount() == 5, 20000);
		assertEquals("science", dm.getTrack(2).parent);
		assertEquals(18, dm.getTableItemsCount("session", true));
		Session s = dm.getSession(102);
		assertEquals("201", s.room);
		assertEquals("science_delivery", s.track);
		assertEquals("workshop", s.sessionType);
		// 630 minutes × 60000 = 37,800,000 ms after the base.
		assertEquals(OCT_19_2012 + 630 * 60000L, s.startTime);
		assertEquals("br_basic_cell", dm.getSession(201).filter);
		// Session 114 is not stored.
		assertNull(dm.getSession(114));

		NetworkMeTabActivity tabs = (NetworkMeTabActivity) press(R.id.networkButton);
		// The people tab's content is built from the intent in its tab spec, then waited on.
		finished(start(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("people")).getContentAsIntent()));
		assertEquals("Riverside University", dm.getAttendee(1).company);
		assertFalse(dm.getAttendee(5).messages);
		assertTrue(dm.getAttendee(11).hidden);

		finished(open(PersonDetailActivity.class, "content://person/view_detail?id=1"));
		assertEquals("mlopez_pharm", dm.getAttendee(1).twitter_name);
		assertTrue(dm.getAttendee(1).details.contains("oral drug delivery"));
		// false: the details were just fetched, so no request is made.
		assertFalse(DataManager.getAttendeeUpdater(home, dm.getAttendee(1)).update());

		// The session page shows the blurb and the speakers who are stored attendees.
		Activity page = finished(open(SessionDetailActivity.class, "content://session/view_detail?id=101"));
		s = dm.getSession(101);
		assertTrue(s.details.contains("medicines that will reach patients"));
		assertArrayEquals(new int[] { 1 }, s.speakerIds);
		String shown = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown, shown.contains("medicines that will reach patients") && shown.contains("Maria Lopez"));
		// Details fetched within the hour are not asked for again.
		assertFalse(DataManager.getSessionUpdater(home, s).update());
	}

	@Test
	public void venueMapAndSponsorScreensStoreSponsorsAndDetails()
	{
		finished(press(R.id.venueButton));
		// All 8 sponsors are stored by the time the map's updater finishes.
		assertEquals(8, dm.getTableItemsCount("sponsor", true));
		assertEquals("booth 100", dm.getSponsor(1337).booth);
		assertFalse(dm.getSponsor(1501).premium);

		finished(open(SponsorActivity.class, "content://sponsor/view_detail?id=1337"));
		Sponsor sp = dm.getSponsor(1337);
		assertEquals("Contract research", sp.industry);
		assertEquals("http://app.conference.example/logos/alpha_medium.png", sp.logoFileName);
		assertArrayEquals(new int[] { 9 }, sp.repIds);
		// A second request right after the first is refused.
		assertFalse(DataManager.getSponsorUpdater(home, sp).update());
	}

	@Test
	public void anAttendeeIsReadWithPrivateMessagesAlone()
	{
		// The list is read by its "private_messages" key, with or without the older "messages".
		AsyncUpdater u = DataManager.getAttendeesUpdater(home);
		u.handler.sendMessage(reply(u.handler,
				"[{\"id\":5,\"first_name\":\"Sarah\",\"last_name\":\"Novak\",\"private_messages\":false}]"));
		// caller becomes null once the updater has handled the reply.
		Host.idleUntil(() -> u.caller == null, 20000);
		assertFalse(dm.getAttendee(5).messages);
	}

	@Test
	public void aRecordLackingARequiredFieldIsSkippedAndTheNextStored()
	{
		// The first record of each list lacks a field that the updater requires.
		String[] replies = {
				"[{\"venue_page\":{\"id\":91,\"title\":\"B\",\"category\":\"c\"}},"
						+ "{\"venue_page\":{\"id\":90,\"title\":\"A\",\"category\":\"c\",\"description\":\"d\"}}]",
				"[{\"business\":{\"id\":91,\"title\":\"B\"}},{\"business\":{\"id\":90,\"title\":\"A\",\"subtitle\":\"s\","
						+ "\"category\":\"c\",\"description\":\"d\",\"logo_file_name\":null}}]",
				"[{\"event\":{\"id\":91,\"title\":\"B\"}},{\"event\":{\"id\":90,\"title\":\"A\",\"start_date\":\"2012-10-19\","
						+ "\"end_date\":\"2012-10-21\",\"premium\":true,\"description\":\"d\",\"twitter_tag\":\"t\",\"url\":\"u\"}}]",
				"[{\"feed\":{\"id\":91,\"url\":\"u\"}},{\"feed\":{\"id\":90,\"url\":\"u\",\"category\":\"c\","
						+ "\"description\":\"d\",\"account\":\"A\",\"password\":\"p\"}}]",
				"[{\"id\":91,\"first_name\":\"B\"},{\"id\":90,\"first_name\":\"A\",\"last_name\":\"Z\"}]",
				"[{\"id\":91,\"long_name\":\"B\",\"slug\":\"b\"},{\"id\":90,\"long_name\":\"A\",\"slug\":\"a\",\"date\":"
						+ "\"2012-10-19\",\"start_time\":\"2012-10-19T09:00:00Z\",\"end_time\":\"2012-10-19T10:00:00Z\"}]" };
		// updaters[i] takes replies[i]; each run finishes before the next is sent.
		AsyncUpdater[] updaters = { DataManager.getBasicsUpdater(home), DataManager.getBusinessUpdater(home),
				DataManager.getEventsUpdater(home), DataManager.getFeedUpdater(home), DataManager.getAttendeesUpdater(home),
				DataManager.getSessionsUpdater(home) };
		for (int i = 0; i < updaters.length; i++)
		{
			AsyncUpdater u = updaters[i];
			u.handler.sendMessage(reply(u.handler, replies[i]));
			Host.idleUntil(() -> u.caller == null, 20000);
		}
		assertEquals("A", dm.getBasic(90).title);
		// Record 91 lacks a description and is skipped; record 90 is still stored.
		assertNull(dm.getBasic(91));
		assertEquals("A", dm.getBusiness(90).title);
		assertEquals("A", dm.getEvent(90).title);
		assertEquals("A", dm.getFeed(90).account);
		assertEquals("A", dm.getAttendee(90).first_name);
		assertEquals("A", dm.getSession(90).name);
		assertNull(dm.getSession(91));
	}

	@Test
	public void detailRequestsSendTheLastCheckInUtc()
	{
		// Half past midnight UTC, the evening before on the venue's clock.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
		Attendee a = new Attendee();
		a.userId = 1;
		// 30 × 60000 ms after the base.
		a.lastUpdateDate = OCT_19_2012 + 30 * 60000L;
		Session s = new Session();
		s.slug = "opening-keynote";
		s.details = "Known";
		s.lastUpdateDate = a.lastUpdateDate;
		for (AsyncUpdater u : new AsyncUpdater[] { DataManager.getAttendeeUpdater(home, a), DataManager.getSessionUpdater(home, s) })
		{
			// true means a request was started.
			assertTrue(u.update());
			// The suffix shows 00:30 in UTC although the default zone is Chicago; jsonURL is the
			// failure message.
			assertTrue(u.jsonURL, u.jsonURL.endsWith("&last_checked_at=2012-10-19T00:30:00Z"));
			Host.idleUntil(() -> u.caller == null, 20000);
		}
	}

	@Test
	public void aDeltaRunKeepsUnchangedIdsUpdatesChangedRecordsAndDeletesRemovedIds()
	{
		// On the server 102 and 1126 last changed on 2012-09-14, 103 and 1430 on 2012-10-10, and
		// 114 was removed. Sessions go through the stream parser, sponsors through the in-memory one.
		delta(() -> DataManager.getSessionsUpdater(home), "session", "lastSessionUpdateDate", 102, 103, 114,
				", date, start, end", ", 0, 0, 0");
		delta(() -> DataManager.getSponsorsUpdater(home), "sponsor", "lastSponsorUpdateDate", 1126, 1430, 1999, "", "");
	}

	private void delta(Supplier<AsyncUpdater> factory, String table, String pref, int unchanged, int changed,
			int removed, String columns, String values)
	{
		// A full run stores every record first.
		run(factory.get());
		// The server's name for the changed record, read before it is overwritten locally.
		String changedName = name(table, changed);
		try (SQLiteDatabase db = database("premium.db"))
		{
			// Both rows are renamed "local". Only a row the server sends again gets its name back.
			db.execSQL("UPDATE " + table + " SET name = ? WHERE serverId IN (?, ?)", new Object[] { "local", unchanged, changed });
			// A row the server no longer has. The extra columns and values fill the session
			// table's date, start and end with 0.
			db.execSQL("INSERT INTO " + table + " (serverId, slug, name, eventId" + columns + ") VALUES (?, ?, ?, 1" + values + ")",
					new Object[] { removed, "gone", "gone" });
		}
		// The server sends in full only what changed since the saved time, here the first start's.
		home.getSharedPreferences("aaps_2012_prefs", 0).edit().putLong(pref, FIRST_START_UPDATE_TIME).commit();
		run(factory.get());
		assertEquals("local", name(table, unchanged));
		assertEquals(changedName, name(table, changed));
		// A removed id is deleted.
		assertNull(name(table, removed));
	}

	@Test
	public void noRequestBeforeTheIntervalUnlessTheTableIsEmpty()
	{
		run(DataManager.getBasicsUpdater(home));
		// Within the interval a second update is refused.
		assertFalse(DataManager.getBasicsUpdater(home).update());
		try (SQLiteDatabase db = database("swiftnav.db"))
		{
			// An empty table makes update() run again despite the interval.
			db.execSQL("DELETE FROM basics");
		}
		run(DataManager.getBasicsUpdater(home));
		assertEquals(8, dm.getTableItemsCount("basics", false));

		// The airport feed has its own updater and throttle.
		TransitRssActivity airport = open(TransitRssActivity.class, "content://transit/view_feed?id=airport");
		// The first open of the airport feed starts one RSS run.
		Host.idleUntil(() -> logged("finished RSS") == 1, 20000);
		assertFalse(DataManager.getAlertsUpdater(airport, "airport").update());
		// Emptying the airport alerts lets the next update run.
		dm.deleteAllAlerts("airport");
		assertTrue(DataManager.getAlertsUpdater(airport, "airport").update());
		Host.idleUntil(() -> logged("finished RSS") == 2, 20000);
		assertEquals(3, alerts());
	}

	@Test
	public void aFailedRequestIsReportedWithoutACrash()
	{
		run(DataManager.getBasicsUpdater(home));
		TransitRssActivity airport = open(TransitRssActivity.class, "content://transit/view_feed?id=airport");
		Host.idleUntil(() -> logged("finished RSS") == 1, 20000);
		// Both times are reset so that the failed runs are allowed. The final checks show that
		// they stay reset.
		Utils.resetUpdateTime(home, "lastBasicUpdateDate");
		Utils.resetUpdateTime(home, "lastAirportUpdateDate");
		// What HTTPRequestHelper hands on when the server does not answer, and a body that
		// parses neither as JSON nor as RSS.
		String[] replies = { "Error - Connect to data.venue.example:80 failed: Connection refused",
				"<html><body><h1>502 Bad Gateway</h1><hr></body></html>" };
		// Each body goes to basics, sessions and RSS, giving two failures of each kind.
		for (String body : replies)
		{
			for (AsyncUpdater u : new AsyncUpdater[] { DataManager.getBasicsUpdater(home), DataManager.getSessionsUpdater(home) })
			{
				u.handler.sendMessage(reply(u.handler, body));
				Host.idleUntil(() -> u.caller == null, 20000);
			}
			TransitAlertsUpdater rss = DataManager.getAlertsUpdater(airport, "airport");
			rss.handler.sendMessage(reply(rss.handler, body));
		}
		// One finished RSS from the first open plus one per failed body: the message is logged
		// even when parsing fails.
		Host.idleUntil(() -> logged("finished RSS") == 3, 20000);
		assertEquals(2, logged("RSS parse failed"));
		assertEquals(2, logged("Basic JSON parse failed"));
		assertEquals(2, logged("Sessions JSON parse failed"));
		// Failed replies leave the 8 stored basics in place.
		assertEquals(8, dm.getTableItemsCount("basics", false));
		// A failed parse leaves the update time unsaved, so the next start asks again.
		assertTrue(Utils.updateTimeHasCome(home, "lastBasicUpdateDate", 14400));
		assertTrue(Utils.updateTimeHasCome(home, "lastAirportUpdateDate", 3600));
	}

	// Runs an updater to its end: update() starts the request, and the updater lets go of its
	// caller once it has told it the result.
	private static void run(AsyncUpdater u)
	{
		assertTrue(u.update());
		Host.idleUntil(() -> u.caller == null, 20000);
	}

	// Waits until the updater that the screen started has told the screen it is done.
	private static Activity finished(Activity screen)
	{
		try
		{
			// getDeclaredField sees only the screen's own class, not its superclasses; a missing
			// field becomes an AssertionError.
			Field f = screen.getClass().getDeclaredField("fetchResults");
			f.setAccessible(true);
			AsyncUpdater u = (AsyncUpdater) f.get(screen);
			Host.idleUntil(() -> u.caller == null, 20000);
			return screen;
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private Activity press(int button)
	{
		home.findViewById(button).performClick();
		return start(next(home));
	}

	private static Intent next(Activity from)
	{
		return shadowOf(from).getNextStartedActivity();
	}

	private static Activity start(Intent intent)
	{
		try
		{
			// asSubclass throws ClassCastException if the started class is not an Activity.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	private <T extends Activity> T open(Class<T> screen, String uri)
	{
		// An explicit intent to the screen with the given data URI.
		return Robolectric.buildActivity(screen, new Intent(home, screen).setData(Uri.parse(uri))).setup().get();
	}

	private static Message reply(Handler handler, String body)
	{
		// obtainMessage sets the handler as the target; the body goes under "RESPONSE", where the
		// updater reads it.
		Message m = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("RESPONSE", body);
		m.setData(data);
		return m;
	}

	private int alerts()
	{
		// Counts rows in the airport table by item_id.
		return dm.getTableItemsCount("airport", "item_id", false);
	}

	private static int logged(String start)
	{
		// Counts every matching log line since the test began, so waits compare against running
		// totals.
		return (int) ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.startsWith(start)).count();
	}

	private SQLiteDatabase database(String file)
	{
		// A separate read-write connection; the callers close it with try-with-resources.
		return SQLiteDatabase.openDatabase(home.getDatabasePath(file).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	private String name(String table, int id)
	{
		try (SQLiteDatabase db = database("premium.db");
				Cursor c = db.rawQuery("SELECT name FROM " + table + " WHERE serverId = ?", new String[] { String.valueOf(id) }))
		{
			// null when no row has that serverId.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
