/*
 * Stand-in for Google Play services' Wearable API, which is not served here: a message from the
 * watch.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {
	String getPath();

	String getSourceNodeId();
}
