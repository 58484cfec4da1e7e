/*
 * Robolectric tests of the People tab, opened with the intent the tab host gives it. Each test
 * waits until the attendees update has filled the list, then filters it by typed text or by a
 * search intent. It also opens a person's page and leaves through the menu. The helpers are
 * open(), names() and clickRow(); the person-detail and preload tests reuse them.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PeopleActivityTest
{
	@Test
	public void peopleTabListsAttendeesFiltersAndOpensAPerson()
	{
		PeopleActivity people = open().get();
		// The cursor is kept from before the filter so the test can show that filtering swaps it
		// for a new one and closes the old one.
		Cursor all = ((CursorAdapter) people.getListAdapter()).getCursor();
		((EditText) people.findViewById(R.id.search_box)).setText("lopez");
		assertTrue(all.isClosed());
		assertTrue(names(people).contains("Maria Lopez"));
		assertFalse(names(people).contains("Emily Carter"));
		// Maria Lopez is attendee 1, so her row opens the detail URI with id=1.
		assertEquals("content://person/view_detail?id=1", clickRow(people, "Maria Lopez").getDataString());
		// The first menu item (Main) finishes the screen.
		assertTrue(shadowOf(people).clickMenuItem(Menu.FIRST)); // Main
		assertTrue(people.isFinishing());
	}

	@Test
	public void searchAppliesItsQueryAsTheFilterBoxDoes()
	{
		ActivityController<PeopleActivity> people = open();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Okafor");
		// Pausing, delivering the search intent and resuming follows how a running activity
		// receives a new intent. The query ends up in the search box and filters the list just as
		// typing does.
		people.pause().newIntent(search).resume();
		assertEquals("Okafor", ((EditText) people.get().findViewById(R.id.search_box)).getText().toString());
		assertTrue(names(people.get()).contains("James Okafor"));
		assertFalse(names(people.get()).contains("Maria Lopez"));
	}

	// The People tab, once the attendees update has filled its list.
	static ActivityController<PeopleActivity> open()
	{
		ActivityController<PeopleActivity> people = Robolectric.buildActivity(PeopleActivity.class,
				NetworkMeTabActivityTest.openTab("people")).setup();
		// The list is empty until the update arrives, so the test polls for one known attendee,
		// with a limit of 20000.
		Host.idleUntil(() -> names(people.get()).contains("Emily Carter"), 20000);
		return people;
	}

	static List<String> names(PeopleActivity people)
	{
		List<String> names = new ArrayList<String>();
		ListView list = people.getListView();
		// With no adapter yet, this returns an empty list instead of failing, so the wait in
		// open() can poll safely.
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++)
			names.add(((Cursor) list.getItemAtPosition(i)).getString(2));
		return names;
	}

	// Taps the person's row and gives the intent it starts.
	static Intent clickRow(PeopleActivity people, String name)
	{
		ListView list = people.getListView();
		// The name must already be listed, because its index in names() picks the row to click.
		int row = names(people).indexOf(name);
		// A null view is passed because the click listener only needs the position and the id.
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		Intent sent = shadowOf(people).getNextStartedActivity();
		assertEquals(PersonDetailActivity.class.getName(), sent.getComponent().getClassName());
		return sent;
	}
}
