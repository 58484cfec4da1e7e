package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

/**
 * Searchable list of financial disclosures from the premium DB. The cursor adapter is released in
 * onPause and rebuilt in onResume.
 */
public class AscrsFinanceActivity extends ListActivity {
	/**
	 * Lets the anonymous click listener pass the activity as the Intent context.
	 */
	private final ListActivity thisList = this;
    private SimpleCursorAdapter adapter;
    private TextView loadingMsg;
    private DataManager dMgr;
    private EditText searchText;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.ascrs_list);
        
        ((TextView)findViewById(R.id.ascrs_search_text)).setHint(R.string.ascrs_search_hint);
        
    	loadingMsg = (TextView)findViewById(android.R.id.empty);
    	
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			if (position >= 0) {
		    		Intent i = new Intent(thisList, AscrsDetailActivity.class);
		    		// add the ID of the item so the disclosure can be retrieved from the DB
		    		i.setData(Uri.parse("content://finance/view_detail?id="+id));
		    		Utils.trackPageViews("/Sessions/Finance/"+id);
		    		// This activity's DB handle is cleaned up before the detail activity opens its
		    		// own DataManager.
		    		dMgr.cleanUp();
		    		startActivity(i);
    			}
			}
		});    	
    	searchText = (EditText)findViewById(R.id.ascrs_search_text);
    	
    	searchText.addTextChangedListener(new TextWatcher() {
	
			public void afterTextChanged(Editable s) {
				// nothing to do after the text has been changed
			}
	
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// nothing to do before the text is changed
			}
	
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.d("ASCRS", "text changed: "+s.toString());
				// The premium DB is reopened before each filter pass, because dMgr may have been
				// cleaned up after an item click or, below API 11, right after loading. The
				// filter's query runs through ASCRSFilterProvider on dMgr.
				if (dMgr.openPremiumDB()) {
	            	SimpleCursorAdapter filterAdapter = (SimpleCursorAdapter)AscrsFinanceActivity.this.getListView().getAdapter();
	            	// A failed load set no adapter, so there is no list to filter.
	            	if (filterAdapter != null) {
	            		Filter filter = filterAdapter.getFilter();
	            		filter.filter(s);
	            	}
				}
				else {
					Log.e("ASCRS", "Unable to open premium db for filtering");
				}
			}
    	});
    }
    
    @Override
    public void onPause() {
        super.onPause();
        setProgressBarIndeterminateVisibility(false);
        
        try {
	        if (adapter != null) {
	        	// Closing the cursor and nulling the adapter is what lets updateListData rebuild
	        	// the list on the next onResume.
	        	adapter.getCursor().close();
	        	adapter = null;
	        }
        }
        catch (Exception e) {
        	Log.d("ASCRS", "error in onPause()");
        }
        finally { // make sure we close the database
			DataManager dMgr = new DataManager(this);
			dMgr.cleanUp();
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	dMgr = new DataManager(this); // only need one open at a time so we create a new one here
    	updateListData();
    }

	private void checkForEmpty() {
		ListAdapter lAdapter = getListView().getAdapter();
		// The message changes only when the adapter loaded with zero rows. A null adapter, after a
		// failed load, keeps the error text.
		if (lAdapter != null && lAdapter.getCount() == 0) { // empty favorites view
			loadingMsg.setText(R.string.list_empty_favorites);
		}
	}
    
    /*
     * loads the financial disclosures from the premium DB and displays them
     * only does anything if the adapter was closed and set to null in onPause
     */
    private void updateListData() {
    	// After the first load this is skipped until onPause has cleared the adapter.
    	if (adapter == null) { // only do this stuff if we haven't already
    		if (dMgr.openPremiumDB()) {
		        try {
		        	Cursor dbCursor = dMgr.getFinInterestCursor();
		        	
		        	adapter = new SimpleCursorAdapter(this, R.layout.ascrs_row, dbCursor,
		        			new String[] { "full_name" }, new int[] { R.id.ascrs_row_title });
		        	
		        	adapter.setFilterQueryProvider(new ASCRSFilterProvider());
		        	setListAdapter(adapter);
		        }
		        catch (SQLException e) {
		            Log.v("ASCRS Finance", "Finance sql error: " + e);
		            getListView().setVisibility(View.GONE);
		    		loadingMsg.setVisibility(View.VISIBLE);
		    		loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
		        }
		        catch (Exception ex) {
		            Log.v("ASCRS Finance", "Finance error: " + ex);
		            getListView().setVisibility(View.GONE);
		    		loadingMsg.setVisibility(View.VISIBLE);
		    		loadingMsg.setText(getString(R.string.error_loading_msg, ex.getLocalizedMessage()));
		        }
		        finally {
		        	checkForEmpty();
		        	// From API 11 on, the DB is left open here for the adapter's cursor.
		        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // only close if we are auto-closing
			        	dMgr.cleanUp();
		        	}
		        }
	        }
    	}
    }
    
    private final class ASCRSFilterProvider implements FilterQueryProvider {
    	public Cursor runQuery(CharSequence constraint) {
    		Cursor filterCursor = dMgr.getSearchedFinInterestCursor(constraint.toString());
    		// The activity manages each filter cursor's lifecycle, so the cursors it replaces
    		// don't have to be closed here.
    		startManagingCursor(filterCursor);
    		return filterCursor;
    	}
    }
}
