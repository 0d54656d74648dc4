/*
 * Builds a colour-choosing screen inside a given LinearLayout for one row of MyAV.productsPICKED
 * and saves the colour the user picks. ColourButton clears the target layout and raises
 * MyAV.currentlayer. It then stacks a header (back circle, title, home circle), a colour picker
 * seeded with the row's column 48 colour, and a row holding an Update button and a tinted preview.
 * Taps go to settingslistener, which acts on each view's tag; touches go to alphalistener, which
 * dims a view while pressed. ColourButton must run before any tap, because it sets tn, mContext
 * and activity, which the listeners read.
 */
package com.ixveren.myav.Menus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.StringsAndThings;
import com.ixveren.myav.canvaselements.DrawCircle;
import com.ixveren.myav.canvaselements.DrawRoundedButton;

public class ColourButtonMenu extends Activity {

	public Activity activity;
	Context mContext;
    /**
     * Row index into MyAV.productsPICKED that Update writes to; it stays 999 until ColourButton
     * copies layout into it.
     */
    int tn = 999;

	/**
	 * layout picks the productsPICKED row, and its column 48 must be a string Color.parseColor
	 * accepts, or parsing throws IllegalArgumentException before any view is built.
	 */
	public void ColourButton(Activity menuActivity, int menuType,
			Context context, LinearLayout main, int layout) {
        tn = layout;
		mContext = context;
		activity = menuActivity;
		System.out.println("color===button menu");
		int screenheight = MyAV.screenheight;
        int screenwidth = MyAV.screenwidth;
        double screenratio = MyAV.screenratio;
        // Paired with the AVHOME branch of settingslistener, which resets this counter to 0.
        MyAV.currentlayer++;

		// Clears the old children so this menu replaces whatever the layout showed.
		main.removeAllViewsInLayout();

		LinearLayout mainholder = new LinearLayout(context);
		mainholder.setOrientation(LinearLayout.VERTICAL);
		mainholder .setBackgroundColor(-2171684);
		int curCol = Color.parseColor(MyAV.productsPICKED[layout][48]);
		// The picker is a square half the screen height on each side.
		int mWidth = (int) (screenheight * 0.5);
		int mHeight = (int) (screenheight * 0.5);
		// The picker gets id 50202, the same id set on the preview view below. Keep the two
		// ids equal.
		ColorPickerDialog.ColorPickerView picker = new ColorPickerDialog.ColorPickerView(
				menuActivity, context, curCol, curCol, mWidth, mHeight,
				50202);
		mainholder.setId(50051);
		mainholder.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mainholder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		
		LinearLayout midholder = new LinearLayout(context);
		midholder.setGravity(Gravity.CENTER);
		midholder.setOrientation(LinearLayout.VERTICAL);
		mainholder.setOrientation(LinearLayout.VERTICAL);

		LinearLayout topCell = new LinearLayout(context);
		topCell.setOrientation(LinearLayout.HORIZONTAL);
		// Header height is 8% of screen height, or 6% when screenratio < 1; for a 1920 px height
		// that is 153 or 115 px.
		int layRatio = (int) (screenheight * 0.08);
		if (screenratio < 1) {
			layRatio = (int) (screenheight * 0.06);
		}
		topCell.setLayoutParams(new TableRow.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, layRatio));

		int borderSize = (int) (screenheight * 0.005);
		// Circle radius is 45% of the header height, e.g. 68 for 153; each circle cell is layRatio
		// square, so DrawCircle centres it at 76.
		int radius = (int) (layRatio * 0.45);


		LinearLayout circleCell = new LinearLayout(context);
		circleCell.setOrientation(LinearLayout.VERTICAL);
		// Back circle: draws the "back" bitmap with no text, and its MENUBACK tag triggers a back
		// key press in settingslistener.
		addCircle(settingslistener, circleCell, layRatio, "back", null,"MENUBACK", layout + "", Color.WHITE, -4936532, Color.BLACK, 255, radius, borderSize,"", 0.55);
		topCell.addView(circleCell);

		LinearLayout titleCell = new LinearLayout(context);
		// The title takes the screen width left after the two layRatio-wide circles, e.g. 1080 -
		// 2*153 = 774 px.
		titleCell.setLayoutParams(new TableRow.LayoutParams(
				((screenwidth) - (layRatio * 2)), layRatio));
		TextView titleText = new TextView(context);
		titleText.setText("Please choose a new button colour for this device");
		titleText.setTextColor(Color.BLACK);
		titleText.setTypeface(MyAV.smarttf,Typeface.NORMAL);
		titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		if (screenratio < 1) {
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenheight * 0.019));
		} else {
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenheight * 0.029));
		}
		titleCell.setGravity(Gravity.CENTER_HORIZONTAL);
		titleCell.addView(titleText);
		topCell.addView(titleCell);

		LinearLayout circleCell1 = new LinearLayout(context);
		circleCell1.setOrientation(LinearLayout.VERTICAL);
		// Home circle shows "X" instead of a bitmap; its AVHOME tag restarts the activity.
		addCircle(settingslistener, circleCell1, layRatio, null,
				"X", "AVHOME", "999", Color.WHITE, -4936532, Color.BLACK, 255, radius,
				borderSize,"", 0.55);
		circleCell1.setGravity(Gravity.RIGHT);
		topCell.addView(circleCell1);

		midholder.addView(topCell);
		midholder.addView(picker);

		// Horizontal row: update button and colour preview
		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout sqrButton = new RelativeLayout(context);
		// The Update button is 20% of screen width by 10% of screen height, and its drawing is 95%
		// of that box.
		int layWRatio = (int) (screenwidth * 0.2);
		int layHRatio = (int) (screenheight * 0.1);
		sqrButton.setLayoutParams(new TableRow.LayoutParams(layWRatio,
				layHRatio));
		sqrButton.addView(new DrawRoundedButton(context,
				(int) (layHRatio * 0.05), 255, Color.WHITE,
				Color.BLACK, 35, (int) (layWRatio * 0.95),
				(int) (layHRatio * 0.95),
				(int) (screenheight * 0.015),
				"Update", Color.WHITE, MyAV.smarttf));
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		sqrButton.setOnTouchListener(alphalistener);
		// This tag string must match the one settingslistener compares against character for
		// character.
		sqrButton.setTag("CBUTTONCOLOURHANGE");
		sqrButton.setContentDescription("0");
		sqrButton.setLayoutParams(new TableRow.LayoutParams(layWRatio,
				layHRatio));
		sqrButton.setOnClickListener(settingslistener);
		buttonRow.addView(sqrButton);

		RelativeLayout indicator = new RelativeLayout(context);
		Bitmap bitmap = MyAV.getBitmapFromMemCache("btn_rectangle0",
				MyAV.filespath + "images/btn_rectangle0.png");
		Drawable background = new BitmapDrawable(bitmap);
		// Multiplying the bitmap by the current colour tints the preview; a colour value of 0
		// leaves the bitmap untinted.
		if (curCol != 0) {
			background.setColorFilter(curCol, PorterDuff.Mode.MULTIPLY);
		}
		indicator.setId(50202);
		indicator.setBackgroundDrawable(background);

		indicator.setLayoutParams(new TableRow.LayoutParams(
				(int) (screenheight * 0.18), (int) (screenheight * 0.15)));
		indicator.setGravity(Gravity.CENTER);
		buttonRow.addView(indicator);

		
		buttonRow.setGravity(Gravity.CENTER);
		midholder.addView(buttonRow);
		
		mainholder.addView(midholder);
		main.addView(mainholder);
	}

	/**
	 * Tags are checked in separate ifs, but a view carries one tag, so at most one branch runs per
	 * tap.
	 */
	public View.OnClickListener settingslistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if (tag != null) {
				if (tag.equals("CBUTTONCOLOURHANGE")) {
					// Updates the in-memory row first so the new colour is used at once, before
					// preferences are written.
					MyAV.productsPICKED[ColourButtonMenu.this.tn][48] = StringsAndThings.currentPickerColour;
					
					String model = MyAV.productsPICKED[ColourButtonMenu.this.tn][1];
					String settingname = "BUTCOL";
					String sett = StringsAndThings.currentPickerColour;

					// Stored as "colour%@model" entries separated by "----"
					SharedPreferences settings = mContext.getSharedPreferences(
							"UserInfo", Context.MODE_PRIVATE);
					String settingsstring = settings.getString(settingname, "");
					// An empty or very short stored value is replaced by a single entry rather
					// than appended to.
					if (settingsstring == null
							|| settingsstring.length() <= 3) {
						settingsstring = sett+"%@"+model;
					} else {
						// A model is matched as a whole entry name, so "TV" is not found in "TV-2".
						if (settingsstring == null
								|| !(settingsstring + "----").contains("%@" + model + "----")) {
							// A model with no entry yet gets one appended after a separator.
							settingsstring = settingsstring + "----" + sett+"%@"+model;
						} else {
							// endpos is where "%@model" starts; pos is the first character after
							// the previous "----", i.e. the start of this entry's colour. With
							// "#FF0000%@TV----#00FF00%@Radio" and model Radio, endpos is 22 and
							// pos is 11 + 4 = 15, so oldsett is "#00FF00".
							int endpos = (settingsstring + "----").indexOf("%@" + model + "----");
							int pos = settingsstring.lastIndexOf("----",
									endpos - 1)
									+ 4;
							// For the first entry lastIndexOf returns -1, giving pos 3, which this
							// resets to 0; e.g. model TV gives endpos 7 and oldsett "#FF0000".
							if (pos <= 4) {
								pos = 0;
							}
							String oldsett = settingsstring.substring(pos,
									endpos);
							// The separator is appended so the last entry can be matched, then
							// removed; String.replace changes every occurrence of that exact old
							// entry.
							settingsstring = (settingsstring + "----").replace(oldsett
									+ "%@" + model + "----", sett+"%@"+model + "----");
							settingsstring = settingsstring.substring(0, settingsstring.length() - 4);
						}
					}
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(settingname, settingsstring);
					// commit writes synchronously and returns only after the preferences are
					// saved.
					editor.commit();
				}
				if (tag.equals("AVHOME")) {
					MyAV.currentlayer = 0;
					// recreate rebuilds the activity from scratch, discarding this menu.
					activity.recreate();
				}
				if (tag.equals("MENUBACK")) {
					// Down and up are both sent so the activity sees a complete back press.
					KeyEvent kdown = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
					activity.dispatchKeyEvent(kdown);
					KeyEvent kup = new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK);
					activity.dispatchKeyEvent(kup);
				}
			}
		}
	};

    /**
     * Returns false so the touch is not consumed and the click listener still fires after the
     * dimming.
     */
    public View.OnTouchListener alphalistener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			String tag = (String) v.getTag();
			if (tag != null) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.5f);
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1.0f);
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					break;
				}
			}
			return false;
		}
	};

    /**
     * Builds one layRatio-square circle button and appends it to view. A null bmpFilename draws no
     * bitmap; a null listener leaves the button without click or press-dimming handlers.
     */
    public void addCircle(View.OnClickListener listener, LinearLayout view, int layRatio, String bmpFilename, String text,String tag, String contDesc, int bgColour, int borderColour, int textcolour, int alpha, int radius, int borderSize, String borderText, double bendyStartPer) {
	    RelativeLayout roundButton = new RelativeLayout(mContext);
			Bitmap filebitmap = null;
			if(bmpFilename != null){
	            filebitmap = MyAV.getBitmapFromMemCache(bmpFilename, MyAV.filespath
	                    + "images/" + bmpFilename + ".png");
			}

			roundButton.setLayoutParams(new TableRow.LayoutParams(layRatio,
					layRatio));
			roundButton.addView(new DrawCircle(mContext, layRatio / 2, alpha, borderColour, bgColour, radius, borderSize, text, textcolour, MyAV.smarttf, filebitmap, borderText, bendyStartPer));
					new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT).addRule(
					RelativeLayout.ALIGN_PARENT_TOP);
			roundButton.setTag(tag);
	    	roundButton.setContentDescription(contDesc);
			roundButton.setLayoutParams(new TableRow.LayoutParams(layRatio,
					layRatio));
			if(listener != null){
				roundButton.setOnClickListener(listener);
		    	roundButton.setOnTouchListener(alphalistener);
			} else {
				roundButton.setAlpha(200);
			}
			
			roundButton.setGravity(Gravity.CENTER_HORIZONTAL);
			view.addView(roundButton);
	}
}
