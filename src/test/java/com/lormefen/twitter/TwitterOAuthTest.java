/*
 * Walks the whole Twitter sign-in that starts from the compose screen. With no saved token, the
 * compose screen finishes and opens the sign-in screen, whose login button sends a browser to the
 * authorize page. The test then plays the browser's part: it fetches that page itself and hands
 * the redirect back to the app. After that a token must be saved and the compose screen reopened,
 * and the next tweet must go out without a second sign-in.
 */
package com.lormefen.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.PlatformDialogs;
import com.lormefen.swiftnav.activities.TwitterActivity;
import com.lormefen.swiftnav.activities.TwitterActivityTest;
import com.lormefen.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformDialogs.class)
public class TwitterOAuthTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void signInFromTheComposeScreenKeepsTheTokenAndReturnsToCompose() throws IOException
	{
		TwitterActivity feed = TwitterActivityTest.openFeedFromHome();
		TwitterStatusActivity compose = tweetButton(feed);
		// With no token saved yet, the compose screen closes itself and opens the sign-in screen
		// instead.
		assertTrue(compose.isFinishing());
		Intent signIn = shadowOf(compose).getNextStartedActivity();
		assertEquals(TwitterOAuth.class.getName(), signIn.getComponent().getClassName());

		// Robolectric only records started activities, so each one is built here from its recorded
		// intent.
		ActivityController<TwitterOAuth> oauth = Robolectric.buildActivity(TwitterOAuth.class, signIn).setup();
		oauth.get().findViewById(R.id.ButtonLogin).performClick();
		Intent browser = shadowOf(oauth.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://twitter.com/oauth/authorize?oauth_token="));

		// The browser signs in and is sent back to the callback, which it hands to the app.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects stay off because the Location uses the app's own scheme, which the connection
		// cannot follow, so the 302 is read by hand.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		assertTrue(callback.getDataString().startsWith("swiftmobile://oauth_aaps_2012?oauth_token="));
		ResolveInfo target = app.getPackageManager().resolveActivity(callback, 0);
		assertEquals(TwitterOAuth.class.getName(), target.activityInfo.name);
		// singleTask makes the system deliver the callback to the sign-in screen that is already
		// running, which newIntent on the same controller imitates.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);
		oauth.newIntent(callback);

		assertTrue(oauth.get().isFinishing());
		// The server builds an access token as the account id, a dash and random hex, so the
		// prefix names the signed-in account.
		assertTrue(Utils.getTwitterToken(app).get("token").startsWith("91000001-"));
		Intent back = shadowOf(oauth.get()).getNextStartedActivity();
		assertEquals("saved_token", back.getDataString());
		compose = Robolectric.buildActivity(TwitterStatusActivity.class, back).setup().get();
		assertFalse(compose.isFinishing());
		assertEquals(app.getString(R.string.twitter_msg_auth), ShadowToast.getTextOfLatestToast());

		// The kept token serves the next tweet without signing in again.
		compose = tweetButton(feed);
		assertFalse(compose.isFinishing());
		// The server keeps statuses for its whole life, so a word unique to this run keeps tweets
		// from earlier runs out of the search.
		String word = "signedin" + System.nanoTime();
		((EditText) compose.findViewById(R.id.tweet)).setText(word);
		compose.findViewById(R.id.send_button).performClick();
		assertEquals(app.getString(R.string.twitter_msg_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(TwitterStatusActivityTest.search(word).contains("\"text\":\"" + word + "\""));
	}

	private static TwitterStatusActivity tweetButton(TwitterActivity feed)
	{
		feed.findViewById(R.id.tweet_button).performClick();
		return Robolectric.buildActivity(TwitterStatusActivity.class, shadowOf(feed).getNextStartedActivity())
				.setup().get();
	}
}
