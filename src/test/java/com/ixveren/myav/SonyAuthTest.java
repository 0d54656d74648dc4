/*
 * Tests SonyAuth registering the phone with a TV on port 8080 of the AvDevice, for product 0.
 * setUp supplies the MAC and name that the client ids are built from. It also leaves "old" in
 * cookie slot 38, so each test can tell whether a new cookie was stored. When the TV wants a PIN,
 * SonyAuth raises showPinInput and waits. register runs it on another thread and answers as the
 * dialog would.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AvDevice;

@RunWith(RobolectricTestRunner.class)
public class SonyAuthTest {

	AvDevice device;

	@Before
	public void setUp() throws Exception {
		device = Host.prepare();
		device.pin = "1234";
		MyAV.devicemac = "aa:bb:cc:dd:ee:ff";
		MyAV.devicename = "Pixel";
		MyAV.showPinInput = 0;
		MyAV.pinCode = null;
		StringsAndThings.startui = 0;
		MyAV.productsPICKED[0][3] = AvDevice.HOST + ":8080";
		MyAV.productsPICKED[0][7] = "2014";
		MyAV.productsPICKED[0][38] = "old";
	}

	/** Registers on another thread, as the app does, giving pin when the TV asks for it. */
	void register(String pin) throws Exception {
		// The constructor blocks while it waits for a PIN, so it must run off the test thread.
		// auth.get() waits for it to finish and rethrows anything it threw.
		CompletableFuture<Void> auth = CompletableFuture.runAsync(() -> new SonyAuth(RuntimeEnvironment.getApplication(), 0));
		assertTrue(Host.await(() -> MyAV.showPinInput == 1, 5000));
		MyAV.pinCode = pin;
		MyAV.showPinInput = 0;
		auth.get();
	}

	@Test
	public void thePinShownOnTheTvGetsItsCookie() throws Exception {
		device.sonyAsksPin = true;
		register("1234");
		assertEquals(device.sonyCookie, MyAV.productsPICKED[0][38]);
		// The client id is MyAV: followed by the MAC.
		assertTrue(device.received("HTTP POST :8080/sony/accessControl").get(0).contains("\"clientid\":\"MyAV:aa:bb:cc:dd:ee:ff\""));
	}

	@Test
	public void aWrongPinLeavesTheOldCookie() throws Exception {
		device.sonyAsksPin = true;
		register("9999");
		assertEquals("old", MyAV.productsPICKED[0][38]);
		// Two accessControl posts are made, the first without the PIN and the second with it. The
		// rejected second one stores no cookie.
		assertEquals(2, device.received("HTTP POST :8080/sony/accessControl").size());
	}

	@Test
	public void aTvThatAcceptsAtOnceGivesItsCookieAndOldModelsRegisterToo() throws Exception {
		device.sonyAsksPin = false;
		MyAV.productsPICKED[0][7] = "2012";
		// With no PIN to wait for, the constructor can run on the test thread.
		new SonyAuth(RuntimeEnvironment.getApplication(), 0);
		assertEquals(0, MyAV.showPinInput);
		assertEquals(device.sonyCookie, MyAV.productsPICKED[0][38]);
		assertTrue(Host.await(() -> !device.received("HTTP GET :8080/cers/api/register").isEmpty(), 5000));
		// For the cers registration the MAC's colons become dashes and the colon after MyAV is
		// URL-encoded as %3A.
		assertTrue(device.received("HTTP GET :8080/cers/api/register").get(0).endsWith("deviceId=MyAV%3Aaa-bb-cc-dd-ee-ff"));
	}
}
