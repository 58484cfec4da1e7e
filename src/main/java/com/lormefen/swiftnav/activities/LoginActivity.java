/*
 * Drives a login screen that either offers a choice between creating an account and logging in, or
 * shows a username and password form, picking the first view from the intent's content URI. Login
 * and password-reset requests run on background threads through HTTPRequestHelper, and every reply
 * comes back through one Handler, apiHandler. That handler uses shared flags to decide what
 * happens next: the queryCancelled flag drops replies that arrive after onDestroy, and
 * resetPasswordCalled marks a reply as belonging to a password reset. A successful login stores
 * the credentials and returned profile id through EventDataManager and then closes the activity.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class LoginActivity extends Activity implements Constants {
	// Dialog ids are passed to showDialog, matched in onCreateDialog and each removed again in
	// onDestroy.
	private static final int DIALOG_ERROR 				= 1;
	private static final int DIALOG_AUTH_FAILED 		= 2;
	
	private static final int DIALOG_VALIDATE 			= 4;
	private static final int DIALOG_VALIDATE_EMAIL 		= 5;
	private static final int DIALOG_PASSWORD_SENT 		= 6;
	private static final int DIALOG_NOT_ONLINE 			= 7;
	
	// Created in onCreate before any request can start, because checkEventAccount and sendPassword
	// build their response handlers around it.
	private Handler apiHandler;
	
	// Set on sendPassword's worker thread just before the POST, and cleared whenever an error, a
	// denial or the reset reply is handled, so only the next plain reply goes to
	// handlePasswordReset.
	private boolean resetPasswordCalled = false;
	// Set once in onDestroy and never reset; the worker threads and handleMessage both check it.
	private boolean queryCancelled = false;
	// Gives the anonymous listeners and the handler a reference to this activity for showDialog,
	// intents and isOnline.
	private Activity caller = this;
	
    // Written by handleMessage just before DIALOG_ERROR is shown, and read by both
    // createErrorDialog and onPrepareDialog.
    private String requestError = null;
    // Bound only in setupLoginScreen; the click listeners and handleApiResponse read them, so they
    // stay null while only the choice screen has been shown.
    private EditText userTxt = null; 
    private EditText passTxt = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setup the handler for api responses
        apiHandler = new Handler() {
        	// Checks run in a fixed order. An error prefix comes first, then an "Access denied"
        	// text, then the reset flag, and anything else is treated as a login profile.
        	@Override
        	public void handleMessage(Message msg) {
        		final String response = msg.getData().getString("RESPONSE");
        		// A reply that comes after onDestroy is dropped.
        		if (queryCancelled) {
        			return;
        		}
        		
                if (response.startsWith("Error - ")) {
                	Log.e("AAPS2012", response);
                	// The prefix "Error - " is 8 characters long, so "Error - timeout" leaves
                	// "timeout" as the dialog message.
                	requestError = response.substring(8);
                	resetPasswordCalled = false;
                	caller.showDialog(DIALOG_ERROR);
                } else if (response.contains("Access denied")) {
                	resetPasswordCalled = false;
                	caller.showDialog(DIALOG_AUTH_FAILED);
                } else if (resetPasswordCalled) {
                	handlePasswordReset(response);
                } else {
                	handleApiResponse(response);
                }
         	}
		};
        
		// onResume runs the same call again, so on first launch the layout is built twice.
		handleIntent(getIntent());
    }
  
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the layout from the intent on every resume, so a user who moved from the choice
        // screen to the form is sent back to whichever screen the intent selects.
        handleIntent(getIntent());
    }
    
    private void handleIntent(Intent intent) {
        final Uri uri = intent.getData();
        if (uri != null && uri.getScheme().equalsIgnoreCase(
                ContentResolver.SCHEME_CONTENT)) {
        	final String contentType = uri.getEncodedPath();
        	// Only this exact path (case ignored) opens the form directly; any other content path
        	// falls back to the choice screen.
        	if (contentType.equalsIgnoreCase("/help_login.html")) {
        		setupLoginScreen();
        	} else {
        		setupChoiceScreen();
        	}
        } else {
        	// load the choice view
        	setupChoiceScreen();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy. Threads that have not yet started their request skip it, and
        // replies from requests already running are dropped in handleMessage.
        queryCancelled = true;
        removeDialog(DIALOG_ERROR);
        removeDialog(DIALOG_AUTH_FAILED);
        removeDialog(DIALOG_VALIDATE);
        removeDialog(DIALOG_VALIDATE_EMAIL);
        removeDialog(DIALOG_PASSWORD_SENT);
        removeDialog(DIALOG_NOT_ONLINE);
    }
    
    /**
     * Prepare the correct dialog based on the dialog identifier
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Log.d("AAPS2012", "onCreateDialog");
           
        switch(id) {
        case DIALOG_NOT_ONLINE:
            dialog = Utils.createOfflineDialog(this);
        	break;
        case DIALOG_ERROR:
        	dialog = createErrorDialog();
        	break;
        case DIALOG_AUTH_FAILED:
        	dialog = createAuthFailedDialog();
        	break;
        case DIALOG_VALIDATE:
        	dialog = createValidateDialog();
        	break;
        case DIALOG_VALIDATE_EMAIL:
        	dialog = createValidateEmailDialog();
        	break;
        case DIALOG_PASSWORD_SENT:
        	dialog = createPasswordSentDialog();
        	break;
        // An unknown id returns null, which showDialog does not display.
        default:
        	dialog = null;
        	break;
        }
        return dialog;
    }
    
    /** LoginActivity::setupChoiceScreen()
     * sets content view to choose_login_type
     * 
     */
    private void setupChoiceScreen() {
    	setContentView(R.layout.choose_login_type);
    	
	    // load the help choose login page
	    WebView webVw = (WebView) findViewById(R.id.login_webview);
	    if (webVw != null) {
	    	webVw.loadUrl("file:///android_asset/help_choose_login.html");
	    }
	    
	    // Opens CreateAccountActivity and reports a "/CreateAccount" page view before starting it.
	    View button = findViewById(R.id.create_account_button);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		final Intent intent = new Intent(caller, CreateAccountActivity.class);
                Utils.trackPageViews("/CreateAccount");
        		startActivity(intent);
        	}
        });
        
    	// handle clicks
        button = findViewById(R.id.login_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setupLoginScreen();
            }
        });
    }
    
    /** LoginActivity::setupLoginScreen()
     * sets content view to login_view
     * 
     */
    private void setupLoginScreen() {
    	setContentView(R.layout.login_view);
    	
    	userTxt = (EditText) findViewById(R.id.username); 
    	passTxt = (EditText) findViewById(R.id.password);
    	// Prefills the form with the stored username and password that EventDataManager returns
    	// for the argument -1.
    	userTxt.setText(EventDataManager.username(this, -1));
    	passTxt.setText(EventDataManager.password(this, -1));
    	
	    // load the help login page
	    WebView webVw = (WebView) findViewById(R.id.login_webview);
	    if (webVw != null) {
	    	webVw.loadUrl("file:///android_asset/help_login.html");
	    }

	    // handle clicks
	    View button = findViewById(R.id.login_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The connectivity check happens on each click, so an offline device gets
                // DIALOG_NOT_ONLINE and no thread is started.
                if (Utils.isOnline(caller)) {
		    		checkEventAccount(userTxt.getText().toString(),
		        			passTxt.getText().toString());
		    	} else {
		    		caller.showDialog(DIALOG_NOT_ONLINE);
		    	}
            }
        });
        
        button = findViewById(R.id.send_password_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (Utils.isOnline(caller)) {
		    		sendPassword(userTxt.getText().toString());
		    	} else {
		    		caller.showDialog(DIALOG_NOT_ONLINE);
		    	}
            }
        });
    }
    
    /**
     * create error dialog
     */
    private Dialog createErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_profile_error_title));
        builder.setMessage(requestError);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }
    
    /**
     * create auth failed dialog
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
    
    /**
     * create validate dialog
     */
    private Dialog createValidateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_login_validate_title));
        builder.setMessage(getString(R.string.dialog_login_validate_msg));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }
    
    /**
     * create validate email dialog
     */
    private Dialog createValidateEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_login_validate_title));
        builder.setMessage(getString(R.string.dialog_login_validate_email_msg));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }
    
    /**
     * create password sent dialog
     */
    private Dialog createPasswordSentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_login_sent_title));
        builder.setMessage(getString(R.string.dialog_login_sent_msg));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
       // showDialog reuses a dialog once it has been created, so the message must be set again
       // here or a second error would still show the first error's text.
       switch(id) {
           case DIALOG_ERROR:
               ((AlertDialog) dialog).setMessage(requestError);
               break;
           
       }
    }
    
    private void handleApiResponse(String msg) {
    	// wrap the response in [ ] if it isn't already an array
    	if (msg != null) {
	    	// Replies of 8 characters or fewer are ignored without any message. A longer reply
	    	// such as {"id":"42"} (11 characters) is wrapped as [{"id":"42"}] so that it parses
	    	// the same way as an array.
	    	if (msg.length() > 8) {
	    		if (!msg.startsWith("[")) {
	    			StringBuilder sbJSON = new StringBuilder(msg.length() + 2);
	    			sbJSON.append("[");
	    			sbJSON.append(msg);
	    			sbJSON.append("]");
	    			msg = sbJSON.toString();
	    		}
	
    			// try to set up the JSONArray from the returned string
	    		try {
	    			// create the profile
	    			JSONObject updatedProfile = new JSONArray(msg).getJSONObject(0);
	    			// A parsed object without "id" is ignored, and the form stays open with no
	    			// feedback.
	    			if (updatedProfile.has("id")) {
	    				// we got back a profile, save it
	    				EventDataManager.saveUserAndPassword(caller, userTxt.getText().toString(),
			        			passTxt.getText().toString(), updatedProfile.getString("id"),
			        			1);

			            // notify the user and exit
			            Toast.makeText(this, R.string.logged_in_msg, Toast.LENGTH_LONG).show();
			            // Finishing only after the save means the next screen can read the stored
			            // credentials and profile id.
			            finish();
	    			}
	    		} catch (JSONException ex) {
					Log.e("AAPS2012", "error saving password: " + ex.getMessage());
				}
			}
    	}
    }
    
    private void handlePasswordReset(String msg) {
    	Log.d("AAPS2012", "msg: " + msg);
    	// The reply body is only logged, and any non-error reply counts as a successful send.
    	showDialog(DIALOG_PASSWORD_SENT);
    	resetPasswordCalled = false;
    }
    
    /**
     * Perform a check on username and password against the containing event
     */
    private void checkEventAccount(final String user, final String pass) {
        // make sure we have a valid user and password
        if (user == null || user.length() == 0 ||
            pass == null || pass.length() == 0) {
        	// An empty or null username or password stops here and no request is made.
        	showDialog(DIALOG_VALIDATE);
            return;
        }

        // The handler is tied to apiHandler, which handleMessage reads the reply from under the
        // "RESPONSE" key.
        final ResponseHandler<String> responseHandler =
        	HTTPRequestHelper.getResponseHandlerInstance(apiHandler);
        
        // run the api request
        final String apiURL = "https://demo.events.example/api/profile?cid=10";
        // Runs the GET off the UI thread, sending the typed username and password as the request
        // credentials and asking for text/html.
        Thread t = new Thread() {
            public void run() {
                // Checked before the request starts. A request already running still posts its
                // reply after onDestroy, and the handler drops it.
                if  (!queryCancelled) {
                	Log.d("AAPS2012", "apiURL = " + apiURL);
                	HTTPRequestHelper httpReq = new HTTPRequestHelper(responseHandler);
                	// set header attributes
                	HashMap<String, String> headerAttrs = new HashMap<String, String>();
                	headerAttrs.put("Accept", "text/html");
                    httpReq.performGet(apiURL, user, pass, headerAttrs);
                }
            }
        };
        t.start();
    }
    
    private void sendPassword(final String user) {
    	// make sure we have a valid user name
        if (user == null || user.length() == 0) {
        	showDialog(DIALOG_VALIDATE_EMAIL);
            return;
        }

        final ResponseHandler<String> responseHandler =
        	HTTPRequestHelper.getResponseHandlerInstance(apiHandler);
        
        // run the api request
        final String apiURL = "https://app.events.example/aaps_2012/password_reset?view_mode=desktop";
        Thread t = new Thread() {
            public void run() {
                if  (!queryCancelled) {
                	// Must be set before the request so that the reply reaching handleMessage is
                	// routed to handlePasswordReset instead of being parsed as a profile.
                	resetPasswordCalled = true;
                	HTTPRequestHelper httpReq = new HTTPRequestHelper(responseHandler);
                	
                	// set header attributes
                	HashMap<String, String> headerAttrs = new HashMap<String, String>();
                	headerAttrs.put("Accept", "text/javascript");
                	
                	HashMap<String, String> reqParms = new HashMap<String, String>();
                	reqParms.put("email", user);
                    // Sends empty credentials with the typed username as the "email" form field,
                    // asking for text/javascript.
                    httpReq.performPost(apiURL, "", "", headerAttrs, reqParms);
                }
            }
        };
        t.start();
    }        
}
