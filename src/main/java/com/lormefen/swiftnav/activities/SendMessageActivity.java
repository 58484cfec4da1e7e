package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lormefen.HTTPRequestHelper;
import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.util.Utils;

import java.util.HashMap;

import org.apache.http.client.ResponseHandler;

/**
 * This Activity lets the user compose and send a message to a sponsor.
 *
 */
public class SendMessageActivity extends Activity implements Constants
{
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_NOT_ONLINE = 2;
	private static final String TAG = "SendMessage";
	private EditText msgText = null;
	private Button sendButton = null;
	private String msgType = null;
	private int serverId = -1;
	/**
	 * Lets the anonymous listener and handler below reach the activity.
	 */
	private Activity caller = this;
	private Handler apiHandler;
	private boolean queryCancelled = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);

		msgText = (EditText)findViewById(R.id.message);
		sendButton = (Button)findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Utils.isOnline(caller))
				{
					sendMessage(msgText.getText().toString(), msgType, serverId);
				}
				else
				{
					caller.showDialog(DIALOG_NOT_ONLINE);
				}
			}
		});
		// Created on the UI thread in onCreate, so handleMessage runs on the UI thread even though
		// the POST runs on a worker thread.
		apiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// get the response data
				String response = msg.getData().getString("RESPONSE");
				// A reply that comes after onDestroy is dropped.
				if (queryCancelled)
				{
					return;
				}
				// The response handler delivers its result under "RESPONSE". An "error:" prefix
				// shows the error dialog; any other text goes to handleApiResponse.
				if (response.startsWith("error:"))
				{
					Log.e(TAG, response);
					caller.showDialog(DIALOG_ERROR);
				}
				else
				{
					handleApiResponse(response);
				}
			}
		};
		handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		// Keeps getIntent() returning the newest intent after a relaunch.
		setIntent(newIntent);
		handleIntent(newIntent);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Checked when the send thread starts. A POST already in progress still runs to
		// completion, and the handler drops its reply.
		queryCancelled = true;
		removeDialog(DIALOG_ERROR);
		removeDialog(DIALOG_NOT_ONLINE);
	}	
   
   @Override
   protected Dialog onCreateDialog (int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case DIALOG_ERROR:
			{
				dialog = createErrorDialog();
				break;
			}
			case DIALOG_NOT_ONLINE:
			{
				dialog = Utils.createOfflineDialog(this);
				break;
			}
		}
		return (dialog);
	} 

	
	/**
	 * Reads the target id and message type from a content://.../send_msg intent and prefills the message text.
	 */
	private void handleIntent (Intent intent)
	{		
		Uri detailUri = intent.getData();
		if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content"))
		{
			
			String idString = detailUri.getQueryParameter("id");
			if (idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/send_msg"))
			{			
				int id = Integer.parseInt(idString);
				// Ids of 0 pass here, but sendMessage only sends when id > 0, so id 0 ends in the
				// error dialog.
				if (id >= 0)
				{
					Log.d(TAG, "prepare message for: " +idString);
					serverId = id;
					msgType = detailUri.getQueryParameter("type");
					// Any other type leaves the message blank.
					if ("req_meeting".equals(msgType))
					{
						Log.d(TAG, "send meeting request");
						msgText.setText("I would like to request a meeting while I am at ASCRS*ASOA 2011 ");
					}
					else if ("req_literature".equals(msgType))
					{
						Log.d(TAG, "send literature request");
						msgText.setText("Please send literature on the following topics ");
					}
				}
				else
				{
					Log.e(TAG, "no sponsor ID found, can't send message");
				}
			}
			else
			{				
				Log.e(TAG, "bad intent parameters: " +detailUri.getEncodedPath());
			}
		}
		else
		{
			Log.e(TAG, "bad intent scheme: " +(detailUri != null ? detailUri.getScheme() : null));
		}
	}
	
	/**
	 * Process the response from the SendMessage API. Response can either be that the message was sent or that there was an
	 * error
	 * 
	 * @param msg The response to parse.
	 */
	private void handleApiResponse(String msg)
	{
		Log.d(TAG, "response: " +msg);
		// Only the exact reply "sent", ignoring case, closes the screen. Anything else is logged
		// and the screen stays open.
		if(msg.equalsIgnoreCase("sent"))
		{
			finish();
		}
		else
		{
			Log.e(TAG, "unknown message response in SendMessageActivity");
		}
	}
	
	
	/**
	 * This creates a dialog window that informs the user of an error.
	 * When the user clicks on the 'Ok' button, the dialog window just closes.
	 * @return A dialog window object.
	 */
	private Dialog createErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_msg_title));
		builder.setMessage(R.string.dialog_msg_error);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		
		return(builder.create());
	}
	
	private void sendMessage(final String msg, final String type, final int id)
	{
		final String userEmail = EventDataManager.username(this, -1);
		// Sending needs a positive target id and a non-empty username. Otherwise the error dialog
		// is shown and nothing is sent.
		if( (id > 0) && (userEmail != null) && (userEmail.length() > 0))
		{
			
			final ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(apiHandler);
			// The network call runs off the UI thread. The result comes back through apiHandler.
			new Thread()
			{
				@Override
				public void run()
				{
					if (!queryCancelled)
					{
						HTTPRequestHelper request = new HTTPRequestHelper(responseHandler);
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("Accept", "text/html");
						HashMap<String, String> values = new HashMap<String, String>();
						
						// values for the post call
						values.put("sender", userEmail);
						values.put("slug", String.valueOf(id));
						values.put("event", String.valueOf(10));
						values.put("msg", msg);
						// Every type other than "req_literature", including null, is sent as
						// "meet".
						if ("req_literature".equals(type))
						{
							values.put("type", "literature");
						}
						else
						{
							values.put("type", "meet");
						}
	
						request.performPost("https://messaging.example/forms/tools/send_sponsor_msg.php", "", "", headers, values);
					}
				}
			}.start();
		}
		else
		{
			showDialog(DIALOG_ERROR);
		}
	}
}
