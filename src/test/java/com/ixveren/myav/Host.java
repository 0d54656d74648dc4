package com.ixveren.myav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.IConsumerIrService;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import standin.AvDevice;
import standin.ConsumerIrEmitter;

/**
 * What the Android host does around the app in a Robolectric run: the IR emitter stand-in, the
 * services started, time passing on the main looper. Discovery and Wake-on-LAN are pointed at
 * 127.0.0.1.
 */
public class Host {

	/** Points the app at 127.0.0.1, clears the picked devices and returns the stand-in device. */
	public static AvDevice prepare() throws java.io.IOException {
		clearDevices();
		MyAV.mdnsgroup = "127.0.0.1";
		MyAV.ssdpgroup = "127.0.0.1";
		MyAV.wolbroadcast = "127.0.0.1";
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, new ConsumerIrEmitter());
		AvDevice device = AvDevice.shared();
		device.received.clear();
		return device;
	}

	/** Forgets the picked devices. */
	public static void clearDevices() {
		MyAV.productsPICKED = new String[20][50];
		MyAV.avrbuttons = new String[20][11][400];
		MyAV.avrinputs = new String[7][35];
		MyAV.questions = new String[20][1][12];
		MyAV.sox = new java.net.Socket[20];
		MyAV.tvprod = 999;
		MyAV.avrprod = 999;
		MyAV.layout = 0;
		MyAV.avrinputCODE = "";
		StringsAndThings.lines = new StringBuilder[20];
		StringsAndThings.lastLine = new String[20];
	}

	/** Waits up to ms for done, polling. */
	public static boolean await(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	/** Creates and starts each service that the app asked for, as the host would. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			System.out.println("[host] starting " + type.getSimpleName());
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}

	/** Lets ms pass on the main looper, running services started meanwhile. */
	public static void pass(long ms) throws Exception {
		for (long gone = 0; gone < ms; gone += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runServices();
			Thread.sleep(100);
		}
	}
}
