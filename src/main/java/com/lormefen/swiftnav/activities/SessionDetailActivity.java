/*
 * Shows one conference session in a WebView by filling the asset template session_detail.tmpl with
 * the session's fields, its notes and its speaker buttons. handleIntent takes the id from a
 * content URI, loadSessionDetail reads the session from the premium database and renders it, then
 * starts an async updater whose updateFinished callback re-reads and re-renders when changes
 * arrive. Links clicked in the page go through SessionWebViewClient, which opens person details,
 * the venue map or an email chooser. The session field is shared by every step: showNote,
 * saveFavorite, onNotifyClick and updateFinished all rely on a session having been loaded first.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.AlarmReceiver;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jtpl.Template;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SessionDetailActivity extends Activity implements AsyncUpdater.OnUpdateListener,
														  Constants {

	private class SessionWebViewClient extends WebViewClient {
		/**
		 * Returning true stops the WebView from loading the URL itself. Every swift: and mailto:
		 * URL returns true, even when nothing is opened; any other URL returns false and the page
		 * loads normally.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = true;
			
			if (url.startsWith("swift:")) {
    			Uri linkUri = Uri.parse(url);
    			String idString = linkUri.getQueryParameter("id");
    			if (idString != null && linkUri.getAuthority().equalsIgnoreCase("attendee")) {
    				int userId = Integer.parseInt(idString);
    				// Only positive ids open the person screen; an id of zero or below is
    				// swallowed silently.
    				if (userId > 0) {
	    				loadPersonDetail(userId, linkUri.getQueryParameter("name"));
	    			}
    			} else {
	    			String roomString = linkUri.getQueryParameter("room");
	    			if (roomString != null && linkUri.getAuthority().equalsIgnoreCase("venue_map")) {
		    			// After decoding, a leading "Room " or "Room" (capital or lower first
		    			// letter) is cut off, so "Room 201A" becomes "201A" and "room12" becomes
		    			// "12". The spaced form is checked first so "Room 5" does not keep a
		    			// leading space.
		    			String roomName = URLDecoder.decode(roomString);
		    			if (roomName.startsWith("Room ") || roomName.startsWith("room ")) {
		    				roomName = roomName.substring(5);
		    			} else if (roomName.startsWith("Room") || roomName.startsWith("room")){
		    				roomName = roomName.substring(4);
		    			}
		    			
		    			Log.d("AAPS2012", "load room: " + roomName);
	    				DataManager dMgr = new DataManager(SessionDetailActivity.this);
	    				if (dMgr.openPremiumDB()) {
	    					// TODO: localize Room prefix
	    					VenueLocation loc = dMgr.getLocationByName(roomName, true, "Room ");
	    					// The coordinates are copied into locals so the database can be closed
	    					// before the map screen opens.
	    					if (loc != null) {
	    						int floorNum = loc.floor;
	    						int xCoord   = loc.xCoord;
	    						int yCoord   = loc.yCoord;
	    						dMgr.cleanUp();
	    						Utils.showVenueLocation(SessionDetailActivity.this, floorNum, xCoord, yCoord);
	    					} else {
	    						// retry with the first word of the room name only
	    						if (roomName.contains(" ")) {
	    							// For example "201A West" is retried as "201A"; a name without
	    							// a space is retried unchanged. If openPremiumDB fails,
	    							// nothing is shown at all, not even the toast.
	    							roomName = roomName.substring(0,roomName.indexOf(" "));
	    						}
	    						loc = dMgr.getLocationByName(roomName, true, "Room ");
	    						if (loc != null) {
	    							int floorNum = loc.floor;
		    						int xCoord   = loc.xCoord;
		    						int yCoord   = loc.yCoord;
		    						dMgr.cleanUp();
		    						Utils.showVenueLocation(SessionDetailActivity.this, floorNum, xCoord, yCoord);
	    						}  else {
	    							dMgr.cleanUp();
	    							Toast.makeText(SessionDetailActivity.this, R.string.show_detail_failed, Toast.LENGTH_SHORT).show();
	    						}
	    					}
	    					
	    				}		    			
	    			} else {
		    			// Reached for swift: URLs that are neither an attendee link with an id nor
		    			// a venue_map link with a room.
		    			Log.e("AAPS2012", "no ID or not attendees: " + linkUri.getAuthority());
	    			}
    			}
				// END url.startsWith(swift:)
    		} else if (url.startsWith("mailto:")) {
    	        // Only the first "mailto:" is removed; addresses of four characters or fewer are
    	        // ignored but the URL still counts as handled.
    	        String emailAddr = url.replaceFirst("mailto:", "").trim();
    	        if (emailAddr.length() > 4) {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddr });
					
					try {
						SessionDetailActivity.this.startActivity(Intent.createChooser(emailIntent, "Send email using:"));
					} catch (ActivityNotFoundException ex) {
						Log.e("AAPS2012", "no email sending application found");
						Toast.makeText(SessionDetailActivity.this, "No Email sending program found", Toast.LENGTH_SHORT).show();
					}
    	        }
    		} else {
    			handled = false; // neither swift: nor mailto:
    		}
			return handled;
		}
	}
	private static final int DIALOG_FAVORITE = 1;
	
	/**
	 * Default window title until a session is loaded; loadSessionDetail replaces it with the
	 * session's room and onResume applies it.
	 */
	private String sessionTitle = "Sessions";
	private WebView webVw;	
	private TextView loadingMsg;
	private Session session;
	/**
	 * Kept so onActivityResult can reload the same session after the note screen returns.
	 */
	private int sessionServerID;	
	/**
	 * Parallel to R.array.notify_times: the row picked in the favorite dialog indexes this array,
	 * so both arrays must keep the same length and order.
	 */
	private int [] alertTimeValues = null;
	private AsyncUpdater fetchResults;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.session_detail_view);
        
        webVw = (WebView) findViewById(R.id.web_view);    
    	WebSettings webSettings = webVw.getSettings();
    	webSettings.setSavePassword(false);
    	webSettings.setSaveFormData(false);
    	webSettings.setSupportZoom(false);    	
    	// JavaScript is needed because the speaker buttons navigate via
    	// onClick="parent.location=...", which SessionWebViewClient then intercepts.
    	webSettings.setJavaScriptEnabled(true);    	
    	webVw.setWebViewClient(new SessionWebViewClient());
    	alertTimeValues = getResources().getIntArray(R.array.notify_time_ints);
    	
    	loadingMsg = (TextView) this.findViewById(android.R.id.empty);
    	
    	this.findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFavorite(v);
			}
		});
    	this.findViewById(R.id.note_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNote();
			}
		});
    	
    	handleIntent(getIntent());
    }
    
    public void onResume() {
		super.onResume();
		// Runs after onCreate's rendering, so the room name (or the default) is what the window
		// shows, even where showSessionHtml set a title from the session name.
		getWindow().setTitle(sessionTitle);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the cached favorite dialog that onCreateDialog built.
		removeDialog(DIALOG_FAVORITE);
	}
    
    @Override
    protected void onNewIntent(Intent newIntent) {
    	// setIntent makes later getIntent calls see the newest request before the page is reloaded
    	// for it.
    	setIntent(newIntent);
    	handleIntent(newIntent);
    }
    
	@Override
	public void updateFinished(boolean foundChanges) {
		setProgressBarIndeterminateVisibility(false);	
		// Only runs after loadSessionDetail found a session, so session.serverId is available
		// here. The session is looked up again by its old server id so the page, title and
		// favorite button reflect the updated row.
		if (foundChanges == true) {
			DataManager dMgr = new DataManager(this);
			// re-read the session from the database, it may have changed
			int oldId = session.serverId;
			if (dMgr.openPremiumDB()) {
				session = dMgr.getSession(oldId);
				if (session != null) {
					sessionTitle = session.room;
					if (session.favorite == true) {
			      		Button favButton = (Button) findViewById(R.id.favorite_button);
			    		if (favButton != null) {
			    			favButton.setVisibility(View.GONE);
			    		}
					}
					showSessionHtml(dMgr);
				}
				dMgr.cleanUp();
			}
		}
	}

	private void handleIntent(Intent intent) {						
        final Uri detailUri = intent.getData();
        int serverID = -1;
        if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
            final String idString = detailUri.getQueryParameter("id");
            if (idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_detail")) {
                serverID = Integer.parseInt(idString);
                if (serverID > 0) {
                    loadSessionDetail(serverID);
                }
            }
        }
        
        if (serverID < 0) {
        	Log.d("AAPS2012", "serverId < 0, showing error msg");
        	// TODO: put this error message into separate template
    		loadHtmlDataWithBasePath(Utils.webViewContent(
    				"<p><strong>" + getString(R.string.html_load_failed) + "</strong></p>",
    				"transit.css"), "file:///android_asset/");
        }
		
	}


    private void loadSessionDetail(int id) {
		DataManager dMgr = new DataManager(this);
		if (dMgr.openPremiumDB()) {
			session = dMgr.getSession(id);
			// When no session has this id, only a warning is logged and the loading message stays
			// on screen.
			if (session != null) {
				sessionTitle = session.room;
				if (session.favorite == true) {
		      		Button favButton = (Button) findViewById(R.id.favorite_button);
		    		if (favButton != null) {
		    			favButton.setVisibility(View.GONE);
		    		}
				}
				showSessionHtml(dMgr);
				/*
					Request an update for the session; the UI is
					refreshed in updateFinished if it finds any updates.*/
				sessionServerID = id;
				// The updater starts only after the cached copy is shown; update() returning true
				// means a fetch started, and updateFinished later hides the spinner.
				fetchResults = DataManager.getSessionUpdater(this, session);
				if ((fetchResults.update() == true)) {
					// Indicate Progress is in Progress
					setProgressBarIndeterminateVisibility(true);
				}
			} else {
				Log.w("AAPS2012", "Unable to find details for ID: "+ id);
			}
			// Closed only after showSessionHtml, which reads notes and attendees through this same
			// manager.
			dMgr.cleanUp();
		}
    }
   
	/**
	 * Assign the values to Session attributes of HTML template,
	 * and load the HTML in WebView
	 * @param dm
	 */
	private void showSessionHtml(DataManager dm) {
		Template tpl = null;
		// Doubles as a success check: the template page is loaded only if more than 20 bytes were
		// read, so a missing or empty asset falls through to the empty-item message below.
		int totalRead = 0;
		if (session != null) {
			try {
				InputStream ins = this.getAssets().open("session_detail.tmpl");
				if (ins != null) {
					byte [] bytes = new byte[1000]; 
					StringBuilder sb = new StringBuilder();
					int numRead = 0;
					
					// Appends 1000-byte chunks until read returns -1 at end of stream.
					while ((numRead = ins.read(bytes)) >= 0) {
						sb.append(new String(bytes, 0, numRead));
						totalRead += numRead;
					}												
					tpl = new Template(sb.toString());
					
					// Titles may be "Short~Long": "Panel~Full Panel Name" gives LONG_NAME "Full
					// Panel Name" and title "Panel". With more parts, "A~B~C" keeps everything
					// after the first tilde, "B~C". "A~" splits to one part, because trailing
					// empty strings are dropped, so the whole "A~" is shown.
					String[] titleParts = session.name.split("~");
					if (titleParts.length > 1) {
						if (titleParts.length == 2) {
							tpl.assign("LONG_NAME", titleParts[1]);
						} else {
							tpl.assign("LONG_NAME", session.name.substring(titleParts[0].length() + 1));
						}
						tpl.assign("HEADING", "");
						setTitle(titleParts[0]);
					} else {
						tpl.assign("HEADING", "");
						tpl.assign("LONG_NAME", session.name);
					}
					
					// An end time of 0 or less shows only the start time.
					if (session.endTime > 0) {
						tpl.assign("TIME", Utils.toSessionTime(session.startTime) + " - " + Utils.toSessionTime(session.endTime));
					} else {
						tpl.assign("TIME", Utils.toSessionTime(session.startTime));
					}
					tpl.assign("DATE", Utils.toEventDate(session.date, false));
					if (session.room != null) {
						tpl.assign("ROOM", session.room);
					} else {
						tpl.assign("ROOM", "");
					}
					
					if (session.details != null) {
						// Pairs of &quot; become one quote mark and &lt; &gt; become real angle
						// brackets, so markup stored encoded in the details renders as HTML.
						String cleanedBlurb = session.details.replace("&quot;&quot;", "\"");
						cleanedBlurb = cleanedBlurb.replace("&lt;", "<");
						cleanedBlurb = cleanedBlurb.replace("&gt;", ">");
						tpl.assign("BLURB", cleanedBlurb);
					} else {
						tpl.assign("BLURB", "");
					}	
					
					/*** Prepare Buttons ***/
					// Survey button
					tpl.assign("SURVEY_BUTTON", "");
					
					/*** Prepare notes ***/
					List<Note> notesList = dm.getNotes("session", session.serverId);
					// Each note body is wrapped in its own div with class "note" and inserted
					// as-is.
					if (notesList.size() > 0) {
						StringBuilder notes = new StringBuilder(128);
						Note note;
						Iterator<Note> itr = notesList.iterator();
						while(itr.hasNext()) {
							notes.append("<div class=\"note\">");
							note = itr.next();
							notes.append(note.body);
							notes.append("</div>");							
						}
						// End of while
						tpl.assign("NOTES", notes.toString());
					} else {
						tpl.assign("NOTES", "");
					}
					// End of notes
					
					
					String linkBtns = "";
					if (session.speakerIds != null && session.speakerIds.length > 0) {
						StringBuilder speakers = new StringBuilder("<h2>Speakers</h2><p>&nbsp;</p>");
						Attendee speaker;
						for (int i = 0; i < session.speakerIds.length; i++) {
							speaker =	dm.getAttendee(session.speakerIds[i]);
							if (speaker != null) {
								speakers.append("&nbsp;<input type=\"button\" class=\"speakerlinkbutton\" onClick=\"parent.location='");
								speakers.append("swift://attendee?id=").append(speaker.userId);
								speakers.append("&name=").append(speaker.first_name.replace(" ", "_")).append("_").append(speaker.last_name.replace(" ", "_"));										
								speakers.append("'\" value=\"");										
								speakers.append(speaker.first_name).append(" ").append(speaker.last_name);
								speakers.append("\" /><br/> ");
								
							}
						}
						// End of for - speakers
						linkBtns = "<div id=\"session_speakers\">" + speakers.toString() + "</div>";
					} else {
						Log.d("AAPS2012", "No speakerIds found for this session");
					}
					tpl.assign("LINK_BUTTONS", linkBtns);
					
					// Fills the template's main block with the values assigned above, so every
					// assign must come before it.
					tpl.parse("main");
				
				} else {
					Log.d("AAPS2012", "couldn't open template");
				}
			} catch (FileNotFoundException e) {
				Log.e("AAPS2012", "couldn't find Session template");
			} catch (NullPointerException e) {
				Log.e("AAPS2012", "null pointer while parsing template: " + e.getMessage());
			} catch (IOException e) {
				Log.e("AAPS2012", "error opening Session template");
			}
			
			if (totalRead > 20) {
				try {
					loadHtmlDataWithBasePath(tpl.out(), "file:///android_asset");
				} catch (IllegalStateException e) {
					Log.e("AAPS2012", "error while parsing template: " + e.getMessage());
				}
			} else {
				// TODO: put this error message into separate template
				loadHtmlData(Utils.webViewContent(
						"<p><strong>" + getString(R.string.html_load_item_empty) + "</strong></p>",
						"transit.css"));
			}
		}
	
	}
    
    public void showNote() {
    	Intent i = new Intent(this, NoteActivity.class);
		// Requires a loaded session. The note screen gets type and id in its URI; a RESULT_OK
		// return reloads this page.
		i.setData(Uri.parse("content://note/save_note?type=session&id=" + session.serverId));
		startActivityForResult(i, 0);		
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK) {
    		// Reloading re-reads the session, so a new note shows up, and also starts another
    		// update.
    		loadSessionDetail(sessionServerID);
    	}
    }
    
    public void saveFavorite(View v) {
    	Log.d("AAPS2012", "saveFavorite");
		DataManager dMgr = new DataManager(this);
		// Nothing happens unless the database opens and a session is loaded. On success the button
		// is hidden and the lead-time dialog appears.
		if (dMgr != null && dMgr.openPremiumDB() && session != null) {
			dMgr.saveFavorite("session", session.serverId, true);
			dMgr.cleanUp();
			session.favorite = true;
			this.showDialog(DIALOG_FAVORITE);
			v.setVisibility(View.GONE);
		}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d("AAPS2012", "onCreateDialog");
		Dialog dialog;
		// Called on the first showDialog for an id; the dialog is then reused until removeDialog.
		// Unknown ids give null.
		switch(id) {
			case DIALOG_FAVORITE:
				dialog = createNotifyDialog ();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}


	private Dialog createNotifyDialog () {
		Log.d("AAPS2012", "createNotifyDialog");
    	// The ContextThemeWrapper applies the filterDialog style. Row 0 is preselected, and
    	// tapping any row schedules at once, since there is no OK button.
    	final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper( this, R.style.filterDialog));
		builder.setTitle(R.string.notify_favorite_title);
		builder.setSingleChoiceItems(R.array.notify_times, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SessionDetailActivity.this.onNotifyClick(alertTimeValues[whichButton]);
			}
		});				
		return builder.create();
	}
	private Dialog createFavDialog () {
		Log.d("AAPS2012", "createFavDialog");
		// Builds an information dialog whose Ok button simply cancels it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.favorites_view);
		builder.setMessage(getString(R.string.add_favorite_session_msg));
   	 	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
   		    public void onClick(DialogInterface dialog, int id){
   		    	dialog.cancel();
   		    }
   		});   		
		return builder.create();
	}
	
	public void onNotifyClick(int leadTime) {
	 	// The favorite dialog is closed first, before the alarm is registered.
	 	dismissDialog(DIALOG_FAVORITE);
	 	Log.d("AAPS2012", "notify: " + leadTime);
	 		 	
	 	// startTime holds the conference's clock time read as UTC: the alarm goes off at that
	 	// clock time on the device's clock, less the lead time.
	 	final Calendar start = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	 	start.setTimeInMillis(session.startTime);
	 	// The five-field constructor uses the device's default time zone and drops seconds. For
	 	// example, a start reading 09:30 in UTC with a lead time of 15 gives an alarm at 09:15
	 	// device time on that date.
	 	final Calendar cal = new GregorianCalendar(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
	 			start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
	 	cal.add(Calendar.MINUTE, -leadTime);
	 	
	 	final Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("alarmMessage", "Session notification");
		// The fixed request code plus FLAG_UPDATE_CURRENT yields the same PendingIntent every
		// time, so scheduling another session replaces the earlier alarm rather than adding one.
		final PendingIntent sender = PendingIntent.getBroadcast(this, 1828636, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		// RTC_WAKEUP is wall-clock time and wakes the device if it is asleep.
		mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		Log.d("AAPS2012", "registered for alarm with key alarmMessage");
	}
	
    public void loadHtmlData(String html) {
    	// Both loaders hide the loading message first; this one has no base URL, so relative asset
    	// paths in the HTML are not resolved against the assets.
    	loadingMsg.setVisibility(View.GONE);
    	webVw.loadData(html, "text/html", "utf-8");
    }   
	 
    public void loadHtmlDataWithBasePath(String html, String path) {
    	loadingMsg.setVisibility(View.GONE);
    	webVw.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
    }  
     
	private void loadPersonDetail(int userId, String fullName) {
		Intent i = new Intent(this, PersonDetailActivity.class);
		i.setData(Uri.parse("content://person/view_detail?id=" + userId));
		// The page view path uses the name with spaces turned into underscores.
		Utils.trackPageViews("/Attendees/"+fullName.replace(' ', '_'));
		startActivity(i);
		// finish() closes this screen, so going back from the person screen skips this session.
		finish();		
	}
	
	private String getPdfLinkFromURL(String url) {
		// Fetches the page at url with a GET and returns the first non-greedy match of "/Verify"
		// up to the nearest "pdf", or null when nothing matches. Any exception is logged and also
		// yields null.
		String result = null;
	    try {
	    	HttpClient httpclient = new DefaultHttpClient();

	        HttpResponse response = httpclient.execute(new HttpGet(url));
	        StringBuilder fullHTML = inputStreamToString(response.getEntity().getContent());

	        if (fullHTML != null && fullHTML.length() > 0){	        	
	        	Pattern pattern = Pattern.compile("/Verify.+?.pdf");
	        	Matcher matcher = pattern.matcher(fullHTML);
	        	if (matcher.find()) {
	        		result = matcher.group();
	        	}
	        }	

	    } catch (Exception e) {
	        Log.e("AAPS2012", "Network exception: " + e.getMessage());
	    }
	    
	    return result;
	}
	
	private StringBuilder inputStreamToString(InputStream is) {
        // Line breaks are dropped, so the result is all lines joined together. An IOException
        // stops reading and returns what was read so far; the result is never null.
        String line = "";
        StringBuilder total = new StringBuilder();
        
        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        try {
			while ((line = rd.readLine()) != null) { 
			    total.append(line); 
			}
		} catch (IOException e) {
			Log.e("AAPS2012", "IO exception: " + e.getMessage());
		}
        
        // Return full string
        return total;
	}

}
