package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoViewTest
{
	@Test
	public void helpPagesShowTheirPackagedFiles() throws Exception
	{
		SplashView home = Host.launch(SplashView.class).get();
		assertTrue(shadowOf(home).clickMenuItem(R.id.help_menu));
		assertShows(shadowOf(home).getNextStartedActivity(), "help_home.html");

		home.findViewById(R.id.eventsButton).performClick();
		Activity sessions = Robolectric.buildActivity(SessionsMenuActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf(sessions).clickMenuItem(R.id.session_help_menu));
		assertShows(shadowOf(sessions).getNextStartedActivity(), "help_sessions.html");

		// The FAQ tab of NetworkMeTabActivity holds this intent.
		assertShows(new Intent(home, InfoView.class).setData(Uri.parse("content://info/faq.html")), "faq.html");
	}

	private static void assertShows(Intent intent, String page) throws Exception
	{
		InfoView info = Robolectric.buildActivity(InfoView.class, intent).setup().get();
		WebView web = info.findViewById(R.id.info_webview);
		assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
		try (InputStream in = info.getAssets().open(page))
		{
			// Reading the file proves the asset is packaged, which the URL check alone does not.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body"));
		}
	}
}
