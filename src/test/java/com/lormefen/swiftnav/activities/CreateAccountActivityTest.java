/*
 * Drives the account-creation screen the way a user reaches it. screen() opens the Profile tab's
 * choice screen, clicks its create button and builds CreateAccountActivity from the intent that
 * click recorded. fill() types the email and both passwords and presses submit. The tests then
 * check the toast, the stored username and id for event 1, and the dialogs for empty, mismatched,
 * taken, malformed and offline input. createAccount is also used by EditProfileActivityTest, which
 * needs the screen to have finished so the new account is stored.
 */
package com.lormefen.swiftnav.activities;

import static com.lormefen.swiftnav.activities.NetworkMeTabActivityTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.EventDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest
{
	@Test
	public void newAccountIsCreatedAndTheProfileTabThenOpensTheLoginForm()
	{
		// System.nanoTime makes the address differ on each run, so a rerun never asks for an
		// address an earlier run already created.
		String email = "new" + System.nanoTime() + "@test.example";
		CreateAccountActivity create = createAccount(email, "pass1234");
		assertEquals(create.getString(R.string.account_created_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(email, EventDataManager.username(create, 1));
		// Creation stores the email but leaves the user id empty, which is why the Profile tab
		// then sends the user to the login page and not the profile.
		assertEquals("", EventDataManager.userId(create, 1));
		Intent profile = NetworkMeTabActivityTest.openTab("profile");
		assertEquals("content://login/help_login.html", profile.getDataString());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, profile).setup().get();
		// The login form opens with the username field already holding the address just created.
		assertEquals(email, ((EditText) login.findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void accountNeedsFilledMatchingFieldsAndAFreeEmail()
	{
		CreateAccountActivity create = screen();
		// Every fill presses submit, and dialogMessage reads the message of the dialog that press
		// left, so the cases run one after another on the same screen.
		fill(create, "", "pass1234", "pass1234");
		assertEquals(create.getString(R.string.dialog_login_validate_msg), dialogMessage());
		fill(create, "someone@test.example", "pass1234", "pass5678");
		assertEquals(create.getString(R.string.dialog_login_validate_msg), dialogMessage());
		// An address the server already holds is refused with the server's own text, not a string
		// resource.
		fill(create, "emily.carter@lakeview.example", "pass1234", "pass1234");
		assertEquals("Email has already been taken", dialogMessage());
		fill(create, "someone", "pass1234", "pass1234");
		assertEquals("Email is invalid", dialogMessage());
		// With no active network the screen stops before any request and shows the offline
		// message. After all five attempts no username is stored.
		shadowOf(create.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		fill(create, "someone@test.example", "pass1234", "pass1234");
		assertEquals(create.getString(R.string.dialog_offline_msg), dialogMessage());
		assertEquals("", EventDataManager.username(create, 1));
	}

	@Test
	public void aReplyAfterTheScreenIsLeftShowsNoDialog() throws InterruptedException
	{
		// The screen is built here without any intent after Host.prepare, not through the Profile
		// tab as screen() does.
		Host.prepare();
		ActivityController<CreateAccountActivity> create = Robolectric.buildActivity(CreateAccountActivity.class).setup();
		// A taken address with matching passwords passes the local checks, so the submit reaches
		// the server and there is a reply to arrive late.
		LoginActivityTest.type(create.get(), "emily.carter@lakeview.example", "pass1234");
		((EditText) create.get().findViewById(R.id.repeat_password)).setText("pass1234");
		LoginActivityTest.leaveBeforeTheReply(create, R.id.login_button);
	}

	// Creates the account through the screen as the Profile tab's choice screen opens it.
	static CreateAccountActivity createAccount(String email, String password)
	{
		CreateAccountActivity create = screen();
		fill(create, email, password, password);
		// Waits, up to the 20000 limit given to Host.idleUntil, for the screen to finish after the
		// server accepts the account, so callers find the username stored.
		Host.idleUntil(create::isFinishing, 20000);
		return create;
	}

	private static CreateAccountActivity screen()
	{
		// Robolectric only records the intent the create button starts, so it is taken from the
		// choice screen and replayed into a new activity.
		LoginActivity choice = Robolectric.buildActivity(LoginActivity.class,
				NetworkMeTabActivityTest.openTab("profile")).setup().get();
		choice.findViewById(R.id.create_account_button).performClick();
		Intent sent = shadowOf(choice).getNextStartedActivity();
		return Robolectric.buildActivity(CreateAccountActivity.class, sent).setup().get();
	}

	private static void fill(CreateAccountActivity create, String email, String password, String repeat)
	{
		// type fills the email and password fields, whose ids this screen shares with the login
		// form. The repeat field is set separately.
		LoginActivityTest.type(create, email, password);
		((EditText) create.findViewById(R.id.repeat_password)).setText(repeat);
		create.findViewById(R.id.login_button).performClick();
	}
}
