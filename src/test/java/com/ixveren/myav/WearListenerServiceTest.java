/*
 * Tests WearListenerService, which takes a watch message whose path is a button action and passes
 * it on to the devices. If MyAV is not showing, the service starts it. Replies to the watch are
 * recorded in Wearable.MessageClient.sent as "node: text". setUp clears that list and creates the
 * service once for each test.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AvDevice;
import standin.ConsumerIrEmitter;

@RunWith(RobolectricTestRunner.class)
public class WearListenerServiceTest {

	AvDevice device;
	Application app;
	WearListenerService service;

	@Before
	public void setUp() throws Exception {
		device = Host.prepare();
		MyAV.trialversion = 0;
		Wearable.MessageClient.sent.clear();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(WearListenerService.class);
	}

	/**
	 * Only the path and the sender are given. The node id watch-1 is expected to become
	 * MyAV.wearNodeId and to address the reply.
	 */
	static MessageEvent message(final String path) {
		return new MessageEvent() {
			public String getPath() {
				return path;
			}

			public String getSourceNodeId() {
				return "watch-1";
			}
		};
	}

	@Test
	public void watchMessagesReachTheDevicesAndTheWatchHearsTheNewInput() throws Exception {
		NoteListenerTest.pickReceiver(0);
		// With avrprod out of range no receiver is picked, so VOLUP goes to product 0 as the TV.
		MyAV.avrprod = 999;
		MyAV.tvprod = 0;
		new NoteListener().connectsocket(0);
		NoteListenerTest.connected(0);
		// Marking MyAV paused makes the message start the activity, which the next assertion
		// checks.
		MyAVrunninglistener.activityPaused();

		service.onMessageReceived(message("VOLUP"));
		assertEquals(MyAV.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Idling the main looper runs the work that the message queued there before the TCP line
		// is awaited.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.await(() -> device.received.contains("TCP MVUP"), 5000));

		String[] irReceiver = MyAV.productsPICKED[1];
		irReceiver[2] = "AVR";
		irReceiver[3] = "IR";
		irReceiver[5] = "";
		irReceiver[6] = "";
		MyAV.avrbuttons[1][0][0] = "IR--1--0--" + NoteListenerTest.NEC_POWER;
		MyAV.avrbuttons[1][2][0] = "SIDVD";
		MyAV.avrbuttons[1][5][0] = "1";
		MyAV.avrprod = 1;
		MyAV.irfound = 2;
		MyAV.kitkatIR = true;
		ConsumerIrEmitter.transmitted.clear();
		// With the IR product as receiver, INPUTTOGGLE sends its one IR code and then tells the
		// watch the new input, DVD.
		service.onMessageReceived(message("INPUTTOGGLE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ConsumerIrEmitter.transmitted.size());
		assertTrue(Host.await(() -> {
			try {
				// Services started while waiting are run on each poll. The checked
				// ClassNotFoundException is wrapped because the lambda cannot throw it.
				Host.runServices();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			return !Wearable.MessageClient.sent.isEmpty();
		}, 5000));
		assertEquals("watch-1: 50028%@      DVD", Wearable.MessageClient.sent.get(0));
		assertEquals("watch-1", MyAV.wearNodeId);
	}

	@Test
	public void myAvIsStartedOnlyWhenItIsNotShowing() {
		MyAVrunninglistener.activityResumed();
		service.onMessageReceived(message("NOSUCHBUTTON"));
		// While MyAV is resumed, even an unknown action starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		// A real activity that is set up and then paused also counts as not showing.
		Robolectric.buildActivity(MyAV.class).setup().pause();
		service.onMessageReceived(message("NOSUCHBUTTON"));
		assertEquals(MyAV.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
