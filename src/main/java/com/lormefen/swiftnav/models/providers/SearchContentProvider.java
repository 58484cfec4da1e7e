/*
 * Answers search-suggestion queries by reading a section name and query text from the URI path and
 * asking a DataManager for matching rows. onCreate creates that DataManager, so query depends on
 * it having run first. The sponsor and venue sections open the premium database through
 * openPremiumDB, and the other named sections open the free database through openDB. Each section
 * is paired with a table, a sort order and one of the static column maps that rename table columns
 * to the SearchManager suggestion columns. getType answers only for URIs the static matcher
 * accepts; insert, update and delete change nothing and return null or 0.
 */
package com.lormefen.swiftnav.models.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lormefen.swiftnav.models.DataManager;

import java.util.HashMap;

public class SearchContentProvider extends ContentProvider{

	private static final String TAG = "SearchContentProvider";
	/**
	 * Set in onCreate; query uses it without a null check, so it must be set before any query
	 * arrives.
	 */
	private DataManager dMgr = null;
	
	/**
	 * Its authority is registered in the matcher and compared, ignoring case, against every
	 * incoming query URI.
	 */
	public static final Uri CONTENT_NEARBY_URI = Uri.parse("content://com.lormefen.aaps_2012.SearchContentProvider");
	
	private static final int SEARCH_SUGGEST = 0;
	
	/**
	 * Each map is built once when the class loads and maps a suggestion column name to an SQL
	 * fragment that selects a table column under that name.
	 */
	private static final HashMap<String, String> sVenueColumnMap = buildColumnMap("location_id");
	private static final HashMap<String, String> sBasicsColumnMap = buildColumnMap("basic_id");
	private static final HashMap<String, String> sEventsColumnMap = buildColumnMap("event_id");
	private static final HashMap<String, String> sNearbyColumnMap = buildBusinessColumnMap("business_id");
	private static final HashMap<String, String> sTransitColumnMap = buildTransitColumnMap("item_id");
	private static final HashMap<String, String> sSponsorsColumnMap = buildSponsorColumnMap("sponsor_id");
	
	/**
	 * Accepts search_suggest_query, with or without one trailing segment, directly under the
	 * authority; getType is the only method that consults it.
	 */
	private static final UriMatcher searchUriMatcher;

	static{
        searchUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        searchUriMatcher.addURI(CONTENT_NEARBY_URI.getAuthority(), "search_suggest_query", SEARCH_SUGGEST);
        searchUriMatcher.addURI(CONTENT_NEARBY_URI.getAuthority(), "search_suggest_query/*", SEARCH_SUGGEST);
    }
	
	/**
	 * This three-column map serves the venue, basics and events searches; the argument names the
	 * table column that becomes the row id.
	 */
	private static HashMap<String, String> buildColumnMap(String primaryKeyName)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        //the primary key is aliased to the row id the search provider requires
        map.put(BaseColumns._ID, primaryKeyName 
        																+ " AS "
        																+ BaseColumns._ID);
        //title column is used as the suggestion's display text
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        //serverId is handed back as the suggestion's intent data
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA, "serverId AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        
        return map;
    }
	
	/**
	 * For nearby businesses it adds to the basic three columns a second text line from subtitle, a
	 * second icon from iconResId, and the premium value as the intent data id.
	 */
	private static HashMap<String, String> buildBusinessColumnMap(String primaryKeyName)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        
        map.put(BaseColumns._ID, primaryKeyName + " AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA, "serverId AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "premium AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);

        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "subtitle AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
        map.put(SearchManager.SUGGEST_COLUMN_ICON_2, "iconResId AS " + SearchManager.SUGGEST_COLUMN_ICON_2);
        
        return map;
    }
	
	/**
	 * Transit rows hand back url rather than serverId as the suggestion's intent data.
	 */
	private static HashMap<String, String> buildTransitColumnMap(String primaryKeyName)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        
        map.put(BaseColumns._ID, primaryKeyName + " AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA, "url AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        
        return map;
    }
	
	/**
	 * Sponsor rows show name as the first line and booth as the second, and booth is also passed
	 * as intent extra data alongside serverId.
	 */
	private static HashMap<String, String> buildSponsorColumnMap(String primaryKeyName)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        
        map.put(BaseColumns._ID, primaryKeyName + " AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "name AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "booth AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA, "serverId AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, "booth AS " + SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        
        return map;
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The provider is read-only: deletes remove nothing and report zero rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Matched suggestion URIs get the suggestion MIME type, and any path the matcher does not
		// know throws.
		switch (searchUriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown search URL " + uri);
        }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts are ignored and return no new URI.
		return null;
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "onCreate called for SearchContentProvider");
		// One DataManager is made per provider instance and kept for all later queries; returning
		// true reports a successful start.
		dMgr = new DataManager(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        // path format:
        //content://com.lormefen.aaps_2012.SearchContentProvider/SECTION/search_suggest_query/QUERY
        	String authority = uri.getAuthority();
            // This stays empty when the path carries no query segment, and the DataManager is
            // still called with the empty string.
            String query = "";
            if(authority.equalsIgnoreCase(CONTENT_NEARBY_URI.getAuthority())){
            	String uriPath = uri.getPath();
            	Log.d(TAG, "path: " + uriPath);
                // For example, path /sponsor/search_suggest_query/abc splits into "", sponsor,
                // search_suggest_query, abc, while /sponsor/search_suggest_query gives only three
                // items; split drops a trailing empty item, so a trailing slash also gives three.
                String[] items = uriPath.split("/");
                //0th item is empty, 1st item is the section, 2nd item is "search_suggest_query", 3rd item is the search query
                if(items.length > 2 && items[2].equalsIgnoreCase("search_suggest_query")){
                	// This is the section name chosen by the caller, compared ignoring case below.
                	String locationIdOrSectionStr = items[1];
                	if(items.length > 3)
                		query = items[3];
                	Log.d(TAG, "search for: '" + query + "'");
                	//sponsors and venue come from the premium database
        			if(locationIdOrSectionStr.equalsIgnoreCase("sponsor")
           					||
           					locationIdOrSectionStr.equalsIgnoreCase("venue")){
                        // If the premium database fails to open, the log below runs and the method
                        // falls through to return null.
                        if(dMgr.openPremiumDB()){
                        	Cursor c = null;
            				// venue reads the locations table sorted by title; every other section
            				// that reaches this branch is sponsor.
            				if(locationIdOrSectionStr.equalsIgnoreCase("venue")){
            					c = dMgr.getSearchProviderResults("locations",
    		        					sVenueColumnMap, 
    		        					"title",
    		                            query, "title");
            				}
            				else{
    	                        // Premium sponsors sort first (premium desc), then by name, so a
    	                        // premium sponsor named Zeta comes before a non-premium Alpha.
    	                        c = dMgr.getSearchProviderResults("sponsor",
    	                                sSponsorsColumnMap, 
    	        					"name",
    	                            query, "premium desc, name");
            				}
                            return c;
                        }
                        else{
                        	Log.d(TAG, "unable to open database for SearchProvider");
                        }
        			}
                	else
                	{//predefined sections of free data
                        if(dMgr.openDB()){
                        	Cursor c = null;
            				if(locationIdOrSectionStr.equalsIgnoreCase("venue")){
            					c = dMgr.getSearchProviderResults("locations",
    		        					sVenueColumnMap, 
    		        					"title",
    		                            query, "title");
            				}
            				else if(locationIdOrSectionStr.equalsIgnoreCase("nearby")){
            					c = dMgr.getSearchProviderResults("businesses",
        	        					sNearbyColumnMap, 
        	        					"title"
        	        					,query, "title");
            				}
            				else if(locationIdOrSectionStr.equalsIgnoreCase("basics")){
            					// Basics pairs the query with the details column but still orders
            					// the results by title.
            					c = dMgr.getSearchProviderResults("basics",
        	        					sBasicsColumnMap, 
                    					"details",
                                		query, "title");
            				}
            				else if(locationIdOrSectionStr.equalsIgnoreCase("events")){
            					c = dMgr.getSearchProviderResults("events",
        	        					sEventsColumnMap, 
        	        					"title"
        	                            ,query, "title");
            				}
            				else if(locationIdOrSectionStr.equalsIgnoreCase("transit")){
            					// The transit section reads the airport table with the transit
            					// map, so its suggestions carry url as intent data.
            					c = dMgr.getSearchProviderResults("airport",
        	        					sTransitColumnMap, 
        	        					"title"
        	                            ,query, "title");
            				}
            				// An unknown section name leaves c null, so null is returned.
            				return c;
                        }
                        else{
                        	Log.d(TAG, "unable to open database for SearchProvider");
                        }
                	}
        			        		
                }
                else{
                	// Logged when the second segment is not search_suggest_query or the path has
                	// fewer than three items; the method then returns null.
                	Log.e(TAG, "wrong path parts, length: " + items.length + " item[2]: " + (items.length > 2 ? items[2] : null)); 
                }
            }//end if(authority.equalsIgnoreCase(CONTENT_NEARBY_URI.getAuthority()))
            else {
                Log.e(TAG, "wrong Authority: " + authority);
            }
        // Reached on a wrong authority, a bad path or a database that failed to open; null gives
        // the caller no cursor.
        return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Updates change nothing and report zero rows.
		return 0;
	}
}
