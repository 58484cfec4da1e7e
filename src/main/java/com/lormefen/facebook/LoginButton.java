package com.lormefen.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.lormefen.aaps_2012.R;

/**
 * The Facebook button of the profile screen. A click logs in when there is no valid session and
 * logs out when there is one; the image shows which of the two a click will do. The outcome is
 * reported through SessionEvents.
 */
public class LoginButton extends ImageButton {

	// The app's Facebook application id. None was given with the sources, so this is a
	// placeholder to be replaced by the registered id.
	private static final String APP_ID = "FACEBOOK_APP_ID_PLACEHOLDER";

	private Facebook mFb;
	private String[] mPermissions;
	private Handler mHandler;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before the button is used: it sets the session that a click logs in or
	 * out, and the permissions asked for at login.
	 */
	public void init(Facebook fb, String[] permissions) {
		mFb = fb;
		mPermissions = permissions;
		mHandler = new Handler();
		setImageResource(fb.isSessionValid() ? R.drawable.facebook_logout_button : R.drawable.facebook_login_button);

		SessionListener sessionListener = new SessionListener();
		SessionEvents.addAuthListener(sessionListener);
		SessionEvents.addLogoutListener(sessionListener);
		setOnClickListener(new ButtonOnClickListener());
	}

	private final class ButtonOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (mFb.isSessionValid()) {
				// The logout runs on a background thread.
				new AsyncFacebookRunner(mFb).logout(getContext(), new LogoutRequestListener());
			} else {
				mFb.authorize(getContext(), APP_ID, mPermissions, new LoginDialogListener());
			}
		}
	}

	private final class LoginDialogListener implements DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action canceled");
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response) {
			// Called on the logout thread; the listeners change views, so they run on the main
			// thread.
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	/**
	 * Saves or clears the stored session and switches the image after a login or logout.
	 */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			setImageResource(R.drawable.facebook_logout_button);
			SessionStore.save(mFb, getContext());
		}

		public void onAuthFail(String error) {
			Log.d("AAPS2012", "Facebook login failed: " + error);
		}

		public void onLogoutFinish() {
			SessionStore.clear(getContext());
			setImageResource(R.drawable.facebook_login_button);
		}
	}
}
