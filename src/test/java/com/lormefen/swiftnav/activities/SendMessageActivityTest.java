/*
 * Robolectric tests of the message screen, which is opened with a send_msg URI whose type picks
 * the prefilled text. The first test goes from the sponsor page's meeting link, blocked until a
 * login is saved, to a successful send that finishes the screen. The second test covers the
 * literature and plain message texts and three failures: no login, an empty message the server
 * rejects, and no network. The last test delegates to a check shared with the login tests.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.EventDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest
{
	private static EditText text(SendMessageActivity screen)
	{
		return screen.findViewById(R.id.message);
	}

	private static String dialog()
	{
		// Reads the latest alert dialog's message, which may belong to a dialog that was already
		// dismissed.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static SendMessageActivity screen(String type, int id)
	{
		// Each screen starts from the state Host.prepare() sets up.
		Host.prepare();
		Intent i = new Intent().setData(Uri.parse("content://message/send_msg?type=" + type + "&id=" + id));
		return Robolectric.buildActivity(SendMessageActivity.class, i).setup().get();
	}

	@Test
	public void meetingRequestFromTheSponsorPageIsSent()
	{
		SponsorActivity page = VenueTrip.messagingSponsorPage();
		VenueTrip.click(page, "swift://req_meeting?id=alpha-laboratories");
		// Without a saved login, the meeting link only shows a failure toast.
		assertEquals(page.getString(R.string.request_failed_msg), ShadowToast.getTextOfLatestToast());
		EventDataManager.saveUserAndPassword(page, "emily.carter@lakeview.example", "fellow2012", "3", -1);
		VenueTrip.click(page, "swift://req_meeting?id=alpha-laboratories");
		SendMessageActivity screen = VenueTrip.next(page, SendMessageActivity.class);
		// The sponsor page turns the alpha-laboratories slug into id 1337 in the message URI.
		assertEquals("content://message/send_msg?type=req_meeting&id=1337", screen.getIntent().getDataString());
		assertEquals("I would like to request a meeting while I am at ASCRS*ASOA 2011 ", text(screen).getText().toString());
		// Adding System.nanoTime() makes each run's message text unique.
		text(screen).append("on Monday " + System.nanoTime());
		screen.findViewById(R.id.send_button).performClick();
		// The screen finishes once the send succeeds; the wait has a limit of 10000.
		Host.idleUntil(screen::isFinishing, 10000);
	}

	@Test
	public void typesAndErrorReplies()
	{
		SendMessageActivity screen = screen("req_literature", 1337);
		assertEquals("Please send literature on the following topics ", text(screen).getText().toString());
		// A plain message starts with an empty text box.
		assertEquals("", text(screen("req_message", 1337)).getText().toString());

		// Not logged in: nothing is sent.
		screen.findViewById(R.id.send_button).performClick();
		// No login is saved yet, so the error dialog shows without anything being sent.
		assertEquals(screen.getString(R.string.dialog_msg_error), dialog());
		// Dismissing it makes the wait below stop only when a new dialog is showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The server's "error: ..." reply: here an empty message.
		EventDataManager.saveUserAndPassword(screen, "emily.carter@lakeview.example", "fellow2012", "3", -1);
		text(screen).setText("");
		screen.findViewById(R.id.send_button).performClick();
		// The server's reply comes back asynchronously, so the test waits for its dialog to show.
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		assertEquals(screen.getString(R.string.dialog_msg_error), dialog());
		// A failed send leaves the screen open so the user can try again.
		assertFalse(screen.isFinishing());

		// Offline.
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen see itself as offline, and the offline dialog
		// appears right away, with no wait.
		shadowOf(cm).setActiveNetworkInfo(null);
		screen.findViewById(R.id.send_button).performClick();
		assertEquals(screen.getString(R.string.dialog_offline_msg), dialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void anErrorReplyAfterTheScreenIsLeftShowsNoDialog() throws InterruptedException
	{
		Host.prepare();
		ActivityController<SendMessageActivity> screen = Robolectric.buildActivity(SendMessageActivity.class,
				new Intent().setData(Uri.parse("content://message/send_msg?type=req_message&id=1337"))).setup();
		EventDataManager.saveUserAndPassword(screen.get(), "emily.carter@lakeview.example", "fellow2012", "3", -1);
		// The check that a reply arriving after the screen is left shows no dialog lives in
		// LoginActivityTest.leaveBeforeTheReply; here it is run against the send button.
		LoginActivityTest.leaveBeforeTheReply(screen, R.id.send_button);
	}
}
