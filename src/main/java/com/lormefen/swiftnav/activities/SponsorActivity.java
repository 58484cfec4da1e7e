/*
 * Shows one sponsor's details in a WebView. handleIntent takes a content URI ending in
 * /view_detail?id=N, loads the sponsor from the premium database, renders the sponsor_detail.tmpl
 * asset through showSponsorHtml, and starts a sponsor updater. updateFinished re-reads the sponsor
 * and renders again when the updater or the note screen reports changes. Buttons in the page
 * navigate by swift: links, which SponsorWebViewClient turns into attendee, map or request
 * screens. The native buttons save a favorite or open the note editor. The sponsor field is the
 * shared state every later action reads; on a first intent with no usable ID it stays null.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import net.sf.jtpl.Template;

public class SponsorActivity extends Activity implements AsyncUpdater.OnUpdateListener, Constants
{
	private static final String TAG = "SponsorDetail";
	/**
	 * Dialog ID used with showDialog, onCreateDialog and removeDialog.
	 */
	private static final int DIALOG_FAVORITE = 1;
	
	private WebView webVw;
	private TextView loadingMsg;
	private AsyncUpdater fetchResults;
	/**
	 * Applied to the window in onResume. A title set by handleIntent during onCreate or
	 * onNewIntent appears when the following onResume runs.
	 */
	private String pageTitle = "Sponsor";
	private Sponsor sponsor;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Lets setProgressBarIndeterminateVisibility show the title-bar spinner; window features
		// must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.session_detail_view);
		
		webVw = (WebView)findViewById(R.id.web_view);
		WebSettings webSettings = webVw.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(false);
		// The page needs JavaScript: its buttons navigate with parent.location and the reps button
		// calls hide_show_reps().
		webSettings.setJavaScriptEnabled(true);
		webVw.setWebViewClient(new SponsorWebViewClient());
		
		// Hidden by both load helpers as soon as any HTML is handed to the WebView.
		loadingMsg = (TextView)findViewById(android.R.id.empty);
		
		// set up the favorite and note buttons
		findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				saveFavorite(v);
			}
		});
		
		findViewById(R.id.note_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showNote();
			}
		});
		
		handleIntent(getIntent());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getWindow().setTitle(pageTitle);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		removeDialog(DIALOG_FAVORITE);
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) 
	{
		// Stores the new intent so getIntent returns it from then on, then renders it the same way
		// as the first one.
		setIntent(newIntent);
		handleIntent(newIntent);
	}
	
	// updater is finished fetching the results
	public void updateFinished(boolean foundChanges)
	{		
		Log.d("AAPS2012", "finished JSON at " + SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);
		
    	// With no changes the page already shown stays. Otherwise the sponsor is re-read by its
    	// server ID and the page is rendered again.
    	if(foundChanges)
    	{
    		DataManager dMgr = new DataManager(this);
    		// The ID is kept before sponsor is replaced, because getSponsor may return null.
    		int oldId = sponsor.serverId;
    		if(dMgr.openPremiumDB())
    		{
    			sponsor = dMgr.getSponsor(oldId);	

    			if(sponsor != null)
    			{	
    				// Unlike handleIntent, the raw booth value is used with no "Booth " prefix.
    				pageTitle = sponsor.booth;
    				
    				if(sponsor.favorite)
    				{
    					Button favButton = (Button)findViewById(R.id.favorite_button);
    					if(favButton != null)
    						favButton.setVisibility(View.GONE);
    				}
					
    				showSponsorHtml(dMgr);
    			}
    			
    			dMgr.cleanUp();
    		}
    	}
	}
	
	private void handleIntent(Intent intent) 
	{
		Uri detailUri = intent.getData();
		int serverID = -1;
		
		if(detailUri != null)
		{
			if(detailUri.getScheme().equalsIgnoreCase("content"))
			{
				// assume it's the sponsor ID we want
				String idString = detailUri.getQueryParameter("id");
				if(idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_detail"))
				{
					serverID = Integer.parseInt(idString);
					// A zero or negative ID skips loading entirely.
					if(serverID > 0)
					{
						Log.d(TAG, "SponsorActivity id: " + idString);
		    			DataManager dMgr = new DataManager(this);
		    			
		    			if(dMgr.openPremiumReadableDB())
		    			{	
		    				sponsor = dMgr.getSponsor(serverID);	

		    				if(sponsor == null)
		    			    {
		    			    	dMgr.cleanUp();
		    					Log.w(TAG, "Unable to find details for ID: " + serverID);
		    					serverID = -1;
		    			    }
		    			    else
		    			    {	
		    			    	Utils.trackPageViews("/Sponsor/" + sponsor.slug);
			    			    // Adds the prefix unless it is already there: booth "12" gives
			    			    // title "Booth 12", and "Booth 12" is left as is.
			    			    if(!sponsor.booth.startsWith("Booth") && !sponsor.booth.startsWith("booth"))
			    			    	pageTitle = "Booth " + sponsor.booth;
			    			    else
			    			    	pageTitle = sponsor.booth;	
			    			    
			    			    if(sponsor.favorite)
			    			    {
			    			    	Button favButton = (Button)findViewById(R.id.favorite_button);
			    					if(favButton != null)
			    						favButton.setVisibility(View.GONE);
			    			    }
			    			    
			    			    // Rendering happens before cleanUp because showSponsorHtml reads
			    			    // attendees and notes through the same open DataManager.
			    			    showSponsorHtml(dMgr);
			    				dMgr.cleanUp();
			    				
			    				// start another updater to get latest data
				    			fetchResults = DataManager.getSponsorUpdater(this, sponsor);
				    			if(fetchResults.update())
				    				setProgressBarIndeterminateVisibility(true);
		    			    }
		    			}
					}
				}
			}
		}

		// serverID is still -1 when the URI is missing, the scheme is not content, the path or id
		// does not match, or no sponsor was found. Those cases get the failure page with the asset
		// folder as base.
		if(serverID < 0)
		{
			Log.d(TAG, "serverId < 0, showing error msg");
			loadHtmlDataWithBasePath(Utils.webViewContent("<p><strong>" + getString(R.string.html_load_failed) + "</strong></p>", "transit.css"), "file:///android_asset/");
		}
	}
	
	private void showSponsorHtml(DataManager dm)
	{
		Template tpl = null;
		int totalRead = 0;
		
		try
		{
			InputStream in = getAssets().open("sponsor_detail.tmpl");
			
			if(in != null)
			{	
				// Reads the template in 1000-byte chunks until read returns -1, appending each
				// chunk and counting the bytes.
				byte[] bytes = new byte[1000];
				int numRead;
				StringBuilder sb = new StringBuilder();
				
				while((numRead = in.read(bytes)) >= 0)
				{
					sb.append(new String(bytes, 0, numRead));
					// totalRead later decides whether the filled template or the empty-item
					// message is shown.
					totalRead += numRead;
				}
				
				tpl = new Template(sb.toString());
								
				// add the sponsor image and description
				if(null != sponsor.industry && sponsor.industry.length() > 0)
					tpl.assign("NAME", "Expertise:");
				else
					tpl.assign("NAME", "");
				
				// replaceAll takes a regex, so the dot matches any character; "acme_medium.png"
				// becomes "acme.png".
				tpl.assign("LOGO_URL", TextUtils.htmlEncode(sponsor.logoFileName.replaceAll("_medium.png", ".png")));
				
				// add the description
				tpl.assign("BLURB", sponsor.details);

				// INFO order: industry first; otherwise a booth that already starts with
				// Booth/booth; otherwise "Booth " plus the booth; otherwise empty.
				if(null != sponsor.industry && sponsor.industry.length() > 0)
				{
					tpl.assign("INFO", TextUtils.htmlEncode(sponsor.industry));
				}
				else if((null != sponsor.booth && sponsor.booth.startsWith("Booth")) || sponsor.booth.startsWith("booth"))
				{
					tpl.assign("INFO", TextUtils.htmlEncode(sponsor.booth));
				}
				else if(null != sponsor.booth && sponsor.booth.length() > 0)
				{
					tpl.assign("INFO", TextUtils.htmlEncode("Booth " + sponsor.booth));
				}
				else
				{
					tpl.assign("INFO", "");
				}
					
				// link buttons
				StringBuilder sb1 = new StringBuilder(1024);
				int numButtons = 0;

				if(null != sponsor.booth && sponsor.booth.length() > 0)
				{
					sb1.append("&nbsp;<input type=\"button\" name=\"map_btn\" class=\"mapbutton\" onClick=\"" +
							"parent.location='" + escapeJsAttr("swift://venue_map?id=" + sponsor.slug) + "'\" />");
					numButtons++;
					sb1.append(" ");
				}
				
				if(null != sponsor.blog_url && sponsor.blog_url.length() > 0)
				{
					sb1.append("&nbsp;<input type=\"button\" name=\"blog_btn\" class=\"blogbutton\" onClick=\"" +
							"parent.location='" + escapeJsAttr(sponsor.blog_url) + "'\" />");
					numButtons++;
					if(numButtons % 2 == 0)
						sb1.append("<br/>");
					else
						sb1.append(" ");
				}
				
				if(null != sponsor.web_url && sponsor.web_url.length() > 0)
				{
					sb1.append("&nbsp;<input type=\"button\" name=\"web_btn\" class=\"webbutton\" onClick=\"" +
					"parent.location='" + escapeJsAttr(sponsor.web_url) + "'\" />");
					numButtons++;
					if(numButtons % 2 == 0)
						sb1.append("<br/>\n");
					else
						sb1.append(" ");
				}
				
				// Sponsors allowing private messages get two request buttons, one for a meeting
				// and one for literature, each keyed by slug.
				if(sponsor.private_msg)
				{
					sb1.append("&nbsp;<input type=\"button\" name=\"req1_btn\" class=\"req1button\" onClick=\"parent.location='" + 
							escapeJsAttr("swift://req_meeting?id=" + sponsor.slug) + "'\" />");
					numButtons++;
					if(numButtons % 2 == 0)
						sb1.append("<br/>\n");
					else
						sb1.append(" ");
					
					sb1.append("&nbsp;<input type=\"button\" name=\"req2_btn\" class=\"req2button\" onClick=\"parent.location='" + 
							escapeJsAttr("swift://req_literature?id=" + sponsor.slug) + "'\" />");
					numButtons++;
					if(numButtons % 2 == 0)
						sb1.append("<br/>\n");
					else
						sb1.append(" ");
				}
				
				// add the reps on their own buttons
				if(sponsor.repIds != null && sponsor.repIds.length > 0)
				{
					StringBuilder reps = new StringBuilder();
					Attendee rep;
					for(int i = 0; i < sponsor.repIds.length; i++)
					{
						rep = dm.getAttendee(sponsor.repIds[i]);
						if(rep != null)
						{
							reps.append("&nbsp;<input type=\"button\" class=\"replinkbutton\" onClick=\"parent.location='");
							String repLink = "swift://attendee?id=" + rep.userId
									+ "&name=" + Uri.encode(rep.first_name.replace(" ", "_")) + "_" + Uri.encode(rep.last_name.replace(" ", "_"));
							reps.append(escapeJsAttr(repLink));
								
							reps.append("'\" value=\"");
							reps.append(TextUtils.htmlEncode(rep.first_name + " " + rep.last_name));
							reps.append("\" /><br/> ");
						}
					}
					
					tpl.assign("REPS", reps.toString());
					
					// add the reps button
					sb1.append("&nbsp;<input type=\"button\" name=\"reps_btn\" class=\"repbutton\" onClick=\"hide_show_reps();\" />");
					numButtons++;
					if(numButtons % 2 == 0)
						sb1.append("<br/>\n");
					else
						sb1.append(" ");
				}
				else
				{
					tpl.assign("REPS", "");
				}
				
				tpl.assign("LINK_BUTTONS", sb1.toString());
				
				// Note bodies are inserted without encoding, each wrapped in its own note div.
				List<Note> notesList = dm.getNotes("sponsor", sponsor.serverId);
				if(notesList.size() > 0)
				{
					StringBuilder notes = new StringBuilder(128);
					
					Iterator<Note> itr = notesList.iterator();
					while(itr.hasNext())
					{
						notes.append("<div class=\"note\">");
						notes.append(itr.next().body);
						notes.append("</div>");
					}
					
					tpl.assign("NOTES", notes.toString());
				}
				else
				{
					tpl.assign("NOTES", "");
				}
				
				// The main block is parsed here; tpl.out() below returns the page built from it.
				tpl.parse("main");
							
			}
			else
			{
				Log.d(TAG, "couldn't open template");
			}
		}
		catch(FileNotFoundException fnfEx)
		{
			Log.e(TAG, "couldn't find Sponsor template");
		}
		catch(NullPointerException npEx)
		{
			Log.e(TAG, "null pointer while parsing template: " + npEx.getMessage());
		}
		catch(IOException ioEx)
		{
			Log.e(TAG, "error opening Sponsor template");
		}
		
		// show the html data based on the number of bytes read
		if(totalRead > 20)
		{	
			try
			{
				loadHtmlDataWithBasePath(tpl.out(), "file:///android_asset");
			}
			catch(IllegalStateException isEx)
			{
				Log.e(TAG, "error while parsing template: " + isEx.getMessage());
			}
		}
		else
		{
			loadHtmlData(Utils.webViewContent("<p><strong>" + getString(R.string.html_load_item_empty) + "</strong></p>", "transit.css"));
		}
	}
	
	/**
	 * Backslashes and single quotes are escaped for the JavaScript string inside onClick, then
	 * everything is HTML-encoded for the attribute. The browser decodes the entities before the
	 * script runs, so O'Hara reaches JavaScript as O\'Hara.
	 */
	private static String escapeJsAttr(String value)
	{
		return TextUtils.htmlEncode(value.replace("\\", "\\\\").replace("'", "\\'"));
	}
	
	public void showNote()
	{
		// the error page has no sponsor to take a note on
		if(sponsor == null)
			return;
		Intent noteIntent = new Intent(this, NoteActivity.class);
		// onActivityResult checks only the result code, so the request code 0 is never compared.
		noteIntent.setData(Uri.parse("content://note/save_note?type=sponsor&id=" + sponsor.serverId));
		startActivityForResult(noteIntent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any OK result is treated as a change: the sponsor is re-read and the page re-rendered.
		if(resultCode == Activity.RESULT_OK)
		{	
			Log.d("AAPS2012", "note was created, reload sponsor");
			
			// updated sponsor data
			updateFinished(true);
		}
	}
	
	public void saveFavorite(View v)
	{
		Log.d(TAG, "saveFavorite");
		DataManager dMgr = new DataManager(this);
		// Saves only when the premium database opens and a sponsor is loaded; otherwise nothing
		// happens and the button stays.
		if(dMgr != null && dMgr.openPremiumDB() && sponsor != null)
		{
			dMgr.saveFavorite("sponsor", sponsor.serverId, true);
			dMgr.cleanUp();
			
			sponsor.favorite = true; // so we don't have to update the whole sponsor
			showDialog(DIALOG_FAVORITE);
			// Hides the pressed button, as handleIntent does for a sponsor that is already a
			// favorite.
			v.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		
	    // showDialog calls this once per ID and keeps the result until removeDialog in onDestroy.
	    switch(id) 
	    {
		    case DIALOG_FAVORITE:
		    	dialog = createFavDialog();
		        break;
		    default:
		        dialog = null;
	    }
	    
	    return dialog;
	}
	
	private Dialog createFavDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Favorite");
		builder.setMessage(getString(R.string.add_favorite_sponsor_msg));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
	
	private class SponsorWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String  url) 
		{
			// Always returns true, so the WebView never follows a link by itself. swift: links are
			// handled here, http: links open an external viewer, and any other URL is loaded into
			// this WebView.
			if(url.startsWith("swift:"))
			{
				Uri linkUri = Uri.parse(url);
				// check what type of link it is
				// get the attendee for this id
				String idString = linkUri.getQueryParameter("id");
				// An attendee link with a positive id opens that person's detail screen, and the
				// name parameter is passed on for tracking.
				if(idString != null && linkUri.getAuthority().equalsIgnoreCase("attendee"))
				{
					int userId = Integer.parseInt(idString);
					if(userId > 0)
					{
						Log.d(TAG, "open attendee " + userId);
						loadPersonDetail(userId, linkUri.getQueryParameter("name"));
					}
				}			
				else if(idString != null && linkUri.getAuthority().equalsIgnoreCase("venue_map"))
				{
					if(null != sponsor.booth && sponsor.booth.length() > 0)
					{	
						// get the Venue location for this sponsor's booth
						Log.d(TAG, "show booth on the map: " + sponsor.booth);
						DataManager dMgr = new DataManager(SponsorActivity.this);
						
						if(dMgr.openPremiumDB())
						{
							// The location is looked up by the sponsor's booth name, passing true
							// and "booth " to getLocationByName.
							VenueLocation loc = dMgr.getLocationByName(sponsor.booth, true, "booth ");
							if(loc != null)
							{
								Utils.showVenueLocation(SponsorActivity.this, loc.floor, loc.xCoord, loc.yCoord);
							}
							else
								Toast.makeText(SponsorActivity.this, R.string.show_detail_failed, Toast.LENGTH_SHORT).show();
						}
						
						dMgr.cleanUp();
					}
					else
					{
						Log.d(TAG, "sponsor has no booth, should not be showing the \"Map\" button");
					}
					finish();
				}	
				else if("req_meeting".equals(linkUri.getAuthority()) || 
						"req_literature".equals(linkUri.getAuthority()))
				{
					loadRequestDialog(linkUri.getAuthority());
				}
				else
				{
					Log.e(TAG, "no ID or unknown swift link: " + linkUri.getAuthority());
				}
				
			}
			else if(url.startsWith("http:"))
			{
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browser);
			}
			else
				view.loadUrl(url);
	    
			return true;
	    }
	}
	
	public void loadHtmlData(String html)
	{
		loadingMsg.setVisibility(View.GONE);
		// No base URL here; loadHtmlDataWithBasePath resolves relative asset paths against the
		// path it is given.
		webVw.loadData(html, "text/html", "utf-8");
	}
	
	public void loadHtmlDataWithBasePath(String html, String path)
	{
		loadingMsg.setVisibility(View.GONE);
		// specify the asset folder as the "file://" path
		webVw.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
	}
	
	private void loadPersonDetail(int userId, String fullName)
	{
		Intent i = new Intent(this, PersonDetailActivity.class);
		i.setData(Uri.parse("content://person/view_detail?id=" + userId));
		// Spaces in the name become underscores in the tracked path; this activity then closes
		// behind the person screen.
		Utils.trackPageViews("/Attendees/" + fullName.replace(' ', '_'));
		startActivity(i);
		finish();
	}
	
	private void loadRequestDialog(String req_type)
	{
		// requests need a username to be set
		if(EventDataManager.username(this, -1).length() > 0)
		{
			Intent i = new Intent(this, SendMessageActivity.class);
			i.setData(Uri.parse("content://message/send_msg?type=" + req_type + "&id=" + sponsor.serverId));
			if(req_type.equals("req_meeting"))
			{
				// The tracked path ends in /1 for a meeting request and /2 for a literature
				// request.
				Utils.trackPageViews("/Sponsor/" + sponsor.serverId + "/Send_message/1");
			}
			else
			{
				Utils.trackPageViews("/Sponsor/" + sponsor.serverId + "/Send_message/2");
			}
			startActivity(i);
			finish();
		}
		else
		{
			Toast.makeText(SponsorActivity.this, R.string.request_failed_msg, Toast.LENGTH_LONG).show();
		}
	}
}
