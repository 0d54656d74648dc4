package com.ixveren.myav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts MyAV as the Android host would, lets it run for a few seconds and prints what it shows,
 * the services it started and what discovery found. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Host.prepare();
		MyAV myav = Robolectric.buildActivity(MyAV.class).setup().get();
		Host.runServices();
		Host.pass(Long.getLong("seconds", 5) * 1000);
		System.out.println("[launcher] MyAV created, showing its main " + myav.main.getClass().getSimpleName() + " with " + myav.main.getChildCount() + " views");
		NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification note : shadowOf(notes).getAllNotifications())
			System.out.println("[launcher] notification posted: " + note.extras.get(Notification.EXTRA_TITLE) + " - " + note.extras.get(Notification.EXTRA_TEXT)
					+ (note.contentView != null ? ", with the buttons of notification_widglayout" : ""));
		System.out.println("[launcher] MyAV.xmllist: " + MyAV.xmllist);
	}
}
