/*
 * Tests TransInfo, which polls a DLNA renderer and moves its playlist on to the next audio item.
 * row builds a playlist entry with the id at 0, a title at 3 that contains & and <, the UPnP class
 * at 4, a protocolInfo fragment at 12 and the media URI at 13. start wraps an audio, video, audio
 * list at index 0 with the renderer URL and PLAYING as the expected state. The tests check that a
 * stopped renderer gets the next audio row loaded and played. They also check that repeated starts
 * leave one polling loop, which ends with the service and releases its wake lock, and how
 * findnexttrack chooses an index.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import standin.AvDevice;

@RunWith(RobolectricTestRunner.class)
public class TransInfoTest {

	static final String RENDERER = "http://" + AvDevice.HOST + ":8080/renderer/control";

	static List<String> row(int n, String type) {
		String uri = "http://" + AvDevice.HOST + ":8080/media/" + n;
		// The & and < in the title and the &f= in the URI check escaping, because both must come
		// back as plain text after the envelope is parsed.
		return Arrays.asList("id" + n, "0", null, "Track & <" + n, type, null, null, null, null, null, null, null,
				" protocolInfo=&quot;http-get:*:audio/mpeg:*&quot;&gt;" + uri + "&lt;", uri + "?n=" + n + "&f=mp3", null);
	}

	static ArrayList<List<String>> playlist(String... types) {
		ArrayList<List<String>> rows = new ArrayList<List<String>>();
		for (String type : types)
			rows.add(row(rows.size(), type));
		return rows;
	}

	static Intent start() {
		return new Intent(RuntimeEnvironment.getApplication(), TransInfo.class)
				.putExtra("nowplaying", playlist("object.item.audioItem.musicTrack", "object.item.videoItem", "object.item.audioItem.musicTrack"))
				.putExtra("nowplayingint", 0).putExtra("mediaRendererIP", RENDERER).putExtra("expectedtransportstate", "PLAYING");
	}

	static Element parse(String xml, String tag) throws Exception {
		return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getElementsByTagName(tag).item(0);
	}

	@Test
	public void aStoppedRendererGetsTheNextAudioRowAndPlay() throws Exception {
		AvDevice device = Host.prepare();
		device.rendererState = "STOPPED";
		TransInfo.dlnastopgettinginfo = false;
		TransInfo.lastplaytime = new Date().getTime() - 7000;
		Robolectric.buildService(TransInfo.class, start()).create().startCommand(0, 1);

		assertTrue(Host.await(() -> "PLAYING".equals(device.rendererState), 10000));
		List<String> actions = device.received("HTTP POST :8080/renderer/control");
		String load = actions.stream().filter(a -> a.contains("#SetAVTransportURI")).findFirst().get();
		String envelope = load.substring(load.indexOf("<?xml"));
		// From index 0, row 1 is video, so the next audio row is 2. Its URI arrives intact, &
		// included.
		assertEquals("http://127.0.0.1:8080/media/2?n=2&f=mp3", parse(envelope, "CurrentURI").getTextContent());
		// The metadata is an XML document carried as text inside CurrentURIMetaData, so it is
		// parsed a second time to reach dc:title.
		assertEquals("Track & <2", parse(parse(envelope, "CurrentURIMetaData").getTextContent(), "dc:title").getTextContent());
		// At least one more control action must follow the load, so loading alone is not enough to
		// reach PLAYING.
		assertTrue(actions.indexOf(load) < actions.size() - 1);
		assertEquals(2, TransInfo.nowplayingint);

		// Raising the stop flag and waiting for dlnagettinginfo to clear keeps this loop from
		// running into the next test.
		TransInfo.dlnastopgettinginfo = true;
		assertTrue(Host.await(() -> !TransInfo.dlnagettinginfo, 5000));
	}

	@Test
	public void restartsKeepOneLoopThatEndsAndLetsGoWithTheService() throws Exception {
		AvDevice device = Host.prepare();
		device.rendererState = "PLAYING";
		ServiceController<TransInfo> service = Robolectric.buildService(TransInfo.class, start()).create();
		service.startCommand(0, 1);
		// A direct call with a null intent sits between two normal starts, so a restart without
		// extras is covered too.
		service.get().onStartCommand(null, 0, 2);
		service.startCommand(0, 3);
		device.received.clear();
		Thread.sleep(2000);
		// The cap on control posts over two seconds is there so that extra loops started by the
		// restarts would show up as surplus polls.
		assertTrue(device.received("HTTP POST :8080/renderer/control").size() <= 6);

		service.destroy();
		assertTrue(Host.await(() -> !TransInfo.dlnagettinginfo, 5000));
		// Destroying the service must end the loop and release the wake lock it held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void findNextTrackTakesTheNextAudioRowWrapsAndFallsBackToTheFirst() {
		TransInfo player = new TransInfo();
		TransInfo.dlnaNowplaying = playlist("object.item.videoItem", "object.item.audioItem", "object.item.videoItem", "object.item.audioItem");
		// In the list video, audio, video, audio, from 2 the next audio is 3, and from 4 (past the
		// end) it wraps to 1. In audio, video, video, from 1 there is no later audio, so both
		// calls fall back to 0.
		assertEquals(3, player.findnexttrack("audio", true, 2));
		assertEquals(1, player.findnexttrack("audio", true, 4));
		TransInfo.dlnaNowplaying = playlist("object.item.audioItem", "object.item.videoItem", "object.item.videoItem");
		assertEquals(0, player.findnexttrack("audio", true, 1));
		assertEquals(0, player.findnexttrack("audio", false, 1));
	}
}
