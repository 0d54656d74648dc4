package com.ixveren.myav;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.wearable.Wearable;

/**
 * Sends the "do_action" text of its start intent to the watch MyAV.wearNodeId, then stops.
 */
public class wearReply extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String message = intent.getStringExtra("do_action");
		new Thread() {
			public void run() {
				if (MyAV.wearNodeId != null && message != null)
					Wearable.getMessageClient(wearReply.this).sendMessage(MyAV.wearNodeId, message, null);
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
