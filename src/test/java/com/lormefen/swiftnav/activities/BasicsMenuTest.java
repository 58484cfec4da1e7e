/*
 * Opens BasicsMenu through the home screen's menu and checks the titles and headers of its rows
 * and what a click on each kind of row starts. The second test stores extra Basic rows in the
 * database and opens a fresh menu to check where they are placed and which rows get the special
 * handling.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Basic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasicsMenuTest
{
	@Test
	public void venuePagesUnderTheirHeadersOpenTheirPages()
	{
		SplashView home = Host.launch(SplashView.class).get();
		assertTrue(shadowOf(home).clickMenuItem(R.id.basics_menu));
		Intent basicsIntent = shadowOf(home).getNextStartedActivity();
		BasicsMenu basics = Robolectric.buildActivity(BasicsMenu.class, basicsIntent).setup().get();
		// The list fills in the background, so the main looper runs until the 8 rows are there,
		// for at most ten seconds.
		Host.idleUntil(() -> basics.getListView().getCount() == 8, 10000);
		// Each header shows in brackets; "[]" means a header is visible with empty text.
		assertEquals("Badges and Tickets [For Attendees]|Registration Hours|Exhibit Hall Hours [For Exhibitors]|Exhibitor Services"
				+ "|Wireless Internet []|First Aid []|Submit feedback for this app [Messages]|Twitter Feed", rows(basics));

		// Row 1 opens a detail page whose content URI carries the row's id; the built page loads
		// that Basic's HTML.
		BasicsDetailActivity page = Robolectric.buildActivity(BasicsDetailActivity.class, click(basics, 1, "BasicsDetailActivity content://basics/view_detail?id=1")).setup().get();
		assertTrue(shadowOf(page.webVw).getLastLoadDataWithBaseURL().data.contains("<p>Registration is open in the Grand Lobby"));
		assertEquals("Registration Hours", shadowOf(page.getWindow()).getTitle().toString());
		// The feedback row opens a browser VIEW intent instead of a detail page.
		click(basics, 6, "android.intent.action.VIEW http://www.society.example/annualmeeting/app-feedback");
		click(basics, 7, "TwitterActivity null");
		// Menu.FIRST + 1 is the options item that closes the menu.
		assertTrue(shadowOf(basics).clickMenuItem(Menu.FIRST + 1));
		assertTrue(basics.isFinishing());
	}

	@Test
	public void headersByCategoryAndTheSpecialRowsOnlyAmongMessages()
	{
		SplashView home = Host.launch(SplashView.class).get();
		shadowOf(home).clickMenuItem(R.id.basics_menu);
		Intent basicsIntent = shadowOf(home).getNextStartedActivity();
		BasicsMenu first = Robolectric.buildActivity(BasicsMenu.class, basicsIntent).setup().get();
		Host.idleUntil(() -> first.getListView().getCount() == 8, 10000);
		// The inserts come after the first menu has loaded; the second menu is checked without
		// waiting, so its rows are read from the database.
		DataManager dMgr = new DataManager(home);
		dMgr.openDB();
		dMgr.insertBasic(new Basic(901, "TWITTER FEED", "category_messages", "<p>x</p>"));
		dMgr.insertBasic(new Basic(902, "Twitter Feed", "category_attendees", "<p>Follow us.</p>"));
		dMgr.insertBasic(new Basic(903, "Lost and Found", "category_zzz", ""));
		dMgr.cleanUp();
		BasicsMenu basics = Robolectric.buildActivity(BasicsMenu.class, basicsIntent).setup().get();
		// Expected order: 902 joins the attendees rows, 901 the messages rows, and 903 with its
		// unknown category comes last under a "Messages" header.
		assertEquals("Badges and Tickets [For Attendees]|Registration Hours|Twitter Feed|Exhibit Hall Hours [For Exhibitors]"
				+ "|Exhibitor Services|Wireless Internet []|First Aid []|Submit feedback for this app [Messages]|TWITTER FEED"
				+ "|Twitter Feed|Lost and Found [Messages]", rows(basics));
		// "Twitter Feed" outside the messages category is an ordinary page, shown by id 902.
		click(basics, 2, "BasicsDetailActivity content://basics/view_detail?id=902");
		// "TWITTER FEED" among messages opens TwitterActivity, so the title is matched regardless
		// of case.
		click(basics, 8, "TwitterActivity null");
		BasicsDetailActivity empty = Robolectric.buildActivity(BasicsDetailActivity.class, click(basics, 10, "BasicsDetailActivity content://basics/view_detail?id=903")).setup().get();
		// With empty content, the page shows the html_load_item_empty text through loadData
		// instead.
		assertTrue(shadowOf(empty.webVw).getLastLoadData().data.contains(empty.getString(R.string.html_load_item_empty)));
	}

	// Each row's title, with its header in brackets where one shows.
	private static String rows(BasicsMenu basics)
	{
		ListView list = basics.getListView();
		// Makes every adapter row a child view, so the loop below sees all rows.
		shadowOf(list).populateItems();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView header = list.getChildAt(i).findViewById(R.id.category_header);
			b.append(i == 0 ? "" : "|").append(((TextView) list.getChildAt(i).findViewById(R.id.basics_row_title)).getText())
					.append(header.getVisibility() == View.VISIBLE ? " [" + header.getText() + "]" : "");
		}
		return b.toString();
	}

	private static Intent click(BasicsMenu basics, int row, String opened)
	{
		shadowOf(basics.getListView()).performItemClick(row);
		// The opened text names the expected target class or action followed by its data URI, or
		// null when it has none.
		return TransitMenuTest.started(basics, opened);
	}
}
