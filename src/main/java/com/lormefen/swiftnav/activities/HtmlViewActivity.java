package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;

@SuppressWarnings({"unused"})
public class HtmlViewActivity extends Activity implements Constants {
	/**
	 * Html view will be displayed at bottom
	 */
	protected WebView webVw = null;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState, boolean allowInteraction) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_view);

		// find the web view
		webVw = (WebView) findViewById(R.id.web_view);
		
		// set various view attributes
		WebSettings webSettings = webVw.getSettings();
		webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        
        // these aren't needed unless we want the user to be able to interact
        // with the view
        if (allowInteraction) {
        	final Activity activity = this;
        	webVw.setWebChromeClient(new WebChromeClient() {
        		public void onProgressChanged(WebView view, int progress) {
        			// Activities and WebViews measure progress with different scales.
        			// The progress meter will automatically disappear when we reach 100%
        			activity.setProgress(progress * 100);
        		}
        	});
        	webVw.setWebViewClient(new WebViewClient() {
        		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        			// Only the description reaches the user; the error code and failing URL are
        			// dropped.
        			Toast.makeText(activity, "Browser error: " + description, Toast.LENGTH_SHORT).show();
        		}
        	});
        }
    }
    
    /**
     * Helper to load a local html file
     * @param fileName
     */
    public void loadResourceFile(String fileName) {
    	webVw.loadUrl("file:///android_asset/" + fileName);
    }
    
    /**
     * Helper to load a custom local html text
     * @param html
     */
    public void loadHtmlData(String html) {
    	webVw.loadData(html, "text/html", "utf-8");
    }
    
    /**
     * Helper to load a custom local html text with a base path for relative
     * resource url calls to be made:
     * i.e. http://host.example/imagespath/yourimage.png
     * @param html
     * @param path
     */
    public void loadHtmlDataWithBasePath(String html, String path) {
    	// The path is the base URL that relative links and images in the html resolve against. No
    	// history URL is recorded.
    	webVw.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
    }
}
