package com.lormefen.swiftnav;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.activities.FavoriteActivity;

/**
 * Receives the session reminder that SessionDetailActivity schedules and posts it as a
 * status-bar notification. The alarm carries only the "alarmMessage" text, not the session, so
 * a tap opens the favourites list, where the favourite session is shown.
 */
public class AlarmReceiver extends BroadcastReceiver {

	// One reminder at a time, as SessionDetailActivity keeps one pending alarm.
	private static final int NOTIFICATION_ID = 1828636;

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("alarmMessage");
		Log.d("AAPS2012", "alarm received: " + message);

		Intent favorites = new Intent(context, FavoriteActivity.class);
		// Started from outside an activity, so it needs a task of its own.
		favorites.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, favorites, 0);

		// The app targets SDK 10, so the notification needs no channel.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.status_bar_alert)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setTicker(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}
}
