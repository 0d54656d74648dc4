/*
 * Tests the Samsung pairing flow, its encryption helper and how pairing results are saved. setUp
 * clears UserInfo and the statics that the flow reads and writes. The flow asks for a PIN by
 * setting MyAV.showPinInput to 1 and then polls. givePin answers the way the PIN dialog would, by
 * storing pinCode and lowering the flag. The full test drives ConnectWebSocket through a wrong
 * PIN, a restarted check and the right PIN, up to replies on the encrypted websocket. The other
 * tests cover a timeout at step one, the round trip through PairingSecureContext, and how
 * upsettings keeps one entry per model.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.samsung.smartview.service.PairingSecureContext;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AvDevice;

@RunWith(RobolectricTestRunner.class)
public class SamsungPairingTest {

	AvDevice device;
	Application app;

	@Before
	public void setUp() throws Exception {
		device = Host.prepare();
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("UserInfo", 0).edit().clear().commit();
		StringsAndThings.startui = 0;
		StringsAndThings.samsungSocketUrl = null;
		MyAV.showPinInput = 0;
		MyAV.pinCode = null;
	}

	void givePin(String pin) {
		MyAV.pinCode = pin;
		MyAV.showPinInput = 0;
	}

	@Test
	public void pairingWithThePinOpensTheEncryptedWebsocket() throws Exception {
		// The device accepts only 1234, so the 9999 given first must fail and make the check start
		// over.
		device.pin = "1234";
		String[] tv = MyAV.productsPICKED[2];
		tv[0] = "SAMSUNG";
		tv[3] = AvDevice.HOST;
		tv[7] = "2015";
		tv[15] = "4000";
		// The MAC in slot 31 is the key that the accepted PIN is saved under in AUTHCOOKIE, as the
		// last assertion shows.
		tv[31] = "aa:bb:cc:dd:ee:ff";
		// The <samsungsocketurl> placeholder must be replaced with the session the TV hands out,
		// standinsession, before the socket opens. The last argument holds two messages joined by
		// ----, and both are expected back as "TV got" lines for product 2.
		new ConnectWebSocket(app, "ws://" + AvDevice.HOST + ":" + AvDevice.WEBSOCKET_PORT + "/socket.io/1/websocket/<samsungsocketurl>", 2, "100----5::/com.samsung.companion:hello----100----5::/com.samsung.companion:again");

		assertTrue(Host.await(() -> MyAV.showPinInput == 1, 10000));
		givePin("9999");
		assertTrue(Host.await(this::askedAgain, 10000));
		givePin("1234");

		// Each reply is decrypted on a thread of its own, so the two may be appended in either order.
		assertTrue(Host.await(() -> StringsAndThings.lines[2] != null && StringsAndThings.lines[2].toString().contains("TV got 5::/com.samsung.companion:hello")
				&& StringsAndThings.lines[2].toString().contains("TV got 5::/com.samsung.companion:again"), 15000));
		assertEquals("standinsession", StringsAndThings.samsungSocketUrl);
		assertEquals("uuid:0a1b2c3d-stand-in-tv", StringsAndThings.samsungDuid);
		assertTrue(device.received.contains("WS open /socket.io/1/websocket/standinsession"));
		// Slot 38 of the product keeps the PIN that finally paired.
		assertEquals("1234", tv[38]);
		assertEquals("1234%@aa:bb:cc:dd:ee:ff", app.getSharedPreferences("UserInfo", 0).getString("AUTHCOOKIE", null));
	}

	@Test
	public void aTvTooSlowAtStepOneDropsTheOldSocketAndAsksForThePinAgain() {
		// The 5000 ms delay makes step one too slow for the check. The finally block restores 0 so
		// the delay does not outlast this call, even if the constructor throws.
		device.pairingStep1Delay = 5000;
		StringsAndThings.samsungSocketUrl = "earlier";
		try {
			// The constructor runs the check on this thread, so its results can be asserted right
			// after it returns.
			new PairingCheck(app, AvDevice.HOST, 2, "1234", null);
		} finally {
			device.pairingStep1Delay = 0;
		}
		assertEquals(null, StringsAndThings.samsungSocketUrl);
		assertEquals(1, MyAV.showPinInput);
	}

	/** The check started again: the PIN page opened a second time and is being polled. */
	boolean askedAgain() {
		// Passes only once the PIN page has been posted four times and the newest request is the
		// GET that polls it, which shows that the restarted check is waiting for a PIN again.
		java.util.List<String> http = device.received("HTTP");
		return device.received("HTTP POST :8080/ws/apps/CloudPINPage").size() == 4 && http.get(http.size() - 1).equals("HTTP GET :8080/ws/apps/CloudPINPage");
	}

	@Test
	public void secureContextSendsUnsignedBytesAndReadsThemBack() {
		StringsAndThings.samsungPairingKey = "k3y";
		PairingSecureContext context = new PairingSecureContext(new SecurePairingApi());
		String sealed = context.encrypt("\u00ff volume");
		assertTrue(sealed.matches("\\[\\d+(,\\d+)*\\]"));
		assertEquals("\u00ff volume", context.decrypt(sealed));
		// A null plaintext gives null, not an empty list.
		assertEquals(null, context.encrypt(null));
	}

	@Test
	public void savedSettingsAddAModelThenReplaceItsEntry() {
		PairingCheck check = new PairingCheck(app, AvDevice.HOST, 0, "1", null);
		SharedPreferences settings = app.getSharedPreferences("UserInfo", 0);
		// Entries are stored as value%@model and joined by ----. A new model is appended, and a
		// known model is replaced in place, so tvA stays first. A null model leaves the setting
		// untouched.
		check.upsettings(app, "AUTHCOOKIE", "tvA", "1111");
		assertEquals("1111%@tvA", settings.getString("AUTHCOOKIE", null));
		check.upsettings(app, "AUTHCOOKIE", "tvB", "2222");
		check.upsettings(app, "AUTHCOOKIE", "tvA", "3333");
		check.upsettings(app, "AUTHCOOKIE", "tvB", "4444");
		assertEquals("3333%@tvA----4444%@tvB", settings.getString("AUTHCOOKIE", null));
		check.upsettings(app, "AUTHCOOKIE", null, "5555");
		assertEquals("3333%@tvA----4444%@tvB", settings.getString("AUTHCOOKIE", null));
	}
}
