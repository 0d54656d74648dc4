/*
 * Callback that receives the new and old scroll offsets of a MyHorizontalScrollView.
 */
package com.ixveren.myav;

public interface ScrollViewListener {

void onScrollChanged(MyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
