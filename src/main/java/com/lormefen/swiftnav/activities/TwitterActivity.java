/*
 * Shows a hashtag search feed inside a WebView and lets the user act on single tweets. Each
 * onResume, and each tap on the reload button, cancels any running SearchTwitterTask and starts a
 * new one. In the background the task downloads the search JSON, fills tweetHash with Tweet
 * objects keyed by id, builds one HTML block per tweet and hands that HTML to the UI thread
 * through publishProgress. showTwitterSearchResults merges the HTML into the twitter.tmpl asset
 * and loads it into the WebView. A tweet:<guid> link goes through TwitterViewClient to
 * showTweetActions, which stores the guid so the managed actions dialog can look the tweet up in
 * tweetHash when it is prepared.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.lormefen.swiftnav.models.data.Tweet;
import com.lormefen.twitter.TwitterStatusActivity;
import com.lormefen.util.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Hashtable;

import net.sf.jtpl.Template;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.curiouscreature.android.util.HttpManager;
import org.curiouscreature.android.util.IOUtilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TwitterActivity extends Activity implements Constants, View.OnClickListener {

    private static final String LOG_TAG = "AAPS2012";
    /**
     * Id of the single managed dialog; onCreateDialog and onPrepareDialog switch on it, and
     * onDestroy removes it.
     */
    private static final int DIALOG_TWEET_ACTION = 0;
    /**
     * Result codes returned by doInBackground and checked in onPostExecute.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_CANCELLED = 1;
    private static final int STATUS_NOT_LOADED = 3;
    private WebView webVw;
    private TextView loadingMsg;
    private SearchTwitterTask searchTask;
    /**
     * Guid of the tweet whose actions dialog is about to open; it must be set before showDialog
     * because onPrepareDialog reads it.
     */
    private String tweetGuid;
    /**
     * Maps tweet id to Tweet for the last search; the task clears it at the start of each run, so
     * guids from an earlier page stop resolving.
     */
    private Hashtable<String, Tweet>tweetHash;
    /**
     * Static, so it is shared by all instances; every onCreate rewrites it before any task is
     * started.
     */
    private static String searchURL;
    private String sectionTitle = "Twitter Feed";
    private String twitterHashtag;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features must be requested before setContentView; requesting them later throws,
        // and the indeterminate spinner toggled by the task needs this feature.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.twitter_view);

        webVw = (WebView) findViewById(R.id.info_webview);
        loadingMsg = (TextView) findViewById(android.R.id.empty);

        WebSettings webSettings = webVw.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);

        // Without a custom client, link taps would leave the app, and tweet: links would never
        // reach showTweetActions.
        webVw.setWebViewClient(new TwitterViewClient());

        findViewById(R.id.tweet_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTwitter();
            }
        });
        findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the loading text again; it stays visible until loadHtmlData or
                // loadHtmlDataWithBasePath hides it.
                loadingMsg.setVisibility(View.VISIBLE);
                // Only one search runs at a time, so a pending task is cancelled before its
                // replacement starts; a finished task needs no cancel.
                if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                    searchTask.cancel(true);
                }
                setProgressBarIndeterminateVisibility(true);
                searchTask = (SearchTwitterTask)new SearchTwitterTask().execute();
            }
        });

        tweetHash= new Hashtable<String, Tweet>();

        try {
            // URLEncoder.encode declares a checked exception even though UTF-8 is a standard
            // charset, so the catch below sets a fixed fallback query and hashtag.
            searchURL = "http://search.twitter.com/search.json?rpp=40&q=" + 
                URLEncoder.encode("AAPSComms", "UTF-8");
            twitterHashtag = "AAPSComms";
        } catch (UnsupportedEncodingException e) {
            searchURL = "http://search.twitter.com/search.json?rpp=40&q=%23DMA2010";
            twitterHashtag = "#DMA2010";
        }
    }

    /**
     * Shared listener for the retweet and link buttons inside the actions dialog. It always
     * dismisses the dialog, but it opens TwitterStatusActivity only when prepareTweetActions has
     * set a tag, which holds the retweet text passed as the intent data.
     */
    public void onClick(View v) {
        
        dismissDialog(DIALOG_TWEET_ACTION);
        
        if (v.getTag() != null) {
            Log.d(LOG_TAG, "retweet: "+((String)v.getTag()));
            Intent twitterIntent = new Intent(this, TwitterStatusActivity.class);
            twitterIntent.setData(Uri.parse((String)v.getTag()));
            startActivity(twitterIntent);
        }
    }    

    @Override
    public void onResume() {
        super.onResume();
        
        // The search restarts every time the activity returns to the foreground, not just on first
        // creation.
        getWindow().setTitle(sectionTitle);
        
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
        setProgressBarIndeterminateVisibility(true);
        searchTask = (SearchTwitterTask)new SearchTwitterTask().execute();
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
            // The reference is dropped only when a running task was cancelled; a finished task is
            // left in the field.
            searchTask = null;
        }
        // Removes the managed dialog so the Activity does not keep it after destruction.
        removeDialog(DIALOG_TWEET_ACTION);
    }

    /**
     * Runs the search on a background thread. It reports the finished HTML through publishProgress
     * and returns one of the status codes.
     */
    private class SearchTwitterTask extends AsyncTask<Void, String, Integer> {
        
        @Override
        protected Integer doInBackground(Void... params) {
            Integer retVal = STATUS_SUCCESS;

            // STATUS_CANCELLED is returned only if cancellation happened before any work started;
            // a cancel later on does not stop the download here.
            if (isCancelled()) return STATUS_CANCELLED;
                        
            HttpEntity entity = null;
            String data = null;
            boolean ret = false;

            // Cleared here, before the download, so a failed or empty search leaves no stale
            // tweets for the dialog to find.
            tweetHash.clear();
            
            try {
                HttpGet get = new HttpGet(searchURL);
                Log.d(LOG_TAG, "loading twitter search: " + searchURL);
                HttpResponse response = HttpManager.execute(get);
                // Any status other than 200 skips reading, so data stays null and the method
                // returns STATUS_NOT_LOADED below.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    entity = response.getEntity();
                    InputStream instream = null;
                    OutputStream out = null;
                    try {
                        instream = entity.getContent();
                        ByteArrayOutputStream dataStream =
                            new ByteArrayOutputStream();
                        out = new BufferedOutputStream(dataStream, 4096);
                        IOUtilities.copy(instream, out);
                        out.flush();

                        // Decodes the bytes with the platform default charset.
                        data = new String(dataStream.toByteArray());
                        Log.d(LOG_TAG, "got bytes: " + data.length());

                    } catch (IllegalArgumentException e) {
                        Log.e(LOG_TAG, "Illegal url: " + searchURL );
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Could not load json from " + searchURL);
                    } finally {
                        IOUtilities.closeStream(instream);
                        IOUtilities.closeStream(out);
                    }
                }
            } catch (UnknownHostException e) {
                Log.e(LOG_TAG, "can't reach host");
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not load json from " + searchURL);
            } finally {
                if (entity != null) {
                    try {
                        // Runs whether reading succeeded or not, so the pooled connection's
                        // content is released in every case.
                        entity.consumeContent();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Could not load json from " + searchURL);
                    }
                }
            }

            StringBuilder sb = new StringBuilder(512);

            // nothing was downloaded
            if (data == null || data.length() <= 0) {
                return STATUS_NOT_LOADED;
            }

            try {

                JSONArray json;
                JSONObject jObj;

                JSONTokener jtoken = new JSONTokener(data);

                if (jtoken.more()) {
                    // Expects a top-level object with a results array. A missing key in any
                    // element throws JSONException, which aborts the whole loop, so nothing is
                    // published and ret stays false.
                    jObj = (JSONObject) jtoken.nextValue();
                    json = jObj.getJSONArray("results");
                    Log.d(LOG_TAG, "found tweets: "+json.length());
                    for (int idx = 0; idx< json.length(); idx++) {
                        jObj = json.getJSONObject(idx);
                        if (jObj != null) {
                            // Two results with the same id give one map entry (the later one wins)
                            // but two HTML blocks.
                            tweetHash.put(jObj.getString("id"), new Tweet(
                               jObj.getString("id"),
                               jObj.getString("from_user"),
                               jObj.getString("profile_image_url"),
                               Utils.parseTwitterDate(jObj.getString("created_at")),
                               jObj.getString("text")));
                            
                            // The guid attribute carries the same id used as the tweetHash key, so
                            // a guid taken from the page can be looked up when the dialog opens.
                            sb.append("<div class=\"tweet\" guid=\""+
                                    TextUtils.htmlEncode(jObj.getString("id"))+"\">");
                            sb.append("<img class=\"avatar\" src=\""+
                                    TextUtils.htmlEncode(jObj.getString("profile_image_url"))+"\"/>");

                            sb.append("<div class=\"content\">");
                            sb.append("<span class=\"fromUser\">"+
                                    TextUtils.htmlEncode(jObj.getString("from_user"))+"</span> ");
                            sb.append("<span class=\"text\">"+
                                    TextUtils.htmlEncode(jObj.getString("text"))+"</span>");
                            sb.append("<div class=\"createdOn\">" + 
                                  Utils.parseTwitterDate(jObj.getString("created_at")) + "</div>");
                            sb.append("</div>");
                            
                            sb.append("</div>");

                        } 
                    }
                    
                    // The WebView can only be touched on the UI thread, so the HTML goes through
                    // publishProgress to onProgressUpdate.
                    publishProgress(sb.toString());

                    ret = true;

                } else {
                    Log.w(LOG_TAG, "no items found in returned JSON");
                }

            } catch (JSONException e) {
                Log.e(LOG_TAG, "error parsing Twitter JSON: "+e.getMessage());
            }

            // ret is false when the JSON has no value, or when parsing failed before publishing;
            // both count as not loaded.
            if (!ret) {
                retVal = STATUS_NOT_LOADED;
            }
            

            return retVal;

        }
        
        @Override
        protected void onProgressUpdate(String... progress) {
            StringBuilder sb = new StringBuilder(1024);
            for (String prog : progress) {
                sb.append(prog);
            }            

            showTwitterSearchResults(sb.toString());
        }
        
        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // No failure toast is shown for a cancelled task, but the spinner below is still
            // turned off.
            if (!isCancelled()) {

                if (status == STATUS_NOT_LOADED) {
                    showTwitterFailMessage();
                }

            }

            setProgressBarIndeterminateVisibility(false);
        }
    }

    public void loadHtmlData(String tweetsHtml) {
        loadingMsg.setVisibility(View.GONE);

        // Loads without a base URL, so relative references in the HTML have nothing to resolve
        // against.
        webVw.loadData(tweetsHtml, "text/html", "utf-8");
    }

    public void loadHtmlDataWithBasePath(String tweetsHtml, String basePath) {
    	loadingMsg.setVisibility(View.GONE);
    	// Uses the assets folder as the base, so relative stylesheet and image paths in the
    	// template resolve to bundled files.
    	webVw.loadDataWithBaseURL(basePath, tweetsHtml, "text/html", "utf-8", null);
       }

    public void showTwitter() {
        Intent twitterIntent = new Intent(this, TwitterStatusActivity.class);
        // Passes the hashtag as the intent data for TwitterStatusActivity to use.
        twitterIntent.setData(Uri.parse(twitterHashtag));
        startActivity(twitterIntent);
    }

    private void showTwitterFailMessage() {
        Toast.makeText(this, R.string.show_detail_failed, Toast.LENGTH_SHORT).show();
    }

    private void showTwitterSearchResults(String tweetsHtml) {
        
        Template t = null;
        int bytesRead = 0;
        try {
            InputStream localStream = getAssets().open("twitter.tmpl");

            if (localStream != null) {
                byte[] data = new byte[1000];
                int count = -1;
                StringBuilder sb = new StringBuilder();
                // Reads the template in 1000-byte chunks until read returns -1, counting the bytes
                // so the caller can tell whether anything usable was loaded.
                while ((count = localStream.read(data)) >= 0) { 
                    sb.append(new String(data, 0, count));
                    bytesRead += count;
                }
                localStream.close();

                t = new Template(sb.toString());

                // Puts the tweet HTML into the TWITTER variable, then parses the main block so
                // that out() returns the filled page.
                t.assign("TWITTER", tweetsHtml);

                t.parse("main");

            } else {
                Log.d(LOG_TAG, "couldn't open template");
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "couldn't find Twitter template");
        } catch (IOException e) {
            Log.e(LOG_TAG, "error opening Twitter template");
        }


        // A template of 20 bytes or fewer is treated as unusable. For example, if the asset cannot
        // be opened, bytesRead stays 0 and the empty-result message is shown instead.
        if (bytesRead > 20) {
            loadHtmlDataWithBasePath(t.out(), "file:///android_asset");
        } else {
            loadHtmlData(Utils.webViewContent(
                    "<p><strong>"+getString(R.string.html_load_item_empty)+"</strong></p>",
                    "transit.css"));
        }


    }

    public void showTweetActions(String guid) {
        Log.d(LOG_TAG, "show dialog for tweet "+guid);
        tweetGuid = guid;
        // The first call creates the dialog through onCreateDialog. Every call, including the
        // first, runs onPrepareDialog, which fills the buttons for tweetGuid.
        showDialog(DIALOG_TWEET_ACTION);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TWEET_ACTION:
                dialog = createTweetDialog();
                break;
            default:
                // Unknown ids return null, which tells the Activity that no dialog exists for that
                // id.
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            case DIALOG_TWEET_ACTION:
                prepareTweetActions(dialog);
                break;
        }
    }

    /**
     * Builds the dialog once, with the shared button layout. The retweet and link buttons start
     * with the activity as listener and no tag, so until they are prepared they only dismiss the
     * dialog.
     */
    private Dialog createTweetDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Twitter actions");

        // Inflated with no parent because AlertDialog.Builder.setView takes ownership of the view.
        View buttonsView = LayoutInflater.from(this).inflate(R.layout.twitter_actions, null);
        Button retweetBtn = (Button) buttonsView.findViewById(R.id.retweet_btn);
        retweetBtn.setOnClickListener(this);
        Button linkBtn = (Button) buttonsView.findViewById(R.id.web_link_btn);
        linkBtn.setOnClickListener(this);

        builder.setView(buttonsView);
        builder.setPositiveButton("Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The button is labelled Cancel but is set as the positive button; either way
                    // it only closes the dialog.
                    dialog.cancel();
                }
            });

        return builder.create();
    }

    private void prepareTweetActions(Dialog d) {
        // Looks up the tweet by the guid saved in showTweetActions. If a new search cleared the
        // map in the meantime, the lookup fails and the dialog is cancelled.
        final Tweet tweet = tweetHash.get(tweetGuid);
        if (tweet != null) {

            // The dialog is reused, so each prepare replaces the button text, tag and listeners
            // left by the previous tweet.
            Button userBtn = (Button) d.findViewById(R.id.user_page_btn);
            userBtn.setText(tweet.fromUser+"'s page");
            userBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(DIALOG_TWEET_ACTION);

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://mobile.twitter.com/"+tweet.fromUser)));
                }
            });

            Button retweetBtn = (Button) d.findViewById(R.id.retweet_btn);
            // The tag holds the retweet text; onClick in the activity reads it and opens
            // TwitterStatusActivity with it.
            retweetBtn.setTag("RT @"+tweet.fromUser+" "+tweet.text);
            retweetBtn.setOnClickListener(this);

            Button linkBtn = (Button) d.findViewById(R.id.web_link_btn);
            final String foundLink = Utils.findUrlInString(tweet.text);
            if (foundLink != null && foundLink.length() > 8) {
                linkBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissDialog(DIALOG_TWEET_ACTION);

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(foundLink)));
                    }
                });
                linkBtn.setVisibility(View.VISIBLE);
            } else {
                linkBtn.setVisibility(View.GONE);
            }
            
        } else {
            Log.e(LOG_TAG, "could not find tweet for guid: "+tweetGuid);
            d.cancel();
        }
    }
   
    private class TwitterViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            // "tweet:<guid>" links from the template open the actions dialog
            if (url.startsWith("tweet:")) {
                showTweetActions(url.replaceFirst("tweet:", ""));
            } else {
                // Other URLs are loaded inside this WebView, and returning true stops the system
                // from also handling them.
                view.loadUrl(url);    
            }           
            return true;
        }
    }
}
