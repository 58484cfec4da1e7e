package com.lormefen.swiftnav;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

// The host's part for managed dialogs (showDialog, onCreateDialog, onPrepareDialog): the platform
// creates the dialog (its content is installed) before onPrepareDialog and prepares it again on
// each show. Robolectric's ShadowActivity calls onPrepareDialog before the dialog is created, and
// once only, so this shadow lets the platform's own Activity code run. Use with
// @Config(shadows = PlatformDialogs.class).
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(ActivityCode.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id)
	{
		reflector(ActivityCode.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id)
	{
		reflector(ActivityCode.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityCode
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
