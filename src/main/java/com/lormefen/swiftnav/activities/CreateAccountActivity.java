/*
 * Registers a new event account. The button checks connectivity and the form, then a worker thread
 * posts the email, password and confirmation. The reply comes back as a message whose RESPONSE
 * string apiHandler reads on the UI thread and routes to an error dialog or to handleApiResponse.
 * On success the credentials are saved through EventDataManager and the activity finishes.
 * queryCancelled, set in onDestroy, is checked by both the worker thread and the handler so that
 * late work is dropped.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.lormefen.HTTPRequestHelper;
import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.util.Utils;

import java.util.HashMap;

import org.apache.http.client.ResponseHandler;

public class CreateAccountActivity extends Activity implements Constants {

	/**
	 * The dialog ids have distinct values, each mapped to one builder in onCreateDialog.
	 */
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_AUTH_FAILED = 2;
	private static final int DIALOG_VALIDATE = 4;
	private static final int DIALOG_NOT_ONLINE = 7;

	/**
	 * Created on the UI thread in onCreate, so its handleMessage runs there and may touch dialogs
	 * and widgets.
	 */
	private Handler apiHandler;

	private boolean resetPasswordCalled = false;
	private boolean queryCancelled = false;
	private Activity caller = this;

	/** error message from the registration API call */
	private String requestError = null;

	// widgets
	private EditText userTxt = null;
	private EditText passTxt = null;
	private EditText pass2Txt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_view);

		// setup fields
		userTxt = (EditText) findViewById(R.id.username);
		passTxt = (EditText) findViewById(R.id.password);
		pass2Txt = (EditText) findViewById(R.id.repeat_password);

		WebView webVw = (WebView) findViewById(R.id.create_account_webview);
		if (webVw != null) {
			webVw.loadUrl("file:///android_asset/help_create.html");
		}

		findViewById(R.id.login_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Checking connectivity first means no request thread starts while
						// offline; the offline dialog is shown instead.
						if (Utils.isOnline(caller)) {
							checkEventAccount(userTxt.getText().toString(), 
									passTxt.getText().toString(),
									pass2Txt.getText().toString());
						} else {
							caller.showDialog(DIALOG_NOT_ONLINE);
						}
					}
				});

		apiHandler = new Handler() {
			public void handleMessage(Message msg) {
				String response = msg.getData().getString("RESPONSE");
				if (queryCancelled) {
					// a reply that comes after onDestroy is dropped
					return;
				}
				// The prefix "Error - " is 8 characters long, so "Error - timeout" is shown as
				// "timeout".
				if (response.startsWith("Error - ")) {
            		// log the error
            		Log.e("AAPS2012", response);

            		// display to user
            		requestError = response.substring(8);
					// Removing first forces onCreateDialog to rebuild the dialog, so it shows the
					// new requestError instead of the cached text.
					caller.removeDialog(DIALOG_ERROR);
					caller.showDialog(DIALOG_ERROR);
				} else if (response.contains("Access denied")) {
					caller.showDialog(DIALOG_AUTH_FAILED);
				} else {
					handleApiResponse(response);
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// set this to true so a pending request isn't sent after
		// we have been closed
		queryCancelled = true;

		// make sure dialogs are removed
		removeDialog(DIALOG_NOT_ONLINE);
		removeDialog(DIALOG_ERROR);
		removeDialog(DIALOG_AUTH_FAILED);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ERROR:
			dialog = createErrorDialog();
			break;

		case DIALOG_AUTH_FAILED:
			dialog = createAuthFailedDialog();
			break;

		case DIALOG_VALIDATE:
			dialog = createValidateDialog();
			break;

		case DIALOG_NOT_ONLINE:
			dialog = createOfflineDialog();
			break;
		}

		return dialog;
	}

	private void checkEventAccount(final String user, final String pass, final String pass2) {
		// The username and password must be non-empty and the password must equal the repeat; for
		// example "a@b", "x", "y" fails and shows the validation dialog.
		if (user != null && user.length() != 0 && pass != null && pass.length() != 0
				&& pass.equals(pass2)) {
			// close the soft keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(
				    INPUT_METHOD_SERVICE);
			// Hides the keyboard so the reply dialogs are not covered.
			imm.hideSoftInputFromWindow(userTxt.getWindowToken(), 0);

			// send the self-registration request; the response goes to apiHandler
			ResponseHandler<String> responseHandler = HTTPRequestHelper
					.getResponseHandlerInstance(apiHandler);
			Thread apiThread = new Thread() {
				public void run() {
					// Checked again on the worker thread, so if the activity is destroyed between
					// the click and the thread starting, nothing is sent.
					if (!queryCancelled) {
						Log.d("AAPS2012",
								"apiURL = https://registration.example/event/self_registration?view_mode=desktop");
						HTTPRequestHelper request = new HTTPRequestHelper(
								responseHandler);
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("Accept", "text/html");
						
						// create post values
						HashMap<String, String> values = new HashMap<String, String>();
						// The form fields are sent under the user[...] names shown here.
						values.put("user[email]", user);
						values.put("user[password]", pass);
						values.put("user[password_confirmation]", pass2);
						
						request.performPost(
								"https://registration.example/event/self_registration?view_mode=desktop",
								"API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER", headers, values);
					}
				}
			};
			apiThread.start();
		} else {
			showDialog(DIALOG_VALIDATE);
		}
	}

	/**
	 * Any reply that is not the success text, and not caught as an error or access denial in
	 * apiHandler, is shown whole in the error dialog.
	 */
	private void handleApiResponse(String msg) {
		Log.d("AAPS2012", "response: " + msg);

		// check for specific messages
		if (msg.startsWith("Your account was created")) {
			// record the UserID & Password in preferences
			EventDataManager.saveUserAndPassword(caller, userTxt.getText().toString(), 
					passTxt.getText().toString(), "", -1);
			
			// inform user
			Toast.makeText(this, R.string.account_created_msg, Toast.LENGTH_LONG).show();
			// Closes the screen after the toast; the saved credentials stay in preferences.
			finish();
		} else {
			requestError = msg;
			caller.removeDialog(DIALOG_ERROR);
			caller.showDialog(DIALOG_ERROR);
		}
	}

	private Dialog createOfflineDialog() {
		AlertDialog.Builder alertDB = new AlertDialog.Builder(this);
		alertDB.setTitle(getString(R.string.dialog_offline_title));
		alertDB.setMessage(getString(R.string.dialog_offline_msg));
		alertDB.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return alertDB.create();
	}

	private Dialog createValidateDialog() {
		AlertDialog.Builder alertDB = new AlertDialog.Builder(this);
		alertDB.setTitle(getString(R.string.dialog_login_validate_title));
		alertDB.setMessage(getString(R.string.dialog_login_validate_msg));
		alertDB.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return alertDB.create();
	}

	/**
	 * The message is fixed when the dialog is built, which is why callers remove DIALOG_ERROR
	 * before showing it again.
	 */
	private Dialog createErrorDialog() {
		AlertDialog.Builder alertDB = new AlertDialog.Builder(this);

		alertDB.setTitle(getString(R.string.dialog_profile_error_title));
		alertDB.setMessage(requestError);
		alertDB.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return alertDB.create();
	}

	// DIALOG_AUTH_FAILED
	private Dialog createAuthFailedDialog() {
		AlertDialog.Builder alertDB = new AlertDialog.Builder(this);

		alertDB.setTitle(getString(R.string.dialog_auth_failed_title));
		alertDB.setMessage(getString(R.string.dialog_auth_failed_msg));
		alertDB.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return alertDB.create();
	}
}
