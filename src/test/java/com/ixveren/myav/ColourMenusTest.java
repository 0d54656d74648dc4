/*
 * Tests, under Robolectric, the button and background colour menus, where a rounded button draws
 * its label, and the menus' back and home controls. setUp resets the app through Host.prepare,
 * starts MyAV, clears the "UserInfo" preferences, and names products 0 and 1 "TV-1" and "TV-12"
 * with a grey button colour. pick finds the ColorPickerView in MyAV.main, touches it at a fraction
 * of its size, presses the menu's Update tag and returns the colour the picker stored. The saved
 * preferences are checked as "colour%@model" entries joined by "----".
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixveren.myav.Menus.BackgroundColourMenu;
import com.ixveren.myav.Menus.ColorPickerDialog;
import com.ixveren.myav.Menus.ColourButtonMenu;
import com.ixveren.myav.canvaselements.DrawRoundedButton;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColourMenusTest {

	ActivityController<MyAV> controller;
	MyAV myav;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// currentlayer is static and outlives each test's activity, so it is reset before MyAV
		// starts; the menus are expected to raise it to 1.
		MyAV.currentlayer = 0;
		controller = Robolectric.buildActivity(MyAV.class).setup();
		myav = controller.get();
		// After this the BUTCOL and BACKCOL strings start empty, unless a test seeds them itself.
		myav.getSharedPreferences("UserInfo", 0).edit().clear().commit();
		// "TV-1" is a prefix of "TV-12", so the saved strings must keep one entry for each model.
		MyAV.productsPICKED[0][1] = "TV-1";
		MyAV.productsPICKED[0][48] = "#808080";
		MyAV.productsPICKED[1][1] = "TV-12";
		MyAV.productsPICKED[1][48] = "#808080";
	}

	/**
	 * Searches the view tree depth first and returns the first picker found, or null.
	 */
	static ColorPickerDialog.ColorPickerView picker(View view) {
		if (view instanceof ColorPickerDialog.ColorPickerView)
			return (ColorPickerDialog.ColorPickerView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ColorPickerDialog.ColorPickerView found = picker(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Touches the picker at (x, y) of its size, then presses Update. */
	String pick(float x, float y, String updateTag) {
		// Runs pending main-looper work first, so the menu is laid out and the picker reports its
		// real size.
		shadowOf(Looper.getMainLooper()).idle();
		ColorPickerDialog.ColorPickerView picker = picker(myav.main);
		long now = SystemClock.uptimeMillis();
		// One down event is enough, since the picker picks on any touch; (0.5, 0.25) lands on the
		// middle hue, a quarter of the way down, between white and that hue.
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() * x, picker.getHeight() * y, 0));
		myav.main.findViewWithTag(updateTag).performClick();
		return StringsAndThings.currentPickerColour;
	}

	static int centre(View view) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// Drops alpha so the pixel can be compared with the RGB of a parsed "#RRGGBB".
		return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xFFFFFF;
	}

	@Test
	public void buttonColourIsPickedShownAndSavedPerModel() throws Exception {
		// Seeds a TV-12 entry; by the end, both it and the TV-1 entry must hold the latest pick,
		// with TV-12 still first.
		myav.getSharedPreferences("UserInfo", 0).edit().putString("BUTCOL", "#123456%@TV-12").commit();
		new ColourButtonMenu().ColourButton(myav, 0, myav, myav.main, 0);
		assertEquals(1, MyAV.currentlayer);
		String first = pick(0.1f, 0.5f, "CBUTTONCOLOURHANGE");
		assertEquals(Color.parseColor(first) & 0xFFFFFF, centre(myav.findViewById(50202)));
		// The button colour is kept in slot 48 of the product being edited.
		assertEquals(first, MyAV.productsPICKED[0][48]);
		new ColourButtonMenu().ColourButton(myav, 0, myav, myav.main, 1);
		String second = pick(0.5f, 0.25f, "CBUTTONCOLOURHANGE");
		new ColourButtonMenu().ColourButton(myav, 0, myav, myav.main, 0);
		String third = pick(0.7f, 0.75f, "CBUTTONCOLOURHANGE");
		// The two points give different colours, so the final string shows that TV-1's entry was
		// replaced, not kept.
		assertNotEquals(first, third);
		assertEquals(second + "%@TV-12----" + third + "%@TV-1", myav.getSharedPreferences("UserInfo", 0).getString("BUTCOL", null));
	}

	@Test
	public void backgroundColourIsPickedShownAndSavedPerModel() {
		new BackgroundColourMenu().ColourBack(myav, 0, myav, myav.main, 1);
		String first = pick(0.3f, 0.5f, "CHANGEBACKGROUNDCOLOUR");
		// Here the picked colour is set as a flat ColorDrawable, so its exact colour is compared,
		// not a rendered pixel.
		assertEquals(Color.parseColor(first), ((ColorDrawable) myav.findViewById(50202).getBackground()).getColor());
		// The background colour goes to slot 49, beside the button colour in slot 48.
		assertEquals(first, MyAV.productsPICKED[1][49]);
		new BackgroundColourMenu().ColourBack(myav, 0, myav, myav.main, 0);
		String second = pick(0.9f, 0.1f, "CHANGEBACKGROUNDCOLOUR");
		assertEquals(first + "%@TV-12----" + second + "%@TV-1", myav.getSharedPreferences("UserInfo", 0).getString("BACKCOL", null));
	}

	@Test
	public void aLabelThatFitsIsDrawnInTheMiddle() {
		View button = new DrawRoundedButton(myav, 0, 255, Color.WHITE, Color.WHITE, 0, 100, 300, 0, "I", Color.BLACK, Typeface.DEFAULT);
		button.layout(0, 0, 100, 300);
		Bitmap shot = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(shot));
		int inked = 0, x = 0, y = 0;
		// Sums the positions of all non-white pixels to find the centre of the drawn label.
		for (int i = 0; i < 100; i++)
			for (int j = 0; j < 300; j++)
				if ((shot.getPixel(i, j) & 0xFFFFFF) != 0xFFFFFF) {
					inked++;
					x += i;
					y += j;
				}
		assertTrue(inked > 0);
		// The label's centre must lie within 10 px of the middle across and within 40 px of the
		// middle down.
		assertEquals(50, x / inked, 10);
		assertEquals(150, y / inked, 40);
	}

	@Test
	public void backAndCloseReturnToTheTopLayer() {
		new ColourButtonMenu().ColourButton(myav, 0, myav, myav.main, 0);
		// Back must return to layer 0 and leave main empty.
		myav.main.findViewWithTag("MENUBACK").performClick();
		assertEquals(0, MyAV.currentlayer);
		assertEquals(0, myav.main.getChildCount());
		new BackgroundColourMenu().ColourBack(myav, 0, myav, myav.main, 0);
		// Home is checked after the looper runs: the controller must then hold a different MyAV
		// instance than the one it started with.
		myav.main.findViewWithTag("AVHOME").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, MyAV.currentlayer);
		assertNotSame(myav, controller.get());
	}
}
