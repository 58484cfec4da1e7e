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

/**
 * Lists sessions filtered by track, type, time and search text. The curr* fields hold the filter
 * state, and an offset of -1 means no item is checked in the matching dialog.
 */
public class SessionsActivity extends ListActivity implements Constants {
	private static final int DIALOG_TRACKS = 1;
	private static final int DIALOG_TYPES = 2;
	private static final int DIALOG_TIMES = 3;
	/**
	 * Capacity of the header CharArrayBuffer in the adapter.
	 */
	private static final int MAX_CHAR_LENGTH = 128; 

	private TextView loadingMsg;
	private EditText filterText = null;
	private SessionsCursorAdapter eventsAdapter;
	private CharSequence[] currTracks = null;
	private CharSequence[] currTrackSlugs = null;
	private String currTrack = "";
	private int currTrackOffset = -1;
	private String currType = "";
	private int currTypeOffset = -1;
	private CharSequence[] currTypeSlugs = null;
	private int currTime = -1;
	private int currTimeOffset = -1;
	private int[] currTimeValues = null;
	private long lastRowDate = 0;
	private Intent handledIntent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.filtered_sessions_list);

		// if no results, update the ListView with an empty message
		loadingMsg = (TextView) findViewById(android.R.id.empty);
		// Look up the search box in resources
		filterText = (EditText) findViewById(R.id.search_box);
		filterText.setHint(R.string.search_sessions_hint);

		filterText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only ACTION_DOWN is matched, so one Enter press runs one query rather than one
				// each for the down and up events.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					updateListData(filterText.getText().toString());
					// hide the keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
					getListView().setSelected(false);
					handled = true;
				}
				return handled;
			}
		});

		// start with an empty adapter; the data is loaded when the activity resumes
		eventsAdapter = new SessionsCursorAdapter(this, null);
		setListAdapter(eventsAdapter);

		Resources res = getResources();
		// get the time options
		currTimeValues = res.getIntArray(R.array.session_time_ints);
		// get the type options
		TypedArray types = res.obtainTypedArray(R.array.session_type_slugs);
		// These slugs must line up index for index with R.array.session_types, because the type
		// dialog's choice indexes this array directly.
		currTypeSlugs = new CharSequence[types.length()];
		for (int i = 0; i < types.length(); i++) {
			currTypeSlugs[i] = types.getText(i); 
		}

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				if (index >= 0) {
					Cursor c = (Cursor) parent.getItemAtPosition(index);
					// The cursor must contain "serverId" and "name" columns.
					loadSessionDetail(c.getInt(c.getColumnIndex("serverId")),
							c.getString(c.getColumnIndex("name")));
				}
			}});

		// Track button. Triggers a track picker dialog
		final Button trackButton = (Button) findViewById(R.id.track_button);
		trackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// always refresh for "All" track to ensure we set the CORRECT titles
				if (currTrack.equalsIgnoreCase("view_all") || !currTrack.contains("_")) {
					Log.d("AAPS2012", "chose view_all track, rebuild tracks arrays");
					// discard dialog list contents, to reload titles
					removeDialog(DIALOG_TRACKS);
					// Redo popup-dialog entries for track titles and slugs
					DataManager dMgr = new DataManager(SessionsActivity.this);
					currTracks = dMgr.getTracksArray(SessionsActivity.this, currTrack);
					// we may need the original title to search, so save slugs
					currTrackSlugs = dMgr.getTrackSlugsArray(SessionsActivity.this, currTrack, false);
					currTrackOffset = findCurTrackOffset();
				}
				showDialog(DIALOG_TRACKS);
			}
		});

		// Add the type button
		final Button typeButton = (Button) findViewById(R.id.type_button);
		typeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_TYPES);
			}
		});

		// Add the time button
		final Button timeButton = (Button) findViewById(R.id.time_button);
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_TIMES);
			}
		});
	}

	/**
	 * Responds to requests from other activities for this one to open with content intent extras.
	 * The intent data is handled in onResume().
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		// save the new intent, for when we resume later
		setIntent(newIntent);
	}

	@Override
	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
		// The cleanUp in finally runs even if closing the cursor throws.
		try {
			if (eventsAdapter != null && eventsAdapter.getCursor() != null) {
				// free up the Cursor resources used by this activity view
				eventsAdapter.getCursor().close();
			}
		} catch (Exception e) {
			// just record an error, don't prevent closing the activity
			Log.d("AAPS2012", "error in onPause()");
		} finally {
			DataManager dMgr = new DataManager(this);
			dMgr.cleanUp();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is re-queried on every resume, because onPause closed the previous cursor. Only
		// a new intent resets the filters and the search; otherwise the user's choices stay.
		getWindow().setTitle(getString(R.string.sessions_view));
		// check for any request data extras sent by another
		// activity wanting this one to open in some special state
		if (getIntent() != handledIntent) {
			handledIntent = getIntent();
			handleIntent(handledIntent);
		} else {
			updateListData(filterText.getText().toString());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		// free up any objects that were in use by this activity
		filterText = null;
		currTracks = null;
		currTrackSlugs = null;
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.session_menu, menu);
		return true; 
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		Intent i;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.session_menu_main:
			finish();
			break;
		case R.id.session_help_menu:
			Utils.trackPageViews("/Sessions/Help");
			i = new Intent(this, InfoView.class);
			// Fill it with our html file uri
			i.setData(Uri.parse("content://info/help_sessions.html"));
			startActivity(i);		
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Built once per id until removeDialog. The item list and initial checked offset are captured
	 * now, so later changes reach the dialog only through its own click listeners.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_TRACKS:
			// Ask the user which track to use to filter the list
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog))
			.setTitle(R.string.session_track_prompt)
			.setSingleChoiceItems(currTracks, currTrackOffset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The 'which' argument contains the index position
					// of the selected item
					currTrackOffset = whichButton;
					// don't check against currTracks, since they occasionally use special fancy dashes
					if (currTrackOffset >= 0 && currTrackOffset < currTrackSlugs.length) {
						currTrack = (String) currTrackSlugs[currTrackOffset];
					} else {
						Log.e("AAPS2012", "track index out of bounds: " + currTrackOffset);
					}
				}
			})
			.setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Update the list contents with the newly defined filter
					updateListData(filterText.getText().toString()); 
				}
			})
			.setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// close this dialog without any changes
				}
			}).create();
			break;

		case DIALOG_TYPES:
			// Ask the user to choose a session type to view
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog))
			.setTitle(R.string.session_type_prompt)
			.setSingleChoiceItems(R.array.session_types, currTypeOffset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					currTypeOffset = whichButton;
					// Indexes currTypeSlugs without a bounds check, which relies on both type
					// arrays having the same length.
					currType = (String) currTypeSlugs[currTypeOffset];
				}
			})
			.setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Update the list contents with the newly defined filter
					updateListData(filterText.getText().toString()); 
				}
			})
			.setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// close this dialog without any changes
				}
			}).create();
			break;

		case DIALOG_TIMES:
			// Ask the user to choose a day and time period 
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog))
			.setTitle(R.string.session_day_prompt)
			.setSingleChoiceItems(R.array.session_times, currTimeOffset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					currTimeOffset = whichButton;
					// currTimeValues must be parallel to R.array.session_times.
					currTime = currTimeValues[currTimeOffset];
				}
			})
			.setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Update the list contents with the newly defined filter
					updateListData(filterText.getText().toString()); 
				}
			})
			.setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// close this dialog without any changes
				}
			}).create();
			break;

		default:
			break;
		} // end switch

		return dialog;
	}

	/**
	 * Process content uri's and load the initial list data.
	 */
	private void handleIntent(Intent intent) {
		/*
		 * View content for sessions is loaded from a Uri pattern:
		 * "/view_track?title={title}", "/view_time?time={time-range}"
		 * Without any content uri, all sessions are shown.
		 */
		Uri detailUri = intent.getData();
		// What query extras did the user send along in the Uri?
		if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
			Log.d("AAPS2012", "SessionsActivity path: " + detailUri.getEncodedPath());
			String tracks = detailUri.getQueryParameter("title");
			if (tracks != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_track")) {
				Log.d("AAPS2012", "load tracks: " + tracks);
				// getQueryParameter has already decoded the URL-encoded track title
				currTrack = tracks;
				// make sure we populate Popup-Dialog strings for track titles 
				DataManager dMgr = new DataManager(this);
				currTracks = dMgr.getTracksArray(this, currTrack);
				// we may need the original title when we query the events table
				currTrackSlugs = dMgr.getTrackSlugsArray(this, currTrack, false);
				currTrackOffset = findCurTrackOffset();
			}
		} else {
			// default action...show everything
			currTrack = "view_all";
		}
		// The time filter is read independently of the track, and only for the /view_time path. A
		// non-numeric value yields -1, which means no time filter.
		String time = detailUri != null ? detailUri.getQueryParameter("time") : null;
		if (time != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_time")) {
			try {
				currTime = Integer.parseInt(time);
			} catch (NumberFormatException e) {
				// leave time invalid, so we ignore this filter otherwise
				currTime = -1;
			}
		}

		// before we start the (potentially long) list update, free up memory used by any
		// previous database transactions
		DataManager dMgr = new DataManager(this);
		dMgr.cleanUp();	
		// Each intent starts from an empty search string.
		updateListData("");
	}

	/**
	 * Find the offset of the current track in our popup dialog's list of tracks.
	 * NOTE: The caller must make sure the currTrackSlugs and currTrack state is updated.
	 * @return the track offset, or -1 if not found
	 */
	private int findCurTrackOffset() {
		// The comparison is case-insensitive, and the first match wins. When nothing matches, -1
		// leaves no item checked in the dialog.
		int newOffset = -1;
		if (currTrackSlugs != null) {
			for (int i = 0; i < currTrackSlugs.length; i++) {
				if (currTrack.equalsIgnoreCase(currTrackSlugs[i].toString())) {
					newOffset = i;
					break;
				}
			}
		}
		return newOffset;
	}

	/**
	 * Hides the empty message if there are items in the list view.
	 */
	private void checkForEmpty() {
		// This only ever hides the message; it never makes it visible again.
		if (eventsAdapter != null && eventsAdapter.getCursor() != null && eventsAdapter.getCursor().getCount() > 0) {
			loadingMsg.setVisibility(View.GONE);
		}
	}

	/**
	 * Initializes or refreshes the ListView with data from the database's events table
	 * that match this activity's filter values.
	 * @param searchTxt the case-insensitive text the user entered into a filter box
	 */
	private void updateListData(String searchTxt) {
		if (eventsAdapter != null && eventsAdapter.getCursor() != null) {
			// free up any database resources associated with the Cursor that had been used for
			// this list; changeCursor closes it and leaves no closed Cursor for a failed query
			eventsAdapter.changeCursor(null);
		}

		DataManager dMgr = new DataManager(this);
		Cursor dbCursor;
		if (dMgr.openPremiumReadableDB()) {
			try {
				// The all-sessions query is used only when no filter is set: the track is
				// "view_all", the type is empty and the time is negative.
				if (currTrack.equalsIgnoreCase("view_all") && currType.length() == 0 && currTime < 0) {
					Log.v("AAPS2012", "AllSessions Search");
					dbCursor = dMgr.getAllSessionsCursor(searchTxt);
				} else {
					Log.v("AAPS2012", "Sessions Track Search");
					dbCursor = dMgr.getSessionsCursor(currTrack, currType, currTime, searchTxt);
				}
				// The overridden changeCursor also resizes rowStates to the new row count.
				eventsAdapter.changeCursor(dbCursor);
				getListView().setVisibility(View.VISIBLE);
			} catch (SQLException e) {
				Log.v("AAPS2012", "SessionsActivity sql error: " + e);
				// On failure the list is hidden and the error text is shown in the empty view
				// instead.
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
			} catch (Exception ex) {
				Log.v("AAPS2012", "SessionsActivity error: " + ex);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, ex.getLocalizedMessage()));
			} finally {
				// always recheck the list in case of db issues
				checkForEmpty();
				// From API 11 on the DB stays open while the adapter uses the Cursor;
				// on older versions it is closed right away
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					dMgr.cleanUp();
				}
			}
		}
	}

	/**
	 * Loads a new SessionDetailActivity for a specific talk.
	 * @param id
	 * 		the database id of the session
	 * @param title
	 * 		the title is only used for tracking url views
	 */
	private void loadSessionDetail(int id, String title) {
		// create an intent to start the new activity
		Intent i = new Intent(this, SessionDetailActivity.class);
		// set the database id of the row data we want to display as the data parameter for this intent
		i.setData(Uri.parse("content://session/view_detail?id=" + id));
		// Spaces become underscores in the tracked path, e.g. "Opening Keynote" gives
		// "/Sessions/Opening_Keynote".
		Utils.trackPageViews("/Sessions/" + title.replace(' ', '_'));
		// starts a new activity, without closing the old one
		startActivity(i);
	}

	/**
	 * Adapter that manages a list of sessions, with optional section headers
	 * for each date group.
	 */
	private static class SessionsCursorAdapter extends CursorAdapter {
		/**
		 * Fixed column positions: the sessions query must return the title at index 2, the time at
		 * 3 and the date at 4.
		 */
		private static final int CURSOR_TIME = 3;
		private static final int CURSOR_DATE = 4;
		private static final int CURSOR_TITLE = 2;

		private final CharArrayBuffer headerBuffer = new CharArrayBuffer(MAX_CHAR_LENGTH);
		/**
		 * Caches per cursor position whether a row shows a date header, so scrolling does not
		 * re-compare neighbouring rows. It must be sized to the current cursor's count.
		 */
		private int[] rowStates;

		private static final int STATE_UNKNOWN = 0;
		private static final int STATE_SECTIONED_CELL = 1;
		private static final int STATE_REGULAR_CELL = 2;

		public SessionsCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			// A null cursor leaves rowStates null; bindView is only reached once a cursor is set.
			rowStates = cursor == null ? null : new int[cursor.getCount()];
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// we have a different number of rows, reset the array of states
			super.changeCursor(cursor);
			rowStates = cursor == null ? null : new int[cursor.getCount()];
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.session_row, parent, false);
			// some of the Views we update frequently, so cache references
			// to avoid having to call findViewById() all the time
			SessionViewHolder holder = new SessionViewHolder();
			holder.header = (TextView)v.findViewById(R.id.date_header);
			holder.timeView = (TextView)v.findViewById(android.R.id.text1);
			holder.titleView = (TextView)v.findViewById(android.R.id.text2);
			// store the holder as tag data with our view
			v.setTag(holder);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// retrieve the widgets cached with the new Views we inflated
			SessionViewHolder holder = (SessionViewHolder) view.getTag();

			// We always want to show date headers unless a list section has the same date.
			boolean needHeader = false;	
			// The position is saved because the cursor is moved to peek at the previous row and
			// must be put back before returning.
			int position = cursor.getPosition();
			holder.rowDate = cursor.getLong(CURSOR_DATE);

			// The builders are reused per recycled view to avoid allocating strings on every bind.
			holder.timeBuilder.setLength(0);
			holder.timeBuilder.append(Utils.toSessionTime(cursor.getLong(CURSOR_TIME)));
			
			// setup text for session title, breaking out Speaker if formatted "S~T"
			holder.titleBuilder.setLength(0);
			String rawTitle = cursor.getString(CURSOR_TITLE);
			// String.split drops trailing empty parts, so "Smith~" gives one part and is shown as
			// is. "Smith~Intro" gives title "Intro" with " - Smith" appended to the time.
			String[] titleParts = rawTitle.split("~");
			if (titleParts.length > 1) {
				if (titleParts.length == 2) {
					// just a speaker and the session, no other ~s
					holder.titleBuilder.append(titleParts[1]);
				} else {
					// base-level recovery: keep rest of session title text
					holder.titleBuilder.append(rawTitle.substring(titleParts[0].length()+1));
				}
				holder.timeBuilder.append(" - " + titleParts[0]);
			} else {
				holder.titleBuilder.append(rawTitle);
			}

			holder.timeView.setText(holder.timeBuilder);
			holder.titleView.setText(holder.titleBuilder);			
			switch (rowStates[position]) {
			case STATE_SECTIONED_CELL:
				needHeader = true;
				break;
			case STATE_REGULAR_CELL:
				needHeader = false;
				break;
			default:
				// A header is needed on the first row, and on any row whose date differs from the
				// row above it.
				if (position == 0) {
					// first item in the list should always have a header
					needHeader = true;
				} else {
					cursor.moveToPosition(position - 1);
					long lastRowDate = cursor.getLong(CURSOR_DATE);
					if (lastRowDate != holder.rowDate) {
						needHeader = true;
					}
					cursor.moveToPosition(position);
				}
				// The decision is recorded so that later binds of this position take the cached
				// branch.
				rowStates[position] = needHeader ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
			}

			if (needHeader) {
				holder.header.setText(Utils.toSessionHeaderDate(holder.rowDate));
				holder.header.setVisibility(View.VISIBLE);
			} else {
				holder.header.setVisibility(View.GONE);
			}
		}
	}

	/** Holds references to commonly-used views, so that we avoid the need to
	 * look them up by id every time they need to be updated.
	 */
	private static class SessionViewHolder {
		public StringBuilder titleBuilder = new StringBuilder();
		public StringBuilder timeBuilder = new StringBuilder();
		public TextView header;
		public TextView timeView;
		public TextView titleView;
		public long rowDate;
	}

}
