package com.lormefen.swiftnav;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormefen.swiftnav.activities.SplashView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start command (README): launches SplashView as the launcher does, waits out the splash delay
// and prints what the home screen shows. The default test run leaves it out.
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		SplashView home = Host.launch(SplashView.class).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		System.out.println("== " + home.getTitle());
		print(home.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		CharSequence label = v.getContentDescription();
		if (!name.isEmpty() || !text.isEmpty() || label != null)
			System.out.println(indent + v.getClass().getSimpleName() + " " + name
					+ (text.isEmpty() ? "" : " \"" + text + "\"") + (label == null ? "" : " [" + label + "]"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
