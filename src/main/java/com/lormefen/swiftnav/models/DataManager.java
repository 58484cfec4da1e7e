/*
 * Stores the app's data in two SQLite files. The main file holds venue pages, businesses, events,
 * feeds, locations and transit alerts; the premium file holds sponsors, attendees, sessions,
 * speakers, notes, tracks, locations and finance rows. Callers open a handle with openDB or a
 * premium open method, call insert, update, get or cursor methods that use those handles directly,
 * then call cleanUp to close both. getFavorites, getTrackSlugsArray, getTracksArray and
 * getSearchedSponsorAndLocCursor open what they need and call cleanUp themselves. Static factories
 * build the remote updaters, and a shared static counter drives ad rotation and click handling.
 */
package com.lormefen.swiftnav.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.models.data.Basic;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.swiftnav.models.data.Event;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.swiftnav.models.data.Track;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.data.premium.AscrsFinance;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.swiftnav.models.updaters.AttendeeUpdater;
import com.lormefen.swiftnav.models.updaters.AttendeesUpdater;
import com.lormefen.swiftnav.models.updaters.BasicsUpdater;
import com.lormefen.swiftnav.models.updaters.BusinessesUpdater;
import com.lormefen.swiftnav.models.updaters.EventsUpdater;
import com.lormefen.swiftnav.models.updaters.FeedsUpdater;
import com.lormefen.swiftnav.models.updaters.LocationsUpdater;
import com.lormefen.swiftnav.models.updaters.SessionUpdater;
import com.lormefen.swiftnav.models.updaters.SessionsUpdater;
import com.lormefen.swiftnav.models.updaters.SponsorUpdater;
import com.lormefen.swiftnav.models.updaters.SponsorsUpdater;
import com.lormefen.swiftnav.models.updaters.TracksUpdater;
import com.lormefen.swiftnav.models.updaters.TransitAlertsUpdater;
import com.lormefen.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each instance owns one helper per database file, and creating it opens nothing. Methods that
 * touch db or premiumDb assume the matching handle was opened first by openDB, openPremiumDB or
 * openPremiumReadableDB.
 */
public class DataManager implements Constants
{
	private static final String TAG = "DataManager";
	/**
	 * Ad rotation position shared by every instance. getSwiftAdIdx advances it and
	 * handleSwiftAdClick only reads it, so a click acts on the slot that was last returned.
	 */
	private static int mAdClicks = 0;

	/**
	 * Table names are concatenated straight into SQL by many methods below. TABLE_LOCATIONS exists
	 * in both database files, and an isPremium flag chooses between them.
	 */
	public static final String TABLE_BASICS = "basics";
	public static final String TABLE_BUSINESSES = "businesses";
	public static final String TABLE_EVENTS = "events";
	public static final String TABLE_FEEDS = "feeds";
	public static final String TABLE_LOCATIONS = "locations";
	public static final String TABLE_AIRPORT = "airport";
	public static final String TABLE_TRAFFIC = "traffic";
	public static final String TABLE_TRANSIT = "transit";
	public static final String TABLE_SPONSORS = "sponsor";
	public static final String TABLE_SPONSOR_REPS = "sponsor_rep";
	public static final String TABLE_ATTENDEES = "attendee";
	public static final String TABLE_SESSIONS = "session";
	public static final String TABLE_SPEAKERS = "speaker";
	public static final String TABLE_NOTES = "note";
	public static final String TABLE_TRACKS = "tracks";
	public static final String TABLE_ASCRS_FINANCE = "ascrs_finance";

	/**
	 * Column order is a contract: basicFromDB reads serverId, title, details and category by
	 * positions 0 to 3, so reordering this array without changing the reader swaps fields.
	 */
	private static final String[] BASIC_COLS = new String[] {
		"serverId", "title", "details", "category"
	};

	/**
	 * businessFromDB reads positions 0 to 10. The table's iconResId column is left out, so it
	 * never reaches a Business object through these reads.
	 */
	private static final String[] BUSINESS_COLS = new String[] {
		"serverId", "title", "subtitle", "details", 
		"category", "premium", "favorite", "latitude", "longitude", 
		"logoHeight", "logoFileName"
	};

	/**
	 * eventFromDB reads these 14 columns by index. For example, index 4 (startDate) and index 5
	 * (endDate) are read as longs, and indexes 6 to 10 are read as 1/0 flags.
	 */
	private static final String[] EVENT_COLS = new String[] {
		"serverId", "title", "details", "twitterTag",
		"startDate", "endDate", "premium", "hasAttendees",
		"hasSessions", "hasSponsors", "favorite", "websiteURL",
		"floormapFile", "floormapUpdateDate"
	};

	/**
	 * feedFromDB reads these six columns by position, and the account and passwd values come back
	 * exactly as they were stored.
	 */
	private static final String[] FEED_COLS = new String[] {
		"serverId", "feedURL", "details", "category", "account", "passwd"
	};

	/**
	 * locationFromDB reads positions 0 to 7, and the array serves the locations table in both
	 * files because the two share one schema.
	 */
	private static final String[] LOCATION_COLS = new String[] {
		"serverId", "title", "details", "type", 
		"floor", "xCoord", "yCoord", "logoFileName"
	};

	/**
	 * Lists the columns shared by the airport, traffic and transit tables, apart from their
	 * item_id key.
	 */
	private static final String[] RSS_COLS = new String[] {
		"pubdate", "title", "body", "url"
	};
	
	/**
	 * Sponsor rows carry their own autoincrement key plus the remote serverId. Lookups and updates
	 * match on serverId, while the search cursors expose sponsor_id as _id.
	 */
	private static final String CREATE_SPONSORS =
			"create table "+ TABLE_SPONSORS +" ("
			+ "sponsor_id integer primary key autoincrement, "
			+ "serverId int not null, slug text not null, name text not null, "
			+ "eventId int not null, booth text, details text, "
			+ "web_url text, blog_url text, industry text, "
			+ "premium int, favorite int, "
			+ "logoFileName text, lastUpdate int, private_msg int);";

	/**
	 * Link table between sponsors and rep user ids, declared without types. The schema has no
	 * unique constraint, so insertRep keeps each (sponsorId, userId) pair unique by checking
	 * before it inserts.
	 */
	private static final String CREATE_SPONSOR_REPS =
			"create table "+ TABLE_SPONSOR_REPS +" ("
			+ "sponsorId, userId);";

	/**
	 * sponsorFromDB reads these 14 columns by position, with premium, favorite and private_msg at
	 * positions 9, 10 and 13 as 1/0 flags.
	 */
	private static final String[] SPONSOR_COLS = new String[] {
		"serverId", "slug", "name", 
		"eventId", "booth", "details",
		"web_url", "blog_url", "industry", 
		"premium", "favorite", "logoFileName",
		"lastUpdate", "private_msg"
	};

	/**
	 * getSponsorReps reads position 1 (userId) from rows selected with this projection.
	 */
	private static final String[] SPONSOR_REP_COLS = new String[] {
		"sponsorId", "userId"
	};
	
	/**
	 * date, start and end hold millisecond values. getSessionsCursor compares date for exact
	 * equality and start/end as a time window, and the track column holds 'poster' for poster
	 * sessions.
	 */
	private static final String CREATE_SESSIONS =
			"create table "+ TABLE_SESSIONS +" ("
			+ "session_id integer primary key autoincrement, "
			+ "serverId int not null, slug text not null, name text not null, eventId int not null, "
			+ "room text, details text, track text, type text, date int not null, "
			+ "start int not null, end int not null, favorite int, "
			+ "twitter_tag text, filter text, "
			+ "lastUpdate int);";

	/**
	 * Link table between sessions and speaker user ids. It is deduplicated by insertSpeaker, not
	 * by the schema.
	 */
	private static final String CREATE_SPEAKERS =
			"create table "+ TABLE_SPEAKERS +" ("
			+ "sessionId, userId);";
	
	/**
	 * sessionFromDB reads these 15 columns by position, and getFavorites queries with this array,
	 * so the two must keep the same order.
	 */
	private static final String[] SESSION_COLS = new String[] {
		"serverId", "slug", "name", "eventId",
		"room", "details", "track", "type", "date", "start", 
		"end", "favorite", "twitter_tag", "filter", "lastUpdate"
	};

	/**
	 * Used only to check for an existing (sessionId, userId) pair before inserting one.
	 */
	private static final String[] SPEAKER_COLS = new String[] {
		"sessionId", "userId"
	};
	
	/**
	 * Attendee rows store the remote user id in serverId. contact_info and linkedin_page are
	 * declared without a type, which SQLite accepts.
	 */
	private static final String CREATE_ATTENDEES =
			"create table "+ TABLE_ATTENDEES +" ("
			+ "attendee_id integer primary key autoincrement, "
			+ "serverId int not null, first_name text, last_name text, eventId int not null, "
			+ "company text, title text, details text, photo_url text, "
			+ "contact_info, co_url text, web_url text, blog_url text, favorite int, "
			+ "facebook_photo text, facebook_page text, twitter_name text, linkedin_page, "
			+ "hidden int, messages int, lastUpdate int);";

	/**
	 * attendeeFromDB reads these 20 columns by position, with favorite, hidden and messages at
	 * positions 12, 17 and 18 as 1/0 flags.
	 */
	private static final String[] ATTENDEE_COLS = new String[] {
		"serverId", "first_name", "last_name", "eventId", 
		"company", "title", "details", "photo_url",
		"contact_info", "co_url", "web_url", "blog_url", "favorite",
		"facebook_photo", "facebook_page", "twitter_name", "linkedin_page",
		"hidden", "messages", "lastUpdate"
	};

	
	/**
	 * noteFromDB reads these four columns in order. Here serverId holds the id of the item the
	 * note belongs to, since getNotes filters on it together with type.
	 */
	private static final String[] NOTE_COLS = new String[] {
		"serverId", "body", "type", "uploaded"
	};
	
	/**
	 * Shape of the merged favorites cursor: a running _id, a display title and subtitle, the
	 * source table name that tells what kind of row it is, and the item's serverId.
	 */
	private static final String[] FAVORITE_COLS = new String[] {
		"_id", "title", "details", "category", "serverId"
	};
	
	/**
	 * Shape of the merged sponsor-and-location search cursor. Location rows fill booth with an
	 * empty string, premium with 0 and slug with the marker 'venue_loc'.
	 */
	private static final String[] VENUE_SEARCH_COLS = new String[] {
		"_id", "serverId", "name", "booth", "premium", "slug"
	};

	/**
	 * trackFromDB reads these four columns in order. parent holds another track's slug, or NULL or
	 * an empty string for a top-level track.
	 */
	private static final String[] TRACK_COLS = new String[] { 
		"serverId", "slug", "title", "parent"
	};

	/**
	 * financeFromDB reads last_name, first_name and body by positions 0 to 2.
	 */
	private static final String[] ASCRS_FINANCE_COLS = new String[] {
		"last_name", "first_name", "body"
	};


	/**
	 * Row holder used only while building the venue search cursor, so that sponsors and locations
	 * can share one mapping into VENUE_SEARCH_COLS.
	 */
	private class VenueSearchResult {
		public int serverId;
		public String name;
		public String booth;
		public int premium = 0;
		public String slug;
	}
	
	/**
	 * Handle to the main database; it is null before openDB and again after cleanUp.
	 */
	private SQLiteDatabase db;
	/**
	 * Handle to the premium database, set by either premium open method; it is null before opening
	 * and again after cleanUp.
	 */
	private SQLiteDatabase premiumDb;
	private DatabaseHelper mOpenHelper;
	private PremiumDbHelper mOpenPremiumHelper;
    
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public DataManager(Context ctx) {
		// Creating the helpers does not touch the disk. The files are created or opened on the
		// first open call.
		mOpenHelper = new DatabaseHelper(ctx);
		mOpenPremiumHelper = new PremiumDbHelper(ctx);
	}

	/**
	 * open the database
	 */
	public boolean openDB() {
		// An already open handle is reused, so a repeated call does nothing and returns true.
		boolean success = true;
		
		if(null == db || !db.isOpen()) {
			// Unlike the premium variants, this method does not catch an SQLiteException thrown
			// here, so it reaches the caller.
			db = mOpenHelper.getWritableDatabase();
			if(null == db || !db.isOpen()) {
				success = false;
			}
		}
		
		return success;
	}

	/**
	 * open the premium database
	 */
	public boolean openPremiumDB() {
		boolean success = true;
		
		// If premiumDb is already open in either mode, it is kept and true is returned.
		if(null == premiumDb || !premiumDb.isOpen()) {
			try {
				// On first use this runs PremiumDbHelper.onCreate, which builds the premium tables
				// and seeds the default track.
				premiumDb = mOpenPremiumHelper.getWritableDatabase();
				if(null == premiumDb || !premiumDb.isOpen()) {
					success = false;
				}
			} catch (SQLiteException s) {
				Log.e("EventApp2012", "db error while opening: " + s.getMessage());
				success = false;
			}
		}
		
		return success;
	}

	/**
	 * open the premium database in read only mode
	 */
	public boolean openPremiumReadableDB() {
		boolean success = true;

		if(null == premiumDb || !premiumDb.isOpen()) {
			try {
				// Shares the premiumDb field with openPremiumDB. Whichever open call runs first
				// decides the handle that later calls reuse until cleanUp.
				premiumDb = mOpenPremiumHelper.getReadableDatabase();
				if(null == premiumDb || !premiumDb.isOpen()) {
					success = false;
				}
			} catch (SQLiteException s) {
				Log.e("EventApp2012", "db error while opening: " + s.getMessage());
				success = false;
			}
		}

		return success;
	}

	/**
	 * clean up, close connections
	 */
	public void cleanUp() {
		
		// Closing and then nulling each handle lets the next open call create a fresh one. A
		// second cleanUp call is harmless because the null checks skip both fields.
		if(null != db) {
			db.close();
			db = null;
		}
		
		if(null != premiumDb) {
			premiumDb.close();
			premiumDb = null;
		}
		
	}
	
	
	/**
	 * Database creation sql statement
	 */
	private static final String CREATE_BASICS =
			"create table "+ TABLE_BASICS +" ("
			+ "basic_id integer primary key autoincrement, "
			+ "serverId int not null, title text not null, "
			+ "details text not null, category text);";

	/**
	 * latitude and longitude are integer columns, stored and read back with getInt, so Business
	 * carries them as whole numbers. iconResId is written only by updateBusinessSearchIcons.
	 */
	private static final String CREATE_BUSINESSES =
			"create table "+ TABLE_BUSINESSES +" ("
			+ "business_id integer primary key autoincrement, "
			+ "serverId int not null, title text not null, subtitle text, "
			+ "details text, category text, premium int, favorite int, "
			+ "latitude int, longitude int, logoHeight int, logoFileName text, "
			+ "iconResId int);";

	/**
	 * startDate and endDate hold milliseconds, which is why getEventsCursor compares endDate
	 * against System.currentTimeMillis().
	 */
	private static final String CREATE_EVENTS =
			"create table "+ TABLE_EVENTS +" ("
			+ "event_id integer primary key autoincrement, "
			+ "serverId int not null, title text not null, details text, "
			+ "twitterTag text, "
			+ "startDate timestamp not null, endDate timestamp, "
			+ "premium int, hasAttendees int, hasSessions int, "
			+ "hasSponsors int, favorite int, websiteURL text, "
			+ "floormapFile text, floormapUpdateDate timestamp);";

	/**
	 * Feeds are looked up either by serverId (getFeed) or by category name (getCategoryFeed).
	 */
	private static final String CREATE_FEEDS =
			"create table "+ TABLE_FEEDS +" ("
			+ "feed_id integer primary key autoincrement, "
			+ "serverId int not null, "
			+ "feedURL text, details text, "
			+ "category text, account text, passwd text);";		
	
	/**
	 * Executed in both database files, so each file keeps its own locations table and serverId
	 * index.
	 */
	private static final String CREATE_LOCATIONS =
			"create table "+ TABLE_LOCATIONS +" ("
			+ "location_id integer primary key autoincrement, "
			+ "serverId int not null, title text not null, details text, "
			+ "type int, floor int, "
			+ "xCoord int, yCoord int, "
			+ "logoFileName text);";		

	/**
	 * Finance rows have no serverId. getAscrsFinancialDetail looks them up by the local
	 * finance_id, which the finance cursors expose as _id.
	 */
	private static final String CREATE_ASCRS_FINANCE =
			"create table "+ TABLE_ASCRS_FINANCE +" ("
			+ "finance_id integer primary key autoincrement, "
			+ "last_name text not null, "
			+ "first_name text not null, "
			+ "body text not null);";

	/**
	 * serverId may be NULL here. Together with type, it identifies the item a note is attached to.
	 */
	private static final String CREATE_NOTES =
			"create table "+ TABLE_NOTES +" ("
			+ "note_id integer primary key autoincrement, "
			+ "serverId int, body text not null, type text not null, "
			+ "uploaded int);";

	/**
	 * slug is the primary key, so inserting a slug that is already stored fails and insertTrack
	 * adds no row. updateTrack matches on serverId instead.
	 */
	private static final String CREATE_TRACKS =
			"create table "+ TABLE_TRACKS +" ("
			+ "serverId int not null, slug text primary key, "
			+ "title text not null, parent text);";


	
	/**
	 * The three alert tables share one layout. title and url are NOT NULL, so insertTransitAlert
	 * fails when either is null.
	 */
	private static final String CREATE_AIRPORT =
			"create table "+ TABLE_AIRPORT +" ("
			+ "item_id integer primary key autoincrement, "
			+ "pubdate int, title text not null, "
			+ "body text, url text not null);";
	private static final String CREATE_TRAFFIC =
			"create table "+ TABLE_TRAFFIC +" ("
			+ "item_id integer primary key autoincrement, "
			+ "pubdate int, title text not null, "
			+ "body text, url text not null);";
	private static final String CREATE_TRANSIT =
			"create table "+ TABLE_TRANSIT +" ("
			+ "item_id integer primary key autoincrement, "
			+ "pubdate int, title text not null, "
			+ "body text, url text not null);";

	// indexes on url column
	private static final String CREATE_AIRPORT_INDEX =
			"create index airport_url_index on "+ TABLE_AIRPORT +"(url)";
	private static final String CREATE_TRAFFIC_INDEX =
			"create index traffic_url_index on "+ TABLE_TRAFFIC +"(url)";
	private static final String CREATE_TRANSIT_INDEX =
			"create index transit_url_index on "+ TABLE_TRANSIT +"(url)";
	// indexes on local ID for faster retrieval
	private static final String CREATE_BUS_INDEX =
			"create index bus_serverid_index on "+ TABLE_BUSINESSES +"(serverId)";
	private static final String CREATE_LOCATIONS_INDEX =
			"create index loc_serverid_index on "+ TABLE_LOCATIONS +"(serverId)";

	// indexes on databases for efficiency
	private static final String CREATE_ATTENDEE_INDEX =
			"create index attendee_serverid_index on "+ TABLE_ATTENDEES +"(serverId)";
	private static final String CREATE_SESSION_INDEX =
			"create index session_serverid_index on "+ TABLE_SESSIONS +"(serverId)";
	private static final String CREATE_SESSION2_INDEX =
			"create index session_starttime_index on "+ TABLE_SESSIONS +"(start, name)";
	private static final String CREATE_SESSION3_INDEX =
			"create index session_filter_index on "+ TABLE_SESSIONS +"(track, filter, start, name)";
	private static final String CREATE_SPEAKER_INDEX =
			"create index session_speakerid_index on "+ TABLE_SPEAKERS +"(sessionId)";
	private static final String CREATE_SPONSOR_INDEX =
			"create index sponsor_serverid_index on "+ TABLE_SPONSORS +"(serverId)";
	private static final String CREATE_SPONSOR_REP_INDEX =
			"create index sponsor_serverid_index on "+ TABLE_SPONSOR_REPS +"(sponsorId)";

	/**
	 * Seeds the 'view_all' track with a NULL parent. It therefore appears in every top-level track
	 * list, and the filtered track queries also name it explicitly.
	 */
	private static final String INSERT_DEFAULT_TRACK =
			"insert into "+ TABLE_TRACKS +" VALUES (0, 'view_all', 'View All', NULL);";

	/**
	 * Owns the main database file at version 1. onCreate runs only when the file does not exist
	 * yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		/**
		 * Constructor - takes the context to allow the database to be
		 * opened/created
		 * 
		 * @param context the Context within which to work
		 */
		DatabaseHelper(Context context) {
			super(context, "swiftnav.db", null, 1);
		}

		/**
		 * Create the table using the provided database object
		 * 
		 * @param db
		 *            SQLite Database
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create user database
			try {
				// All statements share one try block, so the first failure skips every later table
				// and index and is only logged. The skipped tables stay missing until the file is
				// recreated.
				db.execSQL(CREATE_BASICS);
				db.execSQL(CREATE_BUSINESSES);
				db.execSQL(CREATE_BUS_INDEX);
				db.execSQL(CREATE_EVENTS);
				db.execSQL(CREATE_FEEDS);
				db.execSQL(CREATE_LOCATIONS);
				db.execSQL(CREATE_LOCATIONS_INDEX);
				db.execSQL(CREATE_AIRPORT);
				db.execSQL(CREATE_AIRPORT_INDEX);
				db.execSQL(CREATE_TRAFFIC);
				db.execSQL(CREATE_TRAFFIC_INDEX);
				db.execSQL(CREATE_TRANSIT);
				db.execSQL(CREATE_TRANSIT_INDEX);
			} catch (SQLException s) {
				Log.e(TAG, s.getMessage());
			}
		}

		/**
		 * Only logs. If the version number is raised, existing files keep their old schema because
		 * nothing here alters or recreates tables.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e(TAG, "Upgrade database from version " 
					+ oldVersion + " to " + newVersion);
		}
	}


	/**
	 * Owns the premium database file. Its onCreate also builds a locations table and seeds the
	 * default track row.
	 */
	private static class PremiumDbHelper extends SQLiteOpenHelper 
	{
		/**
		 * Constructor - takes the context to allow the database to be
		 * opened/created
		 * 
		 * @param context the Context within which to work
		 */
		PremiumDbHelper(Context context) {
			super(context, "premium.db", null, 1);
		}

		/**
		 * Create the table using the provided database object
		 * 
		 * @param db
		 *            SQLite Database
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create premium database
			Log.d(TAG, "creating premium DB");
			
			try {
				// Order matters: each index follows its table, and INSERT_DEFAULT_TRACK must run
				// after CREATE_TRACKS. As in the main helper, the first failure ends the whole
				// block.
				db.execSQL(CREATE_SPONSORS);
				db.execSQL(CREATE_SPONSOR_INDEX);
				db.execSQL(CREATE_SPONSOR_REPS);
				db.execSQL(CREATE_ATTENDEES);
				db.execSQL(CREATE_ATTENDEE_INDEX);
				db.execSQL(CREATE_SESSIONS);
				db.execSQL(CREATE_SESSION_INDEX);
				db.execSQL(CREATE_SESSION2_INDEX);
				db.execSQL(CREATE_SESSION3_INDEX);
				db.execSQL(CREATE_SPEAKERS);
				db.execSQL(CREATE_SPEAKER_INDEX);
				db.execSQL(CREATE_NOTES);
				db.execSQL(CREATE_LOCATIONS);
				db.execSQL(CREATE_LOCATIONS_INDEX);
				db.execSQL(CREATE_TRACKS);
				db.execSQL(INSERT_DEFAULT_TRACK);
				db.execSQL(CREATE_ASCRS_FINANCE);
			} catch (SQLException s) {
				Log.e(TAG, "error creating premium DB: " + s.getMessage());
			}
		}

		/**
		 * Only logs; raising the version would leave the premium tables unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e(TAG, "Upgrade premium database from version " 
					+ oldVersion + " to " + newVersion);
		}
	}

	/**
	 * Every updater factory up to getAttendeeUpdater casts the Context to Activity, so a
	 * non-Activity context throws ClassCastException. Each list updater receives a preference key,
	 * a source and an interval number.
	 */
	public static final BasicsUpdater getBasicsUpdater(Context ctx) {
		return new BasicsUpdater((Activity) ctx, 
				"lastBasicUpdateDate", "http://data.venue.example/venue_pages.json", 14400L);
	}

	public static final BusinessesUpdater getBusinessUpdater(Context ctx) {
		return new BusinessesUpdater((Activity) ctx, 
				"lastBusinessUpdateDate", "http://data.venue.example/businesses.json", 86400L);
	}

	public static final EventsUpdater getEventsUpdater(Context ctx) {
		return new EventsUpdater((Activity) ctx, 
				"lastEventUpdateDate", "http://data.venue.example/events.json", 14400L);
	}

	public static final FeedsUpdater getFeedUpdater(Context ctx) {
		return new FeedsUpdater((Activity) ctx, 
				"lastFeedUpdateDate", "http://data.venue.example/feeds.json", 14400L);
	}

	/**
	 * This factory and getPremiumLocationsUpdater pass the same key string and source and differ
	 * only in the last boolean argument.
	 */
	public static final LocationsUpdater getLocationsUpdater(Context ctx) {
		return new LocationsUpdater((Activity) ctx, 
				"lastLocationUpdateDate", "http://data.venue.example/locations.json", 28800L, false);
	}

	public static final LocationsUpdater getPremiumLocationsUpdater(Context ctx) {
		return new LocationsUpdater((Activity) ctx, 
				"lastLocationUpdateDate", "http://data.venue.example/locations.json", 28800L, true);
	}

	/**
	 * The premium list updaters receive a relative path with a fixed eventID query value rather
	 * than a full address.
	 */
	public static final SessionsUpdater getSessionsUpdater(Context ctx) {
		return new SessionsUpdater((Activity) ctx, 
				"lastSessionUpdateDate", "/sessions_json.php?eventID=10", 14400L);
	}

	/**
	 * Single-item updaters take the model to refresh and no key, source or interval.
	 */
	public static final SessionUpdater getSessionUpdater(Context ctx, Session session) {
		return new SessionUpdater((Activity) ctx, session);
	}

	public static final TracksUpdater getTracksUpdater(Context ctx) {
		return new TracksUpdater((Activity) ctx, 
				"lastTrackUpdateDate", "/tracks_json.php?eventID=10", 14400L);
	}

	public static final SponsorsUpdater getSponsorsUpdater(Context ctx) {
		return new SponsorsUpdater((Activity) ctx, 
				"lastSponsorUpdateDate", "/sponsors_json.php?eventID=10", 14400L);
	}

	public static final SponsorUpdater getSponsorUpdater(Context ctx, Sponsor sponsor) {
		return new SponsorUpdater((Activity) ctx, sponsor);
	}

	public static final AttendeesUpdater getAttendeesUpdater(Context ctx) {
		return new AttendeesUpdater((Activity) ctx, 
				"lastAttendeeUpdateDate", "/attendees_json.php?eventID=10", 14400L);
	}

	public static final AttendeeUpdater getAttendeeUpdater(Context ctx, Attendee attendee) {
		return new AttendeeUpdater((Activity) ctx, attendee);
	}

	/**
	 * Matches the alert type case-insensitively against the three alert table names and passes
	 * that table name to the updater. Any other type returns null, and a null type throws
	 * NullPointerException. Unlike the other factories, it passes the Context without casting.
	 */
	public static final TransitAlertsUpdater getAlertsUpdater(Context ctx, String alertType) {
		if(alertType.equalsIgnoreCase(TABLE_AIRPORT)) {
			return new TransitAlertsUpdater(ctx, "lastAirportUpdateDate", 
					"http://data.venue.example/airport.rss?code=ORD", 3600L, TABLE_AIRPORT);
		} else if(alertType.equalsIgnoreCase(TABLE_TRAFFIC)) {
			return new TransitAlertsUpdater(ctx, "lastTrafficUpdateDate", 
					"https://maps.google.com/maps?q=chicago+traffic", 3600L, TABLE_TRAFFIC);
		} else if(alertType.equalsIgnoreCase(TABLE_TRANSIT)) {
			return new TransitAlertsUpdater(ctx, "lastTransitUpdateDate", 
					"http://www.transitchicago.com/mobile/", 3600L, TABLE_TRANSIT);
		}
		return null;
	}

	/**
	 * Post-increments the shared counter and wraps it. Starting from 0, calls return 1, 2 and so
	 * on up to 35; the next call finds 35, resets the counter and returns 0, so results cycle
	 * through 0 to 35.
	 */
	public static final int getSwiftAdIdx() {
		if(mAdClicks++ >= 35) {
			mAdClicks = 0;
		}
		return mAdClicks;
	}

	/**
	 * Acts on the slot that getSwiftAdIdx last returned, without advancing it. Each matched slot
	 * sets either an external URL or a sponsor server id. Slots 15 to 17 and 21 to 23 match no
	 * case, so they only record the tracking event and open nothing.
	 */
	public static final void handleSwiftAdClick(final Context ctx) {
		int sponsId = 0;
		String adUrl = null;
		switch(mAdClicks) {
			case 0:
			case 33:
			case 34:
			case 35:
				Log.d("EventApp2012", "open Alpha sponsor page");
				sponsId = 1337;
				break;
			case 1:
				adUrl = "http://products.beta.example/en/contact/guidelines/Pages/contact.aspx";
				break;
			case 2:
				adUrl = "http://materials.beta.example/en/Pages/default.aspx";
				break;
			case 3:
				Log.d("EventApp2012", "open Beta sponsor page");
				sponsId = 1126;
				break;
			case 4:
				adUrl = "http://materials.beta.example/en/Pages/default.aspx";
				break;
			case 5:
				adUrl = "http://products.beta.example/en/contact/pages/americas.aspx";
				break;
			case 6:
				adUrl = "http://materials.beta.example/en/Pages/default.aspx";
				break;
			case 7:
				adUrl = "http://lab.beta.example/login/login.jsp";
				break;

			// These seven consecutive slots share one sponsor, so that sponsor fills 7 of the 36
			// rotation positions.
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				Log.d("EventApp2012", "open Gamma sponsor page");
				sponsId = 1070;
				break;

			case 18:
				adUrl = "http://abstracts.society.example/login.asp";
				break;
			case 19:
				adUrl = "http://blog.society.example";
				break;
			case 20:
				adUrl = "http://www.society.example/BT101/";
				break;

			case 24:
				Log.d("EventApp2012", "open Delta sponsor page");
				sponsId = 1012;
				break;
			case 25:
				adUrl = "http://abstracts.society.example/login.asp";
				break;
			case 26:
				adUrl = "http://blog.society.example";
				break;
			case 27:
				adUrl = "http://www.society.example/BT101/";
				break;

			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				Log.d("EventApp2012", "open Epsilon sponsor page");
				sponsId = 1430;
				break;
		}

		// The tracking label joins the context's toString() value, a slash and the slot number, so
		// slot 9 ends in '/9'.
		Utils.trackEvents("ads", "click", ctx.toString() + "/" + mAdClicks);

		// A URL takes precedence over a sponsor id. Each case sets only one of the two, so at most
		// one activity is started.
		if(null != adUrl) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
		} else if(sponsId > 0) {
			Intent i = new Intent(ctx, SponsorActivity.class);
			// The sponsor screen receives the id as a query parameter of a content URI, for
			// example id=1070 for slots 8 to 14.
			i.setData(Uri.parse("content://venue/view_detail?id=" + sponsId));
			ctx.startActivity(i);
		}
	}

	/**
	 * returns an ArrayList of all of the IDs in the table
	 */
	public List<Integer> getAllIDs(String tableName, boolean isPremium) {
		// Requires the matching database to be open. A null handle throws NullPointerException,
		// which the SQLException catch does not handle.
		Cursor c = null;
		List<Integer> ret = new ArrayList<Integer>();
		try {
			if(isPremium) {
				c = premiumDb.rawQuery("select serverId from " + tableName, null);
			} else {
				c = db.rawQuery("select serverId from " + tableName, null);
			}
			if(null != c) {
				// The loop is driven by the row count after moveToFirst, so an empty table leaves
				// the list empty without any reads.
				int numRows = c.getCount();
				c.moveToFirst();
				for(int i = 0; i < numRows; i++) {
					ret.add(new Integer(c.getInt(0)));
					c.moveToNext();
				}
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Counts rows through the serverId column, which works for any table that has that column.
	 */
	public int getTableItemsCount(String tableName, boolean isPremium) {
		return getTableItemsCount(tableName, "serverId", isPremium);
	}
	
	public int getTableItemsCount(String tableName, String idColName, boolean isPremium) {
		int count = 0;
		Cursor c = null;
		// An empty table or column name skips the query, logs an error and returns 0. A null name
		// throws NullPointerException on length().
		if(tableName.length() > 0 && idColName.length() > 0) {
			try {
				if(isPremium) {
					c = premiumDb.rawQuery("select " + idColName + " from " + tableName, null);
				} else {
					c = db.rawQuery("select " + idColName + " from " + tableName, null);
				}
				// The count comes from the cursor over the selected column, not from a SELECT
				// COUNT(*) query.
				count = c.getCount();
			} catch(SQLException s) {
				Log.v(TAG, s.getMessage());
			} finally {
				if(null != c && !c.isClosed()) {
					c.close();
				}
			}
		} else {
			Log.e("EventApp2012", "missing table or column name in DataManager.getTableItemsCount()");
		}
		return count;
	}
	
	/**
	 * Deletes every row with that serverId, so duplicates for one id are all removed. A closed or
	 * null handle only logs and deletes nothing.
	 */
	public void deleteItem(String tableName, long id, boolean isPremium) {
		if(isPremium) {
			if(null != premiumDb && premiumDb.isOpen()) {
				premiumDb.delete(tableName, "serverId=" + id, null);
			} else {
				Log.e("EventApp2012", "Premium database not open in deleteItem() for ID " + id);
			}
		} else {
			if(null != db && db.isOpen()) {
				db.delete(tableName, "serverId=" + id, null);
			} else {
				Log.e("EventApp2012", "Database not open in deleteItem() for ID " + id);
			}
		}
	}

	
	/**
	 * Only ever sets the flag to 1. The id and table name are concatenated into the SQL, and true
	 * means no exception was thrown, even if no row matched.
	 */
	public boolean saveFavorite(String tableName, int id, boolean isPremium) {
		boolean success = false;
		try {
			if(isPremium) {
				premiumDb.execSQL("update " + tableName + " set favorite=1 where serverId=" + id);
			} else {
				db.execSQL("update " + tableName + " set favorite=1 where serverId=" + id);
			}
			success = true;
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		}
		return success;
	}

	/**
	 * The slug is a bound argument, so quotes inside it need no escaping. premiumDb must already
	 * be open.
	 */
	public boolean saveFavoriteSessionBySlug(String slug) {
		boolean success = false;
		try {
			premiumDb.execSQL("update " + TABLE_SESSIONS + " set favorite=1 where slug=?", new Object[] { slug });
			success = true;
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		}
		return success;
	}

	/**
	 * Builds one in-memory cursor from four queries, appended in this order: sessions by start,
	 * attendees by last then first name, sponsors by name, then businesses. A running idx gives
	 * every row a unique _id across all sources.
	 */
	public Cursor getFavorites() {
		MatrixCursor cursor = new MatrixCursor(FAVORITE_COLS);
		Cursor dbC = null;

		try {
			int idx = 0;
			// Opens the databases itself. If the premium open fails, premium favorites are skipped
			// and only businesses are listed.
			if(openPremiumDB()) {
				dbC = premiumDb.query(true, TABLE_SESSIONS, 
						SESSION_COLS, "favorite=1", null, null, null, "start", null);
				dbC.moveToFirst();
				for(int i = 0; i < dbC.getCount(); i++) {
					cursor.addRow(favoriteColsFromSession(idx++, sessionFromDB(dbC)));
					dbC.moveToNext();
				}
				dbC.close();

				dbC = premiumDb.query(true, TABLE_ATTENDEES, 
						ATTENDEE_COLS, "favorite=1", null, null, null, 
						"last_name, first_name", null);
				dbC.moveToFirst();
				for(int i = 0; i < dbC.getCount(); i++) {
					cursor.addRow(favoriteColsFromAttendee(idx++, attendeeFromDB(dbC)));
					dbC.moveToNext();
				}
				dbC.close();

				dbC = premiumDb.query(true, TABLE_SPONSORS, 
						SPONSOR_COLS, "favorite=1", null, null, null, 
						"name", null);
				dbC.moveToFirst();
				for(int i = 0; i < dbC.getCount(); i++) {
					cursor.addRow(favoriteColsFromSponsor(idx++, sponsorFromDB(dbC)));
					dbC.moveToNext();
				}
				dbC.close();
			}

			if(openDB()) {
				dbC = db.query(true, TABLE_BUSINESSES, 
						BUSINESS_COLS, "favorite=1", null, null, null, null, null);
				dbC.moveToFirst();
				for(int i = 0; i < dbC.getCount(); i++) {
					cursor.addRow(favoriteColsFromBusiness(idx++, businessFromDB(dbC)));
					dbC.moveToNext();
				}
				dbC.close();
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != dbC && !dbC.isClosed()) {
				dbC.close();
			}
			// Closes both handles, including any the caller had opened, so the caller must reopen
			// before further queries. Rows added before a failing query stay in the returned
			// cursor.
			cleanUp();
		}

		return cursor;
	}

	/**
	 * Builds a favorites row for an event, using its start date formatted by Utils.toEventDate as
	 * the subtitle.
	 */
	private Object[] favoriteColsFromEvent(long id, 
			Event event) {
		return new Object[] {
				id, event.title,
				Utils.toEventDate(event.startDate, false), 
				TABLE_EVENTS, event.serverId
		};
	}

	private Object[] favoriteColsFromBusiness(long id, 
			Business bus) {
		return new Object[] {
				id, bus.title, bus.subtitle, 
				TABLE_BUSINESSES, bus.serverId
		};
	}

	/**
	 * Attendees put userId in the serverId slot, matching valuesFromAttendee, which stores userId
	 * in that column.
	 */
	private Object[] favoriteColsFromAttendee(long id, 
			Attendee user) {
		return new Object[] {
				id, user.first_name + " " + user.last_name, 
				user.company, 
				TABLE_ATTENDEES, user.userId
		};
	}

	/**
	 * Drops a leading code before the first '~' in the title, but only when that tilde is at index
	 * 2 or later. 'AB~Title' gives 'Title', and 'AB~X~Y' splits into three parts and keeps 'X~Y',
	 * everything after the first tilde. 'A~B' is left unchanged.
	 */
	private Object[] favoriteColsFromSession(long id, Session sess) {
		String sessTitle = sess.name;
		if(sessTitle.indexOf("~") > 1) {
			String[] titleParts = sessTitle.split("~");
			if(titleParts.length > 1) {
				if(titleParts.length == 2) {
					sessTitle = titleParts[1];
				} else {
					sessTitle = sessTitle.substring(titleParts[0].length()+1);
				}
			}
		}
		return new Object[] {
				id, sessTitle, Utils.toEventDay(sess.date) + " - " + Utils.toSessionTime(sess.startTime), 
				TABLE_SESSIONS, sess.serverId
		};
	}

	private Object[] favoriteColsFromSponsor(long id, Sponsor spons) {
		return new Object[] {
				id, spons.name, spons.booth, 
				TABLE_SPONSORS, spons.serverId
		};
	}

	/**
	 * search a table for rows whose field contains the search text
	 */
	public Cursor getSearchProviderResults(String table, Map<String, String> projection, 
			String titleField, String searchText, String sortField) {
		// Returns null when the query throws. An empty searchText adds no WHERE clause, so the
		// whole table is listed, and SQLiteQueryBuilder maps column names through the caller's
		// projection map.
		Cursor cursor = null;
		
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(table);
			qb.setProjectionMap(projection);
			if(searchText.length() > 0) {
				qb.appendWhere(titleField + " LIKE ");
				// appendWhereEscapeString quotes the pattern, so searchText 'gate' becomes the SQL
				// literal '%gate%'.
				qb.appendWhereEscapeString("%" + searchText + "%");
			}
	
			// This comparison is by reference. Only the TABLE_SPONSORS constant itself, or the
			// same interned literal, sends the query to the premium database; any other value uses
			// the main one.
			if(table == DataManager.TABLE_SPONSORS) {
				cursor = qb.query(premiumDb, null, null, null, null, null, sortField);
			} else {
				cursor = qb.query(db, null, null, null, null, null, sortField);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		}

		return cursor;
	}

	public String currentPremiumEventURL() {
		// getEvent falls back to the first event row when id 1 is missing, and returns null only
		// when the events table is empty, which gives no URL.
		Event event = getEvent(1);
		return event == null ? null : event.websiteURL;
	}
	
	/**
	 * Looks up serverId 1 and relies on getEvent's fallback to the first stored event.
	 */
	public Event currentPremiumEvent() {
		return getEvent(1);
	}
	
	/**
	 * Leaves out favorite and floormapUpdateDate. updateEvent therefore never changes those stored
	 * columns, and an insert leaves them NULL.
	 */
	private ContentValues valuesFromEvent(Event fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.serverId);
		values.put("title", fromObj.title);
		values.put("premium", fromObj.premium);
		values.put("hasAttendees", fromObj.hasAttendees);
		values.put("hasSessions", fromObj.hasSessions);
		values.put("hasSponsors", fromObj.hasSponsors);
		values.put("startDate", fromObj.startDate);
		values.put("endDate", fromObj.endDate);
		values.put("details", fromObj.details);
		values.put("twitterTag", fromObj.twitterTag);
		values.put("websiteURL", fromObj.websiteURL);
		values.put("floormapFile", fromObj.floormapFile);
		return values;
	}
	
	private Event eventFromDB(Cursor crs) {
		Event event = new Event();
		event.serverId = crs.getInt(0);
		event.title = crs.getString(1);
		event.details = crs.getString(2);
		event.twitterTag = crs.getString(3);
		event.startDate = crs.getLong(4);
		event.endDate = crs.getLong(5);
		// Flags are stored as 1/0, and any stored value other than 1 becomes false.
		event.premium = (crs.getInt(6) == 1)? true:false;
		event.hasAttendees = (crs.getInt(7) == 1)? true:false;
		event.hasSessions = (crs.getInt(8) == 1)? true:false;
		event.hasSponsors = (crs.getInt(9) == 1)? true:false;
		event.favorite = (crs.getInt(10) == 1)? true:false;
		event.websiteURL = crs.getString(11);
		event.floormapFile = crs.getString(12);
		// Wraps the stored millisecond count in a Date.
		event.floormapUpdateDate = new Date(crs.getLong(13));
		return event;
	}

	/**
	 * insert a new Event
	 */
	public void insertEvent(Event event) {
        // Requires openDB first. SQLiteDatabase.insert handles insert errors itself and returns
        // -1, and that result is ignored here.
        db.insert(TABLE_EVENTS, null, valuesFromEvent(event));
	}

	/**
	 * update an Event
	 */
	public void updateEvent(Event event) {
		// Matches by serverId, so every row sharing that id is rewritten. If no row matches,
		// nothing changes and nothing is reported.
		db.update(TABLE_EVENTS, 
				valuesFromEvent(event), "serverId=" + event.serverId, null);
	}
	
	/**
	 * get requested Event from the internal DB
	 */
	public Event getEvent(int id) {
		Event event = null;
		Cursor c = null;
		try {
			// The id is concatenated into the selection. distinct=true only removes rows that are
			// identical across all selected columns.
			c = db.query(true, TABLE_EVENTS, 
				EVENT_COLS, "serverId=" + id, null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				event = eventFromDB(c);
			} else {
				// When no row has the id, the first cursor is closed and the first row of an
				// unordered query over the whole table is used instead.
				c.close();
				c = db.query(true, TABLE_EVENTS, 
						EVENT_COLS, null, null, null, null, null, null);
					if(c.getCount() > 0) {
					c.moveToFirst();
					event = eventFromDB(c);
				}
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return event;
	}

	/**
	 * get requested Event from the internal DB
	 */
	public Event getEventLocal(long id) {
		Event event = null;
		Cursor c = null;
		try {
			// Looks up by the local autoincrement event_id, the value getEventsCursor exposes as
			// _id, and has no fallback.
			c = db.query(true, TABLE_EVENTS, 
				EVENT_COLS, 
				"event_id=" + id,
				null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				event = eventFromDB(c);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return event;
	}
	
	/**
	 * Lists only events whose endDate, in milliseconds, lies after the current time. orderClause
	 * is inserted raw, for example 'startDate' or 'title DESC'.
	 */
	public Cursor getEventsCursor(String orderClause) {
		long curDate = System.currentTimeMillis();
		return db.rawQuery(
				"SELECT event_id as _id, serverId, title, startDate "
				+ " FROM " + TABLE_EVENTS + " "
				+ "WHERE endDate > " + curDate + " "
				+ "ORDER BY " + orderClause, null);
	}

	
	/**
	 * Maps all four columns including serverId, so updateBasic also rewrites serverId with the
	 * same value.
	 */
	private ContentValues valuesFromBasic(Basic fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.serverId);
		values.put("title", fromObj.title);
		values.put("category", fromObj.category);
		values.put("details", fromObj.details);
		return values;
	}

	private Basic basicFromDB(Cursor crs) {
		Basic basic = new Basic();
		basic.serverId = crs.getInt(0);
		basic.title = crs.getString(1);
		basic.details = crs.getString(2);
		basic.category = crs.getString(3);
		return basic;
	}

	/**
	 * insert a new Basic
	 */
	public void insertBasic(Basic basic) {
        db.insert(TABLE_BASICS, null, valuesFromBasic(basic));
	}

	/**
	 * update a Basic page
	 */
	public void updateBasic(Basic basic) {
		db.update(TABLE_BASICS, 
				valuesFromBasic(basic), "serverId=" + basic.serverId, null);
	}
	
	/**
	 * get requested Basic page from the internal DB
	 */
	public Basic getBasic(int id) {
		Basic basic = null;
		Cursor c = null;
		try {
			c = db.query(true, TABLE_BASICS, 
					BASIC_COLS, "serverId=" + id, null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				basic = basicFromDB(c);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return basic;
	}

	/**
	 * get requested Basic page from the internal DB by local ID
	 */
	public Basic getBasicLocal(long id) {
		// Looks up by the local basic_id, which getBasicsCursor exposes as _id.
		Basic basic = null;
		Cursor c = null;
		try {
			c = db.query(true, TABLE_BASICS, 
					BASIC_COLS, "basic_id=" + id, null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				basic = basicFromDB(c);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return basic;
	}

	/**
	 * Aliases basic_id as _id so the cursor can back an adapter that requires that column.
	 */
	public Cursor getBasicsCursor(String orderClause) {
		return db.rawQuery(
				"SELECT basic_id as _id, serverId, title, category "
				+ " FROM " + TABLE_BASICS + " "
				+ "ORDER BY " + orderClause, null);
	}

	
	private ContentValues valuesFromLocation(VenueLocation fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.serverId);
		values.put("title", fromObj.title);
		values.put("type", fromObj.type);
		values.put("floor", fromObj.floor);
		values.put("details", fromObj.details);
		values.put("xCoord", fromObj.xCoord);
		values.put("yCoord", fromObj.yCoord);
		values.put("logoFileName", fromObj.logoFileName);
		return values;
	}
	
	private VenueLocation locationFromDB(Cursor crs) {
		VenueLocation loc = new VenueLocation();
		loc.serverId = crs.getInt(0);
		loc.title = crs.getString(1);
		loc.details = crs.getString(2);
		loc.type = crs.getInt(3);
		loc.floor = crs.getInt(4);
		loc.xCoord = crs.getInt(5);
		loc.yCoord = crs.getInt(6);
		loc.logoFileName = crs.getString(7);
		return loc;
	}


	/**
	 * insert a new VenueLocation
	 */
	public void insertLocation(VenueLocation loc, boolean isPremium) {
		// isPremium picks which file's locations table receives the row, and the chosen handle
		// must be open.
		if(isPremium) {
			premiumDb.insert(TABLE_LOCATIONS, null, valuesFromLocation(loc));
		} else {
			db.insert(TABLE_LOCATIONS, null, valuesFromLocation(loc));
		}
	}

	/**
	 * update a Location entry
	 */
	public void updateLocation(VenueLocation loc, boolean isPremium) {
		if(isPremium) {
			premiumDb.update(TABLE_LOCATIONS, 
					valuesFromLocation(loc), "serverId=" + loc.serverId, null);
		} else {
			db.update(TABLE_LOCATIONS, 
					valuesFromLocation(loc), "serverId=" + loc.serverId, null);
		}
	}
	
	/**
	 * delete all Location entries
	 */
	public void deleteAllLocations(boolean isPremium) {
		// Empties the whole locations table in the chosen file, so a later series of
		// insertLocation calls can rebuild it from scratch.
		if(isPremium) {
			premiumDb.delete(TABLE_LOCATIONS, null, null);
		} else {
			db.delete(TABLE_LOCATIONS, null, null);
		}
	}
	
	/**
	 * get requested VenueLocation from the internal DB
	 */
	public VenueLocation getLocation(int id, boolean isPremium) {
		VenueLocation loc = null;
		Cursor c = null;
		try {
			if(isPremium) {
				c = premiumDb.query(true, TABLE_LOCATIONS, LOCATION_COLS, 
						"serverId=" + id, null, null, null, null, null);
			} else {
				c = db.query(true, TABLE_LOCATIONS, LOCATION_COLS, 
						"serverId=" + id, null, null, null, null, null);
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
				loc = locationFromDB(c);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return loc;
	}
	
	/**
	 * get requested Location from the internal DB
	 */
	public VenueLocation getLocationByName(String name,
			boolean isPremium, String venuePrefix) {
		// Tries up to three exact title matches and returns the first hit. It tries the name as
		// given, then venuePrefix plus the name, then venuePrefix plus the text before the first
		// comma. For name '12, 14' and prefix 'Hall ', it tries '12, 14', 'Hall 12, 14', then
		// 'Hall 12'.
		Cursor c = null;
		VenueLocation loc = null;
		try {
			if(isPremium) {
				c = premiumDb.query(true, TABLE_LOCATIONS, 
						LOCATION_COLS, "title=?", 
						new String[] { name }, null, null, null, null);
			} else {
				c = db.query(true, TABLE_LOCATIONS, 
						LOCATION_COLS, "title=?", 
						new String[] { name }, null, null, null, null);
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
				loc = locationFromDB(c);
			} else {
				if(isPremium) {
					c = premiumDb.query(true, TABLE_LOCATIONS, 
							LOCATION_COLS, "title=?", 
							new String[] { venuePrefix + name }, null, null, null, null);
				} else {
					c = db.query(true, TABLE_LOCATIONS, 
							LOCATION_COLS, "title=?", 
							new String[] { venuePrefix + name }, null, null, null, null);
				}
				if(c.getCount() > 0) {
					c.moveToFirst();
					loc = locationFromDB(c);
				} else {
					// indexOf(',') > 0 also excludes a comma at position 0, which would leave an
					// empty booth name.
					if(name.indexOf(",") > 0) {
						String firstBooth = name.substring(0, name.indexOf(","));
						if(isPremium) {
							c = premiumDb.query(true, TABLE_LOCATIONS, 
									LOCATION_COLS, "title=?", 
									new String[] { venuePrefix + firstBooth }, null, null, null, null);
						} else {
							c = db.query(true, TABLE_LOCATIONS, 
									LOCATION_COLS, "title=?", 
									new String[] { venuePrefix + firstBooth }, null, null, null, null);
						}
						if(c.getCount() > 0) {
							c.moveToFirst();
							loc = locationFromDB(c);
						}
					}
				}
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		}

		if(null != c && !c.isClosed()) {
			c.close();
		}
		
		return loc;
	}
	
	public Cursor getSearchedLocationCursor(String searchTerm, boolean isPremium) {
		Cursor cursor = null;
		// The term is wrapped in % and bound, so it matches anywhere in the title and quotes need
		// no escaping. LIKE wildcards typed by the user still act as wildcards.
		String[] args = new String[] { "%" + searchTerm + "%" };
		
		try {
			// The method returns a null cursor when the query throws, and the caller owns any
			// cursor returned.
			if(isPremium) {
		        cursor = premiumDb.rawQuery("SELECT location_id as _id, "
		        		+ "serverId, title, floor, xCoord, yCoord "
			    		+ "FROM " + TABLE_LOCATIONS + " "   
			    		+ "WHERE title like ? "   
			    		+ "ORDER BY title", args);
			} else {
		        cursor = db.rawQuery("SELECT location_id as _id, "
		        		+ "serverId, title, floor, xCoord, yCoord "
			    		+ "FROM " + TABLE_LOCATIONS + " "   
			    		+ "WHERE title like ? "   
			    		+ "ORDER BY title", args);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		}
		
		return cursor;
	}


	// Feed URL's
	private ContentValues valuesFromFeed(Feed fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.serverId);
		values.put("feedURL", fromObj.feedURL);
		values.put("details", fromObj.details);
		values.put("category", fromObj.category);
		values.put("account", fromObj.account);
		values.put("passwd", fromObj.passwd);
		return values;
	}
	
	private Feed feedFromDB(Cursor crs) {
		Feed feed = new Feed();
		feed.serverId = crs.getInt(0);
		feed.feedURL = crs.getString(1);
		feed.details = crs.getString(2);
		feed.category = crs.getString(3);
		feed.account = crs.getString(4);
		feed.passwd = crs.getString(5);
		return feed;
	}

	/**
	 * insert a new Feed
	 */
	public void insertFeed(Feed feed) {
        db.insert(TABLE_FEEDS, null, valuesFromFeed(feed));
	}

	/**
	 * update a Feed
	 */
	public void updateFeed(Feed feed) {
		db.update(TABLE_FEEDS, 
				valuesFromFeed(feed), "serverId=" + feed.serverId, null);
	}

	/**
	 * get Feed from the internal DB
	 * return null if not found
	 */
	public Feed getFeed(int serverId) {
		// Returns null when no row has the serverId; SQL errors are logged at error level.
		Feed feed = null;
		Cursor c = null;
		try {
			c = db.query(true, TABLE_FEEDS, 
					FEED_COLS, "serverId=" + serverId, null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				feed = feedFromDB(c);
			}
		} catch(SQLException s) {
			Log.e(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return feed;
	}

	/**
	 * get Feed from the internal DB
	 * return null if not found
	 */
	public Feed getCategoryFeed(String category) {
		Feed feed = null;
		Cursor c = null;
		try {
			// Returns the first feed with the category. When several feeds share a category, which
			// one comes first is not fixed, because the query has no ORDER BY.
			c = db.query(true, TABLE_FEEDS, 
					FEED_COLS, "category=?", new String[] { category }, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				feed = feedFromDB(c);
			} else {
				Log.w(TAG, "Unable to find feed: " + category);
			}
		} catch(SQLException s) {
			Log.e(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return feed;
	}

	/**
	 * get Feeds from the internal DB
	 */
	public List<Feed> getAllFeeds() {
		Cursor c = null;
		ArrayList<Feed> ret = new ArrayList<Feed>();
		try {
			c = db.query(true, TABLE_FEEDS, 
					FEED_COLS, null, null, null, null, null, null);
			// Lists all feeds in no fixed order; an empty table gives an empty list.
			int numRows = c.getCount();
			c.moveToFirst();
			for(int i = 0; i < numRows; i++) {
				ret.add(feedFromDB(c));
				c.moveToNext();
			}
		} catch(SQLException s) {
			Log.e(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}
		
		return ret;
	}


	/**
	 * premium is written explicitly as 1 or 0. favorite is put as a Boolean, which SQLite also
	 * stores as 1 or 0.
	 */
	private ContentValues valuesFromBusiness(Business fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.serverId);
		values.put("title", fromObj.title);
		values.put("subtitle", fromObj.subtitle);
		values.put("category", fromObj.category);
		values.put("details", fromObj.details);
		if(fromObj.premium) {
			values.put("premium", 1);
		} else {
			values.put("premium", 0);
		}
		values.put("favorite", fromObj.favorite);
		values.put("latitude", fromObj.latitude);
		values.put("longitude", fromObj.longitude);
		values.put("logoHeight", fromObj.logoHeight);
		values.put("logoFileName", fromObj.logoFileName);
		return values;
	}
	
	private Business businessFromDB(Cursor crs) {
		Business bus = new Business();
		bus.serverId = crs.getInt(0);
		bus.title = crs.getString(1);
		bus.subtitle = crs.getString(2);
		bus.details= crs.getString(3);
		bus.category= crs.getString(4);
		bus.premium = (crs.getInt(5) == 1)? true:false;
		bus.favorite = (crs.getInt(6) == 1)? true:false;
		bus.latitude = crs.getInt(7);
		bus.longitude = crs.getInt(8);
		bus.logoHeight = crs.getInt(9);
		bus.logoFileName = crs.getString(10);
		return bus;
	}

	/**
	 * insert a new Business
	 */
	public void insertBusiness(Business bus) {
        // A new row takes its favorite flag from the Business object, unlike updateBusiness.
        db.insert(TABLE_BUSINESSES, null, valuesFromBusiness(bus));
	}

	/**
	 * update a Business
	 */
	public void updateBusiness(Business bus) {
		// A refresh builds a fresh Business, so the stored favorite flag is kept.
		final ContentValues values = valuesFromBusiness(bus);
		values.remove("favorite");
		db.update(TABLE_BUSINESSES, 
				values, "serverId=" + bus.serverId, null);
	}

	/**
	 * get requested business from the internal DB
	 */
	public Business getBusiness(int id) {
		Business bus = null;
		Cursor c = null;
		try {
			c = db.query(true, TABLE_BUSINESSES, 
				BUSINESS_COLS, "serverId=" + id, null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				bus = businessFromDB(c);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return bus;
	}
	
	/**
	 * get requested Category Businesses from the internal DB
	 */
	public List<Business> getCategoryBusinesses(String category) {
		ArrayList<Business> ret = new ArrayList<Business>();
		Cursor c = null;
		try {
			// category is a bound argument, and the results come back in no fixed order.
			c = db.query(true, TABLE_BUSINESSES, 
				BUSINESS_COLS, "category=?", new String[] { category }, null, null, null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			for(int i = 0; i < numRows; i++) {
				ret.add(businessFromDB(c));
				c.moveToNext();
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the query throws. Matches are sorted by title and include latitude,
	 * longitude and the premium flag.
	 */
	public Cursor getSearchedBusinessCursor(String searchTerm) {
		Cursor cursor = null;
		
		try {
	        cursor = db.rawQuery("SELECT business_id as _id, "
	        		+ "serverId, title, subtitle, latitude, longitude, premium "
		    		+ "FROM " + TABLE_BUSINESSES + " "   
		    		+ "WHERE title like ? "   
		    		+ "ORDER BY title", new String[] { "%" + searchTerm + "%" });
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		}
		
		return cursor;
	}
	
	/**
	 * get all Businesses from the internal DB
	 */
	public List<Business> getAllBusinesses() {
		// Lists every business in no fixed order; an empty table gives an empty list.
		ArrayList<Business> ret = new ArrayList<Business>();
		Cursor c = null;
		try {
			c = db.query(true, TABLE_BUSINESSES, 
				BUSINESS_COLS, null, null, null, null, null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			for(int i = 0; i < numRows; i++) {
				ret.add(businessFromDB(c));
				c.moveToNext();
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}
		
		return ret;
	}
	
	public void updateBusinessSearchIcons(Context ctx) {
		// Runs in two passes. Non-premium rows get 0, and premium rows get the id of the drawable
		// named 'more_button' in this app's package. getIdentifier returns 0 when no such drawable
		// exists, so premium rows would then get the same value as the others.
		db.execSQL("update " + TABLE_BUSINESSES + " set iconResId=0 "
				+ "WHERE premium=0");
		ApplicationInfo appInfo = ctx.getApplicationInfo();
		int resId = ctx.getResources()
				.getIdentifier("more_button", "drawable", appInfo.packageName);
		db.execSQL("update " + TABLE_BUSINESSES + " set iconResId=" 
				+ String.valueOf(resId) + " "
				+ "WHERE premium=1");
	}
	
	/**
	 * Writes every column, including favorite as 1/0. It is used for inserts and for updates that
	 * carry details.
	 */
	private ContentValues valuesFromSession(Session fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.serverId);
		values.put("slug", fromObj.slug);
		values.put("name", fromObj.name);
		values.put("eventId", fromObj.eventId);
		values.put("room", fromObj.room);
		values.put("details", fromObj.details);
		values.put("track", fromObj.track);
		values.put("type", fromObj.sessionType);
		values.put("date", fromObj.date);
		values.put("start", fromObj.startTime);
		values.put("end", fromObj.endTime);
		if(fromObj.favorite) {
			values.put("favorite", 1);
		} else {
			values.put("favorite", 0);
		}
		values.put("twitter_tag", fromObj.twitterTag);
		values.put("filter", fromObj.filter);
		values.put("lastUpdate", fromObj.lastUpdateDate);
		return values;
	}
	
	/**
	 * Leaves out serverId, details and favorite, so an update with this map keeps the stored
	 * detail text and favorite flag.
	 */
	private ContentValues valuesFromSessionNoDetail(Session fromObj) {
		final ContentValues values = new ContentValues();
		values.put("slug", fromObj.slug);
		values.put("name", fromObj.name);
		values.put("eventId", fromObj.eventId);
		values.put("room", fromObj.room);
		values.put("track", fromObj.track);
		values.put("type", fromObj.sessionType);
		values.put("date", fromObj.date);
		values.put("start", fromObj.startTime);
		values.put("end", fromObj.endTime);
		values.put("twitter_tag", fromObj.twitterTag);
		values.put("filter", fromObj.filter);
		values.put("lastUpdate", fromObj.lastUpdateDate);
		return values;
	}

	/**
	 * date, start and end are read back as longs, matching how valuesFromSession stored them.
	 */
	private Session sessionFromDB(Cursor crs) {
		Session session = new Session();
		session.serverId = crs.getInt(0);
		session.slug = crs.getString(1);
		session.name = crs.getString(2);
		session.eventId = crs.getInt(3);
		session.room = crs.getString(4);
		session.details = crs.getString(5);
		session.track = crs.getString(6);
		session.sessionType = crs.getString(7);
		session.date = crs.getLong(8);
		session.startTime = crs.getLong(9);
		session.endTime = crs.getLong(10);
		session.favorite = (crs.getInt(11) == 1)? true:false;
		session.twitterTag = crs.getString(12);
		session.filter = crs.getString(13);
		session.lastUpdateDate = crs.getLong(14);
		return session;
	}
	
	/**
	 * insert a new Session
	 */
	public void insertSession(Session session) {
        premiumDb.insert(TABLE_SESSIONS, null, valuesFromSession(session));
	}
	
	/**
	 * update a Session entry
	 */
	public void updateSession(Session session) {
		// Checks isOpen before writing, but a null premiumDb still throws NullPointerException
		// here.
		if(premiumDb.isOpen()) {
			try {
				String args[] = new String[] { Long.toString(session.serverId) };
				// A session whose details are null or '' uses the reduced map, so details fetched
				// earlier are not blanked. Only a session that carries details also overwrites the
				// favorite flag.
				if(null != session.details && session.details.length() > 0) {
					premiumDb.update(TABLE_SESSIONS, 
							valuesFromSession(session), "serverId=?", args);
				} else {
					premiumDb.update(TABLE_SESSIONS, 
							valuesFromSessionNoDetail(session), "serverId=?", args);
				}
				
				// Adds speaker links but never removes existing ones, so a speaker who is no
				// longer sent stays linked locally.
				if(null != session.speakerIds && session.speakerIds.length > 0) {
					for(int i = 0; i < session.speakerIds.length; i++) {
						insertSpeaker(session.speakerIds[i], session.serverId);
					}
				}
			} catch(SQLException s) {
				Log.e("Error updating session to DB", s.toString());
			}
		} else {
			Log.e("EventApp2012", "trying to update session, database not open");
		}
	}

	public void insertSpeaker(int speakerId, int sessionId) {
		Cursor c = null;
		boolean foundSpeaker = false;

		// Ids of zero or below are rejected with a log. Both ids are concatenated into the check
		// query.
		if(speakerId > 0 && sessionId  > 0) {
			try {
				
				c = premiumDb.query(true, TABLE_SPEAKERS, SPEAKER_COLS, 
					"userId=" + speakerId
						+ " and sessionId=" + sessionId, 
					null, null, null, null, null);
				if(c.getCount() > 0) {
					foundSpeaker = true;
				}
			} catch(SQLException s) {
				Log.e(TAG, s.getMessage());
			} finally {
				if(null != c && !c.isClosed()) {
					c.close();
				}
			}
			
			// If the check query threw, foundSpeaker stays false and the insert still runs.
			if(!foundSpeaker) {
				ContentValues values = new ContentValues();
				values.put("userId", speakerId);
				values.put("sessionId", sessionId);
				premiumDb.insert(TABLE_SPEAKERS, null, values);
			}
		} else {
			Log.e(TAG, "trying to insert bad speaker value: "
					+ speakerId + " into " + sessionId);
		}
	}

	public int[] getSessionSpeakers(int sessId) {
		Cursor c = null;
		int[] speakerArray = null;
		
		try {
			// The join on attendee drops speakers that have no attendee row and orders the rest by
			// last name. The result is null, not an empty array, when nothing matches.
			c = premiumDb.rawQuery("SELECT sp.sessionId, sp.userId "
					+ "FROM speaker as sp, attendee as a "
					+ "WHERE sp.sessionId="+sessId
					+ " AND a.serverId=sp.userId "
					+ "ORDER BY a.last_name", null);
			if (c.moveToFirst()) {
				speakerArray = new int[c.getCount()];
				int i = 0;
				do {
					speakerArray[i] = c.getInt(1);
					i++;
				} while (c.moveToNext());
			}
		} catch(SQLException s) {
			Log.e(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return speakerArray;
	}

	/**
	 * get requested Session from the internal DB
	 */
	public Session getSession(int id) {
		Cursor c = null;
		Session session = null;
		try {
			c = premiumDb.query(true, TABLE_SESSIONS, 
					SESSION_COLS, "serverId=" + id, null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				session = sessionFromDB(c);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}
		if(null != session) {
			// Speakers are loaded after the session cursor is closed, through a second query on
			// the same handle.
			session.replaceSpeakers(getSessionSpeakers(session.serverId));
		}

		return session;
	}

	/**
	 * Builds a WHERE clause and an argument list whose order matches the placeholders. The track
	 * condition is always added, so every later condition is joined with AND. Track 'view_all',
	 * type 'lecture', date 2 and text 'eye' give s.track != 'poster' AND s.type=? AND s.date=<ms>
	 * AND (s.name LIKE ? OR s.details LIKE ?), with args lecture, %eye%, %eye%.
	 */
	public Cursor getSessionsCursor(String trackSlug, String sessionType, int date, String text) {
		Log.d("EventApp2012", "getSessionsCursor - track: " + trackSlug + ", type: " + sessionType + ", time: " + date + ", text: " + text);

		StringBuilder filters = new StringBuilder();
		List<String> args = new ArrayList<String>();
		filters.append("WHERE ");
		int totalFilters = 0;
		
		if(!trackSlug.equalsIgnoreCase("view_all")) {
			filters.append("s.track LIKE ? ");
			// This is a prefix match, so a parent slug also selects sessions whose track slug
			// starts with it.
			args.add(trackSlug + "%");
			totalFilters++;
		} else {
			filters.append("s.track != 'poster' ");
			totalFilters++;
		}

		// An empty type or 'view_all' adds no type filter.
		if((sessionType.length() > 0) && 
			(!sessionType.equalsIgnoreCase("view_all"))) {
			if(totalFilters > 0) {
				filters.append("AND ");
			}
			filters.append("s.type=? ");
			args.add(sessionType);
			totalFilters++;
		}

		// 0 = sessions running now, positive values = day of the event
		if(date == 0) {
			// Copies the local wall-clock year, month, day, hour and minute of now into a UTC
			// calendar, with seconds set to 0.
			Date now = new Date();
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.set(now.getYear() + 1900, now.getMonth(), now.getDate(),
					now.getHours(), now.getMinutes(), 0);
			long startDate = cal.getTimeInMillis();
			// The window is 360000 ms, which is 6 minutes. A session matches when it ends at or
			// after the window start and starts at or before the window end.
			long endDate = startDate + 360000L;
			if(totalFilters > 0) {
				filters.append("AND ");
			}
			filters.append("s.end>=" + startDate
					+" AND s.start<=" + endDate + " ");
			totalFilters++;
		} else if (date > 0) {
			// date 1 gives day-of-month 19, date 2 gives 20, and so on, in the fixed year and
			// month passed to the calendar. A negative date adds no date filter.
			int day = 18 + date;
			GregorianCalendar cal = 
					new GregorianCalendar(2012, 9, day);
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			long findDate = cal.getTimeInMillis();
			if(totalFilters > 0) {
				filters.append("AND ");
			}
			// This is an exact equality test, so only sessions whose stored date equals this
			// millisecond value match.
			filters.append("s.date=" + findDate + " ");
			totalFilters++;
		}

		if(text.length() > 0) {
			if(totalFilters > 0) {
				filters.append("AND ");
			}
			filters.append("(s.name LIKE ? "
					+ "OR s.details LIKE ?) ");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			totalFilters++;
		}
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT s.session_id as _id, s.serverId as serverId, s.name as name, "
				+ "s.start as start, s.date as date, s.end as end "
			+ "FROM " + TABLE_SESSIONS + " as s ");

		if(totalFilters > 0) {
			query.append(filters.toString());
		}
		
		query.append("ORDER BY s.date, s.start, s.name");
         
        // Returns the live cursor, which the caller owns and must close. premiumDb must be open.
        return premiumDb.rawQuery(query.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * Built the same way as getSessionsCursor, with four differences. Topics are filtered through
	 * the filter column, 'view_all' restricts results to the poster track, there is no type
	 * filter, and the text also searches filter.
	 */
	public Cursor getPosterSessionsCursor(String trackSlug, int date, String text) {
		Log.d("EventApp2012", "getPosterSessionsCursor - topic: " + trackSlug + ", time: " + date + ", text: " + text);

		StringBuilder filters = new StringBuilder();
		List<String> args = new ArrayList<String>();
		filters.append("WHERE ");
		int totalFilters = 0;
		
		if(!trackSlug.equalsIgnoreCase("view_all")) {
			// A specific topic is matched only by filter prefix and does not also require track
			// 'poster'.
			filters.append("s.filter LIKE ? ");
			args.add(trackSlug + "%");
			totalFilters++;
		} else {
			filters.append("s.track == 'poster' ");
			totalFilters++;
		}

		// 0 = sessions running now, positive values = day of the event
		if(date == 0) {
			Date now = new Date();
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.set(now.getYear() + 1900, now.getMonth(), now.getDate(),
					now.getHours(), now.getMinutes(), 0);
			long startDate = cal.getTimeInMillis();
			long endDate = startDate + 360000L;
			if(totalFilters > 0) {
				filters.append("AND ");
			}
			filters.append("s.end>=" + startDate
					+" AND s.start<=" + endDate + " ");
			totalFilters++;
		} else if (date > 0) {
			int day = 18 + date;
			GregorianCalendar cal = 
					new GregorianCalendar(2012, 9, day);
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			long findDate = cal.getTimeInMillis();
			if(totalFilters > 0) {
				filters.append("AND ");
			}
			filters.append("s.date=" + findDate + " ");
			totalFilters++;
		}

		if(text.length() > 0) {
			if(totalFilters > 0) {
				filters.append("AND ");
			}
			filters.append("(s.name LIKE ? "
					+ "OR s.details LIKE ? "
					+ "OR s.filter LIKE ?) ");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			totalFilters++;
		}
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT s.session_id as _id, s.serverId as serverId, s.name as name, "
				+ "s.start as start, s.date as date, s.end as end "
			+ "FROM " + TABLE_SESSIONS + " as s ");

		if(totalFilters > 0) {
			query.append(filters.toString());
		}
		
		query.append("ORDER BY s.date, s.start, s.name");
         
        return premiumDb.rawQuery(query.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * Lists non-poster sessions, optionally narrowed by a bound text match on name or details,
	 * with no date or track filter.
	 */
	public Cursor getAllSessionsCursor(String text) {
		Cursor cursor = null;
		
		if(text.length() > 0) {
			String like = "%" + text + "%";
	        cursor = premiumDb.rawQuery("SELECT session_id as _id, "
	        		+ "serverId, name, start, date "
		    		+ "FROM " + TABLE_SESSIONS + " "   
		    		+ "WHERE track != 'poster' AND (name LIKE ? "
		    		+ "OR details LIKE ?) " 
		    		+ "ORDER BY date, start, name", new String[] { like, like });
		} else {
	        cursor = premiumDb.rawQuery("SELECT session_id as _id, "
	        		+ "serverId, name, start, date "
		    		+ "FROM " + TABLE_SESSIONS + " "
		    		+ "WHERE track != 'poster' "
		    		+ " ORDER BY date, start, name", null);
		}

		return cursor;
	}
	
	/**
	 * Poster counterpart of getAllSessionsCursor, where the text is also matched against the
	 * filter column.
	 */
	public Cursor getPosterSessionsCursor(String text) {
		Cursor cursor = null;
		
		if(text.length() > 0) {
			String like = "%" + text + "%";
	        cursor = premiumDb.rawQuery("SELECT session_id as _id, "
	        		+ "serverId, name, start, date "
		    		+ "FROM " + TABLE_SESSIONS + " "   
		    		+ "WHERE track = 'poster' AND (name LIKE ? "
		    		+ "OR details LIKE ? OR filter LIKE ?) " 
		    		+ "ORDER BY date, start, name", new String[] { like, like, like });
		} else {
	        cursor = premiumDb.rawQuery("SELECT session_id as _id, "
	        		+ "serverId, name, start, date "
		    		+ "FROM " + TABLE_SESSIONS + " "
		    		+ "WHERE track = 'poster' "
		    		+ " ORDER BY date, start, name", null);
		}

		return cursor;
	}
	
	
	private ContentValues valuesFromTrack(Track fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.serverId);
		values.put("slug", fromObj.slug);
		values.put("title", fromObj.title);
		values.put("parent", fromObj.parent);
		return values;
	}

	private Track trackFromDB(Cursor crs) {
		Track track = new Track();
		track.serverId = crs.getInt(0);
		track.slug = crs.getString(1);
		track.title = crs.getString(2);
		track.parent = crs.getString(3);
		return track;
	}

	/**
	 * insert a new Track
	 */
	public void insertTrack(Track track) {
        // Fails for a slug that is already stored because slug is the primary key, and the failure
        // is not reported.
        premiumDb.insert(TABLE_TRACKS, null, valuesFromTrack(track));
	}

	/**
	 * update a Track entry
	 */
	public void updateTrack(Track track) {
		if(premiumDb.isOpen()) {
			// Matches on serverId rather than the slug key; the seeded 'view_all' row has serverId
			// 0.
			premiumDb.update(TABLE_TRACKS, 
					valuesFromTrack(track), "serverId=" + track.serverId, null);
		} else {
			Log.e("EventApp2012", "trying to update track, database not open");
		}
	}
	
	/**
	 * get requested Track from the internal DB
	 */
	public Track getTrack(int id) {
		Track track = null;
		Cursor c = null;
		try {
			c = premiumDb.query(true, TABLE_TRACKS, TRACK_COLS, 
					"serverId=" + id, null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				track = trackFromDB(c);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return track;
	}

	public Cursor getTracksCursor(String search) {
		Cursor cursor;
		// An empty search lists top-level tracks, including 'view_all'. Otherwise it lists slugs
		// starting with the search plus the 'view_all' row, all sorted by slug.
		if(search.length() <= 0) {
	        cursor = premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent "
		    		+ "FROM " + TABLE_TRACKS + " "   
		    		+ "WHERE parent ISNULL or parent=''"   
		    		+ " ORDER BY slug", null);
		} else {
	        cursor = premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent "
		    		+ "FROM " + TABLE_TRACKS + " "   
		    		+ "WHERE slug LIKE ? or slug='view_all'"   
		    		+ " ORDER BY slug", new String[] { search + "%" });
		}
		
		return cursor;
	}

	public Cursor getChildTracksCursor(String search) {
		Cursor cursor;

		Log.d("EventApp2012", "getChildTracksCursor: " + search);

		// 'view_all' and '' both list the top-level tracks. Any other value lists the track
		// itself, its direct children only, and 'view_all'.
		if(search.equalsIgnoreCase("view_all")) {
	        cursor = premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent "
		    		+ "FROM " + TABLE_TRACKS + " "   
		    		+ "WHERE parent ISNULL or parent=''"   
		    		+ " ORDER BY slug", null);
		} else if(search.length() > 0) {
	        cursor = premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent "
		    		+ "FROM " + TABLE_TRACKS + " "   
		    		+ "WHERE slug=? "
		    		+ "or parent=? "
		    		+ "or slug='view_all'"   
		    		+ " ORDER BY slug", new String[] { search, search });
		} else {
	        cursor = premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent "
		    		+ "FROM " + TABLE_TRACKS + " "   
		    		+ "WHERE parent ISNULL or parent=''"   
		    		+ " ORDER BY slug", null);
		}
		
		return cursor;
	}

	/**
	 * Returns slugs from column 1. With getChildren false it reads the same top-level query as
	 * getTracksArray, so the two arrays line up by index. It opens the premium database itself and
	 * closes both handles before returning; if the open fails, the array is empty.
	 */
	public final CharSequence[] getTrackSlugsArray(Activity act, String currTrack, Boolean getChildren) {
		CharSequence[] trackArray;
		List<String> tracks = new ArrayList<String>();

		if(openPremiumDB()) {
			Cursor dbCursor = null;
			
			try {
				if(getChildren) {
					dbCursor = getChildTracksCursor(currTrack);
				} else {
					dbCursor = getTracksCursor("");
				}
				// Before Honeycomb, the activity is given the cursor to manage;
				// startManagingCursor is deprecated from that version on.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					act.startManagingCursor(dbCursor);
				}
				
				// moveToNext from the initial position before the first row visits each row once.
				while (dbCursor.moveToNext()) {
					tracks.add(dbCursor.getString(1));
					dbCursor.isAfterLast();
				}
			} catch (SQLException sqle) {
				Log.e("EventApp2012", "getTracksArray sql error: " + sqle);
			} catch (Exception ex) {
				Log.e("EventApp2012", "getTracksArray error: " + ex);
			} finally {
				cleanUp();
			}
		}

		trackArray = tracks.toArray(new CharSequence[tracks.size()]);
		
		return trackArray;
	}

	/**
	 * Returns top-level track titles from column 2 in slug order. They match index by index the
	 * slugs from getTrackSlugsArray with getChildren false.
	 */
	public final CharSequence[] getTracksArray(Activity act, String currTrack) {
		CharSequence[] trackArray;
		List<String> tracks = new ArrayList<String>();

		if(openPremiumDB()) {
			Cursor dbCursor = null;
			
			try {
				dbCursor = getTracksCursor("");
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					act.startManagingCursor(dbCursor);
				}
				
				while (dbCursor.moveToNext()) {
					tracks.add(dbCursor.getString(2));
					dbCursor.isAfterLast();
				}
			} catch (SQLException sqle) {
				Log.e("EventApp2012", "getTracksArray sql error: " + sqle);
			} catch (Exception ex) {
				Log.e("EventApp2012", "getTracksArray error: " + ex);
			} finally {
				cleanUp();
			}
		}

		trackArray = tracks.toArray(new CharSequence[tracks.size()]);
		
		return trackArray;
	}

	
	/**
	 * Writes every flag as 1/0. Inserts take favorite and private_msg from the object, while
	 * updateSponsor strips both.
	 */
	private ContentValues valuesFromSponsor(Sponsor fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.serverId);
		values.put("slug", fromObj.slug);
		values.put("name", fromObj.name);
		values.put("eventId", fromObj.eventId);
		values.put("booth", fromObj.booth);
		values.put("details", fromObj.details);
		values.put("web_url", fromObj.web_url);
		values.put("blog_url", fromObj.blog_url);
		values.put("industry", fromObj.industry);
		values.put("logoFileName", fromObj.logoFileName);
		if(fromObj.premium) {
			values.put("premium", 1);
		} else {
			values.put("premium", 0);
		}
		if(fromObj.favorite) {
			values.put("favorite", 1);
		} else {
			values.put("favorite", 0);
		}
		values.put("lastUpdate", fromObj.lastUpdateDate);
		if(fromObj.private_msg) {
			values.put("private_msg", 1);
		} else {
			values.put("private_msg", 0);
		}
		return values;
	}
	
	/**
	 * Reverses valuesFromSponsor by position in SPONSOR_COLS, turning the 1/0 flags back into
	 * booleans.
	 */
	private Sponsor sponsorFromDB(Cursor crs) {
		Sponsor sponsor = new Sponsor();
		sponsor.serverId = crs.getInt(0);
		sponsor.slug = crs.getString(1);
		sponsor.name = crs.getString(2);
		sponsor.eventId = crs.getInt(3);
		sponsor.booth = crs.getString(4);
		sponsor.details= crs.getString(5);
		sponsor.web_url = crs.getString(6);
		sponsor.blog_url = crs.getString(7);
		sponsor.industry= crs.getString(8);
		sponsor.premium = (crs.getInt(9) == 1)? true:false;
		sponsor.favorite = (crs.getInt(10) == 1)? true:false;
		sponsor.logoFileName = crs.getString(11);
		sponsor.lastUpdateDate = crs.getLong(12);
		sponsor.private_msg = (crs.getInt(13) == 1)? true:false;
		return sponsor;
	}

	/**
	 * insert a new Sponsor
	 */
	public void insertSponsor(Sponsor sponsor) {
        premiumDb.insert(TABLE_SPONSORS, null, valuesFromSponsor(sponsor));
	}

	/**
	 * update a Sponsor entry
	 */
	public void updateSponsor(Sponsor sponsor) {
        // Rep links are added, deduplicated by insertRep, and never removed here.
        if(premiumDb.isOpen()) {
			// A refresh builds a fresh Sponsor, so the stored favorite and private_msg flags are kept.
			final ContentValues values = valuesFromSponsor(sponsor);
			values.remove("favorite");
			values.remove("private_msg");
			premiumDb.update(TABLE_SPONSORS, 
					values, "serverId=" + sponsor.serverId, null);
			if(null != sponsor.repIds && sponsor.repIds.length > 0) {
				for(int i = 0; i < sponsor.repIds.length; i++) {
					insertRep(sponsor.repIds[i], sponsor.serverId);
				}
			}
        } else {
			Log.e("EventApp2012", "trying to update sponsor, database not open");
        }
	}

	public void insertRep(int repId, int sponsorId) {
		Cursor c = null;
		boolean foundRep = false;

		// Ids of zero or below are logged and skipped. If the check query fails, foundRep stays
		// false and the insert still runs.
		if(repId > 0 && sponsorId  > 0) {
			try {
				c = premiumDb.query(true, TABLE_SPONSOR_REPS, SPONSOR_REP_COLS, 
					"userId=" + repId
						+ " and sponsorId=" + sponsorId, 
					null, null, null, null, null);
				if(c.getCount() > 0) {
					foundRep = true;
				}
			} catch(SQLException s) {
				Log.e(TAG, s.getMessage());
			} finally {
				if(null != c && !c.isClosed()) {
					c.close();
				}
			}

			if(!foundRep) {
				ContentValues values = new ContentValues();
				values.put("userId", repId);
				values.put("sponsorId", sponsorId);
				premiumDb.insert(TABLE_SPONSOR_REPS, null, values);
			}
		} else {
			Log.e(TAG, "trying to insert bad rep value: " + repId + " into " + sponsorId);
		}
	}
	
	/**
	 * Returns rep user ids from position 1 in stored order, or null when the sponsor has no reps.
	 */
	public int[] getSponsorReps(int sponsorId) {
		Cursor c = null;
		int[] repsArray = null;
		
		try {
			c = premiumDb.query(true, TABLE_SPONSOR_REPS, 
				SPONSOR_REP_COLS, "sponsorId=" + sponsorId, null, null, null, null, null);
			if(c.moveToFirst()) {
				repsArray = new int[c.getCount()];
				int i = 0;
				do {
					repsArray[i] = c.getInt(1);
					i++;
				} while (c.moveToNext());
			}
		} catch(SQLException s) {
			Log.e(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return repsArray;
	}
	
	/**
	 * get requested Sponsor from the internal DB
	 */
	public Sponsor getSponsor(int id) {
		Sponsor sponsor = null;
		Cursor c = null;
		
		try {
			c = premiumDb.query(true, TABLE_SPONSORS, 
				SPONSOR_COLS, "serverId=" + id, null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				sponsor = sponsorFromDB(c);
			}
		} catch(SQLException s) {
			Log.e(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		// The reps query runs after the sponsor cursor is closed, and replaceReps receives null
		// for a sponsor without reps.
		if(null != sponsor) {
			sponsor.replaceReps(getSponsorReps(sponsor.serverId));
		}
		
		return sponsor;
	}
	
	public Cursor getSearchedSponsorCursor(String searchTerm) {
		Cursor cursor = null;
		
		try {
			// A null or empty term lists all sponsors. Both branches put premium sponsors first
			// and sort names case-insensitively.
			if(null != searchTerm && searchTerm.length() > 0) {
				String like = "%" + searchTerm + "%";
		        cursor = premiumDb.rawQuery("SELECT sponsor_id as _id, "
		        		+ "serverId, name, booth, premium, slug "
		        		+ "FROM " + TABLE_SPONSORS + " "   
			    		+ "WHERE name like ? "  
			    		+ "OR booth like ? "  
			    		+ "OR details like ? "  
			    		+ "ORDER BY premium desc, name COLLATE NOCASE", 
			    		new String[] { like, like, like });
			} else {
		        cursor = premiumDb.rawQuery("SELECT sponsor_id as _id, "
		        		+ "serverId, name, booth, premium, slug "
		        		+ "FROM " + TABLE_SPONSORS 
			    		+ " ORDER BY premium desc, name COLLATE NOCASE", null);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		}
		
		return cursor;
	}
	
	/**
	 * Opens the premium database and appends matching sponsors, then matching locations, into one
	 * cursor with running _id values. It closes both handles before returning. Unlike
	 * getSearchedSponsorCursor, the sponsor search also matches industry, and any exception is
	 * logged while the rows added so far are returned.
	 */
	public Cursor getSearchedSponsorAndLocCursor(String searchTerm) {
		MatrixCursor cursor = new MatrixCursor(VENUE_SEARCH_COLS);
		Cursor dbC = null;

		try {
			int idx = 0;
			if(openPremiumDB()) {
				if(null != searchTerm && searchTerm.length() > 0) {
					String like = "%" + searchTerm + "%";
					dbC = premiumDb.rawQuery("SELECT serverId, name, booth, premium, slug "
					    	+ "FROM " + TABLE_SPONSORS + " WHERE name like ? " 
			        		+ "OR booth like ? " 
			        		+ "OR details like ? " 
			        		+ " OR industry like ? "
			        		+ "ORDER BY premium desc, name COLLATE NOCASE", 
			        		new String[] { like, like, like, like });
				} else {
					dbC = premiumDb.rawQuery("SELECT serverId, name, booth, premium, slug "
					    	+ "FROM " + TABLE_SPONSORS
			        		+ " ORDER BY premium desc, name COLLATE NOCASE", null);
				}
				dbC.moveToFirst();
				for(int i = 0; i < dbC.getCount(); i++) {
					cursor.addRow(venueSearchColsFromSearchResult(idx++, searchResultFromSponsorDB(dbC)));
					dbC.moveToNext();
				}
				dbC.close();
		        
				// Locations come from the premium file's table and are ordered by title
				// case-insensitively.
				if(null != searchTerm && searchTerm.length() > 0) {
					dbC = premiumDb.rawQuery("SELECT serverId, title "
					    	+ "FROM " + TABLE_LOCATIONS + " WHERE title like ? " 
			        		+ "ORDER BY title COLLATE NOCASE", 
			        		new String[] { "%" + searchTerm + "%" });
				} else {
					dbC = premiumDb.rawQuery("SELECT serverId, title "
					    	+ "FROM " + TABLE_LOCATIONS
			        		+ " ORDER BY title COLLATE NOCASE", null);
				}
				dbC.moveToFirst();
				for(int i = 0; i < dbC.getCount(); i++) {
					cursor.addRow(venueSearchColsFromSearchResult(idx++, searchResultFromLocationDB(dbC)));
					dbC.moveToNext();
				}
				dbC.close();
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} catch(Exception e) {
			Log.v(TAG, e.getMessage());
		} finally {
			if(null != dbC && !dbC.isClosed()) {
				dbC.close();
			}
			cleanUp();
		}

		return cursor;
	}
	
	private VenueSearchResult searchResultFromSponsorDB(Cursor crs) {
		VenueSearchResult result = new VenueSearchResult();
		result.serverId = crs.getInt(0);
		result.name = crs.getString(1);
		result.booth = crs.getString(2);
		result.premium = crs.getInt(3);
		result.slug = crs.getString(4);
		return result;
	}
	
	private VenueSearchResult searchResultFromLocationDB(Cursor crs) {
		VenueSearchResult result = new VenueSearchResult();
		result.serverId = crs.getInt(0);
		result.name = crs.getString(1);
		result.booth = "";
		result.premium = 0;
		// The 'venue_loc' slug marks a row as a location rather than a sponsor, since both kinds
		// share the cursor columns.
		result.slug = "venue_loc";
		return result;
	}
	
	private Object[] venueSearchColsFromSearchResult(long idx, 
			VenueSearchResult res) {
		return new Object[] {
				idx, res.serverId, res.name, res.booth, res.premium, res.slug
		};
	}
	

	/**
	 * Stores the attendee's userId in serverId and writes each boolean as 1 or 0.
	 */
	private ContentValues valuesFromAttendee(Attendee fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.userId);
		values.put("first_name", fromObj.first_name);
		values.put("last_name", fromObj.last_name);
		values.put("eventId", fromObj.eventId);
		values.put("company", fromObj.company);
		values.put("title", fromObj.title);
		values.put("details", fromObj.details);
		values.put("photo_url", fromObj.photo_url);
		values.put("contact_info", fromObj.contact_info);
		values.put("co_url", fromObj.co_url);
		values.put("web_url", fromObj.web_url);
		values.put("blog_url", fromObj.blog_url);
		if(fromObj.favorite) {
			values.put("favorite", 1);
		} else {
			values.put("favorite", 0);
		}
		values.put("facebook_photo", fromObj.facebook_photo);
		values.put("facebook_page", fromObj.facebook_page);
		values.put("twitter_name", fromObj.twitter_name);
		values.put("linkedin_page", fromObj.linkedin_page);
		if(fromObj.hidden) {
			values.put("hidden", 1);
		} else {
			values.put("hidden", 0);
		}
		if(fromObj.messages) {
			values.put("messages", 1);
		} else {
			values.put("messages", 0);
		}
		values.put("lastUpdate", fromObj.lastUpdateDate);
		return values;
	}

	/**
	 * Reverses valuesFromAttendee by position in ATTENDEE_COLS, putting serverId back into userId.
	 */
	private Attendee attendeeFromDB(Cursor crs) {
		Attendee attendee = new Attendee();
		attendee.userId = crs.getInt(0);
		attendee.first_name = crs.getString(1);
		attendee.last_name = crs.getString(2);
		attendee.eventId = crs.getInt(3);
		attendee.company = crs.getString(4);
		attendee.title = crs.getString(5);
		attendee.details = crs.getString(6);
		attendee.photo_url = crs.getString(7);
		attendee.contact_info = crs.getString(8);
		attendee.co_url = crs.getString(9);
		attendee.web_url = crs.getString(10);
		attendee.blog_url = crs.getString(11);
		attendee.favorite = (crs.getInt(12) == 1)? true:false;
		attendee.facebook_photo = crs.getString(13);
		attendee.facebook_page = crs.getString(14);
		attendee.twitter_name = crs.getString(15);
		attendee.linkedin_page = crs.getString(16);
		attendee.hidden = (crs.getInt(17) == 1)? true:false;
		attendee.messages = (crs.getInt(18) == 1)? true:false;
		attendee.lastUpdateDate = crs.getLong(19);
		return attendee;
	}
	
	/**
	 * insert a new Attendee
	 */
	public void insertAttendee(Attendee attendee) {
        // A new row takes favorite from the object; only updateAttendee keeps the stored flag.
        premiumDb.insert(TABLE_ATTENDEES, null, valuesFromAttendee(attendee));
	}
	
	/**
	 * update a Attendee entry
	 */
	public void updateAttendee(Attendee attendee) {
		// A refresh builds a fresh Attendee, so the stored favorite flag is kept.
		final ContentValues values = valuesFromAttendee(attendee);
		values.remove("favorite");
		premiumDb.update(TABLE_ATTENDEES, 
				values, "serverId=" + attendee.userId, null);
	}
	
	/**
	 * get requested attendee from the internal DB
	 */
	public Attendee getAttendee(int id) {
		Attendee attendee = null;
		
		// Ids of zero or below return null without running a query.
		if(id > 0) {
			Cursor c = null;
			
			try {
				c = premiumDb.query(true, TABLE_ATTENDEES, 
					ATTENDEE_COLS, "serverId=" + id, null, null, null, null, null);
				if(c.getCount() > 0) {
					c.moveToFirst();
					attendee = attendeeFromDB(c);
				}
			} catch(SQLException s) {
				Log.e(TAG, s.getMessage());
			} finally {
				if(null != c && !c.isClosed()) {
					c.close();
				}
			}
		}
		
		return attendee;
	}
	
	public Cursor getAttendeesCursor(String searchName) {
		Cursor cursor = null;
		
		// With a term, names and company are matched and hidden rows are excluded. Without one,
		// rows with an empty last_name are excluded as well. full_name is built with SQLite's ||
		// operator, so 'Ann' and 'Lee' give 'Ann Lee'.
		if(searchName.length() > 0) {
			String like = "%" + searchName + "%";
	        cursor = premiumDb.rawQuery("SELECT attendee_id as _id, "
	        			+ "serverId, first_name || ' ' || last_name as full_name, "
	        			+ "photo_url, company "
			    		+ "FROM " + TABLE_ATTENDEES + " "   
			    		+ "WHERE (first_name LIKE ? or last_name LIKE ? or company LIKE ?) "   
			    		+ "AND hidden=0 "
			    		+ "ORDER BY last_name, first_name", new String[] { like, like, like });
		} else {
	        cursor = premiumDb.rawQuery("SELECT attendee_id as _id, "
	        			+ "serverId, first_name || ' ' || last_name as full_name, "
	        			+ "photo_url, company "
			    		+ "FROM " + TABLE_ATTENDEES + " "   
			    		+ "WHERE hidden=0 "
			    		+ "AND last_name <> '' "
			    		+ "ORDER BY last_name, first_name", null);
		}
		
		return cursor;
	}
	
	public List<Session> getSpeakerSessions(int userId) {
		Cursor c = null;
		int[] sessionArray = null;
		int i = 0;
		
		try {
			// Collects the session ids first and closes the cursor, then loads each session with
			// getSession, which runs its own speaker query. When nothing matches, i stays 0, the
			// loop is skipped and an empty list is returned.
			c = premiumDb.rawQuery("SELECT sp.sessionId FROM "
					+ "speaker as sp, session as s "
					+ "WHERE s.serverId=sp.sessionId and sp.userId="+userId
					+ " ORDER BY s.name", null);
			if (c.moveToFirst()) {
				sessionArray = new int[c.getCount()];
				do {
					sessionArray[i] = c.getInt(0);
					i++;
				} while (c.moveToNext());
			}
		} catch(SQLException s) {
			Log.e(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}
		
	    ArrayList<Session> ret = new ArrayList<Session>();
	    
		for(int j = 0; j < i; j++) {
			ret.add(getSession(sessionArray[j]));
		}
		
		return ret;
	}
	
	
	public Cursor getFinInterestCursor() {
		Cursor cursor = null;
		
		// Lists all finance rows by last name, then first name. There is no exception handling, so
		// SQL errors reach the caller.
		cursor = premiumDb.rawQuery("SELECT finance_id as _id, "
			+ "first_name || ' ' || last_name as full_name "
	    		+ "FROM " + TABLE_ASCRS_FINANCE + " "   
	    		+ "ORDER BY last_name, first_name", null);
		
		return cursor;
	}
	
	public AscrsFinance getAscrsFinancialDetail(int financeId) {
		Cursor c = null;
		AscrsFinance finance = null;
		
		try {
			// Looks up by the local finance_id, the _id exposed by both finance cursors.
			c = premiumDb.query(true, TABLE_ASCRS_FINANCE, 
				ASCRS_FINANCE_COLS, "finance_id=" + financeId, null, null, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				finance = financeFromDB(c);
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}

		return finance;
	}

	private AscrsFinance financeFromDB(Cursor crs) {
		AscrsFinance finance = new AscrsFinance();
		finance.last_name = crs.getString(0);
		finance.first_name = crs.getString(1);
		finance.body = crs.getString(2);
		return finance;
	}


	public Cursor getSearchedFinInterestCursor(String searchTerm) {
		Cursor cursor = null;
		String like = "%" + searchTerm + "%";
		
		try {
	        // On an SQL error the method logs and returns null, so callers must check the cursor.
	        cursor = premiumDb.rawQuery("SELECT finance_id as _id, "
		        + "first_name || ' ' || last_name as full_name "
	    			+ "FROM " + TABLE_ASCRS_FINANCE + " "   
	    			+ "WHERE first_name like ? "
	    			+ "OR last_name like ? "
	    			+ "OR body like ? "  
	    			+ "ORDER BY last_name, first_name", new String[] { like, like, like });
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
			Log.e(TAG, "returning a null cursor from getSearchedFinInterestCursor()");
		}
		
		return cursor;
	}
	
	
	private ContentValues valuesFromNote(Note fromObj) {
		final ContentValues values = new ContentValues();
		values.put("serverId", fromObj.serverId);
		values.put("body", fromObj.body);
		values.put("type", fromObj.type);
		values.put("uploaded", fromObj.uploaded);
		return values;
	}

	private Note noteFromDB(Cursor crs) {
		Note note = new Note();
		note.serverId = crs.getInt(0);
		note.body = crs.getString(1);
		note.type = crs.getString(2);
		note.uploaded = (crs.getInt(3) == 1)? true:false;
		return note;
	}

	/**
	 * get the Notes of a type for an item from the internal DB
	 */
	public List<Note> getNotes(String type, int itemId) {
		ArrayList<Note> ret = new ArrayList<Note>();
		Cursor c = null;
		try {
			// type is bound, but the item id is concatenated. Rows come back in no fixed order.
			c = premiumDb.query(true, TABLE_NOTES, 
				NOTE_COLS, "type=? and serverId=" + itemId, new String[] { type }, null, null, null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			for(int i = 0; i < numRows; i++) {
				ret.add(noteFromDB(c));
				c.moveToNext();
			}
		} catch(SQLException s) {
			Log.v(TAG, s.getMessage());
		} finally {
			if(null != c && !c.isClosed()) {
				c.close();
			}
		}
		
		return ret;
	}
	
	public void insertNote(Note note) {
        premiumDb.insert(TABLE_NOTES, null, valuesFromNote(note));
	}
	
	/**
	 * 'view_all' returns every top topic from the resources. Otherwise it keeps each subtopic
	 * whose slug shares its first two characters with starterTopic, so for prefix 'ab' the slug
	 * 'ab_x' is kept and 'cd_y' is not. This requires poster_subtopic_slugs and poster_subtopics
	 * to list the same entries in the same order, and a value shorter than two characters throws.
	 */
	public CharSequence[] getTopicsArray(Activity act, String starterTopic) {
		CharSequence[] topicsArray;
		Resources res = act.getResources();

		if("view_all".equals(starterTopic)) {
			TypedArray topTopics = res.obtainTypedArray(R.array.poster_top_topics);
			topicsArray = new CharSequence[topTopics.length()];
			for(int i = 0; i< topTopics.length(); i++) {
				topicsArray[i] = topTopics.getText(i);
			}
		} else {
			TypedArray subTopicSlugs = res.obtainTypedArray(R.array.poster_subtopic_slugs);
			TypedArray subTopics = res.obtainTypedArray(R.array.poster_subtopics);
			String parentPrefix = starterTopic.substring(0, 2);
			List<CharSequence> subtopicsList = new ArrayList<CharSequence>();
			for(int i = 0; i < subTopics.length(); i++) {
				String subtopicPrefix = subTopicSlugs.getText(i).subSequence(0, 2).toString();
				if(parentPrefix.equals(subtopicPrefix)) {
					subtopicsList.add(subTopics.getText(i));
				}
			}
			topicsArray = subtopicsList.toArray(new CharSequence[0]);
		}
		
		return topicsArray;
	}

	/**
	 * Slug counterpart of getTopicsArray. For the same argument it returns slugs in the same order
	 * as the names there, so index i in one array matches index i in the other.
	 */
	public CharSequence[] getTopicSlugsArray(Activity act, String parentTopic) {
		CharSequence[] topicsArray;
		Resources res = act.getResources();

		if("view_all".equals(parentTopic)) {
			TypedArray topTopics = res.obtainTypedArray(R.array.poster_top_topic_slugs);
			topicsArray = new CharSequence[topTopics.length()];
			for(int i = 0; i< topTopics.length(); i++) {
				topicsArray[i] = topTopics.getText(i);
			}
		} else {
			TypedArray subTopics = res.obtainTypedArray(R.array.poster_subtopic_slugs);
			String parentPrefix = parentTopic.substring(0, 2);
			List<CharSequence> subtopicsList = new ArrayList<CharSequence>();
			for(int i = 0; i < subTopics.length(); i++) {
				String subtopicPrefix = subTopics.getText(i).subSequence(0, 2).toString();
				if(parentPrefix.equals(subtopicPrefix)) {
					subtopicsList.add(subTopics.getText(i));
				}
			}
			topicsArray = subtopicsList.toArray(new CharSequence[0]);
		}
		
		return topicsArray;
	}

	
	/**
	 * insert a new Alert organized by table type
	 */
	public boolean insertTransitAlert(final String tableName,
			final String title, final String body, 
			final String url, final int pubDate) {
		boolean status = true;
		
        final ContentValues values = new ContentValues();
        // The key 'pubDate' still reaches the pubdate column because SQLite column names are
        // case-insensitive.
        values.put("pubDate", pubDate);
        values.put("title", title);
        values.put("body", body);
        values.put("url", url);
        // insert returns -1 on failure, for example when a null title or url breaks a NOT NULL
        // rule, and that gives false here.
        if (db.insert(tableName, null, values) <= 0) {
			Log.e(TAG, "unable to insert alert row");
			status = false;
		}
		
		return status;
	}

	/**
	 * get alerts for a specified category in the internal DB
	 */
	public Cursor getAlertsCursor(String tableName, String sortField) {
		
		// tableName and sortField are inserted into the SQL unchanged. Each row returns title,
		// body and url under an item_id alias of _id.
		return db.rawQuery("SELECT item_id as _id, title, body, url "
				+ "FROM " + tableName + " "
				+ "ORDER BY " + sortField, null);
	}

	/**
	 * get alerts for a specified category search string
	 * in the internal DB
	 */
	public Cursor getAlertsSearchCursor(String tableName, 
			String searchString, String sortField) {
		
		// Only the search text is bound, wrapped in % for a substring match on title.
		return db.rawQuery("SELECT item_id as _id, title, body, url "
				+ "FROM " + tableName + " "
				+ "WHERE title LIKE ? "
				+ "ORDER BY " + sortField, new String[] { "%" + searchString + "%" });
	}

	
	/**
	 * Deletes every row in the given table through the main handle and logs the table name.
	 */
	public void deleteAllAlerts(String tableName) {
		db.delete(tableName, null, null);
		Log.d(TAG, "Empty transit table: " + tableName);
	}

}
