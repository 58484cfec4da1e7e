package com.lormefen.swiftnav.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.models.EventDataManager;

/**
 * Tabbed screen with profile, people, Twitter and FAQ tabs, each running its own activity. The
 * profile tab depends on what is stored for the user.
 */
public class NetworkMeTabActivity extends TabActivity {
	
	private TabActivity hostActivity = this;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.networkme_tab_host);

        Intent userIntent;
        // A stored user id opens profile editing; only a username opens login with the login help
        // page; neither opens login with the page for choosing how to log in.
        if (EventDataManager.userId(this, -1).length()  > 0) {
        	userIntent = new Intent().setClass(this, EditProfileActivity.class);
        } else if (EventDataManager.username(this, -1).length()  > 0) {
        	userIntent = new Intent().setClass(this, LoginActivity.class);
        	userIntent.setData(Uri.parse("content://login/help_login.html"));        	
        } else {
        	userIntent = new Intent().setClass(this, LoginActivity.class);
        	userIntent.setData(Uri.parse("content://login/help_choose_login.html"));
        }

        addTab("profile", R.string.network_tab_profile, userIntent);

        Intent peopleIntent = new Intent().setClass(this, PeopleActivity.class);
        addTab("people", R.string.network_tab_people, peopleIntent);

        // Tab order sets the indices; setCurrentTab(2) below relies on this being the third tab.
        Intent twitterIntent = new Intent().setClass(this, TwitterActivity.class);
        addTab("twitter", R.string.network_tab_twitter, twitterIntent);

        // FAQ tab
        Intent faqIntent = new Intent().setClass(this, InfoView.class);
    	faqIntent.setData(Uri.parse("content://info/faq.html"));
        // This label is a literal rather than a string resource.
        addTab("faq", "FAQ", faqIntent);
        
        // make Twitter tab default
        getTabHost().setCurrentTab(2);
    }

    /**
     * Adds a tab whose label is loaded from a string resource.
     *
     * @param tag Unique identifier for the tab
     * @param label Resource ID for a label to display on the tab
     * @param intent Intent to launch inside the tab's content area
     * @see #addTab(String, CharSequence, Intent)
     */
    public void addTab(String tag, int label, Intent intent) {
        addTab(tag, getString(label), intent);
    }

    /**
     * Adds a tab. The indicator comes from {@link #createTabIndicator(CharSequence)};
     * if that returns null, a text indicator is inflated from a generic layout.
     *
     * @param tag Unique identifier for the tab
     * @param label A label to display on the tab
     * @param intent Intent to launch inside the tab's content area
     */
    public void addTab(String tag, CharSequence label, Intent intent) {
        TabHost host = getTabHost();
        View indicator = createTabIndicator(label);
        if (indicator == null) {
            // Inflated against the tab widget for its layout params but not attached; host.addTab
            // attaches it.
            TextView textIndicator = (TextView) getLayoutInflater().inflate(
                    R.layout.networkme_tab_item,
                    getTabWidget(),
                    false);
            textIndicator.setText(label);
            indicator = textIndicator;
        }
        // Tags must be unique within the host.
        host.addTab(host.newTabSpec(tag).setIndicator(indicator).setContent(intent));
    }

    /**
     * Override this method to create an indicator for the tab.
     * @param label text shown on the tab
     */
    protected View createTabIndicator(CharSequence label) {
        // Null selects the plain text indicator in addTab.
        return null;
    }
}
