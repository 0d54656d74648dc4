/*
 * Draws one rounded rectangle with separate x and y corner radii: a filled shape when strokeWidth
 * is 0, or an outline of that width otherwise.
 */
package com.ixveren.myav.canvaselements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DrawRounded extends View {

	 private RectF rect;
	 private Paint tPaint;
	 String bendytext;
	 int radiusypx;
	 int radiusxpx; 
	 int wherepx;

	public DrawRounded(Context context, int wherep, int alpha, int color,
			int radiusx, int radiusy, int width, int height, int strokeWidth) {
		super(context);
		radiusypx = radiusy;
		radiusxpx = radiusx; 
		tPaint = new Paint();
		if(strokeWidth == 0){
			tPaint.setStyle(Paint.Style.FILL);
		} else {
			tPaint.setStyle(Paint.Style.STROKE);
			tPaint.setStrokeWidth(strokeWidth);
		}
		tPaint.setAntiAlias(true);
		tPaint.setColor(color);
		tPaint.setAlpha(alpha);
		// RectF takes right and bottom edges, so width and height act as coordinates, not sizes
		// measured from wherep.
		rect = new RectF(wherep, wherep, width, height);

	}

	@Override
	protected void onDraw(Canvas canvas) {
	  canvas.drawRoundRect(rect, radiusxpx, radiusypx, tPaint);
	}

}
