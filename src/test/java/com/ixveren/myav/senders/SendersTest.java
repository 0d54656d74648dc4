package com.ixveren.myav.senders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixveren.myav.Host;
import com.ixveren.myav.MyAV;
import com.ixveren.myav.NoteListenerTest;

import java.net.DatagramSocket;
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
public class SendersTest {

	static final String NEC = NoteListenerTest.NEC_POWER;

	AvDevice device;

	@Before
	public void setUp() throws Exception {
		device = Host.prepare();
		String[] gateway = MyAV.productsPICKED[5];
		gateway[3] = AvDevice.HOST;
		gateway[23] = "563412cf23ac";
		gateway[31] = "AC:CF:23:12:34:56";
	}

	List<String> udp(int port, int count) throws InterruptedException {
		Host.await(() -> device.received("UDP :" + port + " ").size() >= count, 5000);
		return device.received("UDP :" + port + " ");
	}

	@Test
	public void kitKatSendsTheDurationsThroughTheEmitterScaledForIrProducts() {
		Robolectric.buildActivity(MyAV.class).create();
		ConsumerIrEmitter.transmitted.clear();
		new KitKatSend().kitkatsender(RuntimeEnvironment.getApplication(), 1, 0, NEC, 999);
		MyAV.productsPICKED[6][3] = "IR";
		MyAV.productsPICKED[6][38] = "0.5";
		new KitKatSend().kitkatsender(RuntimeEnvironment.getApplication(), 1, 0, NEC, 6);
		assertTrue(ConsumerIrEmitter.transmitted.get(0).startsWith("38028 Hz: [8866, 4420, 546, 546, 546, 546, 546, 1664,"));
		assertTrue(ConsumerIrEmitter.transmitted.get(1).startsWith("38028 Hz: [4433, 2210, 273, 273,"));
	}

	@Test
	public void prontoBecomesTheCarrierAndDurations() {
		int[] nums = KitKatSend.KKprontohex2dec("0000 006D 0002 0000 0155 00AA 0015 0E47");
		assertArrayEquals(new int[] { 0, 38028, 2, 0, 341, 170, 21, 3655 }, nums);
		assertEquals("38028,341,170,21,3655", MyAV.prontohex2dec("0000 006D 0002 0000 0155 00AA 0015 0E47"));
	}

	@Test
	public void kiraSendsItsTextAndNothingForAMalformedCodeOrAFailedSend() throws Exception {
		new KiraSend().kirasender(1, 0, "00zz 006D", 5);
		MyAV.productsPICKED[5][3] = "255.255.255.255";
		new KiraSend().kirasender(1, 0, NEC, 5);
		Thread.sleep(300);
		MyAV.productsPICKED[5][3] = AvDevice.HOST;
		new KiraSend().kirasender(1, 0, NEC, 5);
		String kira = udp(65432, 1).get(0);
		assertTrue(kira.startsWith("UDP :65432 K 2622 22A2 1144 0222 0222 0222 0222 0222 0680 "));
		assertTrue(kira.endsWith(" 0680 0222 2000"));
		assertEquals(3 + 1 + 34 * 2, kira.split(" ").length);
		Thread.sleep(100);
		assertEquals(1, device.received("UDP :65432 ").size());
	}

	@Test
	public void geekLinkFramesTheCodeWithItsChecksum() throws Exception {
		try (DatagramSocket taken = new DatagramSocket(9100)) {
			new GeeSend().geeksender(1, 0, NEC, 5);
			Thread.sleep(300);
		}
		new GeeSend().geeksender(2, 50, NEC, 5);
		assertEquals(2, udp(9001, 2).size());
		String frame = udp(9001, 1).get(0).replace("UDP :9001 hex ", "");
		assertTrue(frame.startsWith("ffeed1710000000000ffff20202020206420"));
		assertTrue(frame.endsWith("effe"));
		assertEquals(2 + 7 + 72 + 3, frame.length() / 2);
		int sum = 0;
		for (int i = 4; i < frame.length() - 6; i += 2)
			sum += Integer.parseInt(frame.substring(i, i + 2), 16);
		assertEquals(sum & 0xFF, Integer.parseInt(frame.substring(frame.length() - 6, frame.length() - 4), 16));
	}

	@Test
	public void orviboSubscribesThenSendsEachRepeatWithLittleEndianLengthsAndNextIds() throws Exception {
		OrvSend.orvMsgId1 = 253;
		OrvSend.orvMsgId2 = 254;
		new OrvSend().orvsender(1, 0, "0000 006D 0001 0000 00zz 0015", 5, 999);
		Thread.sleep(300);
		new OrvSend().orvsender(2, 50, NEC, 5, 999);
		List<String> packets = udp(10000, 3);
		assertEquals("UDP :10000 hex 6864001e636caccf23123456202020202020563412cf23ac202020202020", packets.get(0));
		String head = "UDP :10000 hex 686400bc6963accf23123456202020202020a2abec0b";
		String lengths = "a20000000000a2000000000000000000" + "9200" + "0821";
		assertTrue(packets.get(1).startsWith(head + "fe02" + lengths));
		assertTrue(packets.get(2).startsWith(head + "0103" + lengths));
		assertTrue(packets.get(2).endsWith("0000"));
		assertEquals(188 * 2, packets.get(1).length() - "UDP :10000 hex ".length());
	}
}
