/*
 * A View that draws a circle at a fixed centre, optionally with a fill ring, a centred bitmap,
 * centred text and text curved along the border. The constructor computes every paint, position
 * and text size once. onDraw only replays them in order: fill, outline, bitmap, text, border text.
 */
package com.ixveren.myav.canvaselements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

public class DrawCircle extends View {

	private Path circle;
	private Paint tPaint;
	private Paint bPaint = null;
	private Paint btPaint;
	private Paint textPaint = null;
	private Bitmap bmp = null;
	/**
	 * Both start as the circle centre; wherepy is moved to the text baseline when text is given.
	 */
	int wherepx;
	int wherepy;
	int radiuspx;
	int strokeWidthpx;
	String textIn;
	String borderTxt;
	private int diameter;
	
	private int bendyTextStart = 0;


	public DrawCircle(Context context, int wherep, int alpha, int color,
			int bcolour, int radius, int strokeWidth, String text,
			int textcolour, Typeface tf, Bitmap bitmapIn, String borderText, double bendyStartPer) {
		super(context);
		wherepx = wherep;
		wherepy = wherep;
		radiuspx = radius;
		strokeWidthpx = strokeWidth;
		textIn = text;
		borderTxt = borderText;
		diameter = radiuspx*2;
		
		if(bitmapIn != null){
			bmp = bitmapIn;
		}
		
		if(borderText != null){
			btPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			btPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			btPaint.setColor(textcolour);
			btPaint.setTextSize((float) (strokeWidth*0.94));
			btPaint.setTypeface(tf);

			// Path along which the border text is drawn
			circle = new Path();
			// The text path is a circle of 96% of the radius centred at 1.11 * radius; for radius
			// 68 that is centre 75.48 and radius 65.28.
			float radpx = (float) (radiuspx*0.96);
			int circumference = (int) (diameter*Math.PI);
			// Start offset along the path is a fraction of the full circumference; for radius 68
			// with 0.55 this is 427 * 0.55, i.e. 234 px.
			bendyTextStart = (int) (circumference*bendyStartPer);
			float start = (float) (radiuspx*1.11);
			circle.addCircle(start, start, radpx, Path.Direction.CW);
		}

		tPaint = new Paint();
		// Width 0 gives a solid disc in color; otherwise color is an outline, plus a disc in
		// bcolour when the two colours differ.
		if(strokeWidth == 0){
			tPaint.setStyle(Paint.Style.FILL);
		} else {
			tPaint.setStyle(Paint.Style.STROKE);
			tPaint.setStrokeWidth(strokeWidth);
			if(color != bcolour){
				bPaint = new Paint();
				bPaint.setAntiAlias(true);
				bPaint.setColor(bcolour);
				bPaint.setAlpha(alpha);
			}
		}
		tPaint.setAntiAlias(true);
		tPaint.setColor(color);
		tPaint.setAlpha(alpha);

		if(text != null){
			// The first text size is 1.5 times the radius, e.g. 102 for radius 68.
			int textsize = (int) (radius * 1.5);
	        textPaint = new Paint();
	        textPaint.setAntiAlias(true);

	        textPaint.setTypeface(tf);
	        textPaint.setTextSize(textsize);

	        // Shrink the text if it does not fit inside the circle
	        Rect bounds = new Rect();
	        textPaint.getTextBounds(textIn, 0, textIn.length(), bounds);
	        int twidth = bounds.width();
	        int tHeight = bounds.height();
	        // Too-wide text is scaled by diameter/width; e.g. diameter 136, stroke 3 and text
	        // width 150 give (102 - 6) * 0.907, i.e. size 87, and the height is scaled by the same
	        // ratio.
	        if(strokeWidth*2 + twidth > diameter){
	        	double ratio = ((double)diameter/twidth);
	        	int newTextSize = (int) ((textsize-strokeWidth*2)*ratio);
	        	textPaint.setTextSize(newTextSize);
	        	double heightRatio = ((double)newTextSize/textsize);
	        	tHeight = (int) (tHeight*heightRatio);
	        }
	        textPaint.setColor(textcolour);
	        
	        textPaint.setTextAlign(Paint.Align.CENTER);
			// Center alignment handles x; the baseline sits half the text height plus half the
			// stroke below the centre.
			wherepy = (int) (radius+tHeight*0.5+strokeWidth/2);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
	  if(strokeWidthpx > 0 && bPaint != null){
		  // The fill radius is reduced by half the stroke so the fill ends at the outline's centre
		  // line.
		  canvas.drawCircle(wherepx, wherepx, radiuspx-strokeWidthpx/2, bPaint);
	  }
	  canvas.drawCircle(wherepx, wherepx, radiuspx, tPaint);
	  if(bmp != null){
		  int bmpH = bmp.getHeight();
		  // The offset comes from the bitmap height and is used for both axes, so it centres a
		  // square bitmap.
		  int toffset = (wherepx*2 - bmpH)/2;
		  int loffset = toffset;
		  canvas.drawBitmap(bmp, loffset, toffset, null);
	  }
		if(textIn != null){
            canvas.drawText(textIn, wherepx, wherepy, textPaint);
		}
		if(borderTxt != null){
	        canvas.drawTextOnPath(borderTxt, circle, bendyTextStart, 0, btPaint);
		}
	}

}
