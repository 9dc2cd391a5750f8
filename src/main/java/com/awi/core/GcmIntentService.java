package com.awi.core;

import java.util.ArrayList;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nordatec.apps.android.layalina.HomeActivity;
import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.ui.LayalinaActionBar;

/**
 * Handles pushed messages: keeps them in msgs, shows a status-bar notification that opens the
 * notifications list in HomeActivity, and broadcasts "notifications_post_msg" so that a started
 * HomeActivity saves the message and updates the lists. With no HomeActivity started, the message
 * is saved here and HomeActivity's next start opens the notifications list.
 */
public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;

	/**
	 * Messages received since HomeActivity last cleared them.
	 */
	public static ArrayList<String> msgs = new ArrayList<String>();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

		if (extras != null && !extras.isEmpty()
				&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			String msg = extras.getString("msg");
			String msgType = extras.getString("msgType");
			String msgDestination = extras.getString("msgDestination");

			msgs.add(msg);

			Intent broadcast = new Intent("notifications_post_msg");
			broadcast.putExtra("msg", msg);
			broadcast.putExtra("msgType", msgType);
			broadcast.putExtra("msgDestination", msgDestination);
			if (!LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)) {
				Configuration.setAppContext(getApplicationContext());
				NotificationItem item = new NotificationItem();
				item.setTimestamp(System.currentTimeMillis());
				item.setMsg(msg);
				item.setType(msgType);
				item.setDestination(msgDestination);
				new notifications().save(item);
				HomeActivity.showNotifications = true;
				// A Home that is still running counts it on its badge.
				final LayalinaActionBar actionBar = HomeActivity.getLayalinaActionbar();
				if (actionBar != null) {
					actionBar.post(new Runnable() {
						@Override
						public void run() {
							actionBar.updateNotificationsCounter();
						}
					});
				}
			}

			sendNotification(msg);
		}
	}

	void sendNotification(String msg) {
		// The HomeActivity that this tap starts opens the notifications list.
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("showNotifications", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notif_icon)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(msg)
				.setTicker(msg)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
