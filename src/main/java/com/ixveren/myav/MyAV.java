package com.ixveren.myav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.ConsumerIrManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.ixveren.myav.DeviceDiscovery.MdnsShoutouts;
import com.ixveren.myav.senders.KitKatSend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpMessage;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The launcher activity. Its static fields are the state that the services, the receiver and the
 * menus share; its static methods are the senders they call.
 */
public class MyAV extends Activity {

	/**
	 * The trial lock read by NoteListener.sendcode: 999 sends nothing. Nothing here unlocks it.
	 */
	public static int trialversion = 999;

	public static int androidversion;
	public static int screenwidth;
	public static int screenheight;
	public static double screenratio;
	public static String filespath;
	public static String countrycode;
	public static String devicename;
	public static String devicemac;
	public static String deviceip;
	public static String android_id;
	public static Typeface smarttf;

	// infrared: irfound is 2 when the phone has an emitter
	public static ConsumerIrManager mCIR;
	public static boolean kitkatIR = false;
	public static boolean irdaonboard = false;
	public static boolean htcWithLollipop = false;
	public static int irfound = 0;
	public static double kkirratio = 1.0;

	/**
	 * Where sendwol sends when it is given no address. Worked out from the Wi-Fi DHCP info unless
	 * already set.
	 */
	public static String wolbroadcast = null;
	/** The groups the discovery classes use. */
	public static String mdnsgroup = "224.0.0.251";
	public static String ssdpgroup = "239.255.255.250";

	// the devices the user picked
	public static String[][] productsPICKED = new String[20][50];
	public static String[][][] avrbuttons = new String[20][11][400];
	public static String[][] avrinputs = new String[7][35];
	public static String[][][] questions = new String[20][1][12];
	public static Socket[] sox = new Socket[20];
	public static int tvprod = 999;
	public static int avrprod = 999;
	public static int layout = 0;
	public static String avrinputCODE = "";
	public static int currentProfile = 0;
	public static List<String> PFuuids = new ArrayList<String>();
	public static List<String> PFwols = new ArrayList<String>();
	public static List<String> PFprofilenumbers = new ArrayList<String>();
	public static List<String> PFisConnected = new ArrayList<String>();
	public static List<String> PFIRpowerons = new ArrayList<String>();
	public static boolean WOLon = true;
	public static boolean IRon = true;

	// flags shared with the services
	public static int multicastallow = 1;
	public static int mdnsAutoSearch = 30;
	public static int forcewifion = 0;
	public static int showPinInput = 0;
	public static String pinCode = null;
	public static List<String> xmllist = Collections.synchronizedList(new ArrayList<String>());
	public static int currentlayer = 0;
	public static int chanloaded = 0;
	public static int starttime = 0;
	public static int loadchans = 0;
	public static int resizechanlogos = 0;
	public static String wearNodeId = null;
	public static String tempdisplay = null;
	public static long lasttempdis = 0;
	public static boolean sendingcode = false;
	public static int sockerr = 0;
	public static int lastversion = 0;
	public static long lastwrtime = 0;

	private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(64);

	public LinearLayout main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringsAndThings.startui = 0;
		androidversion = Build.VERSION.SDK_INT;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenwidth = metrics.widthPixels;
		screenheight = metrics.heightPixels;
		screenratio = (double) screenwidth / screenheight;

		filespath = getFilesDir() + "/";
		new File(filespath + "channellogos/").mkdirs();
		new File(filespath + "images/").mkdirs();
		copyImage(R.raw.back, "back.png");
		copyImage(R.raw.btn_rectangle0, "btn_rectangle0.png");

		countrycode = Locale.getDefault().getCountry();
		devicename = Build.MODEL;
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		smarttf = Typeface.DEFAULT;

		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				devicemac = info.getMacAddress();
				deviceip = Formatter.formatIpAddress(info.getIpAddress());
			}
			DhcpInfo dhcp = wifi.getDhcpInfo();
			if (wolbroadcast == null && dhcp != null) {
				int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
				wolbroadcast = Formatter.formatIpAddress(broadcast);
			}
		}

		mCIR = (ConsumerIrManager) getSystemService(Context.CONSUMER_IR_SERVICE);
		if (mCIR != null && mCIR.hasIrEmitter()) {
			kitkatIR = true;
			irfound = 2;
		}
		irdaonboard = getSystemService("irda") != null;
		// From 4.4.3 on the emitter takes microseconds, before that carrier cycles: the Pronto counts
		// are scaled by the whole microseconds of one 38 kHz cycle, as KiraSend works it out.
		kkirratio = androidversion > Build.VERSION_CODES.KITKAT
				|| (androidversion == Build.VERSION_CODES.KITKAT && Build.VERSION.RELEASE.compareTo("4.4.3") >= 0) ? 1000 / 38 : 1.0;

		main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		setContentView(main);

		multicastallow = 0;
		startService(new Intent(this, UpnpListener.class));
		startService(new Intent(this, MdnsListener.class));
		new MdnsShoutouts().Mdnsshoutout();

		NoteListener sockets = new NoteListener();
		for (int tn = 0; tn < 20; tn++) {
			if (productsPICKED[tn][0] != null && productsPICKED[tn][4] != null && productsPICKED[tn][4].matches("\\d+")) {
				sockets.connectsocket(tn);
			}
		}
	}

	private void copyImage(int resource, String name) {
		File file = new File(filespath + "images/" + name);
		if (file.exists())
			return;
		try (InputStream in = getResources().openRawResource(resource); FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyAVrunninglistener.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyAVrunninglistener.activityPaused();
	}

	@Override
	protected void onDestroy() {
		StringsAndThings.startui = 1;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && currentlayer > 0) {
			currentlayer--;
			main.removeAllViews();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The whole first match, or null; case is ignored and "." matches newlines.
	 */
	public static String regEX(String regExp, String inputStr) {
		Matcher matcher = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(inputStr);
		return matcher.find() ? matcher.group(0) : null;
	}

	/**
	 * Each %b64l%text%/b64l% part becomes the Base64 of text, after its length in two chars, low
	 * byte first. The rest of the text stays as it is.
	 */
	public static String StringtoChar(String text, int tn) {
		if (text == null)
			return null;
		Matcher matcher = Pattern.compile("%b64l%(.*?)%/b64l%", Pattern.DOTALL).matcher(text);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			String b64 = Base64.encodeToString(matcher.group(1).getBytes(), Base64.NO_WRAP);
			String framed = (char) (b64.length() & 0xFF) + "" + (char) ((b64.length() >> 8) & 0xFF) + b64;
			matcher.appendReplacement(out, Matcher.quoteReplacement(framed));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/**
	 * POSTs body to url on its own thread, with headers as "name,@value%@name,@value", and keeps
	 * the reply in StringsAndThings.lastLine[tn].
	 */
	public static void httpsend(final String url, final String body, final String headers, final int tn, int poll, String last) {
		new Thread() {
			public void run() {
				try {
					HttpPost post = new HttpPost(url);
					post.setEntity(new StringEntity(body, "UTF-8"));
					addHeaders(post, headers);
					StringsAndThings.lastLine[tn] = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Adds headers written as "name,@value%@name,@value".
	 */
	static void addHeaders(HttpMessage request, String headers) {
		if (headers != null && headers.length() > 1) {
			for (String header : headers.split("%@")) {
				String[] parts = header.split(",@");
				request.addHeader(parts[0], parts[1]);
			}
		}
	}

	/**
	 * Sends the Wake-on-LAN packet for mac (six 0xFF bytes, then the MAC 16 times) to
	 * address:port, or to wolbroadcast when address is null.
	 */
	public static void sendwol(String mac, int port, String address) {
		try {
			String[] hex = mac.split("[:-]");
			byte[] packet = new byte[6 + 16 * 6];
			for (int i = 0; i < 6; i++)
				packet[i] = (byte) 0xFF;
			for (int i = 6; i < packet.length; i++)
				packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
			DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			InetAddress target = InetAddress.getByName(address != null ? address : wolbroadcast);
			socket.send(new DatagramPacket(packet, packet.length, target, port));
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads sox[tn] on its own thread until it closes, appending what arrives to
	 * StringsAndThings.lines[tn] where that buffer exists and keeping the last line.
	 */
	public static void SockReader(final int tn) {
		final Socket socket = sox[tn];
		if (socket == null)
			return;
		new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
					String line;
					while ((line = in.readLine()) != null) {
						if (StringsAndThings.lines[tn] != null)
							StringsAndThings.lines[tn].append(line).append("\n");
						StringsAndThings.lastLine[tn] = line;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The carrier in Hz, then the Pronto durations, comma separated, as the irda service takes
	 * them.
	 */
	public static String prontohex2dec(String pronto) {
		int[] nums = KKprontohex2dec(pronto);
		StringBuilder out = new StringBuilder().append(nums[1]);
		for (int i = 4; i < nums.length; i++)
			out.append(',').append(nums[i]);
		return out.toString();
	}

	public static int[] KKprontohex2dec(String pronto) {
		return KitKatSend.KKprontohex2dec(pronto);
	}

	public static Bitmap getBitmapFromMemCache(String key, String path) {
		Bitmap bitmap = bitmapCache.get(key);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null)
				bitmapCache.put(key, bitmap);
		}
		return bitmap;
	}
}
