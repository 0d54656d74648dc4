/*
 * Stand-in for Google Play services' Wearable API, which is not served here. No watch can be had:
 * the message client prints what it would send.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Wearable {

	public static MessageClient getMessageClient(Context context) {
		return new MessageClient();
	}

	public static class MessageClient {
		/** Each message as "node: path". */
		public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

		public void sendMessage(String nodeId, String path, byte[] data) {
			System.out.println("[watch " + nodeId + "] message: " + path);
			sent.add(nodeId + ": " + path);
		}
	}
}
