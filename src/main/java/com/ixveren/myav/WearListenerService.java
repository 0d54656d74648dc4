/*
 * Relays each message from a paired wearable to NoteListener as a do_action broadcast whose value
 * is the message path. First it stores the sender in MyAV.wearNodeId and launches MyAV when
 * MyAVrunninglistener reports it not visible.
 */
package com.ixveren.myav;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Intent buttonsIntent = new Intent(this, NoteListener.class);

        MyAV.wearNodeId = messageEvent.getSourceNodeId();

        boolean myAVRunning = MyAVrunninglistener.isActivityVisible();
        System.out.println("MY AV IS RUNNING="+myAVRunning);
        if (!myAVRunning) {
            Intent launch = new Intent(WearListenerService.this, MyAV.class);
            launch.setAction(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed to start an activity from a service context.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }

        buttonsIntent.putExtra("do_action", messageEvent.getPath());
        sendBroadcast(buttonsIntent);

        }



        private void showToast(String message) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

}
