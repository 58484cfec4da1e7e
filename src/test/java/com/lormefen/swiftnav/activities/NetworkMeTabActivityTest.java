/*
 * Robolectric test of the tab host that the home screen's network button starts. One test checks
 * the four tabs' tags, labels and target screens, and how the profile tab's intent changes with
 * the stored login. The static helpers open the tab host the way the home screen does, read the
 * intent a tab keeps, and wait for and read the next alert dialog. Other tests in this package
 * reuse these helpers.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Host;
import com.lormefen.swiftnav.models.EventDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkMeTabActivityTest
{
	@Test
	public void homeButtonOpensFourTabsAndTheProfileTabFollowsWhatIsStored()
	{
		NetworkMeTabActivity tabs = open();
		// The host opens on the twitter tab, not on the first tab it declares.
		assertEquals("twitter", tabs.getTabHost().getCurrentTabTag());
		String[] tags = { "profile", "people", "twitter", "faq" };
		String[] labels = { "Profile", "People", "Twitter", "FAQ" };
		Class<?>[] screens = { LoginActivity.class, PeopleActivity.class, TwitterActivity.class, InfoView.class };
		for (int i = 0; i < tags.length; i++)
		{
			// The shadow's spec lookup by tag reads each tab's indicator view and content intent
			// without switching tabs.
			TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tags[i]);
			assertEquals(labels[i], ((TextView) shadowOf(spec).getIndicatorAsView()).getText().toString());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("content://info/faq.html", openTab("faq").getDataString());
		// With nothing stored, the profile tab points at the page that helps choose a login.
		assertEquals("content://login/help_choose_login.html", openTab("profile").getDataString());
		// A user and password saved with an empty fourth argument turn the profile tab into the
		// login help page. Saved with "3", the tab opens the profile editor instead of a page.
		EventDataManager.saveUserAndPassword(tabs, "someone@test.example", "secret", "", 1);
		assertEquals("content://login/help_login.html", openTab("profile").getDataString());
		EventDataManager.saveUserAndPassword(tabs, "someone@test.example", "secret", "3", 1);
		assertEquals(EditProfileActivity.class.getName(), openTab("profile").getComponent().getClassName());
	}

	// The tab host as the home screen's network button starts it.
	static NetworkMeTabActivity open()
	{
		SplashView home = Host.launch(SplashView.class).get();
		home.findViewById(R.id.networkButton).performClick();
		Intent sent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(NetworkMeTabActivity.class, sent).setup().get();
	}

	// The intent the tab host gives the tab (Robolectric's TabHost keeps it and starts nothing).
	static Intent openTab(String tag)
	{
		// Each call builds a fresh tab host through open(), so the intent follows what is stored
		// at that moment. That is why the test saves first and then calls this again.
		return shadowOf(shadowOf(open().getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	// Waits for the next dialog the screen shows, closes it and gives its message.
	static String dialogMessage()
	{
		// Checking isShowing as well as non-null makes the wait skip a dialog that was already
		// dismissed but is still the latest one recorded.
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissing it here means the next call waits for a newer dialog instead of returning
		// this one again.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}
}
