/*
 * Lets a signed-in attendee view and edit their profile, optionally pre-filled from Facebook, then
 * saves it to the local premium database and posts it to the event server. onResume fills the form
 * from the stored Attendee for the user id parsed in onCreate. The save button copies the form
 * into a new Attendee, writes it locally, and starts a background thread whose HTTP reply reaches
 * apiHandler, which shows an error, auth-failed or saved dialog. A Facebook login starts a "me"
 * request whose fields are written into the form on the UI thread, and the photo URL is kept for
 * the next save.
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
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.lormefen.HTTPRequestHelper;
import com.lormefen.aaps_2012.R;
import com.lormefen.facebook.BaseRequestListener;
import com.lormefen.facebook.LoginButton;
import com.lormefen.facebook.SessionEvents;
import com.lormefen.facebook.SessionStore;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.util.Utils;

import java.util.HashMap;

import org.apache.http.client.ResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends Activity implements Constants {
	/**
	 * Created on the main thread in onCreate, so handleMessage runs on the UI thread; the HTTP
	 * response handler delivers each reply under the "RESPONSE" key.
	 */
	protected Handler apiHandler;
	/**
	 * Set in onDestroy and checked by both apiHandler and the save thread, so work that arrives
	 * after the screen is gone is skipped.
	 */
	public boolean queryCancelled = false;
	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to its builder method.
	 */
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_AUTH_FAILED = 2;
	private static final int DIALOG_SAVED = 3;
	private static final int DIALOG_VALIDATE = 4;
	private static final int DIALOG_NOT_ONLINE = 5;
	/**
	 * Alias of this for use inside the anonymous listeners and handler.
	 */
	private Activity caller = this;
	/**
	 * Text for the error dialog; it must be set before showDialog(DIALOG_ERROR) because
	 * onPrepareDialog copies it in on every show.
	 */
	private String requestError = null;
	/**
	 * -1 means no usable id: onResume loads only ids above 0 and saveProfile refuses ids below 0,
	 * so a parsed 0 shows the load error but can still be saved.
	 */
	private int userId = -1;
    /**
     * Kept as fields because the Facebook result writes into them; the other inputs are looked up
     * by id each time.
     */
    EditText first; EditText last; EditText facebook; EditText user_title; EditText employer;
    /**
     * Set only by the Facebook result; stored and posted only when non-null.
     */
    private String facebookPhotoUrl = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_view);

        try {
        	// A non-numeric stored id, including null, throws NumberFormatException and falls back
        	// to -1.
        	userId = Integer.parseInt(EventDataManager.userId(this, 1));
        } catch (NumberFormatException e) {
        	userId = -1;
        }

        apiHandler = new Handler() {
            public void handleMessage(Message msg) {
            	String response = msg.getData().getString("RESPONSE");
            	// A reply that comes after onDestroy is dropped.
            	if (queryCancelled) {
            		return;
            	}
            	// "Error - " is 8 characters, so substring(8) keeps only the message, e.g. "Error
            	// - timeout" becomes "timeout".
            	if (response.startsWith("Error - ")) {
            		Log.e("AAPS2012", response);
            		requestError = response.substring(8);
            		caller.showDialog(DIALOG_ERROR);
            	} else if (response.contains("Access denied")) {
            		// Matches "Access denied" anywhere in the body, not just at the start.
            		caller.showDialog(DIALOG_AUTH_FAILED);
            	} else {
            		// Any other body counts as success.
            		handleApiResponse(response);
            	}
            }
        };
        
        first = (EditText)findViewById(R.id.first_name);
        last = (EditText)findViewById(R.id.last_name);
        facebook = (EditText)findViewById(R.id.facebook);
        user_title = (EditText)findViewById(R.id.title);
        employer = (EditText)findViewById(R.id.company);
        
        // Connectivity is checked first because saveProfile writes locally before posting; when
        // offline, nothing at all is saved, not even to the local database.
        View.OnClickListener saveListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isOnline(caller))
					saveProfile();
				else {
	            	caller.showDialog(DIALOG_NOT_ONLINE);
	            } 
			}        	
        };
        
        View.OnClickListener resetListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forgets the stored credentials and closes this screen.
				deleteSavedID();
			}        	
        };
        findViewById(R.id.save_profile_button).setOnClickListener(saveListener);
        findViewById(R.id.reset_login_button).setOnClickListener(resetListener);

    	// The session is restored before the auth listener is added and the button is initialised,
    	// so the button starts in the right logged-in state.
    	mLoginButton = (LoginButton) findViewById(R.id.facebook_button);
    	mFacebook = new Facebook();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        SessionStore.restore(mFacebook, this);
        // onAuthSucceed on this listener starts the Facebook profile request.
        SessionEvents.addAuthListener(new FacebookAuthListener());
        mLoginButton.init(mFacebook, PERMISSIONS);
        
        Utils.trackPageViews("/NetworkMe/EditProfile");
    }
    
    @Override
	public void onResume() {
    	super.onResume();

    	// Runs on every resume, so any field with a stored value is reset to that value, replacing
    	// unsaved edits.
    	if (userId > 0) {
	        DataManager dMgr = new DataManager(this);
	    	if (dMgr.openPremiumDB()) {
		    	Attendee user = dMgr.getAttendee(userId);
		    	if (user != null) {
		    		EditText firstView = (EditText)findViewById(R.id.first_name);
		    		// A null stored value leaves the widget as it was rather than clearing it.
		    		if (user.first_name != null)
		    			firstView.setText(user.first_name);
		    		EditText lastView = (EditText)findViewById(R.id.last_name);
		    		if (user.last_name != null)
		    			lastView.setText(user.last_name);
		    		EditText companyView = (EditText)findViewById(R.id.company);
		    		if (user.company != null)
		    			companyView.setText(user.company);
		    		EditText titleView = (EditText)findViewById(R.id.title);
		    		if (user.title != null)
		    			titleView.setText(user.title);
		    		EditText coWebsiteView = (EditText)findViewById(R.id.co_website);
		    		if (user.co_url != null)
		    			coWebsiteView.setText(user.co_url);
		    		EditText userWebsiteView = (EditText)findViewById(R.id.user_website);
		    		if (user.web_url != null)
		    			userWebsiteView.setText(user.web_url);
		    		EditText linkedinView = (EditText)findViewById(R.id.linkedin);
		    		if (user.linkedin_page != null)
		    			linkedinView.setText(user.linkedin_page);
		    		EditText facebookView = (EditText)findViewById(R.id.facebook);
		    		if (user.facebook_page != null)
		    			facebookView.setText(user.facebook_page);
		    		EditText twitterView = (EditText)findViewById(R.id.twitter);
		    		if (user.twitter_name != null)
		    			twitterView.setText(user.twitter_name);
		    		EditText contactView = (EditText)findViewById(R.id.contact_info);
		    		if (user.contact_info != null)
		    			contactView.setText(user.contact_info);
		    		EditText blurbView = (EditText)findViewById(R.id.blurb);
		    		if (user.details != null)
		    			blurbView.setText(user.details);
		    		CheckBox hiddenView = (CheckBox)findViewById(R.id.check_hidden);
		    		hiddenView.setChecked(user.hidden);
		    		CheckBox msgView = (CheckBox)findViewById(R.id.check_messages);
		    		msgView.setChecked(user.messages);
		    	} else {
		    		// Only records the message; no dialog is shown here, so the empty form stays
		    		// usable.
		    		requestError = "Unable to load saved profile, but you can update it here";
		    	}
		    	// Called only after a successful open; the failure branch below never calls it.
		    	dMgr.cleanUp();
	    	} else {
	    		requestError = "Unable to load your profile";
	    		caller.showDialog(DIALOG_ERROR);
	    		Log.e("AAPS2012", "cant open premium database");
	    	}
    	} else {
    		requestError = "Unable to load your profile";
    		caller.showDialog(DIALOG_ERROR);
    		Log.e("AAPS2012", "no saved user id ");
    	}
    }
        
    @Override
	protected void onDestroy() { 
    	super.onDestroy();
    	// Late HTTP replies, and a save thread that has not started its work yet, check this flag
    	// and stop.
    	queryCancelled = true;
    	removeDialog(DIALOG_ERROR);
    	removeDialog(DIALOG_AUTH_FAILED);
    	removeDialog(DIALOG_SAVED);
    	removeDialog(DIALOG_NOT_ONLINE);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	Log.d("AAPS2012", "onCreateDialog");

    	// Unknown ids return null.
    	switch(id) {
    	case DIALOG_ERROR:
    		dialog = createErrorDialog();
    		break;
    	case DIALOG_AUTH_FAILED:
    		dialog = createAuthFailedDialog();
    		break;
    	case DIALOG_SAVED:
    		dialog = createSavedDialog();
    		break;
    	case DIALOG_VALIDATE:
    		dialog = createValidateDialog();
    		break;
    	case DIALOG_NOT_ONLINE:
    		dialog = createOfflineDialog();
    		break;
    	default:
    		dialog = null;
    		break;
    	}
    	return dialog;
    }
    
    /**
     * The message is set from requestError when the dialog is first built; onPrepareDialog keeps
     * it current when the cached dialog is reused.
     */
    private Dialog createErrorDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Error");
    	builder.setMessage(requestError);
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int id) { 
    			dialog.cancel(); 
    		} 
    	});
    	return builder.create();
    }
    
    /**
     * The auth-failed, saved, validate and offline dialogs use fixed string resources, so
     * onPrepareDialog leaves them alone.
     */
    private Dialog createAuthFailedDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.dialog_auth_failed_title));
    	builder.setMessage(getString(R.string.dialog_auth_failed_msg));
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int id) { 
    			dialog.cancel(); 
    		} 
    	});
    	return builder.create();
    }

    private Dialog createSavedDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.dialog_profile_saved_title));
    	builder.setMessage(getString(R.string.dialog_profile_saved_msg));
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int id) { 
    			dialog.cancel(); 
    		} 
    	});
    	return builder.create();
    }
    
    private Dialog createValidateDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.dialog_profile_validate_title));
    	builder.setMessage(getString(R.string.dialog_profile_validate_msg));
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int id) { 
    			dialog.cancel(); 
    		} 
    	});
    	return builder.create();
    }
    
    private Dialog createOfflineDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.dialog_offline_title));
    	builder.setMessage(getString(R.string.dialog_offline_msg));
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int id) { 
    			dialog.cancel(); 
    		} 
    	});
    	return builder.create();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch(id){
    	// Only the error dialog has changing text; because the Activity caches dialogs after first
    	// creation, a later error would otherwise show the first message again.
    	case DIALOG_ERROR:
    		((AlertDialog)dialog).setMessage(requestError);
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * Overwrites all five fields, even with empty values from the Facebook reply; it touches
     * views, so it is called through runOnUiThread.
     */
    private void updateProfileFromFacebook(String fname, String lname, String photo, String fbook, String company, String work_title) {
    	first.setText(fname);
    	last.setText(lname);
    	user_title.setText(work_title);
    	employer.setText(company);
    	facebook.setText(fbook);
    	facebookPhotoUrl = photo;
    }
    
    /**
     * The body is only logged; reaching here at all is what shows the saved dialog.
     */
    private void handleApiResponse(String msg) {
    	Log.d("AAPS2012", "msg: " + msg);
    	caller.showDialog(DIALOG_SAVED);
    }
    
    private void deleteSavedID() {
    	EventDataManager.forgetUserAndPassword(this);
    	finish();
    }
    
	/**
	 * Order is id check, name check, local write, then network post; the local write stands even
	 * if the post fails, and the post still runs if the database cannot be opened.
	 */
	private void saveProfile() {
		if (userId < 0) {
    		requestError = "Unable to determine user ID; please log in again";
    		showDialog(DIALOG_ERROR);
		} else if (first.getText() != null && first.getText().toString().length() > 0 && 
				last.getText() != null && last.getText().toString().length() > 0) {
			final Attendee user = new Attendee();
			user.first_name = first.getText().toString();
			user.last_name = last.getText().toString();
			// Epoch milliseconds at the moment of saving.
			user.lastUpdateDate = System.currentTimeMillis();
			getUserValues(user);

			DataManager dMgr = new DataManager(this);

			if (dMgr.openPremiumDB()) {
	    		// Event id 1 matches the 1 passed to the EventDataManager lookups.
	    		user.userId = userId;
	    		user.eventId = 1;
	    		// Updates an existing row for this user, otherwise inserts a new one.
	    		if (dMgr.getAttendee(userId) != null) {
	    			dMgr.updateAttendee(user);
	    		} else {
	    			dMgr.insertAttendee(user);
	    		}
				dMgr.cleanUp();
			}

			// Wraps apiHandler so the server reply is handed to the UI thread.
			final ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(apiHandler);
			Thread thread = new Thread() {
				public void run() {
					// Checked once when the thread starts; a cancellation after this point does
					// not stop the post.
					if (!queryCancelled) {
						String apiURL = "https://events.example/api/update_profile?cid=10";
	
						Log.d("AAPS2012", "apiURL = " + apiURL);
	
						HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);
	
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("Accept", "text/html");  // request html back from server
		            
						HashMap<String, String> values = new HashMap<String, String>();						

						// Optional fields are null here when the form field was empty, since
						// getUserValues sets only non-empty values.
						values.put("user[first_name]", user.first_name);
						values.put("user[last_name]", user.last_name);
						values.put("user[profile_attributes][affiliation]", user.company);
						values.put("user[profile_attributes][affiliation_url]", user.co_url);
						values.put("user[profile_attributes][homepage_url]", user.web_url);
						values.put("user[profile_attributes][linkedin_profile_url]", user.linkedin_page);
						values.put("user[profile_attributes][facebook_profile_url]", user.facebook_page);
						values.put("user[twitter_name]", user.twitter_name);
						values.put("user[profile_attributes][contact_info]", user.contact_info);
						values.put("user[profile_attributes][blurb]", user.details);
						values.put("user[profile_attributes][title]", user.title);
						if (facebookPhotoUrl != null) values.put("user[profile_attributes][facebook_photo_url]", facebookPhotoUrl);
	
						// The two booleans are sent as "1" or "0".
						if (user.hidden) values.put("user[hidden]", "1");
						else values.put("user[hidden]", "0");
						if (user.messages) values.put("user[private_messages_allowed]", "1");
						else values.put("user[private_messages_allowed]", "0");
	
						// Credentials for event 1 are read on the background thread at posting
						// time.
						helper.performPost(apiURL, EventDataManager.username(caller, 1), EventDataManager.password(caller, 1), headers, values);
					}
				}
			};
			thread.start();
		} else
			// First and last name are required
			showDialog(DIALOG_VALIDATE);

	}
	
	/**
	 * Copies an optional text field only when it is non-empty, so an empty field leaves the
	 * Attendee's value as constructed; both checkboxes are always copied, true or false.
	 */
	private void getUserValues(Attendee user) {
		if (facebookPhotoUrl != null) user.facebook_photo = facebookPhotoUrl;
		EditText companyView = (EditText)findViewById(R.id.company);
		if (companyView.getText() != null && companyView.getText().toString().length() > 0) 
			user.company = companyView.getText().toString();
		EditText titleView = (EditText)findViewById(R.id.title);
		if (titleView.getText() != null && titleView.getText().toString().length() > 0) 
			user.title = titleView.getText().toString();
		EditText coWebsiteView = (EditText)findViewById(R.id.co_website);
		if (coWebsiteView.getText() != null && coWebsiteView.getText().toString().length() > 0) 
			user.co_url = coWebsiteView.getText().toString();
		EditText userWebsiteView = (EditText)findViewById(R.id.user_website);
		if (userWebsiteView.getText() != null && userWebsiteView.getText().toString().length() > 0) 
			user.web_url = userWebsiteView.getText().toString();
		EditText linkedinView = (EditText)findViewById(R.id.linkedin);
		if (linkedinView.getText() != null && linkedinView.getText().toString().length() > 0) 
			user.linkedin_page = linkedinView.getText().toString();
		if (facebook.getText() != null && facebook.getText().toString().length() > 0) 
			user.facebook_page = facebook.getText().toString();
		EditText twitterView = (EditText)findViewById(R.id.twitter);
		if (twitterView.getText() != null && twitterView.getText().toString().length() > 0) 
			user.twitter_name = twitterView.getText().toString();
		EditText contactView = (EditText)findViewById(R.id.contact_info);
		if (contactView.getText() != null && contactView.getText().toString().length() > 0) 
			user.contact_info = contactView.getText().toString();
		EditText blurbView = (EditText)findViewById(R.id.blurb);
		if (blurbView.getText() != null && blurbView.getText().toString().length() > 0) 
			user.details = blurbView.getText().toString();
		CheckBox hiddenCheck = (CheckBox)findViewById(R.id.check_hidden);
		if (hiddenCheck.isChecked())
			user.hidden = true;
		else
			user.hidden = false;
		CheckBox messagesCheck = (CheckBox)findViewById(R.id.check_messages);
		if (messagesCheck.isChecked())
			user.messages = true;
		else
			user.messages = false;
	}
	
	/*
	 * Facebook code
	 */

    private static final String[] PERMISSIONS = new String[] {"user_work_history"};
    
    /**
     * The three Facebook members below are created in onCreate before any listener can use them.
     */
    private LoginButton mLoginButton;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    
    /**
     * Registered with SessionEvents in onCreate.
     */
    public class FacebookAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {            
            Log.d("AAPS2012", "Facebook login succeeeded");
            
            Bundle params = new Bundle();
            // These fields are exactly the ones FacebookRequestListener reads.
            params.putString("fields", "first_name,last_name,link,work,picture");
            // Asynchronous; onComplete moves its view updates to the UI thread with runOnUiThread.
            mAsyncRunner.request("me", params, new FacebookRequestListener());

        }

        public void onAuthFail(String error) {
            Log.d("AAPS2012", "Login Failed: " + error);
        }        
    }

    public class FacebookRequestListener extends BaseRequestListener {
    	
    	/**
    	 * Missing names, picture or link come back as empty strings from optString; title and
    	 * employer stay null unless a work entry supplies them.
    	 */
    	public void onComplete(final String response) {
            try {
                JSONObject json = Util.parseJson(response);
                final String first_name = json.optString("first_name");
                final String last_name = json.optString("last_name");
                final String photo_path = json.optString("picture");
                final String facebook_path =  json.optString("link");
                String temp_title = null;
                String temp_employer = null;
                JSONArray work_array = json.optJSONArray("work");
                if (work_array != null) {
                	// Only the first work entry is used, e.g. work
                	// [{employer:{name:"Acme"},position:{name:"Chef"}}] gives employer "Acme" and
                	// title "Chef"; an entry without position leaves the title null.
                	if (work_array.length() > 0) {
                		JSONObject first = work_array.getJSONObject(0);
                		JSONObject employerObj = first.optJSONObject("employer");
                		JSONObject titleObj = first.optJSONObject("position");
                		if (titleObj != null) temp_title = titleObj.optString("name");
                		if (employerObj != null) temp_employer = employerObj.optString("name");
                	}
                }
                final String work_title = temp_title;
                final String employer = temp_employer;
                // Views may only be changed on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                    	updateProfileFromFacebook(first_name, last_name, photo_path, facebook_path, employer, work_title);  
                    }
                  });
                
            } catch (JSONException e) {
            	// A bad reply is logged and the form is left unchanged.
            	Log.w("AAPS2012", "JSON Error in response");
            } catch (FacebookError e) {
            	Log.w("AAPS2012", "Facebook Error: " + e.getMessage());
            }
        }
    }
}
