package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lormefen.HTTPRequestHelper;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.TransitAlert;
import com.lormefen.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches an RSS feed when its interval has passed or the local table is empty. The fetch runs on
 * one thread and the parse on another, and the result comes back through the handler. The caller
 * must be an Activity that implements OnRssUpdateListener, because both casts assume it.
 */
public class TransitAlertsUpdater implements Constants {
	public static interface OnRssUpdateListener {
		public void updateRssFinished(boolean foundNew);
	}
	
	/**
	 * Parses on its own thread. It copies rssTableName and rawRSS when it is built, so a later
	 * parseRSSresult call cannot change the input of a parse already running.
	 */
	private class RssParser extends DefaultHandler implements Runnable {

		/**
		 * Once 200 alerts are inserted, endElement throws a SAXException to end the parse.
		 */
		private static final int ALERT_MAX = 200;
		private static final String TAG = "RSSHandler";

		private boolean inItem = false;
		private boolean inDesc = false;
		private boolean inTitle = false;
		private boolean inLink = false;
		private boolean inGUID = false;
		private boolean inPubDate = false;

		private TransitAlert currentAlert = new TransitAlert();
		// text of the element being read so far
		private final StringBuilder text = new StringBuilder();
		private int alertsAdded = 0;
		// true if parsing finished w/o errors
		private boolean succeeded = false;
		private String errMsg = null;
		private final String currentFeedTable;
		// raw string
		private final String rssString;
		
		// ctr
		public RssParser() {
			// These are read at construction, so rawRSS must already hold the new response.
			currentFeedTable = rssTableName;
			rssString = rawRSS;
			
			currentAlert.title = null;
			currentAlert.url = null;
			currentAlert.body = null;
			currentAlert.pubDate = 0;
		}

		@Override
		public void startElement(String uri, String name, String qName,
				Attributes atts) {

			text.setLength(0);
			if (name.trim().equals("title")) {
				inTitle = true;
			} else if (name.trim().equals("item")) {
				inItem = true;
			} else if (name.trim().equals("description")) {
				inDesc = true;
			} else if (name.trim().equals("link")) {
				inLink = true;
			} else if (name.trim().equals("guid")) {
				inGUID = true;
			} else if (name.trim().equals("pubDate")) {
				inPubDate = true;
			}
		}

		/**
		 * The flag is cleared first. The alert is then written whenever any element closes, as
		 * long as url, title and body are all non-null. pubDate stays 0 because characters() never
		 * fills it.
		 */
		@Override
		// when an element ends, store a completed alert in the database
		public void endElement(String uri, String name, String qName)
				throws SAXException {

			// first check if this is the end of one of our special markers.
			// if so, just reset the flag
			if (name.trim().equals("title")) {
				inTitle = false;
			} else if (name.trim().equals("item")) {
				inItem = false;
				currentAlert = new TransitAlert();	// an incomplete item is dropped, not carried into the next
			} else if (name.trim().equals("description")) {
				inDesc = false;
			} else if (name.trim().equals("link")) {
				inLink = false;
			} else if (name.trim().equals("guid")) {
				inGUID = false;
			} else if (name.trim().equals("pubDate")) {
				inPubDate = false;
			}
			
			// current alert completed; insert into table
			if ((currentAlert.url != null) && (currentAlert.title != null)
					&& (currentAlert.body != null)) {
				// insert new RSS feed item into database
				dManager.insertTransitAlert(currentFeedTable, currentAlert.title,
						currentAlert.body, currentAlert.url, currentAlert.pubDate);

				// reset alert fields
				currentAlert.title = null;
				currentAlert.url = null;
				currentAlert.body = null;
				currentAlert.pubDate = 0;
				// Counts inserted rows, not items seen. Items missing a link or guid, title or
				// description are never written.
				alertsAdded++;
				// end parsing after getting max number of updates
				if (alertsAdded >= ALERT_MAX) {
					throw new SAXException();
				}
			}
		}

		@Override
		// set any enabled fields to the character data
		public void characters(char ch[], int start, int length) {
			// The parser may hand an element's text over in several calls (around an entity such
			// as &amp;), so the pieces are joined.
			String chars = text.append(ch, start, length).toString();
			// Text outside an item is ignored, so the channel's own title, link and description
			// are never stored. Link and guid both write url, and whichever comes later in the
			// item wins.
			if (inItem) {
				if (inLink) {
					currentAlert.url = chars;
				} else if (inGUID) {
					currentAlert.url = chars;
				} else if (inTitle) {
					currentAlert.title = chars;
				} else if (inDesc) {
					currentAlert.body = chars;
				}
			}
		}

		/**
		 * The steps run in order: open the DB, drop every row for this table, then insert while
		 * parsing. Old alerts are gone even if the parse fails.
		 */
		public void run() {
			try {
				openDB();

				// delete existing entries for the source
				dManager.deleteAllAlerts(currentFeedTable);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();
				// never load external entities referenced by the feed
				xr.setEntityResolver(new EntityResolver() {
					// An empty source makes every external entity expand to nothing.
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// we'll do the parsing
				xr.setContentHandler(this);
				// start parsing
				xr.parse(new InputSource(new StringReader(rssString)));
				succeeded = true;

			} catch (IOException e) {
				errMsg = "RSS io error: " + e.getMessage();
				succeeded = false;
			} catch (SAXException e) {
				Log.e(TAG, e.toString());
				errMsg = "RSS SAX error: " + e.getMessage();
				succeeded = false;
			} catch (ParserConfigurationException e) {
				Log.e(TAG, e.toString());
				errMsg = "RSS parse config error: " + e.getMessage();
				succeeded = false;
			} catch (NullPointerException e) {
				// e.g. no raw feed data to parse
				Log.e(TAG, e.toString());
				errMsg = "Null pointer error: " + e.getMessage();
				succeeded = false;
			} finally {
				Log.d("AAPS2012", "added " + alertsAdded);
				// The update time is saved only on success, so a failed parse is tried again.
				if (succeeded) {
					Utils.saveUpdateTime(caller, lastUpdateSettingName);
				}
				closeDB();
			}
			
			// report success or failure to updater parent
			// using Handler because this is a worker thread
			if (succeeded) {
				// Reporting happens after the DB is closed in finally.
				reportSuccess(alertsAdded);
			} else {
				reportFailure(errMsg);
			}
		}
	}
	
	// whether the update has been cancelled; subclasses need to query this
	public boolean updateCancelled = false;
	// the Activity that called this updater
	private Activity caller;
	// data source
	private DataManager dManager;
	// thread that handles parsing RSS updates - runs in its own thread to
	// avoid clogging the main UI thread
	private Thread parseThread;
	// table that holds the results from this updater
	private String rssTableName;
	// raw RSS string from server
	private String rawRSS;
	// URL of the RSS feed to poll for updates
	private String rssURL;
	// time to wait (millis) before updating again
	private long updateInterval;
	// shared prefs key name to store the last time an update was performed
	// for an agency RSS feed
	private String lastUpdateSettingName;
	// whether the last successful parse added any alerts
	protected boolean foundAlerts = false;
	// handler for some message types in order to send msgs from the worker
	// thread back to the main UI thread
	protected Handler handler; 

	/**
	 * The handler treats any other msg.what as a fetched response with its body under "RESPONSE".
	 */
	public static final int MSG_PARSE_SUCCEEDED = 1;
	public static final int MSG_PARSE_FAILED = 2;

	// ctr
	public TransitAlertsUpdater(Context cxt, String settingName, String url,
			long interval, String tableName) {
		// get activity from which this was called
		caller = (Activity) cxt;
		// the RSS feed url
		rssURL = url;
		// RSS feed table
		rssTableName = tableName;
		// mark the last update timestamp setting
		lastUpdateSettingName = settingName;
		// update interval for this RSS feed
		updateInterval = interval;
		// our data source
		dManager = new DataManager(cxt);

		// Handler for showing messages in the UI, e.g., when an error occurs
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Handler() binds to the Looper of the thread that built the updater, so these
				// branches and every parse-thread start run there.
				switch (msg.what) {
				case MSG_PARSE_SUCCEEDED:
					updaterDone(true);
					break;

				case MSG_PARSE_FAILED:
					Log.d("AAPS2012", "RSS parse failed: " + msg.obj);
					updaterDone(false);
					break;

				default:
					// RSS data received; start parsing
					String bundleResult = msg.getData().getString("RESPONSE");
					// A missing "RESPONSE" entry makes rawRSS null. The parser then fails on the
					// null and reports failure.
					parseRSSresult(bundleResult, rssTableName);
					break;
				}
			}
		};
	}

	/**
	 * Make a server call to see if there are URIs to update from
	 * @return true if going to search for updates (i.e., if last updated exceeds
	 * the given interval)
	 */
	public boolean update() {
		// Returns true whenever a request is started. It returns false only when the interval has
		// not passed and the table has rows. A null setting name always fetches.
		boolean result = true;
		
		// see if we should check the server for updates
		if ((lastUpdateSettingName == null)
				|| (Utils.updateTimeHasCome(caller, lastUpdateSettingName,
						updateInterval))) {
			Log.v("AAPS2012", "calling performRequest in TransitAlertsUpdater for " + rssURL);
			performRequest();
		} else if (isRssTableEmpty()) {
			// see it there's anything to show
			result = true;
			// Fetches ahead of schedule so an empty table gets filled.
			Log.i("AAPS2012", "getting all RSS items since local table is empty");
			performRequest();
		}
		// not due to check yet and there are items to show
		else {
			result = false;
		}

		return result;
	}

	/**
	 * Open DB to read/write
	 */
	public boolean openDB() {
		// open database for writing
		return dManager.openDB();
	}
	
	/**
	 * Close DB
	 */
	public void closeDB() {
		dManager.cleanUp();
	}
	
	/**
	 * Check if there are existing RSS updates to show
	 * @return true if the table is empty
	 */
	private boolean isRssTableEmpty() {
		boolean result = false;

		// If the DB cannot be opened, the table counts as empty, which forces a fetch.
		if (openDB()) {
			// list will be empty if the RSS feed table is empty
			int tableItems = dManager.getTableItemsCount(rssTableName, "item_id", false);
			closeDB();
			if (tableItems > 0) {
				result = false;
			} else {
				result = true;
			}
		} else {
			result = true;
			Log.e("AAPS2012", "error opening local database");
		}

		return result;
	}

	/**
	 * Starts a thread that queries the server for updates
	 */
	private void performRequest() {

		// response handler passes the HTTP result back through the handler
		final ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(handler);

		// With no URL, no thread starts, and failure is reported through the handler.
		if (rssURL != null) {
			// The blocking GET runs off the calling thread. Its result reaches handler through
			// responseHandler.
			Thread blogPostThread = new Thread() {
				public void run() {

					HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);

					// ask the server for JSON encoding
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Accept", "application/json");
					// perform HTTP GET - no querystring - no need for further
					// data
					helper.performGet(rssURL, "", "", headers);
				}
			};

			// start the query thread
			blogPostThread.start();

		} else {
			// nothing to parse; report error
			reportFailure("No URL for RSS feed");
		}
	}

	/**
	 * The request for RSS updates succeeded; now parse the raw updates string
	 * and insert new updates into the updates DB
	 * 
	 * @param raw
	 *            The raw RSS data
	 */
	private void parseRSSresult(String raw, String tableName) {
		// remember the raw data string
		rawRSS = raw;
		Log.d("AAPS2012", "start RSS parse thread at " + SystemClock.elapsedRealtime());
		// create a thread to parse the RSS feed contents
		parseThread = new Thread(new RssParser(), "RSSparser");
		parseThread.setPriority(Thread.NORM_PRIORITY);
		// start parsing RSS data
		parseThread.start();
	}

	/**
	 * Done updating; tell main UI thread the update search is complete
	 */
	protected void updaterDone(boolean b) {
		// Once cancelled, the listener is never called.
		if (!updateCancelled) {
			// tell parent UI thread window that the update is done
			OnRssUpdateListener updater = (OnRssUpdateListener) caller;
			updater.updateRssFinished(b);
		}
	}
	
	/**
	 * RSS feed parsed successfully
	 * @param numUpdates Number of alerts added while parsing
	 */
	private void reportSuccess(int numUpdates) {
		// remember whether any alerts were added
		if (numUpdates > 0) {
			// Records whether the last successful parse added alerts. A parse that added none sets
			// this to false.
			foundAlerts = true;
		} else {
			foundAlerts = false;
		}
		
		// updateCancelled is checked here on the worker thread and again in updaterDone.
		if (!updateCancelled) {
			handler.sendMessage(Message.obtain(handler, MSG_PARSE_SUCCEEDED));
		}
	}
	
	/**
	 * RSS feed failed to parse successfully
	 * @param reason Message describing what went wrong
	 */
	private void reportFailure(String reason) {
		if (!updateCancelled) {
			handler.sendMessage(Message.obtain(handler, MSG_PARSE_FAILED, reason));
		}
	}
}
