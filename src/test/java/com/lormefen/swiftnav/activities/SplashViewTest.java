/*
 * Checks the home screen under Robolectric in two tests. The first test confirms that each of six
 * buttons is visible and starts its paired screen, then confirms that three options-menu items
 * start their pages. The second test confirms that the menu pod stays hidden at launch and appears
 * once the main looper has advanced 4000 ms. Each click is followed by exactly one call to next,
 * so every assertion reads the intent from its own click.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest
{
	@Test
	public void eachButtonAndMenuItemStartsItsScreen()
	{
		SplashView home = Host.launch(SplashView.class).get();
		// buttons and screens are parallel arrays: buttons[i] must start screens[i], so reordering
		// one array without the other breaks the pairing.
		int[] buttons = { R.id.venueButton, R.id.nearbyButton, R.id.eventsButton,
				R.id.transitButton, R.id.favButton, R.id.networkButton };
		Class<?>[] screens = { VenueMap.class, NearbyActivity.class, SessionsMenuActivity.class,
				TransitMenu.class, FavoriteActivity.class, NetworkMeTabActivity.class };
		for (int i = 0; i < buttons.length; i++)
		{
			View button = home.findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			// getNextStartedActivity removes the intent from the shadow's queue, so the next
			// iteration sees only the intent from its own click.
			assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
		}
		int[] items = { R.id.basics_menu, R.id.help_menu, R.id.preload_menu };
		Class<?>[] pages = { BasicsMenu.class, InfoView.class, PreloadActivity.class };
		for (int i = 0; i < items.length; i++)
		{
			// clickMenuItem returns true only when the activity handled the item.
			assertTrue(shadowOf(home).clickMenuItem(items[i]));
			Intent sent = next(home);
			assertEquals(pages[i].getName(), sent.getComponent().getClassName());
			// The help item is the only one that carries data, the content URI of the help page.
			if (items[i] == R.id.help_menu)
				assertEquals("content://info/help_home.html", sent.getDataString());
		}
	}

	@Test
	public void menuPodShowsAfterTheSplashDelay()
	{
		SplashView home = Host.launch(SplashView.class).get();
		View pod = home.findViewById(R.id.menu_pod);
		// Not VISIBLE accepts both INVISIBLE and GONE.
		assertTrue(pod.getVisibility() != View.VISIBLE);
		// This advances the paused main looper clock by 4000 ms and runs every task that falls due
		// within that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(View.VISIBLE, pod.getVisibility());
	}

	private static Intent next(SplashView home)
	{
		return shadowOf(home).getNextStartedActivity();
	}
}
