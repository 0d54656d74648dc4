/*
 * Draws a rounded-rectangle button with a centred label. The constructor fits the label's font
 * size to the box, first by width and then by height, and stores the text position. onDraw draws
 * the optional fill, then the outline, then the text.
 */
package com.ixveren.myav.canvaselements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public class DrawRoundedButton extends View {

	 private RectF rect;
	 private RectF brect;
	 private Paint bPaint = null;
	 private Paint tPaint;
	 private Paint textPaint = null;
	 String textIn;
	 int radiuspx;
	 int strokeWidthpx;
	 int rwidth;
	 int rheight; 
	 int wherepx;
	 int wherepy;

	public DrawRoundedButton(Context context, int wherep, int alpha, int color,
			int bcolour, int radius, int width, int height, int strokeWidth, String text, int textcolour, Typeface tf) {
		super(context);
		wherepx = wherep;
		wherepy = wherep;
		rwidth = width;
		rheight = height;
		radiuspx = radius;
		strokeWidthpx = strokeWidth;
		textIn = text;
		
		tPaint = new Paint();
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
			// The font starts as large as the button width and is then shrunk to fit.
			int textsize = rwidth;
	        textPaint = new Paint();
	        textPaint.setAntiAlias(true);

	        textPaint.setTypeface(tf);
	        textPaint.setTextSize(textsize);

	        // Scale the text down to fit the button width, then its height
	        Rect bounds = new Rect();
	        textPaint.getTextBounds(textIn, 0, textIn.length(), bounds);
	        int twidth = bounds.width();
	        int tHeight = bounds.height();
	        // A label that already fits is centred like a shrunk one.
	        wherepy = height/2+tHeight/2;
	        wherepx = (int) (width/2 + strokeWidth*0.2);
	        // Wide text is scaled by width/text width and capped at 95% of height; e.g. width 205,
	        // stroke 28 and text width 500 give (205 - 56) * 0.41, i.e. size 61.
	        if(strokeWidth*2 + twidth > width){
	        	double ratio = ((double)width/twidth);
	        	int newTextSize = (int) ((textsize-strokeWidth*2)*ratio);
	        	if(newTextSize >= (int)(height*0.95)){
	        		newTextSize = (int)(height*0.95);
	        	}
	        	textPaint.setTextSize(newTextSize);
	        	double heightRatio = ((double)newTextSize/textsize);
	        	tHeight = (int) (tHeight*heightRatio);
				wherepy = height/2+tHeight/2;
				wherepx = (int) (width/2 + strokeWidth*0.2);
	        }
	        int textS = (int) textPaint.getTextSize();
	        // A font still as tall as the box is scaled again by height over text height, and the
	        // baseline is moved up by twice the stroke.
	        if(textS >= height){
	        	double ratio = ((double)height/tHeight);
	        	int newTextSize = (int) ((textsize*ratio)-height/2);
	        	textPaint.setTextSize(newTextSize);
	        	double heightRatio = ((double)newTextSize/textsize);
	        	tHeight = (int) (tHeight*heightRatio);
				wherepy = tHeight -  strokeWidth*2;
				wherepx = (int) (width/2 + strokeWidth*0.2);
	        } 
	        textPaint.setColor(textcolour);
	        
	        
	        textPaint.setTextAlign(Paint.Align.CENTER);
		}
	        // Fill and outline share the same bounds; the fill is drawn first so the stroke lies
	        // on top.
	        rect = new RectF(wherep, wherep, width, height);
	        brect = new RectF(wherep, wherep, width, height);


	}

	@Override
	protected void onDraw(Canvas canvas) {
	  if(strokeWidthpx > 0 && bPaint != null){
		  canvas.drawRoundRect(brect, radiuspx, radiuspx, bPaint);
	  }
	  canvas.drawRoundRect(rect, radiuspx, radiuspx, tPaint);
		if(textIn != null){
            canvas.drawText(textIn, wherepx, wherepy, textPaint);
		}
	}

}
