/*
 * Checks the rotating banner through Robolectric: each banner made after the index has been moved
 * to a known value should draw the next ad image, and a tap on it should open only that ad's
 * target. The asserts expect every call to DataManager.getSwiftAdIdx() to advance the shared
 * index, so the calls made before a banner appears decide which ad it shows. Colours are compared
 * at one pixel of the drawn banner and the same pixel of the decoded drawable.
 */
package com.lormefen.swiftnav.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.activities.FavoriteActivity;
import com.lormefen.swiftnav.activities.SplashView;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.activities.TransitMenu;
import com.lormefen.swiftnav.activities.VenueTrip;
import com.lormefen.swiftnav.models.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdImageViewTest
{
	// The colour the banner draws.
	private static int shown(Activity screen)
	{
		View banner = screen.findViewById(R.id.banner_ad);
		// The banner must already have a size, since Bitmap.createBitmap throws on a width or
		// height of zero.
		Bitmap b = Bitmap.createBitmap(banner.getWidth(), banner.getHeight(), Bitmap.Config.ARGB_8888);
		banner.draw(new Canvas(b));
		return b.getPixel(5, 5);
	}

	// The one screen a tap on the banner (down, then up) opens.
	private static Intent tap(Activity screen)
	{
		View banner = screen.findViewById(R.id.banner_ad);
		int[] at = new int[2];
		banner.getLocationInWindow(at);
		View root = screen.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// The touch goes to the decor view at window coordinates, so it passes down the view tree
		// to the banner as a finger's touch would.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertNull(shadowOf(screen).getNextStartedActivity());
		return opened;
	}

	private static int colour(Activity screen, int drawable)
	{
		return BitmapFactory.decodeResource(screen.getResources(), drawable).getPixel(5, 5);
	}

	@Test
	public void bannersCycleAndOpenTheirTargets()
	{
		SplashView home = Host.launch(SplashView.class).get();
		// The body is empty because each test of the condition calls getSwiftAdIdx(). Stopping
		// once a call returns 2 leaves 3, 4 and 5 for the next three banners, and 36 tries reach
		// any index from 0 to 35.
		for (int i = 0; i < 36 && DataManager.getSwiftAdIdx() != 2; i++)
			;
		home.findViewById(R.id.favButton).performClick();
		FavoriteActivity favourites = VenueTrip.next(home, FavoriteActivity.class);
		assertEquals(colour(home, R.drawable.ad3), shown(favourites));
		Intent sponsor = tap(favourites);
		assertEquals(SponsorActivity.class.getName(), sponsor.getComponent().getClassName());
		assertEquals("content://venue/view_detail?id=1126", sponsor.getDataString());

		home.findViewById(R.id.transitButton).performClick();
		TransitMenu transit = VenueTrip.next(home, TransitMenu.class);
		assertEquals(colour(home, R.drawable.ad4), shown(transit));
		Intent browser = tap(transit);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://materials.beta.example/en/Pages/default.aspx", browser.getDataString());

		// A banner made in code draws the next ad too.
		AdImageView made = new AdImageView(transit);
		// Without a layout the view has no size to draw into; 20 by 20 holds the sampled point (5,
		// 5).
		made.layout(0, 0, 20, 20);
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		made.draw(new Canvas(b));
		assertEquals(colour(home, R.drawable.ad5), b.getPixel(5, 5));
	}

	@Test
	public void adIndexRunsOneTo35ThenZero()
	{
		for (int i = 0; i < 36 && DataManager.getSwiftAdIdx() != 34; i++)
			;
		assertEquals(35, DataManager.getSwiftAdIdx());
		assertEquals(0, DataManager.getSwiftAdIdx());
		assertEquals(1, DataManager.getSwiftAdIdx());
	}
}
