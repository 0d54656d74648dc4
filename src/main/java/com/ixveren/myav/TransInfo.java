/*
 * Keeps a UPnP AVTransport renderer playing through a playlist from a foreground service.
 * onStartCommand copies the playlist, current index, renderer URL and expected state from the
 * intent into static fields, then starts at most one background loop that fires fetchTransport
 * every 500 ms to refresh transportstate. When PLAYING is expected but the renderer reports
 * TRANSITIONING at least 4 s after the last Play, the loop resends Play through ctrlDLNA. When it
 * reports STOPPED after 7 s, the loop picks the next row with findnexttrack and hands it to
 * playDLNA, which sets the URI and then sends Play. onDestroy only raises the stop flag, and the
 * loop releases its wake lock and Wi-Fi lock on the way out.
 */
package com.ixveren.myav;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class TransInfo extends Service {
    /**
     * Last state parsed from a GetTransportInfo reply. It becomes null when a reply has no
     * CurrentTransportState element, so each check in the loop tests for null first.
     */
    public static String transportstate = "STOPPED";
    /**
     * State the renderer should be in, compared with transportstate by the loop; ctrlDLNA sets it
     * to STOPPED only for "Stop" and to PLAYING for every other action.
     */
    public static String expectedtransportstate = "";
    public static ArrayList<List<String>> dlnaNowplaying;
    /**
     * Index into dlnaNowplaying of the row last sent to the renderer; playDLNA and the loop's
     * advance step both write it.
     */
    public static int nowplayingint=0;
    /**
     * Used unchanged as the URL of every POST, so it must hold the renderer's full AVTransport
     * control URL.
     */
    public static String mediaRendererIP = "";
    /**
     * Milliseconds of the last Play or recovery step. Both the 4 s retry and the 7 s advance
     * measure from it, and resetting it holds off a repeat of the same step.
     */
    public static long lastplaytime = new Date().getTime();
    /**
     * Volatile because onDestroy sets it on the main thread while the loop thread reads it on each
     * pass.
     */
    public static volatile boolean dlnastopgettinginfo = false;
    /**
     * True while a loop thread runs, so a repeated start only refreshes the fields instead of
     * starting a second loop.
     */
    public static boolean dlnagettinginfo = false;
    public static WifiManager.WifiLock mcwLock;

    /**
     * Shown under the fixed id 1339 as soon as any start command arrives.
     */
    Notification notification = new Notification(R.drawable.myav_logo, "Application started", System.currentTimeMillis());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1339, notification);

        // Each playlist row is a list of strings. playDLNA reads columns 0, 1, 3, 4, 6 and 8 to
        // 14, and findnexttrack reads column 4 as the media class. A sticky restart has no intent
        // and keeps what the fields hold.
        if (intent != null) {
        dlnaNowplaying = (ArrayList<List<String>>) intent.getSerializableExtra("nowplaying");
        nowplayingint = intent.getIntExtra("nowplayingint", 0);
        mediaRendererIP = intent.getStringExtra("mediaRendererIP");
        expectedtransportstate = intent.getStringExtra("expectedtransportstate");
        }

        // One polling loop serves every start; a later start only hands it the new playlist.
        dlnastopgettinginfo = false;
        if (dlnagettinginfo) {
            return START_STICKY;
        }
        dlnagettinginfo = true;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial wake lock keeps the CPU running so polling continues with the screen off;
        // the loop thread releases it when it exits.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wl.acquire();

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            // The high-performance Wi-Fi lock keeps the radio from sleeping between polls; the
            // loop releases it on exit.
            mcwLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mywlock");
            while (!mcwLock.isHeld()) {
                mcwLock.acquire();
            }
        }

        new Thread() {

            public void run() {
                while (dlnastopgettinginfo == false) {
                    dlnagettinginfo = true;

                    // Each pass queues a new request whose reply lands later, so the checks below
                    // act on the state an earlier poll stored.
                    new fetchTransport().execute();

                    // Example: transportstate TRANSITIONING, expected PLAYING, last Play 5000 ms
                    // ago, so 5000 >= 4000 and Play is resent. Setting transportstate to PLAYING
                    // locally stops the next pass from resending before a fresh poll replaces it.
                    if ((transportstate != null) && ((transportstate.equals("TRANSITIONING")) && (expectedtransportstate.equals("PLAYING")) && ((new Date().getTime() - lastplaytime) >= 4000))) {
                        lastplaytime = new Date().getTime();
                        System.out.println("FAIL DETECTED" + transportstate);
                        transportstate = "PLAYING";
                        new ctrlDLNA().execute("Play");
                        System.out.println("POSTPAUSE");
                    }

                    // Example: expected PLAYING, renderer STOPPED, last Play 8000 ms ago,
                    // nowplayingint 3. findnexttrack searches from row 4 for a class containing
                    // "audio", and playDLNA starts that row. lastplaytime is reset first because
                    // the stale STOPPED would otherwise trigger another advance 500 ms later.
                    if ((transportstate != null) && ((transportstate.equals("STOPPED")) && (expectedtransportstate.equals("PLAYING")) && ((new Date().getTime() - lastplaytime) >= 7000))) {
                        lastplaytime = new Date().getTime();
                        System.out.println("TRANSPORTINFO===" + transportstate + " lastplaytime=" + (new Date().getTime() - lastplaytime));
                        nowplayingint = findnexttrack("audio", true, nowplayingint + 1);
                        new playDLNA().execute("" + nowplayingint);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.out.println("TP===" + transportstate + " expTP===" + expectedtransportstate);
                }
                // The locks are held while the loop polls.
                wl.release();
                if (mcwLock != null) {
                    mcwLock.release();
                }
                dlnagettinginfo = false;
            }
        }.start();
        System.out.println("SERVICEENDING");

        return START_STICKY;
    }

    /**
     * Asks the renderer for its transport state and stores the parsed value in transportstate; the
     * returned value is not read by the loop.
     */
    public class fetchTransport extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            String reply = null;
            HttpClient client = null;
            try {
                HttpParams httpParams = new BasicHttpParams();
                // The 600 ms connect and read timeouts keep a silent renderer from stalling a
                // poll. On failure the exception is printed, reply stays null and transportstate
                // keeps its old value.
                HttpConnectionParams.setConnectionTimeout(httpParams, 600);
                HttpConnectionParams.setSoTimeout(httpParams, 600);
                client = new DefaultHttpClient(httpParams);
                HttpPost post = new HttpPost(mediaRendererIP);
                String xml = "<?xml version=\"1.0\"?>\n" + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<s:Body>"
                        + "<u:GetTransportInfo xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
                        + "<InstanceID>0</InstanceID>"
                        + "</u:GetTransportInfo>"
                        + "  </s:Body>"
                        + "</s:Envelope>";
                StringEntity se = new StringEntity(xml, HTTP.UTF_8);
                post.setEntity(se);
                post.addHeader("Content-Type", "text/xml; charset=utf-8");
                post.addHeader("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#GetTransportInfo\"");
                HttpResponse responsePOST = client.execute(post);
                HttpEntity resEntity = responsePOST.getEntity();
                reply = EntityUtils.toString(resEntity);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
            if (reply != null) {
                // The lookbehind and lookahead leave only the text between the tags as the match,
                // for example "PLAYING" from
                // "<CurrentTransportState>PLAYING</CurrentTransportState>".
                transportstate = regEX("(?<=CurrentTransportState>)(.*?(?=<\\/CurrentTransportState))", reply);
            }
            return transportstate;
        }

    }

    /**
     * Sends one AVTransport action named by its first argument, with instance 0, and ignores the
     * reply.
     */
    public class ctrlDLNA extends AsyncTask<String, String, String> {
        protected String doInBackground(String... mAction) {
            HttpClient client = null;
            try {
                client = new DefaultHttpClient();
                HttpPost post = new HttpPost(mediaRendererIP);
                String mSpeed = "<Speed>1</Speed>";
                String action = mAction[0];
                // "Play" adds Speed 1 and restarts the loop's timers. "StopT" is sent as Stop but
                // leaves PLAYING expected, so the loop will later treat the stop as a finished
                // track and advance. Any other name, such as "Pause", also leaves PLAYING
                // expected.
                if (mAction[0].equals("Play")) {
                    expectedtransportstate = "PLAYING";
                    lastplaytime = new Date().getTime();
                } else {
                    expectedtransportstate = "PLAYING";
                    // only Play carries a Speed argument
                    mSpeed = "";

                    if (mAction[0].equals("StopT")) {
                        action = "Stop";
                    }
                    if (mAction[0].equals("Stop")) {
                        expectedtransportstate = "STOPPED";
                    }
                    if (mAction[0].equals("Seek")) {
                    }
                }
                // action is both the element name and the SOAPACTION suffix, so it must be a
                // real AVTransport action name.
                String xml = "<?xml version=\"1.0\"?>\n"
                        + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<s:Body>"
                        + "<u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
                        + "<InstanceID>0</InstanceID>"
                        + "" + mSpeed + ""
                        + "</u:" + action + ">"
                        + "</s:Body>"
                        + "</s:Envelope>";
                StringEntity se = new StringEntity(xml, HTTP.UTF_8);

                post.setEntity(se);
                post.addHeader("Content-Type", "text/xml; charset=utf-8");
                post.addHeader("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#" + action + "\"");

                client.execute(post);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
            return null;
        }
    }

    /**
     * Loads one playlist row on the renderer with SetAVTransportURI, carrying DIDL-Lite metadata
     * built from the row, and then queues Play.
     */
    public class playDLNA extends AsyncTask<String, String, String> {
        protected String doInBackground(String... row) {
            // row[0] must be a decimal index inside dlnaNowplaying. Parsing and the lookup run
            // before the try, so a bad index throws out of the task.
            int playnum = Integer.parseInt(row[0]);
            nowplayingint = playnum;
            List<String> sublist = dlnaNowplaying.get(playnum);
            HttpClient client = null;
            try {
                client = new DefaultHttpClient();
                HttpPost post = new HttpPost(mediaRendererIP);
                // The DIDL-Lite document travels as text inside CurrentURIMetaData, so its
                // brackets are written as &lt; and &gt;.
                String metaData = "&lt;DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"&gt;";
                if (sublist.get(0) != null) {
                    String id = sublist.get(0);
                    String pid = sublist.get(1);
                    metaData = metaData + "&lt;item id=&quot;" + id + "&quot; parentID=&quot;" + pid + "&quot; restricted=\"true\"&gt;";
                }
                if (sublist.get(3) != null) {
                    // Text inside the DIDL is escaped twice, once for the DIDL and once for the
                    // envelope: "&" becomes "&amp;amp;" and "<" becomes "&amp;lt;". Class, track
                    // number and res are inserted as they are.
                    String name = sublist.get(3).replace("&", "&amp;amp;").replace("<", "&amp;lt;").replace("'", "&apos;");
                    name = "&lt;dc:title&gt;" + name + "&lt;/dc:title&gt;";
                    metaData = metaData + name;
                }
                // Column 4 is also what findnexttrack matches against "audio".
                if (sublist.get(4) != null) {
                    String type = sublist.get(4);
                    type = "&lt;upnp:class&gt;" + type + "&lt;/upnp:class&gt;";
                    metaData = metaData + type;
                }
                if (sublist.get(6) != null) {
                    String creator = sublist.get(6).replace("&", "&amp;amp;").replace("<", "&amp;lt;").replace("'", "&apos;");
                    creator = "&lt;dc:creator&gt;" + creator + "&lt;/dc:creator&gt;";
                    metaData = metaData + creator;
                }
                if (sublist.get(8) != null) {
                    String artist = sublist.get(8).replace("&", "&amp;amp;").replace("<", "&amp;lt;").replace("'", "&apos;");
                    artist = "&lt;upnp:artist&gt;" + artist + "&lt;/upnp:artist&gt;";
                    metaData = metaData + artist;
                }
                if (sublist.get(9) != null) {
                    String album = sublist.get(9).replace("&", "&amp;amp;").replace("<", "&amp;lt;").replace("'", "&apos;");
                    album = "&lt;upnp:album&gt;" + album + "&lt;/upnp:album&gt;";
                    metaData = metaData + album;
                }
                if (sublist.get(10) != null) {
                    String genre = sublist.get(10).replace("&", "&amp;amp;").replace("<", "&amp;lt;");
                    genre = "&lt;upnp:genre&gt;" + genre + "&lt;/upnp:genre&gt;";
                    metaData = metaData + genre;
                }
                if (sublist.get(11) != null) {
                    String tracknum = sublist.get(11);
                    tracknum = "&lt;upnp:originalTrackNumber&gt;" + tracknum + "&lt;/upnp:originalTrackNumber&gt;";
                    metaData = metaData + tracknum;
                }
                // Only "&" is escaped in the album art URI, doubled like the other text fields.
                if (sublist.get(14) != null) {
                    String albumart = sublist.get(14).replace("&", "&amp;amp;");
                    albumart = "&lt;upnp:albumArtURI&gt;" + albumart + "&lt;/upnp:albumArtURI&gt;";
                    metaData = metaData + albumart;
                }
                if (sublist.get(12) != null) {
                    String res = sublist.get(12);
                    // Column 12 is spliced between "&lt;res" and "/res&gt;". It must therefore
                    // carry the attributes, the URL and the escaped brackets between them.
                    res = "&lt;res" + res + "/res&gt;";
                    metaData = metaData + res;
                }
                metaData = metaData + "&lt;/item&gt;&lt;/DIDL-Lite&gt;";

                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"
                        + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                        + "<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>"
                        + "<CurrentURI>" + sublist.get(13).replace("&", "&amp;") + "</CurrentURI><CurrentURIMetaData>" + metaData + "</CurrentURIMetaData>"
                        + "</u:SetAVTransportURI>"
                        + "</s:Body>"
                        + "</s:Envelope>";

                StringEntity se = new StringEntity(xml, HTTP.UTF_8);

                post.setEntity(se);
                post.addHeader("Content-Type", "text/xml; charset=utf-8");
                post.addHeader("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI\"");

                HttpResponse responsePOST = client.execute(post);
                HttpEntity resEntity = responsePOST.getEntity();
                EntityUtils.toString(resEntity);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
            // Play is queued even when SetAVTransportURI failed; ctrlDLNA then marks PLAYING as
            // expected and resets lastplaytime.
            new ctrlDLNA().execute("Play");
            return "" + playnum;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

    }

    /**
     * Returns the row index to play, or 0 when nothing matches. With nextb true it scans forward
     * from startint for the first row whose column 4 contains tracktype, restarting from 0 with
     * "audio" when startint equals the size. Example: size 5, startint 4, row 4 of class video:
     * only row 4 is checked, it fails, and 0 is returned.
     */
    public int findnexttrack(String tracktype, boolean nextb, int startint) {
        System.out.println("type=" + tracktype + " start=" + startint);
        int nextint = 0;
        if (nextb == true) {
            if (startint == dlnaNowplaying.size()) {
                nextint = findnexttrack("audio", true, 0);
            } else {
                for (int i = startint; i < dlnaNowplaying.size(); i++) {
                    List<String> sublist = dlnaNowplaying.get(i);
                    System.out.println("type=" + sublist.get(4) + " i=" + i);
                    if ((sublist.get(4) != null) && (sublist.get(4).contains(tracktype))) {
                        nextint = i;
                        break;
                    }
                }
            }
        } else {
            // With nextb false the index is only checked, not moved: startint is returned when it
            // is above 0, its row has an id in column 0 and its class matches, and 0 otherwise.
            if (startint > 0) {
                if (startint < 0) {
                    nextint = startint + 1;
                } else {
                    List<String> sublist = dlnaNowplaying.get(startint);
                    if (sublist.get(0) != null) {
                        System.out.println("type=" + sublist.get(4) + " i=" + startint);
                        if ((sublist.get(4) != null) && (sublist.get(4).contains(tracktype))) {
                            nextint = startint;
                        }
                    }
                }
            }
        }
        return nextint;
    }

    /**
     * Returns the whole text of the first match, or null when nothing matches. It is
     * case-insensitive, and DOTALL lets "." cross line breaks in the reply.
     */
    protected String regEX(String regExp, String inputStr) {
        String result = null;
        Pattern pat = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pat.matcher(inputStr);
        if (matcher.find())
            result = matcher.group(0);
        return result;
    }

    @Override
    public void onDestroy() {
        // The loop sees the flag within one 500 ms pass, then releases the locks and clears
        // dlnagettinginfo.
        dlnastopgettinginfo = true;
    }

    /**
     * The service is only started, never bound.
     */
    public IBinder onBind(Intent intent) {
        System.out.println("bobo");
        return null;
    }

}
