package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Sponsor;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreloadActivityTest
{
	@Test
	public void theButtonLoadsEveryListAndDetailAndSaysWhenDone()
	{
		SplashView home = Host.launch(SplashView.class).get();
		assertTrue(shadowOf(home).clickMenuItem(R.id.preload_menu));
		PreloadActivity preload = Robolectric.buildActivity(PreloadActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TextView progress = preload.findViewById(R.id.preloadTxt);
		preload.findViewById(R.id.preloadBtn).performClick();
		// The clock moves on with the wait, for the 200 ms skip of each non-premium sponsor.
		Host.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return progress.getText().toString().endsWith("all done");
		}, 90000);

		DataManager dMgr = new DataManager(preload);
		dMgr.openPremiumDB();
		List<Integer> sessions = dMgr.getAllIDs("session", true);
		assertEquals("\nStarting sessions updater\nUpdating session details: " + sessions.size()
				+ "\nFinished session details, getting sponsors\nFinished sponsor details, getting attendees"
				+ "\nFinished attendee details, all done", progress.getText().toString());
		for (int id : sessions)
			assertTrue("session " + id, dMgr.getSession(id).lastUpdateDate > 0);
		int premium = 0;
		for (int id : dMgr.getAllIDs("sponsor", true))
		{
			Sponsor sponsor = dMgr.getSponsor(id);
			assertEquals("sponsor " + id, sponsor.premium, sponsor.lastUpdateDate > 0);
			premium += sponsor.premium ? 1 : 0;
		}
		List<Integer> attendees = dMgr.getAllIDs("attendee", true);
		for (int id : attendees)
			assertTrue("attendee " + id, dMgr.getAttendee(id).lastUpdateDate > 0);
		dMgr.cleanUp();
		assertTrue(sessions.size() > 10 && premium > 0 && attendees.size() > 5);
	}
}
