/*
 * Stand-in for the push service of Google Play services, which no registry serves. register
 * returns a new registration id; deliver hands a pushed message to the app's push service the way
 * Play services does, as a RECEIVE intent carrying the message extras.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/** The app's push service, named by string so the stand-in compiles alone. */
	private static final String APP_PUSH_SERVICE = "com.awi.core.GcmIntentService";

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/** Returns a new registration id made of the sender ids and a random UUID. */
	public String register(String... senderIds) throws IOException {
		return String.join(",", senderIds) + ":" + UUID.randomUUID();
	}

	/** The stand-in keeps no registrations, so there is nothing to drop. */
	public void unregister() throws IOException {
	}

	/** The type of a message delivered by deliver, or null for any other intent. */
	public String getMessageType(Intent intent) {
		return intent != null && ACTION_RECEIVE.equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
	}

	/** Pushes a message with the given extras to the app's push service. */
	public static void deliver(Context context, Bundle extras) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setComponent(new ComponentName(context.getPackageName(), APP_PUSH_SERVICE));
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startService(intent);
	}
}
