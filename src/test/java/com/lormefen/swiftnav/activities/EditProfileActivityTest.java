/*
 * Checks the profile editor end to end. The first test creates and logs in a fresh account, fills
 * the form with the Facebook button, saves twice, and reads the attendee back both as server JSON
 * and by reopening the screen. The second test stores a login by hand, then checks the name
 * validation, the offline message, the reset button that clears the stored login, and the message
 * shown when the screen opens with no id. open() builds the editor from the Profile tab's intent.
 * save() types the contact info, presses save and expects the saved dialog. attendee() fetches the
 * record over HTTP.
 */
package com.lormefen.swiftnav.activities;

import static com.lormefen.swiftnav.activities.NetworkMeTabActivityTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.EventDataManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest
{
	@Test
	public void profileFillsFromFacebookSavesToTheServerAndReadsBack() throws Exception
	{
		// A new account, so that the shared server's attendees stay as they are.
		String email = "profile" + System.nanoTime() + "@test.example";
		CreateAccountActivityTest.createAccount(email, "pass1234");
		// Nothing is typed here: the click relies on the form that the Profile tab opens after
		// createAccount already holding the new account.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				NetworkMeTabActivityTest.openTab("profile")).setup().get();
		login.findViewById(R.id.login_button).performClick();
		Host.idleUntil(login::isFinishing, 20000);
		EditProfileActivity profile = open();
		// The id stored by the login is the key that attendee() sends to the server.
		String id = EventDataManager.userId(profile, 1);

		profile.findViewById(R.id.facebook_button).performClick();
		// The Facebook details arrive asynchronously, so the wait ends once the facebook field
		// holds any text.
		Host.idleUntil(() -> text(profile, R.id.facebook).length() > 0, 20000);
		assertEquals("Emily Carter", text(profile, R.id.first_name) + " " + text(profile, R.id.last_name));
		assertEquals("Research Fellow", text(profile, R.id.title));
		assertEquals("Lakeview Institute", text(profile, R.id.company));
		assertEquals("http://www.facebook.com/emily.carter.example", text(profile, R.id.facebook));
		((CheckBox) profile.findViewById(R.id.check_hidden)).setChecked(true);
		save(profile, "first " + email);
		JSONObject saved = attendee(id);
		assertEquals("first " + email, saved.getString("contact_info"));
		assertEquals("http://www.facebook.com/emily.carter.example", saved.getString("facebook_profile_url"));
		// The photo URL is not a form field. It reaches the server along with the other details
		// the Facebook button fetched.
		assertEquals("http://graph.facebook.com/100001234567890/picture", saved.getString("facebook_photo"));

		// A second save of the same attendee must overwrite it: the server then reports the new
		// contact text.
		save(profile, "second " + email);
		assertEquals("second " + email, attendee(id).getString("contact_info"));
		// A new activity reads the profile back, so the fields come from storage or the server and
		// not from the first screen's views.
		EditProfileActivity again = open();
		assertEquals("second " + email, text(again, R.id.contact_info));
		assertEquals("http://www.facebook.com/emily.carter.example", text(again, R.id.facebook));
		assertTrue(((CheckBox) again.findViewById(R.id.check_hidden)).isChecked());
	}

	@Test
	public void profileNeedsBothNamesAndResetForgetsTheLogin()
	{
		SplashView home = Host.launch(SplashView.class).get();
		// The login is stored directly, without the server, so the editor opens for it without a
		// network round trip.
		EventDataManager.saveUserAndPassword(home, "someone@test.example", "pass1234", "99999", 1);
		EditProfileActivity profile = open();
		((EditText) profile.findViewById(R.id.first_name)).setText("Ann");
		// Only the first name is filled, so saving stops at the validation dialog.
		profile.findViewById(R.id.save_profile_button).performClick();
		assertEquals(profile.getString(R.string.dialog_profile_validate_msg), dialogMessage());
		((EditText) profile.findViewById(R.id.last_name)).setText("Lee");
		// Both names are filled but there is no network, so the save stops at the offline message.
		shadowOf(profile.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		profile.findViewById(R.id.save_profile_button).performClick();
		assertEquals(profile.getString(R.string.dialog_offline_msg), dialogMessage());
		// Reset finishes the screen and clears both the stored username and the id.
		profile.findViewById(R.id.reset_login_button).performClick();
		assertTrue(profile.isFinishing());
		assertEquals("", EventDataManager.username(profile, 1) + EventDataManager.userId(profile, 1));
		// Opened again with no saved id, the screen says so.
		open();
		assertEquals("Unable to load your profile", dialogMessage());
	}

	private static EditProfileActivity open()
	{
		// Each call builds a new activity, so nothing carries over from an earlier instance except
		// what is stored.
		return Robolectric.buildActivity(EditProfileActivity.class, NetworkMeTabActivityTest.openTab("profile")).setup().get();
	}

	private static void save(EditProfileActivity profile, String contact)
	{
		((EditText) profile.findViewById(R.id.contact_info)).setText(contact);
		profile.findViewById(R.id.save_profile_button).performClick();
		// Every save is expected to succeed. Any other dialog fails the test at this point.
		assertEquals(profile.getString(R.string.dialog_profile_saved_msg), dialogMessage());
	}

	private static String text(EditProfileActivity profile, int field)
	{
		return ((EditText) profile.findViewById(field)).getText().toString();
	}

	// The attendee's details as the server now sends them.
	private static JSONObject attendee(String id) throws Exception
	{
		// The query names the event and the user id taken from the stored login.
		URL url = new URL("http://app.conference.example/attendee_json.php?eventID=10&userID=" + id);
		try (InputStream in = url.openStream())
		{
			// The whole body is read as UTF-8 and parsed as one JSON object. A reply that is not
			// JSON throws and fails the test.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
