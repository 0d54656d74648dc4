/*
 * Passes each change in scroll position, after the base view has handled it, to the one optional
 * ScrollViewListener.
 */
package com.ixveren.myav;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that hands each scroll change to its ScrollViewListener.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private ScrollViewListener scrollViewListener = null;

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener the view scrolls as a plain one; setting a listener replaces any
		// earlier one.
		if (scrollViewListener != null)
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	}
}
