package com.ixveren.myav;

/**
 * Whether MyAV is on screen, as its onResume and onPause report it.
 */
public class MyAVrunninglistener {

	private static boolean activityVisible = false;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
