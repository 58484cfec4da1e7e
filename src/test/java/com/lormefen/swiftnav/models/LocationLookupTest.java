/*
 * Tests DataManager.getLocationByName on the bundled premium database. A name with the given
 * prefix resolves to its location's floor and x, y coordinates, and a comma-separated list
 * resolves to its first entry. A name with no matching location gives null.
 */
package com.lormefen.swiftnav.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.activities.SplashView;
import com.lormefen.swiftnav.models.data.VenueLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationLookupTest
{
	// The look-ups behind the pins: the sponsor page asks with "booth ", the session page with
	// "Room ", the venue search with no prefix.
	@Test
	public void boothAndRoomLookUps()
	{
		DataManager dm = new DataManager(Host.launch(SplashView.class).get());
		dm.openPremiumDB();
		// A name that already carries the prefix is still found.
		VenueLocation booth = dm.getLocationByName("booth 104", true, "booth ");
		assertEquals("0 200 500", booth.floor + " " + booth.xCoord + " " + booth.yCoord);
		VenueLocation room = dm.getLocationByName("302", true, "Room ");
		assertEquals("3 750 400", room.floor + " " + room.xCoord + " " + room.yCoord);
		// "106, 107" resolves to booth 106, the first in the list.
		assertEquals("booth 106", dm.getLocationByName("106, 107", true, "booth ").title);
		assertNull(dm.getLocationByName("hall B", true, "booth "));
		// Without the "Room " prefix, "302" matches no location.
		assertNull(dm.getLocationByName("302", true, ""));
		dm.cleanUp();
	}
}
