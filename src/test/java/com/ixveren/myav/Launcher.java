package com.ixveren.myav;

import static org.robolectric.Shadows.shadowOf;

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
		System.out.println("[launcher] MyAV shows " + myav.main.getClass().getSimpleName() + " main with " + myav.main.getChildCount() + " views");
		NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("[launcher] notifications posted: " + shadowOf(notes).getAllNotifications().size());
		System.out.println("[launcher] MyAV.xmllist: " + MyAV.xmllist);
	}
}
