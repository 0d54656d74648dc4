package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AvDevice;
import standin.ConsumerIrEmitter;

@RunWith(RobolectricTestRunner.class)
public class NoteListenerTest {

	/** A NEC power code: 38 kHz, 34 pairs once, 2 repeating. */
	public static final String NEC_POWER = "0000 006D 0022 0002 0155 00AA 0015 0015 0015 0015 0015 0040 0015 0015 0015 0015 0015 0015 0015 0015 0015 0015 "
			+ "0015 0040 0015 0040 0015 0015 0015 0040 0015 0040 0015 0040 0015 0040 0015 0040 0015 0015 0015 0015 0015 0015 0015 0040 0015 0015 "
			+ "0015 0015 0015 0015 0015 0015 0015 0040 0015 0040 0015 0040 0015 0015 0015 0040 0015 0040 0015 0040 0015 0040 0015 05F7 0155 0055 0015 0E47";

	AvDevice device;
	Context app;

	@Before
	public void setUp() throws Exception {
		device = Host.prepare();
		MyAV.trialversion = 0;
		app = RuntimeEnvironment.getApplication();
	}

	/** A receiver on the stand-in's TCP port, picked as the AVR, with its buttons. */
	static void pickReceiver(int tn) {
		MyAV.productsPICKED[tn] = new String[50];
		String[] row = MyAV.productsPICKED[tn];
		row[0] = "DENON";
		row[1] = "AVR-X1000";
		row[2] = "AVR";
		row[3] = AvDevice.HOST;
		row[4] = "" + AvDevice.TCP_PORT;
		row[5] = "";
		row[6] = "\r";
		row[34] = "1";
		MyAV.avrprod = tn;
		String[][] buttons = { { "MVUP", "VOLUP" }, { "MVDOWN", "VOLDOWN" }, { "MUON%@MUOFF", "MUTE" }, { "SICD", "SICD" }, { "SIDVD", "SIDVD" },
				{ "SITV", "SITV" }, { "PWON", "PWON" }, { "PWSTANDBY", "PWOFF" } };
		for (int i = 0; i < buttons.length; i++) {
			MyAV.avrbuttons[tn][0][i] = buttons[i][0];
			MyAV.avrbuttons[tn][2][i] = buttons[i][1];
		}
		MyAV.avrinputs[0] = new String[] { "CD", "DVD", "TV", null };
		MyAV.avrinputs[1] = new String[] { "SICD", "SIDVD", "SITV", null };
		StringsAndThings.lines[tn] = new StringBuilder();
	}

	void press(String action) {
		app.sendBroadcast(new Intent(app, NoteListener.class).putExtra("do_action", action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> tcpLines(int count) throws InterruptedException {
		Host.await(() -> device.received("TCP").size() >= count, 5000);
		return device.received("TCP");
	}

	static void connected(int tn) throws InterruptedException {
		assertTrue(Host.await(() -> MyAV.sox[tn] != null && MyAV.sox[tn].isConnected() && "1".equals(MyAV.productsPICKED[tn][34]), 5000));
	}

	@Test
	public void notificationVolumeReachesTheReceiverAndItsReplyIsRead() throws Exception {
		pickReceiver(0);
		Robolectric.buildActivity(MyAV.class).setup();
		connected(0);
		press("VOLUP");
		assertEquals(Arrays.asList("TCP MVUP"), tcpLines(1));
		assertTrue(Host.await(() -> StringsAndThings.lines[0].toString().contains("MVUP"), 5000));
		assertEquals("MVUP", StringsAndThings.lastLine[0]);
	}

	@Test
	public void togglesAlternateAndVolumeGoesToTheTvWithoutAnAvr() throws Exception {
		pickReceiver(0);
		MyAV.avrprod = 999;
		MyAV.tvprod = 0;
		MyAV.layout = 5;
		new NoteListener().connectsocket(0);
		connected(0);
		press("MUTE");
		tcpLines(1);
		press("MUTE");
		tcpLines(2);
		press("MUTE");
		assertEquals(Arrays.asList("TCP MUON", "TCP MUOFF", "TCP MUON"), tcpLines(3));
	}

	@Test
	public void inputToggleCyclesTheInputsAndCurrentInputResends() throws Exception {
		pickReceiver(0);
		new NoteListener().connectsocket(0);
		connected(0);
		for (int i = 0; i < 3; i++) {
			press("INPUTTOGGLE");
			tcpLines(i + 1);
		}
		press("?CURRENTINPUT");
		assertEquals(Arrays.asList("TCP SIDVD", "TCP SITV", "TCP SICD", "TCP SICD"), tcpLines(4));
		assertEquals("SICD", MyAV.avrinputCODE);
	}

	@Test
	public void lockedTrialAndUnknownActionsSendNothing() throws Exception {
		pickUdpDevice(2);
		MyAV.layout = 2;
		press("NOSUCHBUTTON");
		MyAV.trialversion = 999;
		press("POWER");
		Thread.sleep(500);
		assertEquals(0, device.received.size());
	}

	static void pickUdpDevice(int tn) {
		String[] udp = MyAV.productsPICKED[tn];
		udp[2] = "TV";
		udp[3] = AvDevice.HOST;
		udp[4] = ">" + AvDevice.UDP_PORT;
		udp[5] = "<";
		udp[6] = ">";
		MyAV.avrbuttons[tn][0][0] = "KEY_POWER";
		MyAV.avrbuttons[tn][2][0] = "POWER";
	}

	@Test
	public void aFailedSocketReconnectsForTheNextPress() throws Exception {
		pickReceiver(0);
		new NoteListener().connectsocket(0);
		connected(0);
		Socket first = MyAV.sox[0];
		first.close();
		press("VOLUP");
		assertTrue(Host.await(() -> MyAV.sox[0] != first, 5000));
		connected(0);
		press("VOLDOWN");
		assertEquals(Arrays.asList("TCP MVDOWN"), tcpLines(1));
	}

	@Test
	public void aReceiverThatCantBeReachedIsNotMarkedConnected() throws Exception {
		pickReceiver(0);
		MyAV.productsPICKED[0][4] = "1";
		new NoteListener().connectsocket(0);
		assertTrue(Host.await(() -> "1".equals(MyAV.productsPICKED[0][34]), 5000));
		assertEquals(null, MyAV.questions[0][0][11]);
	}

	@Test
	public void theInitCodeGoesOutWithoutItsDelayBeforeTheButton() throws Exception {
		pickReceiver(0);
		new NoteListener().connectsocket(0);
		connected(0);
		MyAV.productsPICKED[0][10] = "0----ZMON\r";
		MyAV.avrbuttons[0][0][0] = "<initcon>MVUP";
		press("VOLUP");
		assertEquals(Arrays.asList("TCP ZMON", "TCP MVUP"), tcpLines(2));
	}

	@Test
	public void thePartsOfAUdpCodeGoOutInOrder() throws Exception {
		pickUdpDevice(2);
		MyAV.avrbuttons[2][0][0] = "KEY_A,@KEY_B,@KEY_C";
		MyAV.layout = 2;
		press("POWER");
		Host.await(() -> device.received("UDP").size() >= 3, 5000);
		String udp = "UDP :" + AvDevice.UDP_PORT;
		assertEquals(Arrays.asList(udp + " <KEY_A>", udp + " <KEY_B>", udp + " <KEY_C>"), device.received("UDP"));
	}

	@Test
	public void theWatchHearsOfANewInputInTheOrderSaid() throws Exception {
		MyAV.layout = 1;
		MyAV.lastwrtime = 0;
		MyAV.productsPICKED[1][2] = "TV";
		MyAV.productsPICKED[2][2] = "HDMI1";
		MyAV.productsPICKED[2][33] = "2";
		MyAV.avrinputs[1] = new String[] { "TV", "HDMI", null };
		MyAV.avrinputs[2] = new String[] { null, "HDMI", null };
		MyAV.avrinputs[6] = new String[] { null, "2", null };
		press("INPUTTOGGLE");
		Thread.sleep(800);
		assertEquals("50028%@      HDMI1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("do_action"));
		assertEquals("----HDMI1----2", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("do_action"));
	}

	@Test
	public void httpUdpAndGetDevicesGetTheirCodes() throws Exception {
		String[] http = MyAV.productsPICKED[1];
		http[2] = "TV";
		http[3] = AvDevice.HOST + ":8080";
		http[4] = "/ircc/<uuid>";
		http[5] = "<ircc>";
		http[6] = "</ircc>";
		http[16] = "Content-Type,@text/xml%@X-Auth,@%b64l%:0000%/b64l%";
		http[23] = "tv1";
		MyAV.avrbuttons[1][0][0] = "AAAAAQAAAAEAAAASAw==";
		MyAV.avrbuttons[1][2][0] = "HOME";
		MyAV.avrbuttons[1][0][1] = "<get><controlip>/cmd/netflix";
		MyAV.avrbuttons[1][2][1] = "NETFLIX";
		pickUdpDevice(2);
		String[] noUuid = MyAV.productsPICKED[4];
		System.arraycopy(http, 0, noUuid, 0, 50);
		noUuid[4] = "/ircc";
		noUuid[23] = null;
		MyAV.avrbuttons[4][0][0] = "AAAAAQAAAAEAAAASAw==";
		MyAV.avrbuttons[4][2][0] = "HOME";

		MyAV.layout = 4;
		press("HOME");
		MyAV.layout = 1;
		press("HOME");
		press("NETFLIX");
		MyAV.layout = 2;
		press("POWER");
		Host.await(() -> device.received.size() >= 4, 5000);
		assertTrue(device.received.contains("HTTP POST :8080/ircc/tv1 <ircc>AAAAAQAAAAEAAAASAw==</ircc>"));
		assertTrue(device.received.contains("HTTP POST :8080/ircc <ircc>AAAAAQAAAAEAAAASAw==</ircc>"));
		assertTrue(device.received.contains("HTTP GET :8080/cmd/netflix"));
		assertEquals(Arrays.asList("UDP :" + AvDevice.UDP_PORT + " <KEY_POWER>"), device.received("UDP"));
		assertTrue(Host.await(() -> "ok".equals(StringsAndThings.lastLine[1]), 5000));
	}

	@Test
	public void allPowerOnWakesSendsIrAndPowersOnThenAllPowerOffPowersOff() throws Exception {
		pickReceiver(0);
		Robolectric.buildActivity(MyAV.class).create();
		connected(0);
		MyAV.irdaonboard = false;
		MyAV.PFuuids = Arrays.asList("tv", "avr");
		MyAV.PFwols = Arrays.asList("00:11:22:33:44:55", null);
		MyAV.PFprofilenumbers = Arrays.asList("0", "0");
		MyAV.PFisConnected = Arrays.asList(null, null);
		MyAV.PFIRpowerons = Arrays.asList(null, "IR--1--0--" + NEC_POWER);
		ConsumerIrEmitter.transmitted.clear();
		press("ALLPOWERON");
		press("ALLPOWEROFF");
		assertEquals(Arrays.asList("TCP PWON", "TCP PWSTANDBY"), tcpLines(2));
		Host.await(() -> !device.received("UDP :7 ").isEmpty(), 5000);
		StringBuilder magic = new StringBuilder("UDP :7 hex ffffffffffff");
		for (int i = 0; i < 16; i++)
			magic.append("001122334455");
		assertEquals(Arrays.asList(magic.toString()), device.received("UDP :7 "));
		assertEquals(1, ConsumerIrEmitter.transmitted.size());
		assertTrue(ConsumerIrEmitter.transmitted.get(0).startsWith("38028 Hz: [8866, 4420, 546, 546,"));
	}

	@Test
	public void anIrButtonGoesThroughThePhonesEmitter() throws Exception {
		MyAV.productsPICKED[3][2] = "TV";
		MyAV.productsPICKED[3][3] = "IR";
		MyAV.productsPICKED[3][5] = "";
		MyAV.productsPICKED[3][6] = "";
		MyAV.avrbuttons[3][0][0] = "IR--2--0--" + NEC_POWER;
		MyAV.avrbuttons[3][2][0] = "POWER";
		MyAV.avrbuttons[3][5][0] = "1";
		Robolectric.buildActivity(MyAV.class).create();
		MyAV.layout = 3;
		ConsumerIrEmitter.transmitted.clear();
		press("POWER");
		assertEquals(2, ConsumerIrEmitter.transmitted.size());
		assertTrue(ConsumerIrEmitter.transmitted.get(1).endsWith(", 546, 95030]"));
	}

	@Test
	public void stringToCharFramesBase64WithItsLengthLowByteFirst() {
		assertEquals("A\u0008\u0000OjEyMzQ=B", MyAV.StringtoChar("A%b64l%:1234%/b64l%B", 0));
		assertEquals("plain", MyAV.StringtoChar("plain", 0));
	}

	@Test
	public void wakeOnLanIsSixFfThenTheMacSixteenTimes() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			MyAV.sendwol("aa-bb-cc-dd-ee-0f", socket.getLocalPort(), "127.0.0.1");
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			socket.setSoTimeout(3000);
			socket.receive(packet);
			assertEquals(102, packet.getLength());
			assertEquals((byte) 0xFF, packet.getData()[5]);
			assertEquals((byte) 0xAA, packet.getData()[6]);
			assertEquals((byte) 0x0F, packet.getData()[101]);
		}
	}
}
