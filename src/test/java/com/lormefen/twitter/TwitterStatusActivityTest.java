/*
 * Checks the tweet compose screen against the local server: posting from the feed's tweet button,
 * the characters-left counter and its colour, and refusal of text longer than 140 characters. A
 * token saved before each test lets the screen post without the sign-in flow. Each sent status is
 * confirmed by querying the server's search for a word unique to the run.
 */
package com.lormefen.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.PlatformDialogs;
import com.lormefen.swiftnav.activities.TwitterActivity;
import com.lormefen.swiftnav.activities.TwitterActivityTest;
import com.lormefen.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformDialogs.class)
public class TwitterStatusActivityTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	// The access token that the stand-in handed out to its account at an earlier sign-in.
	@Before
	public void signedIn()
	{
		// The server accepts a status only with an access token it knows, and load() registers the
		// token field of each account in its Twitter data, so this token must equal one of them.
		HashMap<String, String> token = new HashMap<String, String>();
		token.put("token", "91000001-guesttoken");
		token.put("secret", "guesttokensecret");
		Utils.saveTwitterToken(app, token);
	}

	@Test
	public void tweetButtonOfTheFeedComposesWithTheHashtagAndSendsTheStatus() throws IOException
	{
		TwitterActivity feed = TwitterActivityTest.openFeedFromHome();
		feed.findViewById(R.id.tweet_button).performClick();
		TwitterStatusActivity compose = Robolectric.buildActivity(TwitterStatusActivity.class,
				shadowOf(feed).getNextStartedActivity()).setup().get();
		EditText tweet = compose.findViewById(R.id.tweet);
		// The hashtag and its space take 10 characters, leaving 140 - 10 = 130.
		assertEquals("AAPSComms ", tweet.getText().toString());
		assertEquals("130 characters left", feedback(compose).getText().toString());

		String word = "compose" + System.nanoTime();
		tweet.setText("Hello from the meeting " + word);
		compose.findViewById(R.id.send_button).performClick();
		assertEquals(app.getString(R.string.twitter_msg_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(compose.isFinishing());
		String found = search(word);
		// The found text is the assert message, so a failure prints the server's whole answer.
		assertTrue(found, found.contains("\"from_user\":\"meeting_guest\"")
				&& found.contains("\"text\":\"Hello from the meeting " + word + "\""));
	}

	@Test
	public void counterCountsDownFrom140AndTurnsRedBelowZero()
	{
		TwitterStatusActivity compose = compose();
		EditText tweet = compose.findViewById(R.id.tweet);
		tweet.setText(chars(140));
		assertEquals("0 characters left", feedback(compose).getText().toString());
		// At exactly 140 characters the counter reads 0 and stays grey; one more character gives
		// -1 and the red colour.
		assertEquals(0xFF666666, colour(compose));
		tweet.setText(chars(141));
		assertEquals("-1 characters left", feedback(compose).getText().toString());
		assertEquals(0xFFFF0033, colour(compose));
	}

	@Test
	public void statusOverTheLimitIsNotSent() throws IOException
	{
		TwitterStatusActivity compose = compose();
		EditText tweet = compose.findViewById(R.id.tweet);
		tweet.setText(chars(145));
		compose.findViewById(R.id.send_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.twitter_view), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.twitter_msg_too_long), shadowOf(dialog).getMessage().toString());
		assertFalse(compose.isFinishing());

		// 141 characters are over the limit too; nothing goes to Twitter.
		String word = "long" + System.nanoTime();
		// The word and the x filler come to exactly 141 characters, one over the limit, and the
		// word lets the search show whether anything was posted.
		tweet.setText(word + chars(141 - word.length()));
		compose.findViewById(R.id.send_button).performClick();
		assertEquals(app.getString(R.string.twitter_msg_too_long),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(compose.isFinishing());
		// A posted status would hold the word followed by the filler's x characters, so their
		// absence shows nothing was sent.
		assertFalse(search(word).contains(word + "x"));
	}

	private TwitterStatusActivity compose()
	{
		Host.prepare();
		// The hashtag goes in as the intent's data, so the screen opens without passing through
		// the feed.
		return Robolectric.buildActivity(TwitterStatusActivity.class,
				new Intent(app, TwitterStatusActivity.class).setData(Uri.parse("AAPSComms"))).setup().get();
	}

	private static TextView feedback(TwitterStatusActivity compose)
	{
		return compose.findViewById(R.id.feedback);
	}

	private static int colour(TwitterStatusActivity compose)
	{
		Spanned text = (Spanned) feedback(compose).getText();
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		// Any other number of spans fails the test, so the colour read is never ambiguous.
		assertEquals(1, spans.length);
		return spans[0].getForegroundColor();
	}

	private static String chars(int n)
	{
		return "x".repeat(n);
	}

	// What the Twitter search stand-in finds for a word.
	static String search(String word) throws IOException
	{
		// The word goes into the query unencoded, so it may hold only characters that need no URL
		// encoding, as the letter-and-digit words of these tests do.
		try (InputStream in = new URL("http://search.twitter.com/search.json?q=" + word).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
