/*
 * Signs the user in with OAuth in two steps that share the consumer and provider fields. A button
 * click runs askOAuth, which gets a request token and opens the authorization page in a browser
 * with a custom callback URI. The browser comes back through onNewIntent with a verifier. That
 * step exchanges the verifier for an access token and saves the token and secret through Utils. It
 * then opens TwitterStatusActivity. Because onNewIntent uses the fields that askOAuth set, both
 * steps must run in the same instance of the activity.
 */
package com.lormefen.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.util.Utils;

import java.util.HashMap;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;

public class TwitterOAuth extends Activity implements Constants {
	private CommonsHttpOAuthConsumer consumer;
	private OAuthProvider provider;
	private static final String TAG = "OAUTH";
	private Twitter twitter;

	private TextView tweetTextView;
	private Button buttonLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_twitter);
		tweetTextView = (TextView) this.findViewById(R.id.tweet);

		buttonLogin = (Button) findViewById(R.id.ButtonLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askOAuth();
			}
		});
	}

	private void askOAuth() {
		try {
			consumer = new CommonsHttpOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
					"YOUR_TWITTER_CONSUMER_SECRET");
			provider = new DefaultOAuthProvider(
					"https://twitter.com/oauth/request_token",
					"https://twitter.com/oauth/access_token",
					"https://twitter.com/oauth/authorize");

			// This call makes a network request, stores the request token in the consumer and
			// returns the authorization URL, and the callback URI given here is the prefix that
			// onNewIntent matches.
			String authUrl = provider.retrieveRequestToken(consumer,
					"swiftmobile://oauth_aaps_2012");
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(authUrl)));

		} catch (Exception e) {
			// If it fails, the error is logged and shown as a toast, and the activity stays open
			// so the user can tap login again.
			Log.e(TAG, String.valueOf(e));
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.setIntent(intent);
		Log.d(TAG, "onNewIntent() in TwitterOAuth - browser should be closed");
		Uri uri = intent.getData();
		if (uri != null
				&& uri.toString().startsWith("swiftmobile://oauth_aaps_2012")) {
			// The verifier proves the user approved the request token, and retrieveAccessToken
			// needs it to finish the exchange.
			String oauthVerifier = uri
					.getQueryParameter("oauth_verifier");

			/* This is the moment of truth - we could throw here */
			try {
				// On success the consumer holds the access token and secret, which are read back
				// just below.
				provider.retrieveAccessToken(consumer, oauthVerifier);

				HashMap<String, String> authMap = new HashMap<String, String>();
				authMap.put("token", consumer.getToken());
				authMap.put("secret", consumer.getTokenSecret());

				Utils.saveTwitterToken(this, authMap);

			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e));
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// This block is in finally, so the status screen opens whether or not the exchange
				// worked, and its saved_token data makes that screen show its auth message.
				Intent twitter = new Intent(this, TwitterStatusActivity.class);
				twitter.setData(Uri.parse("saved_token"));
				startActivity(twitter);
				// finish removes this activity from the back stack so Back does not return to the
				// login screen.
				finish();
			}

		} else {
			// Intents that have no data or carry another URI are only logged.
			Log.e(TAG, "no uri or wrong format: " + uri);
		}

	}
}
