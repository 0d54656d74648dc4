package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyAVTest {

	Application app;
	NotificationManager notes;
	ActivityController<MyAV> controller;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		MyAV.xmllist.clear();
		MyAV.deviceip = null;
		UpnpListener.ssdpSocket = null;
		StringsAndThings.mdnssocket = null;
		controller = Robolectric.buildActivity(MyAV.class).setup();
	}

	@After
	public void tearDown() throws Exception {
		if (StringsAndThings.startui != 1)
			finish();
	}

	/** Destroys MyAV and waits for both discovery loops to end. */
	void finish() throws Exception {
		controller.pause().stop().destroy();
		assertEquals(1, StringsAndThings.startui);
		if (StringsAndThings.mdnssocket == null)
			return;
		send(64965, "bye".getBytes());
		send(5353, "bye".getBytes());
		assertTrue(Host.await(() -> StringsAndThings.mdnssocket.isClosed() && UpnpListener.ssdpSocket.isClosed() && shadowOf(notes).getAllNotifications().isEmpty(), 5000));
		assertFalse(UpnpListener.mcwLock.isHeld());
	}

	static void send(int port, byte[] data) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
		}
	}

	void listening() throws Exception {
		Host.runServices();
		assertTrue(Host.await(() -> UpnpListener.ssdpSocket != null && StringsAndThings.mdnssocket != null, 5000));
	}

	/** An mDNS answer naming a workstation, as a host on the network sends it. */
	static byte[] workstationAnswer(int answers, String host) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0, 0, (byte) 0x84, 0, 0, 0, 0, (byte) answers, 0, 0, 0, 0 });
		out.write("\u000c_workstation\u0004_tcp\u0005local\u0000".getBytes("ISO-8859-1"));
		out.write(new byte[] { 0, 12, 0, 1, 0, 0, 0x11, (byte) 0x94, 0, (byte) (host.length() + 2) });
		out.write(((char) host.length() + host + "\u0000").getBytes("ISO-8859-1"));
		return out.toByteArray();
	}

	@Test
	public void startShowsMainStartsDiscoveryAndPostsTheNotification() throws Exception {
		MyAV myav = controller.get();
		assertSame(myav.main, ((ViewGroup) myav.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(new File(MyAV.filespath + "images/btn_rectangle0.png").exists());
		assertTrue(new File(MyAV.filespath + "channellogos").isDirectory());
		assertEquals(UpnpListener.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		listening();
		assertTrue(UpnpListener.mcwLock.isHeld());

		Notification note = shadowOf(notes).getAllNotifications().get(0);
		assertEquals(R.layout.notification_widglayout, note.contentView.getLayoutId());
		View buttons = note.contentView.apply(app, new FrameLayout(app));
		assertEquals("Vol +", ((Button) buttons.findViewById(R.id.volUp)).getText().toString());
		assertEquals("Close", ((Button) buttons.findViewById(R.id.closeapp)).getText().toString());
		assertNotNull(buttons.findViewById(R.id.MyAVlogo));

		try (DatagramSocket here = new DatagramSocket(null)) {
			here.setReuseAddress(true);
			here.bind(new InetSocketAddress("127.0.0.1", 5353));
			here.setSoTimeout(5000);
			DatagramPacket query = new DatagramPacket(new byte[512], 512);
			here.receive(query);
			assertEquals(0, query.getData()[7]);
			assertTrue(new String(query.getData(), 0, query.getLength(), "ISO-8859-1").endsWith("\u0005local\u0000\u0000\u000c\u0000\u0001"));
		}

		send(64965, "HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:8080/desc.xml".getBytes());
		assertTrue(Host.await(() -> !MyAV.xmllist.isEmpty(), 5000));
		assertEquals("/127.0.0.1======HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:8080/desc.xml\r\n", MyAV.xmllist.get(0));

		finish();
	}

	@Test
	public void mdnsKeepsAnswersAndSkipsQueriesAndItsOwnAddress() throws Exception {
		MyAV.deviceip = "127.0.0.1";
		listening();
		send("127.0.0.2", workstationAnswer(0, "query [00:11:22:33:44:55]"));
		send("127.0.0.1", workstationAnswer(1, "self [00:11:22:33:44:55]"));
		send("127.0.0.2", workstationAnswer(1, "workstation-1 [00:11:22:33:44:55]"));
		send("127.0.0.2", workstationAnswer(1, "den-pc [00:11:22:33:44:55]"));
		assertTrue(Host.await(() -> !MyAV.xmllist.isEmpty(), 5000));
		Thread.sleep(200);
		assertEquals("[MDNS======/127.0.0.2======denpc]", MyAV.xmllist.toString());
	}

	@Test
	public void discoveryOutlivesSocketsThatFail() throws Exception {
		java.util.List<Throwable> crashes = new java.util.ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try (DatagramSocket taken = new DatagramSocket(5353)) {
			Host.runServices();
			assertTrue(Host.await(() -> UpnpListener.ssdpSocket != null, 5000));
			Thread.sleep(1000);
			UpnpListener.ssdpSocket.close();
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals(null, StringsAndThings.mdnssocket);
		assertEquals(null, UpnpListener.ssdpSocket);
		assertEquals("[]", MyAV.xmllist.toString());
		assertEquals("[]", crashes.toString());
		finish();
		// the loops without a socket see the end within their 1 s wait
		Thread.sleep(1200);
	}

	static void send(String from, byte[] data) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(from))) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 5353));
		}
	}

	@Test
	public void backGoesUpOneLayer() {
		MyAV myav = controller.get();
		MyAV.currentlayer = 1;
		myav.main.addView(new View(myav));
		myav.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(0, MyAV.currentlayer);
		assertEquals(0, myav.main.getChildCount());
		assertFalse(myav.isFinishing());
	}

	@Test
	public void theEmitterIsGivenMicrosecondsFrom443OnAndCarrierCyclesBefore() {
		assertEquals(26.0, MyAV.kkirratio, 0);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
		ShadowBuild.setVersionRelease("4.4.2");
		Robolectric.buildActivity(MyAV.class).create();
		assertEquals(1.0, MyAV.kkirratio, 0);
		ShadowBuild.setVersionRelease("4.4.3");
		Robolectric.buildActivity(MyAV.class).create();
		assertEquals(26.0, MyAV.kkirratio, 0);
	}
}
