/*
 * Lets the user write and post a status update with a token saved by TwitterOAuth. onCreate loads
 * the token and hands off to TwitterOAuth if it is missing. It then reads the intent data: the
 * value saved_token shows a confirmation toast, and any other value is put in the text box. A text
 * watcher shows how many of 140 characters are left. sendTweet checks that limit, builds a client
 * from the saved token and posts the text.
 */
package com.lormefen.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.util.Utils;

import java.util.HashMap;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterStatusActivity extends Activity implements
		TextWatcher, Constants {
	private static final String TAG = "TwitterStatus";
	private EditText tweetText;
	private TextView feedbackText;
	private Button sendButton;
	private CommonsHttpOAuthConsumer consumer;
	private OAuthProvider provider;
	private Twitter twitter;
	private HashMap<String, String> tokenMap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_status);
		feedbackText = (TextView) this.findViewById(R.id.feedback);
		tweetText = (EditText) this.findViewById(R.id.tweet);
		tweetText.addTextChangedListener(this);
		sendButton = (Button) this.findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendTweet();
			}

		});

		// The token has to be loaded before checkTwitterToken, which reads tokenMap.
		tokenMap = Utils.getTwitterToken(this);
		checkTwitterToken();

		// finish does not stop onCreate, so this line still runs after a hand-off to TwitterOAuth.
		checkIntent(super.getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this newer intent and not the one that
		// first launched the activity.
		super.setIntent(intent);
		checkIntent(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The activity registered itself as the watcher in onCreate and is removed here.
		tweetText.removeTextChangedListener(this);
	}

	public void afterTextChanged(Editable s) {
		// For example, 150 typed characters give -10 left, and the negative branch then colors the
		// label.
		Integer charsLeft = (140 - s.length());
		feedbackText.setText(charsLeft.toString() + " characters left");
		Spannable wordtoSpan = (Spannable) feedbackText.getText();
		// The span covers the whole label and uses one color when over the limit and another
		// otherwise.
		if (charsLeft.intValue() < 0) {
			wordtoSpan.setSpan(new ForegroundColorSpan(0xFFFF0033), 0,
					feedbackText.getText().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			wordtoSpan.setSpan(new ForegroundColorSpan(0xFF666666), 0,
					feedbackText.getText().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	
	private void checkIntent(Intent i) {
		Uri uri = i.getData();
		Log.d(TAG, "use a hashtag: " + uri);
		// If the intent has no data, or its data is empty, the text box is left as it is.
		if (uri != null && uri.toString().length() > 0) {
			// This marker is the data TwitterOAuth sets after saving a token, matched without
			// regard to case.
			if (uri.toString().equalsIgnoreCase("saved_token")) {
				Toast.makeText(this,
						this.getString(R.string.twitter_msg_auth),
						Toast.LENGTH_SHORT).show();
			} else {				
				// Any other data, such as a hashtag, is put in the box with a trailing space so
				// the user can keep typing after it.
				tweetText.setText(uri.toString() + " ");
			}
		}
	}

	private void checkTwitterToken() {
		// The || checks stop at a null map before get is called, and a non-null map must hold both
		// the token and secret keys.
		if (tokenMap == null || tokenMap.get("token").length() == 0
				|| tokenMap.get("secret").length() == 0) {
			startActivity(new Intent(this, TwitterOAuth.class));
			finish();
		}
	}

	private void sendTweet() {
		// first hide the keyboard
		InputMethodManager imm = (InputMethodManager) this.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tweetText.getApplicationWindowToken(), 0);
		
		// next get the status from the text box and try to send it
		Editable tweet = tweetText.getText();
		// This check uses the same 140 limit as the counter in afterTextChanged.
		if (tweet.length() > 140) {
			new AlertDialog.Builder(this)
					.setTitle(this.getString(R.string.twitter_view))
					.setMessage(
							this.getString(R.string.twitter_msg_too_long))
					.setNeutralButton(
							this.getString(R.string.popup_confirm_btn),
							new DialogInterface.OnClickListener() {
								// The handler is empty because the neutral button only needs to
								// close the dialog.
								public void onClick(DialogInterface dlg,
										int sumthin) {
								}
							}).show();
		} else {
			try {
				// A client is built from the saved access token on each send, so a token saved
				// later is used without restarting.
				twitter = new TwitterFactory().getOAuthAuthorizedInstance(
						"YOUR_TWITTER_CONSUMER_KEY",
						"YOUR_TWITTER_CONSUMER_SECRET", new AccessToken(
								tokenMap.get("token"), tokenMap.get("secret")));
				twitter.updateStatus(tweet.toString());
				Toast.makeText(this, this.getString(R.string.twitter_msg_sent),
						Toast.LENGTH_LONG).show();
				// The activity finishes only after a successful post, so after a failure the typed
				// text stays in the box.
				finish();
			} catch (TwitterException e) {
				Log.e(TAG, "error sending tweet: " + e.getMessage());
				// A 403 status shows the too-long message, and any other error code is only
				// logged.
				if (e.getStatusCode() == 403) {
					Toast.makeText(this, this.getString(R.string.twitter_msg_too_long), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
