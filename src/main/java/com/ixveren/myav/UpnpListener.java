/*
 * Listens for multicast datagrams in a foreground service and appends each one, tagged with its
 * sender address, to MyAV.xmllist. onStartCommand takes a Wi-Fi lock, posts an ongoing
 * notification whose buttons broadcast do_action extras to NoteListener, and starts one worker
 * thread. The thread waits until MyAV.multicastallow is 0, joins the group named by
 * MyAV.ssdpgroup, and receives until StringsAndThings.startui becomes 1. It then leaves the group,
 * releases the lock and stops the service. Socket errors reach the user as toasts posted to
 * toasthandler from the worker thread.
 */
package com.ixveren.myav;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class UpnpListener extends Service {

    public static ArrayList<List<String>> upnpxmllist;

    /**
     * Group address, joined on start and left on exit; it is also the initial address of each
     * receive packet.
     */
    public static InetAddress ssdpAddress = null;
    /**
     * Static so onDestroy can close it; closing it makes a receive that is blocked in the worker
     * thread throw.
     */
    public static MulticastSocket ssdpSocket;
    public static WifiManager.WifiLock mcwLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("Service starting");

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            mcwLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mywlock");
            while (!mcwLock.isHeld()) {
                mcwLock.acquire();
            }
        }

        Intent openApp = new Intent(UpnpListener.this, MyAV.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Opens MyAV from the notification logo; SINGLE_TOP with CLEAR_TOP reuses a running
        // instance instead of stacking a new one.
        PendingIntent pi = PendingIntent.getActivity(UpnpListener.this, 0, openApp, 0);

        RemoteViews buttonViews = new RemoteViews(getPackageName(), R.layout.notification_widglayout);

        Intent buttonsIntent = new Intent(this, NoteListener.class);
        buttonsIntent.putExtra("do_action", "VOLDOWN");
        // Each broadcast PendingIntent has its own request code (1, 0, 2, 3, 4). PendingIntents
        // that differ only in extras would otherwise be matched as one and share a single
        // do_action.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(this, 1, buttonsIntent, 0);
        buttonViews.setOnClickPendingIntent(R.id.volDown, buttonPendingIntent);

        Intent buttonsIntent1 = new Intent(this, NoteListener.class);
        buttonsIntent1.putExtra("do_action", "VOLUP");
        PendingIntent buttonPendingIntent1 = PendingIntent.getBroadcast(this, 0, buttonsIntent1, 0);
        buttonViews.setOnClickPendingIntent(R.id.volUp, buttonPendingIntent1);
        buttonViews.setOnClickPendingIntent(R.id.MyAVlogo, pi);

        Intent buttonsIntent2 = new Intent(this, NoteListener.class);
        buttonsIntent2.putExtra("do_action", "ALLPOWERON");
        PendingIntent buttonPendingIntent2 = PendingIntent.getBroadcast(this, 2, buttonsIntent2, 0);
        buttonViews.setOnClickPendingIntent(R.id.powerOn, buttonPendingIntent2);

        Intent buttonsIntent3 = new Intent(this, NoteListener.class);
        buttonsIntent3.putExtra("do_action", "ALLPOWEROFF");
        PendingIntent buttonPendingIntent3 = PendingIntent.getBroadcast(this, 3, buttonsIntent3, 0);
        buttonViews.setOnClickPendingIntent(R.id.powerOff, buttonPendingIntent3);

        Intent buttonsIntent4 = new Intent(this, NoteListener.class);
        buttonsIntent4.putExtra("do_action", "MYAVCLOSE");
        PendingIntent buttonPendingIntent4 = PendingIntent.getBroadcast(this, 4, buttonsIntent4, 0);
        buttonViews.setOnClickPendingIntent(R.id.closeapp, buttonPendingIntent4);

        Notification note;

        // Notification.Builder.build() needs Jelly Bean, so older versions use the constructor and
        // set the custom view directly.
        if (MyAV.androidversion < Build.VERSION_CODES.JELLY_BEAN) {
            note = new Notification(R.drawable.myav_logo, "Searching for devices", System.currentTimeMillis());
            note.setLatestEventInfo(UpnpListener.this, "MyAV", "MyAV is running", pi);
            note.flags |= Notification.FLAG_NO_CLEAR;
            note.contentView = buttonViews;
            startForeground(1337, note);
        } else {
            note = new Notification.Builder(this)
                    .setContentTitle("MyAV")
                    .setContentText("MyAV is Running")
                    .setSmallIcon(R.drawable.myav_logo_noti)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContent(buttonViews)
                    .setOngoing(true).build();
            // NO_CLEAR and ONGOING keep the notification from being dismissed while the service
            // runs.
            note.flags |= Notification.FLAG_NO_CLEAR;
            note.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(1337, note);
        }

        new Thread(new Runnable() {
            public void run() {
                // Checks every 300 ms until the flag reads 0 before opening the socket.
                while (MyAV.multicastallow != 0) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

                try {
                    // If the constructor fails, ssdpSocket stays null and the receive loop below
                    // only sleeps; the toast appears only while MyAV.forcewifion is below 2.
                    ssdpSocket = new MulticastSocket(64965);
                    ssdpAddress = InetAddress.getByName(MyAV.ssdpgroup);
                    ssdpSocket.joinGroup(ssdpAddress);
                } catch (IOException e) {
                    if (MyAV.forcewifion < 2) {
                        Bundle b = new Bundle();
                        b.putString("mess", "==========multicast reception error============\n TURN ON WIFI AND RESTART APP TO FIND DEVICES");
                        Message msg = new Message();
                        msg.setData(b);
                        toasthandler.sendMessage(msg);
                        e.printStackTrace();
                    }
                }
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // The loop exits only when StringsAndThings.startui is 1. receive() blocks, so the exit is
                // seen only after a datagram arrives or the socket fails. While multicastallow is
                // nonzero, or once the socket has failed, each pass sleeps 1 s instead of receiving.
                while (StringsAndThings.startui != 1) {
                    if (MyAV.multicastallow == 0 && ssdpSocket != null) {
                        // A datagram longer than 512 bytes is cut to 512, since receive drops
                        // whatever does not fit.
                        byte buffer[] = new byte[512];
                        // receive overwrites the packet's address and port with the sender's,
                        // which is what getAddress reads below.
                        DatagramPacket datapack = new DatagramPacket(buffer, buffer.length, ssdpAddress, 64965);
                        try {
                            ssdpSocket.receive(datapack);
                        } catch (SocketException f) {
                            Bundle b = new Bundle();
                            b.putString("mess", "==========multicast reception error2============\n TURN ON WIFI AND RESTART APP TO FIND DEVICES");
                            Message msg = new Message();
                            msg.setData(b);
                            toasthandler.sendMessage(msg);
                            // No packet came; the socket is dropped, as the toast says.
                            ssdpSocket.close();
                            ssdpSocket = null;
                            continue;
                        } catch (IOException e) {
                            Bundle b = new Bundle();
                            b.putString("mess", "==========multicast reception error3============\n TURN ON WIFI AND RESTART APP TO FIND DEVICES");
                            Message msg = new Message();
                            msg.setData(b);
                            toasthandler.sendMessage(msg);
                            // No packet came; the socket is dropped, as the toast says.
                            ssdpSocket.close();
                            ssdpSocket = null;
                            continue;
                        }

                        // GRAB THE ADDRESS
                        String msgaddress = "" + datapack.getAddress();
                        // GRAB THE DATA FROM THE PACKET
                        String datain = new String(buffer, 0, datapack.getLength()) + "\r\n";
                        // IF THERE WAS DATA, ADD IT TO THE LIST
                        if (datain != null) {
                            // Each entry has the form "<address>======<datagram text>\r\n".
                            MyAV.xmllist.add(msgaddress + "======" + datain);
                        }
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The socket is null here if creation or receiving failed; otherwise the group is
                // left before the socket is closed.
                if (ssdpSocket != null) {
                    try {
                        ssdpSocket.leaveGroup(ssdpAddress);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ssdpSocket.close();
                }
                if (mcwLock != null && mcwLock.isHeld()) {
                    mcwLock.release();
                }
                stopSelf();
                stopForeground(true);
            }
        }).start();

        System.out.println("SERVICEENDING");

        // The system will not restart this service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Bound to the thread that created the service, so messages sent from the worker thread show
     * their toasts there. A missing "longmess" reads as false and gives a short toast, as for
     * every message the worker sends.
     */
    Handler toasthandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();

            String message = b.getString("mess");
            boolean longmess = b.getBoolean("longmess");

            if (longmess) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Sends a toast through the same handler, with an explicit length.
     */
    public void toastmess(String message, Boolean longmess) {
        Bundle b = new Bundle();
        b.putString("mess", message);
        b.putBoolean("longmess", longmess);
        Message msg = new Message();
        msg.setData(b);
        toasthandler.sendMessage(msg);
    }

    public IBinder onBind(Intent intent) {
        System.out.println("bobo");
        return null;
    }

    /**
     * Closing the socket wakes a blocked receive with a SocketException, which the loop handles by
     * dropping the socket and then sleeping until startui is 1.
     */
    public void onDestroy() {
        System.out.println("onDestroySERVICE");
        if (ssdpSocket != null) {
            ssdpSocket.close();
        }
        if (mcwLock != null && mcwLock.isHeld()) {
            mcwLock.release();
        }
    }

    public class switchButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("BUTTON BROADCAST RECEIVER");
        }

    }

}
