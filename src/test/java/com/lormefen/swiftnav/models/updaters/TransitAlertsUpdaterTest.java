/*
 * Tests how the RSS alerts updater stores feed items. The test opens the airport departures list
 * through the transit menu and waits for its first three rows. It then posts an RSS string to the
 * updater's handler as if it were the HTTP answer and checks the rows that replace the first ones.
 * Each row is read from the list's cursor as columns 1 to 3, which the assertions show to be
 * title, description and link, joined with "|".
 */
package com.lormefen.swiftnav.models.updaters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.widget.ListView;

import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.activities.TransitMenu;
import com.lormefen.swiftnav.activities.TransitRssActivity;
import com.lormefen.swiftnav.activities.TransitMenuTest;
import com.lormefen.swiftnav.models.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransitAlertsUpdaterTest
{
	@Test
	public void anItemIsStoredWithItsTitleLinkOrGuidAndDescription()
	{
		TransitMenu menu = TransitMenuTest.openMenu();
		shadowOf(menu.getListView()).performItemClick(0);
		Intent feed = shadowOf(menu).getNextStartedActivity();
		TransitRssActivity departures = Robolectric.buildActivity(TransitRssActivity.class, feed).setup().get();
		ListView list = departures.getListView();
		// The first fetch's three rows must be in place before the hand-made answer is sent.
		Host.idleUntil(() -> list.getCount() == 3, 10000);

		// The airport feed as a server might send it, handed to the updater as its HTTP answer.
		TransitAlertsUpdater updater = DataManager.getAlertsUpdater(departures, "airport");
		// The message targets the updater's handler; its data carries the body under the
		// "RESPONSE" key.
		Message answer = Message.obtain(updater.handler, 0);
		answer.getData().putString("RESPONSE", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
				+ "<title>ORD status</title><link>http://air.example/</link><description>All of ORD</description>"
				+ "<item><title>Gate B closed</title><link>http://air.example/b</link><description>Use gate C.</description></item>"
				+ "<item><title>No description</title><link>http://air.example/none</link></item>"
				+ "<item><title>Alpha by guid</title><description>Only a guid.</description><guid>http://air.example/guid</guid></item>"
				+ "<item><title>Terminal 5 Okapi &amp; Ibis lounges closed</title><link>http://air.example/t5?a=1&amp;b=2</link>"
				+ "<description>Use the &lt;B&gt; lounges.</description></item>"
				+ "</channel></rss>");
		answer.sendToTarget();
		// Four items give three rows: the item without a description is absent. The wait on
		// "Alpha" tells the new rows apart from the first load's.
		Host.idleUntil(() -> list.getCount() == 3 && row(list, 0).startsWith("Alpha"), 10000);
		// With no link, the guid is stored as the link.
		assertEquals("Alpha by guid|Only a guid.|http://air.example/guid", row(list, 0));
		assertEquals("Gate B closed|Use gate C.|http://air.example/b", row(list, 1));
		// Text around an entity comes in pieces, which are joined.
		assertEquals("Terminal 5 Okapi & Ibis lounges closed|Use the <B> lounges.|http://air.example/t5?a=1&b=2", row(list, 2));
	}

	private static String row(ListView list, int position)
	{
		// Each list item is a Cursor positioned on that row.
		Cursor c = (Cursor) list.getItemAtPosition(position);
		return c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3);
	}
}
