/*
 * Stand-in for Google Play services' Wearable API, which is not served here: the service that
 * Play services hands the watch's messages to.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
