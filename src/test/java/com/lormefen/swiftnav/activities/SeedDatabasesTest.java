/*
 * Robolectric tests of how the bundled swiftnav.db and premium.db are seeded. They check that a
 * copy happens when the files are absent and not again later, that the premium copy is judged only
 * by its own file, and what databases created from scratch hold. Host.prepare() runs first in each
 * test, after which, as the first test asserts, neither database file exists.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The first start copies the bundled databases; a later one leaves the copies as they are.
@RunWith(RobolectricTestRunner.class)
public class SeedDatabasesTest
{
	@Test
	public void aFirstStartCopiesBothDatabasesAndALaterStartCopiesNothing()
	{
		Host.prepare();
		// Both files are missing before the splash screen starts, which is what makes the first
		// start copy them.
		assertFalse(Utils.dataBaseExists() || Utils.premDataBaseExists());
		SplashView home = Robolectric.buildActivity(SplashView.class).setup().get();
		assertTrue(Utils.dataBaseExists() && Utils.premDataBaseExists());

		DataManager dm = new DataManager(home);
		assertTrue(dm.openPremiumDB());
		// As the session page looks up its room and the sponsor page its booth.
		VenueLocation room = dm.getLocationByName("201", true, "Room ");
		assertEquals(2, room.floor);
		assertEquals(250, room.xCoord);
		assertEquals(400, room.yCoord);
		// A booth location reports floor 0.
		assertEquals(0, dm.getLocationByName("booth 104", true, "").floor);
		// The premium copy carries the disclosures table, whose first row has the last name Adams.
		assertEquals("Adams", dm.getAscrsFinancialDetail(1).last_name);
		dm.cleanUp();

		for (String file : new String[] { "swiftnav.db", "premium.db" })
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath(file).getPath(), null,
					SQLiteDatabase.OPEN_READWRITE))
			{
				// Room 101's xCoord is set to 999 in both files. A second start that copied them
				// again would bring the seeded value back.
				db.execSQL("UPDATE locations SET xCoord = ? WHERE title = ?", new Object[] { 999, "Room 101" });
			}
		Robolectric.buildActivity(SplashView.class).setup();
		assertTrue(dm.openDB() && dm.openPremiumDB());
		// Both lookups still see 999, which shows the second start copied neither file over the
		// edits.
		assertEquals(999, dm.getLocationByName("Room 101", false, "").xCoord);
		assertEquals(999, dm.getLocationByName("Room 101", true, "").xCoord);
		dm.cleanUp();
	}

	@Test
	public void thePremiumCopyIsJudgedByItsOwnFile()
	{
		Host.prepare();
		// Copying with true brings in the premium file only, and the main database stays absent.
		assertTrue(Utils.copyDatabaseFile(RuntimeEnvironment.getApplication(), true));
		assertFalse(Utils.dataBaseExists());
	}

	@Test
	public void databasesCreatedWithoutTheBundledCopiesListNoDisclosuresAndNoEvent()
	{
		Host.prepare();
		DataManager dm = new DataManager(RuntimeEnvironment.getApplication());
		// With no bundled copies, the manager opens freshly created databases.
		assertTrue(dm.openDB() && dm.openPremiumDB());
		// The new databases hold no current event, so the URL is null.
		assertNull(dm.currentPremiumEventURL());
		dm.cleanUp();
		// The disclosures list has nothing to show and falls back to the empty text.
		AscrsFinanceActivity list = Robolectric.buildActivity(AscrsFinanceActivity.class).setup().get();
		assertEquals(list.getString(R.string.list_empty_favorites),
				((TextView) list.findViewById(android.R.id.empty)).getText().toString());
	}
}
