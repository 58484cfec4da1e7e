/*
 * Collects a text note and stores it as a not-yet-uploaded Note in the premium database, tagged
 * with the type and server id from the launching content URI. handleIntent reads the URI on create
 * and on each new intent; saveNote runs from the send button and finishes with RESULT_OK.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Note;

public class NoteActivity extends Activity implements Constants {
	private static final String TAG = "Note";
	private EditText noteText = null;
	private Button sendButton = null;
	private String noteType = null;
	/**
	 * Stays -1 until a /save_note URI supplies a non-negative id; meeting and literature requests
	 * leave it unchanged.
	 */
	private int serverId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.note_view);

		noteText = (EditText) findViewById(R.id.note);
		sendButton = (Button) findViewById(R.id.send_button);
		
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveNote();
			}
		});

		handleIntent(getIntent());
	}
	
    @Override
    protected void onNewIntent(Intent newIntent) {
    	setIntent(newIntent);
    	handleIntent(newIntent);
    }
	
	private void handleIntent(Intent intent) {
		Uri detailUri = intent.getData(); 
		if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
    		String idString = detailUri.getQueryParameter("id");
    		noteType = detailUri.getQueryParameter("type");
    		// The URI must carry a type query parameter, since calling equals on a missing one
    		// throws. Meeting and literature requests are only logged.
    		if (noteType.equals("req_meeting")) {
    			Log.d(TAG, "send meeting request");
    		} else if (noteType.equals("req_literature")) {
    			Log.d(TAG, "send literature request");
    		} else if (idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/save_note")) {
    			// parseInt throws on a non-numeric id; negative ids are ignored.
    			int id = Integer.parseInt(idString);
    			if (id >= 0) {
    				Log.d("AAPS2012", "take a note for: " + idString);
    				serverId = id;
    			}
    		}
		}
	}
	
	public void saveNote() {
		Log.d("AAPS2012", "saveNote");
		DataManager dMgr = new DataManager(this);
		String text = noteText.getText().toString();
		// Empty text or a database that will not open saves nothing and leaves the screen open.
		if (dMgr != null && (text.length() > 0) && dMgr.openPremiumDB()) {
			Note n = new Note();
			n.serverId = serverId;
			n.type = noteType;
			n.body = text;
			n.uploaded = false;
			dMgr.insertNote(n);
			dMgr.cleanUp();
			setResult(RESULT_OK);
			finish();
		}
		
	}
}
