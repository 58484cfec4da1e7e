/*
 * Checks the Twitter feed screen with the PlatformDialogs shadow installed. The first test reaches
 * the feed through home, then basics, then the "Twitter Feed" row, and checks that the rendered
 * tweets include the hashtag posts and leave out another. Tapping a tweet is simulated as a
 * tweet:<guid> URL through the web view client, which opens an actions dialog with a user page
 * button, an optional web link button and a retweet button. Reload must show the empty text and
 * the title-bar spinner until a new page is loaded. The second test points the search at a host
 * that cannot be reached and expects a failure toast and a hidden spinner.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.PlatformDialogs;
import com.lormefen.twitter.TwitterStatusActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformDialogs.class)
public class TwitterActivityTest
{
	@Test
	public void feedShowsTheHashtagTweetsAndEachTweetOpensItsActions()
	{
		TwitterActivity feed = openFeedFromHome();
		String page = page(feed);
		assertTrue(page.contains("<div class=\"tweet\" guid=\"258912345678901005\"><img class=\"avatar\" "
				+ "src=\"http://a0.twimg.example/profile_images/dchen_normal.png\"/><div class=\"content\">"
				+ "<span class=\"fromUser\">dchen_models</span> <span class=\"text\">Slides of my talk"));
		assertTrue(page.contains("Registration is open in the Grand Lobby"));
		// A tweet without the hashtag must not appear in the page.
		assertFalse(page.contains("Deep dish pizza"));

		Dialog actions = tapTweet(feed, "258912345678901005");
		Button user = actions.findViewById(R.id.user_page_btn);
		// The user button is labelled with the sender's name followed by "'s page".
		assertEquals("dchen_models's page", user.getText().toString());
		user.performClick();
		assertEquals("http://mobile.twitter.com/dchen_models", shadowOf(feed).getNextStartedActivity().getDataString());
		// The tweet is tapped again to get a fresh actions dialog before the web link button is
		// clicked.
		tapTweet(feed, "258912345678901005").findViewById(R.id.web_link_btn).performClick();
		assertEquals("http://www.society.example/slides/biotech-markets",
				shadowOf(feed).getNextStartedActivity().getDataString());
		actions = tapTweet(feed, "258912345678901006");
		// Tweet 258912345678901006 carries no link, so its web link button is GONE.
		assertEquals(View.GONE, actions.findViewById(R.id.web_link_btn).getVisibility());
		actions.findViewById(R.id.retweet_btn).performClick();
		assertFalse(actions.isShowing());
		Intent retweet = shadowOf(feed).getNextStartedActivity();
		assertEquals(TwitterStatusActivity.class.getName(), retweet.getComponent().getClassName());
		// The retweet data string is "RT @", the sender, a space, and the tweet text.
		assertEquals("RT @ecarter_lab Great poster session this afternoon in Room 301 #AAPSComms", retweet.getDataString());

		// Reload shows the waiting text and the title-bar spinner until the page is there again.
		WebView web = feed.findViewById(R.id.info_webview);
		// The last load is kept so that the identity check below can prove a new load happened.
		Object shown = shadowOf(web).getLastLoadDataWithBaseURL();
		feed.findViewById(R.id.reload_button).performClick();
		View spinner = feed.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
		assertEquals(View.VISIBLE, feed.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		Host.idleUntil(() -> spinner.getVisibility() != View.VISIBLE, 30000);
		// A different object means that reload produced a new loadDataWithBaseURL call.
		assertTrue(shown != shadowOf(web).getLastLoadDataWithBaseURL());
		assertTrue(page(feed).contains("guid=\"258912345678901005\""));
		assertEquals(View.GONE, feed.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void aSearchThatCannotReachItsHostSaysSoAndStopsTheSpinner() throws Exception
	{
		ActivityController<TwitterActivity> feed = Robolectric.buildActivity(TwitterActivity.class).create();
		// searchURL is a private static field, so it is set through reflection with a null target.
		Field url = TwitterActivity.class.getDeclaredField("searchURL");
		url.setAccessible(true);
		url.set(null, "http://unreachable.example/search.json?q=AAPSComms");
		// The URL is swapped between create and start().resume(), which is the order this test
		// depends on.
		feed.start().resume();
		String failed = feed.get().getString(R.string.show_detail_failed);
		// This waits until the latest toast shows the show_detail_failed text.
		Host.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 30000);
		View spinner = feed.get().getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
		assertEquals(View.GONE, spinner.getVisibility());
	}

	// From the home screen's options menu to the venue basics and their "Twitter Feed" row.
	public static TwitterActivity openFeedFromHome()
	{
		SplashView home = Host.launch(SplashView.class).get();
		assertTrue(shadowOf(home).clickMenuItem(R.id.basics_menu));
		BasicsMenu basics = Robolectric.buildActivity(BasicsMenu.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		ListView list = basics.getListView();
		// The basics rows arrive in the background, so this waits until the "Twitter Feed" title
		// is listed.
		Host.idleUntil(() -> row(list, "Twitter Feed") >= 0, 30000);
		int position = row(list, "Twitter Feed");
		// No row view exists, so null is passed together with the row's position and id.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		return Robolectric.buildActivity(TwitterActivity.class, shadowOf(basics).getNextStartedActivity())
				.setup().get();
	}

	// The feed page once loaded, waiting for the search to come back.
	public static String page(TwitterActivity feed)
	{
		WebView web = feed.findViewById(R.id.info_webview);
		// This waits until the search has produced a page in the web view.
		Host.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 30000);
		assertEquals("file:///android_asset", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	// A tap on a tweet: the page's script leads to tweet:<guid>.
	private static Dialog tapTweet(TwitterActivity feed, String guid)
	{
		WebView web = feed.findViewById(R.id.info_webview);
		// shouldOverrideUrlLoading returns true when the client handles the tweet URL, and that
		// handling shows the actions dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tweet:" + guid));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static int row(ListView list, String title)
	{
		for (int i = 0; i < list.getCount(); i++)
		{
			Cursor c = (Cursor) list.getItemAtPosition(i);
			// Rows are matched on the cursor's "title" column.
			if (title.equals(c.getString(c.getColumnIndex("title"))))
				return i;
		}
		// Returns -1 when no row has that title, which keeps the wait above polling.
		return -1;
	}
}
