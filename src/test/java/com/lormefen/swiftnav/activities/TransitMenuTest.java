/*
 * Checks the transit menu reached from the home screen's transit button. The first test confirms
 * five labelled rows with left icons, each starting a named screen or a VIEW intent. The shuttle
 * and directions screens must render the category_shuttle and category_overview feeds with the
 * asset base URL. When the shuttle feed is deleted or the overview details are replaced with a
 * one-line paragraph, they must load the packaged asset pages instead. Every test waits for both
 * feeds before it reads those screens. The feed helper opens and cleans up its own DataManager on
 * each call. openMenu and started are shared with other tests.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

@RunWith(RobolectricTestRunner.class)
public class TransitMenuTest
{
	@Test
	public void fiveRowsWithIconsOpenTheirScreensWhileTheFeedsUpdate()
	{
		TransitMenu menu = openMenu();
		ListView list = menu.getListView();
		// populateItems lays out the list's child views so that getChildAt returns rows.
		shadowOf(list).populateItems();
		String[] labels = { "Airport Departures", "CTA Info", "Traffic Info", "Shuttle Buses", "Directions & Parking" };
		// Each expected string is the target followed by a space and the data string. An intent
		// without data prints as "null", as in "ShuttleBusActivity null".
		String[] opened = { "TransitRssActivity content://transit/view_feed?id=airport",
				"android.intent.action.VIEW http://www.transitchicago.com/mobile/",
				"android.intent.action.VIEW https://maps.google.com/maps?q=chicago+traffic",
				"ShuttleBusActivity null", "TransportActivity null" };
		assertEquals(5, list.getChildCount());
		for (int i = 0; i < 5; i++)
		{
			TextView label = list.getChildAt(i).findViewById(R.id.label);
			assertEquals(labels[i], label.getText().toString());
			// Index 0 of getCompoundDrawables is the left drawable, which is the row's icon.
			assertNotNull(label.getCompoundDrawables()[0]);
			shadowOf(list).performItemClick(i);
			started(menu, opened[i]);
		}
		// This waits for both feed updates so the test does not end while they are still running.
		Host.idleUntil(() -> feed(menu, "category_shuttle") != null && feed(menu, "category_overview") != null, 10000);
	}

	@Test
	public void shuttleAndDirectionsShowTheFeedsFromTheServer()
	{
		TransitMenu menu = openMenu();
		Host.idleUntil(() -> feed(menu, "category_shuttle") != null && feed(menu, "category_overview") != null, 10000);
		// Row 3 is Shuttle Buses and row 4 is Directions & Parking, as listed in the labels array.
		LoadDataWithBaseURL bus = shadowOf(open(menu, 3, ShuttleBusActivity.class).webVw).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset", bus.baseUrl);
		assertTrue(bus.data, bus.data.contains("css/transit.css") && bus.data.contains("<h3>Shuttle buses</h3><p>Buses run between"));
		LoadDataWithBaseURL way = shadowOf(open(menu, 4, TransportActivity.class).webVw).getLastLoadDataWithBaseURL();
		assertTrue(way.data, way.data.contains("<h3>Getting to the venue</h3><p>Take the Green Line"));
	}

	@Test
	public void aMissingOrShortFeedShowsThePackagedPage()
	{
		TransitMenu menu = openMenu();
		Host.idleUntil(() -> feed(menu, "category_shuttle") != null && feed(menu, "category_overview") != null, 10000);
		Feed overview = feed(menu, "category_overview");
		// The overview's details are replaced with a one-line paragraph and the shuttle feed is
		// removed, and both screens must then fall back to their packaged asset pages.
		overview.details = "<p>Soon.</p>";
		DataManager dMgr = new DataManager(menu);
		dMgr.openDB();
		dMgr.deleteItem("feeds", feed(menu, "category_shuttle").serverId, false);
		dMgr.updateFeed(overview);
		dMgr.cleanUp();
		ShuttleBusActivity bus = open(menu, 3, ShuttleBusActivity.class);
		assertEquals("file:///android_asset/shuttle.html", shadowOf(bus.webVw).getLastLoadedUrl());
		TransportActivity way = open(menu, 4, TransportActivity.class);
		assertEquals("file:///android_asset/transit.html", shadowOf(way.webVw).getLastLoadedUrl());
		// The directions screen loaded only a URL, with no HTML loaded as data.
		assertEquals(null, shadowOf(way.webVw).getLastLoadDataWithBaseURL());
	}

	public static TransitMenu openMenu()
	{
		SplashView home = Host.launch(SplashView.class).get();
		home.findViewById(R.id.transitButton).performClick();
		// The menu is built from the intent that the home screen really started, so it receives
		// the same data as a click would give it.
		return Robolectric.buildActivity(TransitMenu.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	// Takes the next intent the activity started and checks its screen (or action) and data.
	static Intent started(Activity from, String expected)
	{
		Intent sent = shadowOf(from).getNextStartedActivity();
		// An explicit intent is reduced to its class name with everything up to the last dot
		// removed; for example ".activities.TransitRssActivity" becomes "TransitRssActivity". An
		// implicit intent uses its action instead.
		String target = sent.getComponent() == null ? sent.getAction() : sent.getComponent().getShortClassName().replaceAll(".*\\.", "");
		assertEquals(expected, target + " " + sent.getDataString());
		return sent;
	}

	private static <T extends Activity> T open(TransitMenu menu, int row, Class<T> screen)
	{
		shadowOf(menu.getListView()).performItemClick(row);
		// The screen is built from the intent that the row click just queued, which consumes that
		// intent.
		return Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	private static Feed feed(Activity on, String category)
	{
		// A fresh DataManager is opened and cleaned up on each call, so calling this repeatedly
		// inside a wait loop leaves no database open.
		DataManager dMgr = new DataManager(on);
		dMgr.openDB();
		Feed feed = dMgr.getCategoryFeed(category);
		dMgr.cleanUp();
		return feed;
	}
}
