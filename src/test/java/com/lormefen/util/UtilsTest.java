/*
 * Pins the behaviour of the Utils date, preference and text helpers under a fixed zone and locale.
 * Each test feeds known inputs and checks the exact strings or epoch milliseconds that come back,
 * including the fallbacks for zero, negative and unreadable input.
 */
package com.lormefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	/**
	 * Epoch milliseconds of midnight UTC at the start of the day its name gives.
	 */
	private static final long OCT_19_2012 = 1350604800000L;

	@Before
	public void utc()
	{
		// The helpers format and parse with the default zone and locale, so fixing both keeps the
		// expected strings the same on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Locale.setDefault(Locale.US);
	}

	@Test
	public void convertsServerAndEventDates()
	{
		// Zero gives a fixed fallback rather than the formatted epoch. In the next case the 15
		// seconds do not appear, giving 14:30:00.
		assertEquals("2009-01-01T08:05:00Z", Utils.toServerDate(0));
		assertEquals("2012-10-19T14:30:00Z", Utils.toServerDate(OCT_19_2012 + 14 * 3600000L + 30 * 60000L + 15000L));
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		assertEquals(OCT_19_2012 + 3600000L, Utils.fromServerDate("2012-10-19T01:00:00Z", iso));
		assertEquals(0L, Utils.fromServerDate("not a date", iso));
		assertEquals(OCT_19_2012, Utils.parseEventDateToTimestamp("2012-10-19", false));
		// With true the day ends at 23:59, 1439 minutes after midnight. A slash-separated date is
		// not read and gives 0.
		assertEquals(OCT_19_2012 + (23 * 60 + 59) * 60000L, Utils.parseEventDateToTimestamp("2012-10-19", true));
		assertEquals(0L, Utils.parseEventDateToTimestamp("2012/10/19", false));
		assertEquals("unknown time", Utils.toSessionTime(0));
		assertEquals("9:00 AM", Utils.toSessionTime(OCT_19_2012 + 9 * 3600000L));
		// The event date names the day after the stored local date.
		assertEquals("Oct 20, 2012", Utils.toEventDate(OCT_19_2012, false));
		assertEquals("Unknown", Utils.toEventDate(-1, true));
		// Server dates are UTC whatever the device's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
		// Half past midnight UTC stays 00:30 in the result, although the Chicago clock shows the
		// previous evening.
		assertEquals("2012-10-19T00:30:00Z", Utils.toServerDate(OCT_19_2012 + 30 * 60000L));
	}

	@Test
	public void updateTimeComesWhenNeverSavedOrTheIntervalHasPassed()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(Utils.updateTimeHasCome(ctx, "lastTestUpdateDate", 3600));
		Utils.saveUpdateTime(ctx, "lastTestUpdateDate");
		assertFalse(Utils.updateTimeHasCome(ctx, "lastTestUpdateDate", 3600));
		// Backdating the saved time by 3601 seconds puts it one second past the 3600-second
		// interval, so the update is due again.
		ctx.getSharedPreferences("aaps_2012_prefs", 0).edit()
				.putLong("lastTestUpdateDate", System.currentTimeMillis() - 3601000L).commit();
		assertTrue(Utils.updateTimeHasCome(ctx, "lastTestUpdateDate", 3600));
		Utils.resetUpdateTime(ctx, "lastTestUpdateDate");
		assertTrue(Utils.updateTimeHasCome(ctx, "lastTestUpdateDate", 3600));
	}

	@Test
	public void findsTheFirstUrlInAText()
	{
		assertEquals("http://example.com/a", Utils.findUrlInString("see http://example.com/a now"));
		assertEquals("www.example.com", Utils.findUrlInString("at www.example.com"));
		assertNull(Utils.findUrlInString("no link here"));
		assertNull(Utils.findUrlInString(""));
	}

	@Test
	public void twitterDatesReadAsTheTimeSince()
	{
		assertEquals("right now", Utils.parseTwitterDate(ago(2000)));
		// A time one minute in the future also reads as right now.
		assertEquals("right now", Utils.parseTwitterDate(ago(-60000)));
		// Allowing 20 or 21 covers the clock moving on between ago() and the parse.
		assertTrue(Utils.parseTwitterDate(ago(20000)).matches("2[01] seconds ago"));
		assertEquals("about 1 minute ago", Utils.parseTwitterDate(ago(90000)));
		// 330 seconds is 5.5 minutes and, below, 210 minutes is 3.5 hours and 84 hours is 3.5
		// days; each rounds down.
		assertEquals("5 minutes ago", Utils.parseTwitterDate(ago(330000)));
		assertEquals("about 1 hour ago", Utils.parseTwitterDate(ago(90 * 60000L)));
		assertEquals("3 hours ago", Utils.parseTwitterDate(ago(210 * 60000L)));
		assertEquals("yesterday", Utils.parseTwitterDate(ago(30 * 3600000L)));
		assertEquals("3 days ago", Utils.parseTwitterDate(ago(84 * 3600000L)));
		assertEquals("over a year ago", Utils.parseTwitterDate("Sat, 20 Oct 2012 11:05:00 +0000"));
		// Only the search date form is read; an ISO date gives null.
		assertNull(Utils.parseTwitterDate("2012-10-20T11:05:00Z"));
	}

	// A date as Twitter's search gives it, the given time before now.
	private static String ago(long millis)
	{
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - millis));
	}
}
