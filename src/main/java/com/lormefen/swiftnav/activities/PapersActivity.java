/*
 * Shows a list of poster sessions read from a SQLite database through DataManager, filtered by
 * search text, a main topic, a subtopic and a time slot. The search box and three single-choice
 * dialogs set the filter fields, and each confirm calls updateListData. updateListData picks one
 * of three queries and swaps the resulting cursor into SessionsCursorAdapter. The adapter splits
 * each title on "~" and adds a date header wherever a row's date differs from the row above.
 * onResume either handles a new intent, which resets the main topic and search, or re-queries with
 * the current filters, because onPause closes the list cursor.
 */
package com.lormefen.swiftnav.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

public class PapersActivity extends ListActivity implements Constants  {
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog switches on them to build
	 * each picker.
	 */
	private final static int DIALOG_TOPICS = 1;
	private final static int DIALOG_OTHERS = 2;
	private final static int DIALOG_TIMES = 3;
	/**
	 * Capacity of the adapter's headerBuffer.
	 */
	private final static int MAX_CHAR_LENGTH = 128;
	private SessionsCursorAdapter eventsAdapter;
	
	private TextView loadingMsg;
	private EditText filterText = null;
	/**
	 * Labels and slugs are parallel arrays: the label at index i is shown in the picker and the
	 * slug at the same index is used as the filter value.
	 */
	private CharSequence[] currTopics = null, currTopicSlugs = null;
	private String currTopic = "";
	/**
	 * -1 means no item is checked when the single-choice list is built.
	 */
	private int currTopicOffset = -1;
	private String currAltTopic = "";
	private int currAltTopicOffset = -1;
	private CharSequence[] currAltTopics = null, currAltTopicsSlugs = null;
	/**
	 * currTime below zero means no time filter; updateListData tests currTime < 0 to choose the
	 * unfiltered query.
	 */
	private int currTime = -1, currTimeOffset = -1;
	/**
	 * Indexed in parallel with the labels in R.array.session_times, so a picked offset maps to the
	 * time value used in the query.
	 */
	private int[] currTimeValues = null;
	private long lastRowDate = 0L;
	/**
	 * Compared by reference in onResume to tell a newly delivered intent from one already handled.
	 */
	private Intent handledIntent = null;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filtered_papers_list);

        // Setup the listeners and forms/views for track selection and topic selection
        loadingMsg = (TextView) findViewById(android.R.id.empty);
        filterText = (EditText) findViewById(R.id.search_box);
        filterText.setHint(R.string.search_sessions_hint);
        filterText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                boolean result = false;
                // Only the key-down half of Enter runs the search, so one press does not query
                // twice; returning true consumes the event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                  // Perform action on key press
                	updateListData(filterText.getText().toString());
                	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
                	getListView().setSelected(false);
                    result = true;
                  }
                  return result;
            }
      	
      });
        // The adapter starts with no cursor; rows first arrive when onResume runs updateListData.
        eventsAdapter = new SessionsCursorAdapter(this, null);
        this.setListAdapter(eventsAdapter);
        Resources res = this.getResources();
        currTimeValues = res.getIntArray(R.array.session_time_ints);
                
        // Setup local handle to the data manager
        DataManager dMgr = new DataManager(this);
        currAltTopics = dMgr.getTopicsArray(this, "view_all");
        
        // Grab the alternate topics (other options) array
        TypedArray othersData = res.obtainTypedArray(R.array.poster_subtopics);
		// Subtopic labels and slugs come from two resource arrays read index by index, so both
		// arrays must list entries in the same order.
		currAltTopics = new CharSequence[othersData.length()];			
		for (int i = 0; i < othersData.length(); i++ ) 
			currAltTopics[i] = othersData.getText(i);

        TypedArray othersDataSlugs = res.obtainTypedArray(R.array.poster_subtopic_slugs);
		currAltTopicsSlugs = new CharSequence[othersDataSlugs.length()];
		for (int i = 0; i < othersDataSlugs.length(); i++ ) 
			currAltTopicsSlugs[i] = othersDataSlugs.getText(i);
		
		// Open the session detail when a row is tapped
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The cursor returned by the list is already moved to the tapped row, so its
				// serverId and name columns belong to that session.
				if (position >=0) {
					Cursor c = (Cursor ) parent.getItemAtPosition(position);
					loadSessionDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("name")));
				}
			}
			
		});	
		
        // Now handle the topic and track selection input options via popup dialog picker
		Button topicButton = (Button) findViewById(R.id.topic_button);
		topicButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Topic arrays are rebuilt only for "view_all" or a slug without "_". removeDialog
				// is needed because showDialog otherwise reuses the cached dialog, which still
				// holds the arrays it was built with.
				if (currTopic.equalsIgnoreCase("view_all") || !currTopic.contains("_")) {
					Log.d("AAPS2012","chose view_all topic, rebuild topic arrays");
					removeDialog(DIALOG_TOPICS); // start with a fresh dialog
					DataManager dMgr = new DataManager(PapersActivity.this);
					currTopics = dMgr.getTopicsArray(PapersActivity.this,currTopic);
					currTopicSlugs = dMgr.getTopicSlugsArray(PapersActivity.this,currTopic);
					currTopicOffset = findCurTopicOffset();
				}
				showDialog(DIALOG_TOPICS);		
			}
		});
		
		// Now handle the alternate topic selection input options via popup dialog picker
		Button atButton = (Button) findViewById(R.id.alt_topic_button);
		atButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reuses the cached subtopic dialog until a new main topic removes it.
				showDialog(DIALOG_OTHERS);		
			}
		});
		
		// Now handle the time of day session combo box using a selection popup
		Button timeButton = (Button) findViewById(R.id.time_button);
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_TIMES);					
			}
		});
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
	    // onResume() will be called right after this
	    setIntent(intent);
	}
    
    @Override
	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
        try {
			// The list cursor is released while paused; onResume queries it again.
			if (eventsAdapter != null && eventsAdapter.getCursor() != null) eventsAdapter.getCursor().close();
		} catch (Exception e) {
			Log.d("AAPS2012","error in onPause()");
		} finally {
			// Runs in finally, so the data manager is cleaned up even when closing the cursor
			// throws.
			DataManager dMgr = new DataManager(this);
			dMgr.cleanUp();
		}    
	}   

	@Override
	public void onResume() {
		super.onResume();
		getWindow().setTitle( getString(R.string.sessions_view)); 
		// Only a new intent resets the topic and the search; otherwise the user's choices stay.
		if (getIntent() != handledIntent) {
			handledIntent = getIntent();
			handleIntent(handledIntent);
		} else {
			// The cursor was closed in onPause, so the list must be queried again with the current
			// search and filters.
			updateListData(filterText.getText().toString());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		filterText = null;
		currTopics= currTopicSlugs = null;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.session_menu, menu);
		return true;
	}
    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.session_menu_main:
				finish();
				return true;
			case R.id.session_help_menu:
				Utils.trackPageViews("/Sessions/Help"); 
				Intent i = new Intent(this, InfoView.class);
				i.setData(Uri.parse("content://info/help_sessions.html"));
				startActivity(i);
				return true;
			default:
				// Unmatched items go to the default options handling.
				return super.onOptionsItemSelected(item);
		}
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;		
		switch (id) {
			case DIALOG_TOPICS:
				// Each dialog is built once per id and cached, so the arrays and offsets it shows
				// are those current at creation until removeDialog drops it.
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(PapersActivity.this, R.style.filterDialog))
				.setTitle(R.string.poster_topic_prompt)
				.setSingleChoiceItems(currTopics, currTopicOffset,
					new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			// A tap updates the filter fields at once; the negative button does
		        			// nothing, so they keep the tapped value, and only the positive button
		        			// reloads the list.
		        			currTopicOffset = whichButton;
		        			if (currTopicOffset >= 0 && currTopicOffset < currTopicSlugs.length) {
		        				// For example, tapping index 2 sets currTopic to
		        				// currTopicSlugs[2].
		        				currTopic = (String) currTopicSlugs[currTopicOffset];
		        				Log.d("AAPS2012","resetting subtopics list");
				    			// A new main topic clears the subtopic choice and loads that
				    			// topic's subtopics. Removing DIALOG_OTHERS makes its next showing
				    			// rebuild from these arrays.
				    			currAltTopic = "";
				    			currAltTopicOffset = -1;				    			
				    			DataManager dMgr = new DataManager(PapersActivity.this);
				    		    currAltTopics = dMgr.getTopicsArray(PapersActivity.this,currTopic);
				    		    currAltTopicsSlugs = dMgr.getTopicSlugsArray(PapersActivity.this,currTopic);
				    		    removeDialog(DIALOG_OTHERS);
	        				} else {
	        					Log.e("AAPS2012","track index out of bounds: " + currTopicOffset);
	        				}
	        			}
				})
		        .setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		updateListData(filterText.getText().toString());
		        	}
				})
				.setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
			        }
				})
			    .create();
			break;
			case DIALOG_OTHERS:
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(PapersActivity.this, R.style.filterDialog))
				.setTitle(R.string.poster_alt_topic_prompt)
				.setSingleChoiceItems(currAltTopics, currAltTopicOffset,
					new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			currAltTopicOffset = whichButton;
		        			// A non-empty subtopic slug takes priority over currTopic in
		        			// updateListData.
		        			currAltTopic = (String) currAltTopicsSlugs[currAltTopicOffset];
		        		}
				})
		        .setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		updateListData(filterText.getText().toString());
		        	}
				})
				.setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        	}
				})
			    .create();
			    break;
			case DIALOG_TIMES:
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(PapersActivity.this, R.style.filterDialog))
				.setTitle(R.string.session_day_prompt)
				.setSingleChoiceItems(R.array.session_times, currTimeOffset,
					new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			currTimeOffset = whichButton;
			    			// For example, picking offset 1 sets currTime to currTimeValues[1].
			    			currTime = currTimeValues[currTimeOffset];
			    		}
				})
			    .setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		updateListData(filterText.getText().toString());
			    	}
				})
				.setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
				    }
				})
			    .create();
			    break;
		
		}
		return dialog;
	}
	
	/**
	 * Each new intent resets the main topic to "view_all" and reloads with an empty search. The
	 * subtopic and time filters keep their last values.
	 */
	private void handleIntent(Intent intent) {
		Uri uri = intent.getData();
		// Only the main topic is reset here; currAltTopic and currTime are left unchanged.
		currTopic = "view_all";
	    DataManager dMgr = new DataManager(this);
	    currTopics = dMgr.getTopicsArray(this,currTopic);
	    currTopicSlugs = dMgr.getTopicSlugsArray(this,currTopic);
		// Lets the topic dialog preselect "view_all" if that slug is in the loaded list.
		currTopicOffset = findCurTopicOffset();
		dMgr.cleanUp();
		updateListData("");
	}
	
	/**
	 * Returns the index of the current topic within the topic slugs array, or -1 if it is not found
	 */
	private int findCurTopicOffset() {
		int pos = -1;
		if (currTopicSlugs != null) {
			for (int i = 0; i < currTopicSlugs.length; i++) {
				// Matching ignores case; the first matching slug wins.
				if (currTopic.equalsIgnoreCase(currTopicSlugs[i].toString())){
					pos = i;
					break;
				}	
			}
		}
		return pos;
	}
	
	private void checkForEmpty() {
		// Hides the empty-list message only when rows exist; with zero rows or no cursor its
		// visibility is left unchanged.
		if ( eventsAdapter != null && eventsAdapter.getCursor() != null && eventsAdapter.getCursor().getCount() > 0)
			loadingMsg.setVisibility(View.GONE);
	}
	
	
	
	private void updateListData(String searchTxt) {
		// The old cursor is closed before the new query is made, and no closed cursor stays in the
		// adapter should the query fail.
		if (eventsAdapter != null && eventsAdapter.getCursor() != null) eventsAdapter.changeCursor(null); 
		// Do a datamanagement job by passing the criteria along and get a cursor to the SQLite DB in return
		DataManager dMgr = new DataManager(this);

		// If the database cannot be opened, nothing is queried and the adapter keeps the null
		// cursor set above.
		if (dMgr.openPremiumReadableDB()) {
			Cursor dbCursor = null;
			try {
				// Three cases: with no topic, subtopic or time filter, only the search text is
				// used; otherwise the subtopic slug is used if set, else the main topic. For
				// example, "view_all" with no subtopic and currTime 2 takes the last branch with
				// ("view_all", 2, searchTxt).
				if (currTopic.equalsIgnoreCase("view_all") && currAltTopic.length() == 0 && currTime < 0) {
					Log.v("AAPS2012", "AllPosterSessions Search");
					dbCursor = dMgr.getPosterSessionsCursor(searchTxt);
				} else {
					Log.v("AAPS2012", "Sessions Track Search");
					if (currAltTopic.length() > 0) {
						dbCursor = dMgr.getPosterSessionsCursor(currAltTopic, currTime, searchTxt);
					} else {
						dbCursor = dMgr.getPosterSessionsCursor(currTopic, currTime, searchTxt);
					}
				} 
				// The adapter's changeCursor override also resets the cached row states for the
				// new row count.
				eventsAdapter.changeCursor(dbCursor);
				getListView().setVisibility(View.VISIBLE);
			} catch (SQLException ex) {
				Log.v("AAPS2012","SessionsActivity sql error: " + ex);
				// On any query failure the list is hidden and the error text is shown in the
				// empty-view label.
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE); // show error    
				loadingMsg.setText(getString(R.string.error_loading_msg,ex.getLocalizedMessage()));
			} catch (Exception ex) {
				Log.v("AAPS2012","SessionsActivity error: " + ex);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE); // show error    
				loadingMsg.setText(getString(R.string.error_loading_msg,ex.getLocalizedMessage()));
			} finally {
				checkForEmpty();
				// On Honeycomb and later the data manager is not cleaned up here; onPause does
				// that.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) dMgr.cleanUp();
			}			
		}
	}
	
	private void loadSessionDetail(int sessionId, String sessionTitle) {
    	Intent i = new Intent(this, SessionDetailActivity.class);
    	// The detail screen receives the session id as the "id" query parameter of the data URI.
    	i.setData(Uri.parse("content://session/view_detail?id="+sessionId));
    	// Spaces in the title become underscores in the tracked path, e.g. "Poster A" becomes
    	// "/Sessions/Poster_A".
    	Utils.trackPageViews("/Sessions/" + sessionTitle.replace(' ', '_')); 
		startActivity(i);
	}

	/**
	 * Kept as the row view's tag so bindView reuses the found views and the two builders instead
	 * of looking them up for every row.
	 */
	private static class SessionViewHolder {
		public TextView header, titleView, timeView;
		public long rowDate;
		public StringBuilder titleBuilder = new StringBuilder();
		public StringBuilder timeBuilder = new StringBuilder();
	}
	
	private static class SessionsCursorAdapter extends CursorAdapter {
		/**
		 * Per-row header state, cached so a row's header need not be worked out again on later
		 * binds; an unknown state means not yet computed.
		 */
		private static final int STATE_UNKNOWN = 0;
		private static final int STATE_SECTIONED_CELL = 1;
		private static final int STATE_REGULAR_CELL = 2;
		/**
		 * Fixed column indexes into the cursor from getPosterSessionsCursor; the query must return
		 * title, start time and date in columns 2, 3 and 4.
		 */
		private static final int CURSOR_TITLE = 2;
		private static final int CURSOR_TIME = 3;
		private static final int CURSOR_DATE = 4;
		private final CharArrayBuffer headerBuffer = new CharArrayBuffer(MAX_CHAR_LENGTH);
		/**
		 * One entry per cursor row, filled with zeros (STATE_UNKNOWN) and reallocated whenever the
		 * cursor changes, so states from a previous result are never applied.
		 */
		private int[] rowStates;
		
		public SessionsCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			rowStates = (cursor == null ? null : new int[cursor.getCount()]);
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
		   super.changeCursor(cursor);
		   rowStates = (cursor == null ? null : new int[cursor.getCount()]);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.session_row, parent, false);
			final SessionViewHolder holder = new SessionViewHolder();
			holder.header = (TextView) v.findViewById(R.id.date_header);
			holder.timeView = (TextView) v.findViewById(android.R.id.text1);
			holder.titleView = (TextView) v.findViewById(android.R.id.text2);		
			v.setTag(holder);
			return v;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final SessionViewHolder holder = (SessionViewHolder)view.getTag();
			boolean needHeader = false;
			final int position = cursor.getPosition();
			holder.rowDate = cursor.getLong(CURSOR_DATE);
			holder.timeBuilder.setLength(0);
			holder.timeBuilder.append(Utils.toSessionTime(cursor.getLong(CURSOR_TIME)));
			holder.titleBuilder.setLength(0);
			String rawTitle = cursor.getString(CURSOR_TITLE);
			// Text before the first "~" is moved to the time line. For "A~B", the title is "B" and
			// " - A" is added to the time; for "A~B~C", the title is "B~C". split drops trailing
			// empty parts, so "A~" has one part and is shown whole.
			String[] titleParts = rawTitle.split("~");
			if (titleParts.length > 1)  {
				if (titleParts.length == 2) {
					holder.titleBuilder.append(titleParts[1]);
				} else {
					holder.titleBuilder.append(rawTitle.substring(titleParts[0].length()+1));
				}
				holder.timeBuilder.append(" - " + titleParts[0]);
			} else {
				holder.titleBuilder.append(rawTitle);
			}

			holder.timeView.setText(holder.timeBuilder);
			holder.titleView.setText(holder.titleBuilder);

			// Assumes position is below the row count used to size rowStates, which holds because
			// the array is resized with every cursor change.
			switch (rowStates[position]) {
				case STATE_SECTIONED_CELL: {
					needHeader = true;
					break;
				}
				case STATE_REGULAR_CELL: {
					needHeader = false;
					break;
				}
				case STATE_UNKNOWN:
				default: {
					// The first row always gets a header. Other rows compare their date with the
					// previous row, then move the cursor back, because the caller expects it to
					// stay on this row.
					if (position == 0) {
						needHeader = true;
					} else {
						cursor.moveToPosition(position - 1);
	                   	final long lastRowDate = cursor.getLong(CURSOR_DATE);
						if (lastRowDate != holder.rowDate) {
							needHeader = true;
						}
						cursor.moveToPosition(position);
					}
					// Caching the result spares later binds of this row the two cursor moves.
					rowStates[position] = needHeader ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
				}
			}

			// Recycled views may carry a visible header from another row, so both branches set the
			// visibility explicitly.
			if (needHeader) {
				holder.header.setText(Utils.toSessionHeaderDate(holder.rowDate));
				holder.header.setVisibility(View.VISIBLE);
			} else {
				holder.header.setVisibility(View.GONE);
	   		}
		}
	}
}
