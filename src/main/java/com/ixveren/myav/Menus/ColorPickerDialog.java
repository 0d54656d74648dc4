/*
 * Draws a width×height field of colours in which x picks the hue and y runs from white at the top,
 * through the full hue, to black at the bottom. A touch is clamped into the field, and colourAt
 * works out the colour at that point. The colour is stored as "#RRGGBB" in
 * StringsAndThings.currentPickerColour and shown on the indicator view that the given activity
 * finds by id. The constructor first sets currentPickerColour from finalColour, so that value
 * stands until the first touch.
 */
package com.ixveren.myav.Menus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.ixveren.myav.StringsAndThings;

import java.util.Locale;

public class ColorPickerDialog {

	/**
	 * A field of colours: hue runs across, and each column runs from white through the full hue to
	 * black. A touch picks the colour under it, keeps it in StringsAndThings.currentPickerColour
	 * as "#RRGGBB" and shows it on the indicator view.
	 */
	public static class ColorPickerView extends View {

		private final Activity activity;
		private final int width;
		private final int height;
		private final int indicatorId;
		private final Paint paint = new Paint();

		public ColorPickerView(Activity activity, Context context, int initialColour, int finalColour, int width, int height, int indicatorId) {
			super(context);
			this.activity = activity;
			this.width = width;
			this.height = height;
			this.indicatorId = indicatorId;
			StringsAndThings.currentPickerColour = toHex(finalColour);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The size is always the width and height given to the constructor, whatever the
			// parent offers.
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (int x = 0; x < width; x++) {
				// A null positions array spreads the three colours evenly, so the pure hue sits at
				// height/2; this matches the two halves that colourAt blends.
				paint.setShader(new LinearGradient(0, 0, 0, height, new int[] { Color.WHITE, hue(x), Color.BLACK }, null, Shader.TileMode.CLAMP));
				canvas.drawLine(x, 0, x, height, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Clamping keeps points outside the view inside the field: x = -5 gives 0 and x =
			// width + 3 gives width - 1, so the hue stays below 360.
			int x = Math.max(0, Math.min(width - 1, (int) event.getX()));
			int y = Math.max(0, Math.min(height - 1, (int) event.getY()));
			int colour = colourAt(x, y);
			StringsAndThings.currentPickerColour = toHex(colour);
			View indicator = activity.findViewById(indicatorId);
			if (indicator != null) {
				Drawable background = indicator.getBackground();
				// A bitmap background keeps its image and is tinted by multiplying it with the
				// colour; any other background is replaced by the flat colour.
				if (background instanceof BitmapDrawable) {
					background.setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
					indicator.invalidate();
				} else {
					indicator.setBackgroundColor(colour);
				}
			}
			// Returning true consumes the gesture, so moves after the down also reach here, and
			// each one picks again.
			return true;
		}

		private int hue(int x) {
			// With full saturation and value, x = 0 gives red (0°) and x = width/2 gives 180°,
			// cyan.
			return Color.HSVToColor(new float[] { 360f * x / width, 1f, 1f });
		}

		/**
		 * The top half blends white into the hue, the bottom half the hue into black.
		 */
		int colourAt(int x, int y) {
			int hue = hue(x);
			// t runs from 0 on the top row to 2 on the bottom row; with height 101, y = 50 gives t
			// = 1, the pure hue, and y = 75 gives t = 1.5, halfway from the hue to black.
			float t = 2f * y / (height - 1);
			int from = t <= 1 ? Color.WHITE : hue;
			int to = t <= 1 ? hue : Color.BLACK;
			float f = t <= 1 ? t : t - 1;
			return Color.rgb(blend(Color.red(from), Color.red(to), f), blend(Color.green(from), Color.green(to), f), blend(Color.blue(from), Color.blue(to), f));
		}

		private static int blend(int from, int to, float f) {
			// This is linear interpolation rounded to the nearest value: from 255 to 0 at f = 0.5
			// gives 127.5, which rounds to 128.
			return Math.round(from + (to - from) * f);
		}

		private static String toHex(int colour) {
			// Masking drops alpha, so the result is always six hex digits: 0xFFFF8000 gives
			// "#FF8000".
			return String.format(Locale.US, "#%06X", colour & 0xFFFFFF);
		}
	}
}
