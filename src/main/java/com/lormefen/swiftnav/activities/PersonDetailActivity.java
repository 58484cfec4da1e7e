/*
 * Shows one attendee as an HTML page built from a bundled template and rendered in a WebView, with
 * buttons to mark the attendee as a favorite or attach a note. handleIntent reads the attendee id
 * from a content URI, loads the record into the attendee field, renders it with showPersonHtml and
 * starts a background update for that attendee. When that update reports changes, or a note is
 * saved, updateFinished re-reads the record by the same id and renders it again. Session links
 * inside the page use a swift: scheme, which the WebView client turns into a session detail
 * screen.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import net.sf.jtpl.Template;

/**
 * Displays details for a AAPS attendee.  This
 * uses an HTML template
 * 
 */
public class PersonDetailActivity extends Activity implements AsyncUpdater.OnUpdateListener, Constants {

	/**
	 * Set by handleIntent and replaced by updateFinished. showPersonHtml, showNote and
	 * saveFavorite all read it, and showNote does nothing while it is null.
	 */
	private Attendee attendee;
	/**
	 * Becomes the attendee's first and last name once the record loads; onResume applies it as the
	 * window title.
	 */
	private String sectionTitle = "Sessions";
	private WebView webVw;
	private TextView loadingMsg;
	private AsyncUpdater fetchResults;
	
	private static final int MENU_CLOSE = Menu.FIRST;
	private static final int DIALOG_FAVORITE = 0;
	private static final int DIALOG_NOTE = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.general_detail_view);
        
        webVw = (WebView) findViewById(R.id.web_view);
        webVw.getSettings().setSavePassword(false);
        webVw.getSettings().setSaveFormData(false);
        webVw.getSettings().setSupportZoom(false);
        // JavaScript is on because the rendered page builds link buttons with onClick handlers and
        // can call a script function for the activity feed.
        webVw.getSettings().setJavaScriptEnabled(true);
        // Routes every link click through PersonWebViewClient, so swift: links open native
        // screens.
        webVw.setWebViewClient(new PersonWebViewClient());
        
        loadingMsg = (TextView)findViewById(android.R.id.empty);

     // favorite button
        findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveFavorite(v);
				}
			});        
        
     // note button
        findViewById(R.id.note_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showNote();
				}
			});
        
        // Rendering starts straight from onCreate, not from onResume as on the list screen.
        handleIntent(getIntent());
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		getWindow().setTitle(sectionTitle);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Drops the cached favorite dialog so a later instance builds it anew.
		removeDialog(DIALOG_FAVORITE);
		if (webVw != null) {
			webVw = null;
		}
    }
    


    @Override
    protected void onNewIntent(Intent newIntent) {
        // A reused instance renders the new attendee at once by repeating the onCreate path.
        setIntent(newIntent);
        handleIntent(newIntent);
    }

    public void updateFinished(boolean foundChanges) {
    	Log.d("AAPS2012", "finished JSON at " + SystemClock.elapsedRealtime());
    	setProgressBarIndeterminateVisibility(false);
		// Re-reads the record by the id of the current one, so attendee must already be set. The
		// favorite button is hidden again if the fresh record is a favorite, and the page is then
		// redrawn.
		if (foundChanges) {
        	DataManager dMgr = new DataManager(this);
        	int oldId = attendee.userId;
    		if (dMgr.openPremiumDB()) {
    			this.attendee = dMgr.getAttendee(oldId);
    			if (attendee != null) {	
    				if (attendee.favorite) {
    					Button favButton = (Button)findViewById(R.id.favorite_button);
    					if (favButton != null) {
    						favButton.setVisibility(View.GONE);
    					}
    				}
    		       	showPersonHtml(dMgr);
   				
    			}
    			dMgr.cleanUp();
    		}
		}


    }

 	private void handleIntent(Intent intent) {
 		// Stays -1 unless an id is parsed. A parsed id of zero or less skips the lookup, and only
 		// a negative value reaches the error page below.
 		int serverID = -1;
 		Uri detailUri = intent.getData();

 		if ((detailUri != null) && (detailUri.getScheme().equalsIgnoreCase("content"))) {
 			String idString = detailUri.getQueryParameter("id");
 			
 			if ((idString != null) && (detailUri.getEncodedPath().equalsIgnoreCase("/view_detail"))) {
 				serverID = Integer.parseInt(idString);
 	 			if (serverID > 0) {
 	 				Log.d("AAPS2012", "PersonDetailActivity id: " + idString);
 	 				DataManager dMgr = new DataManager(PersonDetailActivity.this);
 			    	if (dMgr.openPremiumDB()) {
 			    		attendee = dMgr.getAttendee(serverID);
 			    		if (attendee != null) {
 			    			sectionTitle = attendee.first_name + " " + attendee.last_name;
 			    			if (attendee.favorite) {
 			    				Button favButton = (Button)findViewById(R.id.favorite_button);
 			    				if (favButton != null) {
 			    					favButton.setVisibility(View.GONE);
 			    				}
 			    			}
 			    			showPersonHtml(dMgr);
 			    			// The page is drawn from local data first, and then a background
 			    			// update starts; its result comes back through updateFinished.
 			    			fetchResults = DataManager.getAttendeeUpdater(PersonDetailActivity.this, attendee);
 			    			if (fetchResults.update()) {
 			    				setProgressBarIndeterminateVisibility(true);
 			    			}
 			    		} else {
 			    			Log.w("AAPS2012", "Unable to find details for ID: " + serverID);
 			    		}
 			    		dMgr.cleanUp();
 			    	}
 					
 	 			}
 	 			
 			} 			
 		}
 		
 		if (serverID < 0) {
			Log.d("AAPS2012", "serverId < 0, showing error msg");
	 		String subHtml = "<p><strong>" + getString(R.string.html_load_failed) + "</strong></p>";
	 		// The asset base URL lets the named stylesheet resolve from the bundled assets.
	 		loadHtmlDataWithBasePath(Utils.webViewContent(subHtml, "transit.css"), "file:///android_asset/");

		}
 		
 	}

 	private void showPersonHtml(DataManager dm) {
 		String templateStr = "";
 		Template tpl = null;
 		InputStream in;
 		// Counts the template bytes read; the check after the try block uses it to choose between
 		// the rendered page and a short empty-item page.
 		int totalRead = 0;
 		try {
			in = getAssets().open("attendee_detail.tmpl");
			if (in != null) {
				int numRead;
				// Reads the template in chunks of up to 1000 bytes and appends each chunk as text
				// until read returns -1.
				byte[] bytes = new byte [1000];
				StringBuilder sb = new StringBuilder();
				while ((numRead = in.read(bytes)) >= 0) {
					sb.append(new String(bytes, 0, numRead));
					totalRead += numRead;
				}
				in.close();
				
				// Create a template with the given string.
				templateStr = sb.toString();			
				tpl = new Template(templateStr);
				
				// Plain fields are HTML-encoded before insertion, and absent ones become empty
				// strings, so each of these slots is always assigned.
				tpl.assign("FIRST", attendee.first_name != null ? TextUtils.htmlEncode(attendee.first_name) : "");
				tpl.assign("LAST", attendee.last_name != null ? TextUtils.htmlEncode(attendee.last_name) : "");
				
				if (attendee.details != null) {
					// Details may already hold markup; passing it through Html.fromHtml and then
					// Html.toHtml keeps only the markup Android's Html class can represent.
					tpl.assign("BLURB", Html.toHtml(Html.fromHtml(attendee.details)));
				} else {
					tpl.assign("BLURB", "");
				}
				
				if (attendee.title != null) {
					tpl.assign("TITLE", TextUtils.htmlEncode(attendee.title));
				} else {
					tpl.assign("TITLE", "");
				}
				
				if (attendee.company != null) {
					tpl.assign("COMPANY", TextUtils.htmlEncode(attendee.company));
				} else {
					tpl.assign("COMPANY", "");
				}
				
				if (attendee.contact_info != null) {
					tpl.assign("CONTACT", TextUtils.htmlEncode(attendee.contact_info));
				} else {
					tpl.assign("CONTACT", "");
				}

				String photo;
				if ((attendee.photo_url != null) && (attendee.photo_url.length() > 8)) {
					if (!attendee.photo_url.startsWith("http://")) {
						photo = "http://app.eventguide.example" + attendee.photo_url;
					} else {
						photo = attendee.photo_url;
					}
				} else {
					if ((attendee.facebook_photo != null) && (attendee.facebook_photo.length() > 8)) {
						photo = attendee.facebook_photo;
					} else {
						photo = "file:///android_asset/images/person_80.png";
					}
				}
				
				tpl.assign("PHOTO", TextUtils.htmlEncode(photo));
				
				// Collects one HTML button per available link; numButtons counts them so
				// addLinkBtnLines can pair them two to a line.
				StringBuilder linkBldr = new StringBuilder(256);
				int numButtons = 0;
				
				if ((attendee.linkedin_page != null) && (attendee.linkedin_page.length() > 8)) {
					linkBldr.append("&nbsp;<input type=\"button\" name=\"linked_btn\" class=\"linkedbutton\" onClick=\"parent.location='http://linkedin.com/");
					// jsString escapes the value so it can sit inside the single-quoted JavaScript
					// string of the onClick attribute.
					linkBldr.append(jsString(attendee.linkedin_page));
					linkBldr.append("'\" title=\"\" />");
					numButtons++;
				}
				
				if ((attendee.facebook_page != null) && (attendee.facebook_page.length() > 8)) {
					linkBldr.append("&nbsp;<input type=\"button\" name=\"face_btn\" class=\"facebutton\" onClick=\"parent.location='");
					if (!attendee.facebook_page.startsWith("http:")) {
						if (!attendee.facebook_page.contains("facebook")) {
							linkBldr.append("http://m.facebook.com/").append(jsString(attendee.facebook_page));
						} else {
							linkBldr.append("http://").append(jsString(attendee.facebook_page));
						}
					} else {
						linkBldr.append(jsString(attendee.facebook_page));
					}
					linkBldr.append("'\" title=\"\" />");
					numButtons++;
					// For example, with LinkedIn and Facebook present the count reaches 2 here and
					// a line break follows; with Facebook alone it is 1 and a space follows. The
					// LinkedIn button adds no separator of its own.
					addLinkBtnLines(linkBldr, numButtons);
				}	
				
				if ((attendee.twitter_name != null) && (attendee.twitter_name.length() > 0)) {
					linkBldr.append("&nbsp;<input type=\"button\" name=\"twitter_btn\" class=\"twitterbutton\" onClick=\"parent.location='http://mobile.twitter.com/");
					linkBldr.append(jsString(attendee.twitter_name));
					linkBldr.append("'\" title=\"\" />");
					numButtons++;
					addLinkBtnLines(linkBldr, numButtons);
					// The feed container is filled by the page function user_twitter_feed, called
					// with the container id, the number 60 and the escaped name.
					tpl.assign("TWITTER", "<h2>Activity Feed</h2><div class=\"tweets event_group\" id=\"member_tweets\"></div><script type=\"text/javascript\">user_twitter_feed('member_tweets', 60, '" + jsString(attendee.twitter_name) + "')</script>");
				} else {
					tpl.assign("TWITTER", "");
				}				
								
				if ((attendee.blog_url != null) && (attendee.blog_url.length() > 8)) {
					linkBldr.append("&nbsp;<input type=\"button\" name=\"blog_btn\" class=\"blogbutton\" onClick=\"parent.location='");
					linkBldr.append(jsString(attendee.blog_url));
					linkBldr.append("'\" title=\"\" />");
					numButtons++;
					addLinkBtnLines(linkBldr, numButtons);
				}
				
				if ((attendee.web_url != null) && (attendee.web_url.length() > 8)) {
					linkBldr.append("&nbsp;<input type=\"button\" name=\"web_btn\" class=\"webbutton\" onClick=\"parent.location='");
					linkBldr.append(jsString(attendee.web_url));
					linkBldr.append("'\" title=\"\" />");
					numButtons++;
					addLinkBtnLines(linkBldr, numButtons);
				} else if ((attendee.co_url != null) && (attendee.co_url.length() > 8)) {
					linkBldr.append("&nbsp;<input type=\"button\" name=\"web_btn\" class=\"webbutton\" onClick=\"parent.location='");
					linkBldr.append(jsString(attendee.co_url));
					linkBldr.append("'\" title=\"\" />");
					numButtons++;
					addLinkBtnLines(linkBldr, numButtons);
				}
					
				tpl.assign("LINKS", linkBldr.toString());

		        List<Session> sessionsList = dm.getSpeakerSessions(attendee.userId);
		        if (sessionsList.size() > 0) {
		        	StringBuilder sessions = new StringBuilder(128);
		        	Iterator<Session> itr = sessionsList.iterator();
		        	while (itr.hasNext()) {
		        		sessions.append("<div class=\"session_link\">");
		        		Session curSession = itr.next();
		        		sessions.append("<a href=\"swift://session?id=" + curSession.serverId + "\">");
		        		sessions.append(curSession.name != null ? TextUtils.htmlEncode(curSession.name) : "");
		        		sessions.append("</a>");
		        		sessions.append("</div>");
		        	}
		        	sessions.append("<p>&nbsp;</p>");
		        	tpl.assign("SESSIONS", sessions.toString());
				} else {
					Log.d("AAPS2012", "no sessions for this speaker");
					tpl.assign("SESSIONS", "");
				}

		        List<Note> notesList = dm.getNotes("attendee", attendee.userId);
		        if (notesList.size() > 0) {
		        	StringBuilder notes = new StringBuilder(128);
		        	Iterator<Note> itr = notesList.iterator();
		        	while (itr.hasNext()) {
		        		notes.append("<div class=\"note\">");
		        		// Note bodies are HTML-encoded so they show as plain text.
		        		notes.append(TextUtils.htmlEncode(itr.next().body));
		        		notes.append("</div>");
		        	}
		        	tpl.assign("NOTES", notes.toString());
				} else {
					tpl.assign("NOTES", "");
				}
				
				// Fills the template's main block, whose result tpl.out() returns below.
				tpl.parse("main");
				
			} else {
				Log.d("AAPS2012", "couldn't open template");
			}

		} catch (FileNotFoundException e) {
			Log.e("AAPS2012", "couldn't find Attendee template");
		} catch (NullPointerException e) {
			Log.e("AAPS2012", "null pointer while parsing template: " + e.getMessage());
		} catch (IOException e) {
			Log.e("AAPS2012", "error opening Attendee template");
		}
  
		// More than 20 bytes of template counts as usable; otherwise an empty-item message is
		// shown.
		if (totalRead > 20) {
			try {
				loadHtmlDataWithBasePath(tpl.out(), "file:///android_asset");
			} catch (IllegalStateException e) {
				Log.e("AAPS2012", "error while parsing user template: " + e.getMessage());
			}
		} else {
	 		String subHtml = "<p><strong>" + getString(R.string.html_load_item_empty) + "</strong></p>";
	 		loadHtmlData(Utils.webViewContent(subHtml, "transit.css"));
		}
 	}
 	
 	private static String jsString(String s) {
 		StringBuilder sb = new StringBuilder(s.length());
 		for (int i = 0; i < s.length(); i++) {
 			char c = s.charAt(i);
 			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
 					|| ".:/_-?=#%+,@~".indexOf(c) >= 0) {
 				sb.append(c);
 			} else {
 				sb.append(String.format("\\u%04x", (int) c));
 			}
 		}
 		return sb.toString();
 	}

 	/**
 	 * Called after a button is appended: an even count adds a line break and an odd count adds a
 	 * space, so buttons sit two per line.
 	 */
 	private void addLinkBtnLines(StringBuilder sb, int buttons) {
 		if ((buttons % 2) == 0) {
				sb.append("<br/>");
		} else {
				sb.append(" ");
		}    		
	}
    
 	public void showNote() {
 		if (this.attendee == null) {
 			return;
 		}
 		Intent noteIntent = new Intent(this, NoteActivity.class);
 		// NoteActivity takes the type and id from this URI; a RESULT_OK return triggers a redraw
 		// through onActivityResult.
 		noteIntent.setData(Uri.parse("content://note/save_note?type=attendee&id=" + this.attendee.userId));
 		startActivityForResult(noteIntent, 0);
 	}

 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		// A saved note counts as a change, so updateFinished re-reads the attendee and redraws the
 		// page with its notes.
 		if (resultCode == RESULT_OK) {
	 		updateFinished(true);
 		}
 	}
 	
 	public void saveFavorite(View v) {
 		Log.d("AAPS2012", "saveFavorite");
 		DataManager dMgr = new DataManager(this);
 		if ((dMgr != null) && (dMgr.openPremiumDB())) {
 			if (attendee != null) {
 				// Stores the flag, sets it on the in-memory attendee, confirms with a dialog and
 				// hides the button that was tapped.
 				dMgr.saveFavorite("attendee", attendee.userId, true);
 				dMgr.cleanUp();
 				attendee.favorite = true;
 				showDialog(DIALOG_FAVORITE);
 				v.setVisibility(View.GONE);
 			}
 		}
 	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d("AAPS2012", "onCreateDialog");
		Dialog dialog;
		// Only DIALOG_FAVORITE builds a dialog; any other id returns null.
		switch (id) {
			case DIALOG_FAVORITE:
				dialog = createFavDialog();
				break;
			default:
				dialog = null;
				break;			
		}
		return dialog; 
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_CLOSE, 0, R.string.menu_close);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	super.onMenuItemSelected(featureId, item);
    	switch (item.getItemId()) {
	    	case MENU_CLOSE:
	    		finish();
	    		break;
	    	default:  
	    		break;
    	}
        return true;
    }
    
    private Dialog createFavDialog() {
		Log.d("AAPS2012", "createFavDialog");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Favorite");
		builder.setMessage(getString(R.string.add_favorite_person_msg));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   dialog.cancel();
               }
           });
		return builder.create();
	}

	/**
	 * Both loaders hide the message view first; this one gives the page no base URL, while
	 * loadHtmlDataWithBasePath resolves relative references against the given path.
	 */
	public void loadHtmlData(String html) {
		loadingMsg.setVisibility(View.GONE);
		webVw.loadData(html, "text/html", "utf-8");
	}

	public void loadHtmlDataWithBasePath(String html, String path) {
		loadingMsg.setVisibility(View.GONE);
		webVw.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
	}
	
	private class PersonWebViewClient extends WebViewClient {
		/**
		 * Always returns true, so navigation stays in this WebView. A swift: link with a session
		 * authority and a positive id opens the session screen, other swift: links are dropped,
		 * and any other URL loads in this view.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("swift:")) {
				Log.d("AAPS2012", "clicked a swift button: " + url);
				Uri linkUri = Uri.parse(url);
				String idString = linkUri.getQueryParameter("id");
	 			if ((idString != null) && (linkUri.getAuthority().equalsIgnoreCase("session"))) {
	 				int sessionId = Integer.parseInt(idString);
	 				if (sessionId > 0) {
	 					Log.d("AAPS2012", "open session " + sessionId);
	 					loadSessionDetail(sessionId);
	 				}
	 			}
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}	

	private void loadSessionDetail(int sessionId) {
 		Intent i = new Intent(this, SessionDetailActivity.class);
 		i.setData(Uri.parse("content://session/view_detail?id=" + sessionId));
		Utils.trackPageViews("/Sessions/" + sessionId);
 		this.startActivity(i);
 		// This screen closes once the session screen starts, so Back does not return to it.
 		this.finish();
 	}
    
}
