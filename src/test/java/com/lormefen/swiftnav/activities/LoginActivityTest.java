/*
 * Covers the Profile tab's login screen. loginForm opens the tab's choice screen, checks its help
 * page, and presses Log In to switch to the form, which the tests then fill with type and submit.
 * The first test walks through a wrong password, a failed reset and a successful login that stores
 * the email, password and id for event 1. The second covers the local field checks, a sent reset
 * and the offline case. leaveBeforeTheReply, shared with CreateAccountActivityTest, checks that a
 * reply arriving after the screen is destroyed adds no dialog.
 */
package com.lormefen.swiftnav.activities;

import static com.lormefen.swiftnav.activities.NetworkMeTabActivityTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	private static final String EMAIL = "emily.carter@lakeview.example";

	@Test
	public void profileTabLogsInAgainstTheServerAndStoresTheAccount()
	{
		LoginActivity login = loginForm();
		type(login, EMAIL, "wrong");
		login.findViewById(R.id.login_button).performClick();
		// A wrong password reaches the server and comes back as the auth-failed dialog.
		assertEquals(login.getString(R.string.dialog_auth_failed_msg), dialogMessage());
		// A failed password reset leaves the next login its own reply.
		String stranger = "nobody" + System.nanoTime() + "@test.example";
		type(login, stranger, "");
		// The reset needs only the email, so the password stays empty. The address changes on each
		// run, so the server never knows it.
		login.findViewById(R.id.send_password_button).performClick();
		assertEquals("No account was found for " + stranger, dialogMessage());
		type(login, EMAIL, "fellow2012");
		login.findViewById(R.id.login_button).performClick();
		// Success shows only as the screen finishing. The toast and the stored values are checked
		// after that.
		Host.idleUntil(login::isFinishing, 20000);
		assertEquals(login.getString(R.string.logged_in_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(EMAIL, EventDataManager.username(login, 1));
		assertEquals("fellow2012", EventDataManager.password(login, 1));
		assertEquals("3", EventDataManager.userId(login, 1));
	}

	@Test
	public void loginFormChecksItsFieldsAndShowsTheServersOtherReplies()
	{
		LoginActivity login = loginForm();
		// The email alone fails the login check, which needs both fields.
		type(login, EMAIL, "");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.dialog_login_validate_msg), dialogMessage());
		type(login, "", "");
		login.findViewById(R.id.send_password_button).performClick();
		// Reset has its own validation message for an empty email.
		assertEquals(login.getString(R.string.dialog_login_validate_email_msg), dialogMessage());
		type(login, EMAIL, "");
		login.findViewById(R.id.send_password_button).performClick();
		// A known email gets the sent dialog.
		assertEquals(login.getString(R.string.dialog_login_sent_msg), dialogMessage());
		// Offline is caught before any request. No login in this test succeeds, so the id stays
		// empty.
		shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		type(login, EMAIL, "fellow2012");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.dialog_offline_msg), dialogMessage());
		assertEquals("", EventDataManager.userId(login, 1));
	}

	@Test
	public void aReplyAfterTheScreenIsLeftShowsNoDialog() throws InterruptedException
	{
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
				NetworkMeTabActivityTest.openTab("profile")).setup();
		// This click only switches the choice screen to the form, as in loginForm. The submit is
		// the click inside leaveBeforeTheReply.
		login.get().findViewById(R.id.login_button).performClick();
		type(login.get(), EMAIL, "wrong");
		leaveBeforeTheReply(login, R.id.login_button);
	}

	// Presses the button and leaves the screen once the reply is back but not yet handled; the
	// reply then shows no dialog.
	static void leaveBeforeTheReply(ActivityController<? extends Activity> screen, int button)
			throws InterruptedException
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Drains pending main-looper work first, so the dialog captured next is the latest one
		// from before the press.
		main.idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		screen.get().findViewById(button).performClick();
		// Polls every 20 ms until the background request posts its reply to the main looper,
		// making it non-idle, or until 20 seconds pass. The assert below fails if nothing arrived.
		for (long end = System.currentTimeMillis() + 20000; main.isIdle() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertFalse(main.isIdle());
		// The activity is destroyed while its reply still waits in the queue.
		screen.pause().stop().destroy();
		main.idle();
		// Running the queued reply must not show a dialog. The latest dialog, compared by
		// identity, is still the one captured before the press.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	// The Profile tab's choice screen, then its Log In button.
	private static LoginActivity loginForm()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				NetworkMeTabActivityTest.openTab("profile")).setup().get();
		WebView help = login.findViewById(R.id.login_webview);
		// The choice screen shows help_choose_login.html. After Log In, the view with the same id
		// shows help_login.html.
		assertEquals("file:///android_asset/help_choose_login.html", shadowOf(help).getLastLoadedUrl());
		login.findViewById(R.id.login_button).performClick();
		help = login.findViewById(R.id.login_webview);
		assertEquals("file:///android_asset/help_login.html", shadowOf(help).getLastLoadedUrl());
		return login;
	}

	static void type(android.app.Activity screen, String user, String password)
	{
		((EditText) screen.findViewById(R.id.username)).setText(user);
		((EditText) screen.findViewById(R.id.password)).setText(password);
	}
}
