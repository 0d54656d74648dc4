/*
 * Tests ResizeChanService, which fetches channel logos, fits them to one box size and marks each
 * row it finishes. setUp fixes the screen, country, Android version and files path, and points
 * product 4's address at the AvDevice's HTTP port. It also opens the user_channels database and
 * clears the UserInfo preferences. channel inserts an unscaled row, resize starts the service for
 * product 4 and waits for it to report, and scaled reads a row's flag back. The tests expect files
 * to be named from the channel name lowercased with spaces and symbols dropped ("Tall Two+"
 * becomes talltwo.png), and they expect the finished markers only when every row succeeds.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AvDevice;

@RunWith(RobolectricTestRunner.class)
public class ResizeChanServiceTest {

	Application app;
	DatabaseOpenHelper channels;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		MyAV.screenwidth = 1920;
		MyAV.screenheight = 1080;
		MyAV.countrycode = "GB";
		MyAV.androidversion = 35;
		MyAV.filespath = app.getFilesDir() + "/";
		new File(MyAV.filespath + "channellogos/").mkdirs();
		// Logo URLs carry <controlip>, which is expected to come from the address of the product
		// passed as prodnum (4 in resize), so every fetch goes to port 8080 of the AvDevice.
		MyAV.productsPICKED[4][3] = AvDevice.HOST + ":8080";
		MyAV.loadchans = 0;
		channels = new DatabaseOpenHelper(app, "user_channels", null, 1);
		// Clearing UserInfo keeps a RESIZECHANLOGOS key left by an earlier test from satisfying
		// the contains and assertFalse checks.
		app.getSharedPreferences("UserInfo", 0).edit().clear().commit();
	}

	void channel(String name, String logo) {
		ContentValues row = new ContentValues();
		row.put("name", name);
		row.put("logo", logo);
		row.put("type", "tv");
		// Each row starts at "0" so the tests can tell which rows the service marked as done.
		row.put("scaled", "0");
		channels.getWritableDatabase().insert("channels", null, row);
	}

	void resize() throws Exception {
		// chanloaded is set to -1 first so the await passes only once this run stores 4. The 15 s
		// limit covers fetching and scaling every row.
		MyAV.chanloaded = -1;
		Robolectric.buildService(ResizeChanService.class, new Intent(app, ResizeChanService.class).putExtra("prodnum", "4")).create().startCommand(0, 1);
		assertTrue(Host.await(() -> MyAV.chanloaded == 4, 15000));
	}

	String scaled(String name) {
		try (Cursor row = channels.getReadableDatabase().rawQuery("SELECT scaled FROM channels WHERE name=?", new String[] { name })) {
			row.moveToFirst();
			return row.getString(0);
		}
	}

	@Test
	public void wideAndNarrowLogosAreFittedToTheBoxAndMarked() throws Exception {
		channel("Wide One", "http://<controlip>/logo/400x100.png");
		channel("Tall Two+", "http://<controlip>/logo/50x100.png");
		resize();
		// Both logos end up in the same 258 by 194 box although one is 4:1 (400x100) and the other
		// 1:2 (50x100).
		for (String name : new String[] { "wideone", "talltwo" }) {
			Bitmap logo = BitmapFactory.decodeFile(MyAV.filespath + "channellogos/" + name + ".png");
			assertEquals(258, logo.getWidth());
			assertEquals(194, logo.getHeight());
		}
		Bitmap wide = BitmapFactory.decodeFile(MyAV.filespath + "channellogos/wideone.png");
		// kept at its ratio, centred, and padded with its own colour: the bar stays thin
		assertEquals(0xFF1E5AC8, wide.getPixel(129, 5));
		assertEquals(0xFF1E5AC8, wide.getPixel(129, 80));
		assertEquals(0xFFFFFFFF, wide.getPixel(129, 97));
		assertEquals("1", scaled("Wide One"));
		assertEquals("1", scaled("Tall Two+"));
		assertTrue(app.getSharedPreferences("UserInfo", 0).contains("RESIZECHANLOGOS"));
		// loadchans goes from the 0 set in setUp to 1 only when the whole run completed.
		assertEquals(1, MyAV.loadchans);
	}

	@Test
	public void aLogoThatCantBeFetchedLeavesItsRowAndSavesNothing() throws Exception {
		// Missing comes before Next, so this also checks that a failed fetch does not stop the
		// rows after it.
		channel("Missing", "http://<controlip>/logo/none.png");
		channel("Next", "http://<controlip>/logo/400x100.png");
		resize();
		assertEquals("0", scaled("Missing"));
		assertEquals("1", scaled("Next"));
		assertFalse(app.getSharedPreferences("UserInfo", 0).contains("RESIZECHANLOGOS"));
		assertEquals(0, MyAV.loadchans);
	}

	@Test
	public void aLogoTooThinToPadEndsTheRunUnfinished() throws Exception {
		// At 10x400 the logo is 1:40, narrower than the service will pad. The run stops with the
		// row still "0" and no finished marker.
		channel("Thin", "http://<controlip>/logo/10x400.png");
		resize();
		assertEquals("0", scaled("Thin"));
		assertFalse(app.getSharedPreferences("UserInfo", 0).contains("RESIZECHANLOGOS"));
	}
}
