/*
 * Stand-in for the phone's IR emitter, which Robolectric does not publish: an IConsumerIrService
 * that has an emitter and prints and keeps each transmission. The launcher and the tests
 * register it under "consumer_ir" with ShadowServiceManager.addBinderService.
 */
package standin;

import android.hardware.IConsumerIrService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConsumerIrEmitter extends IConsumerIrService.Stub {

	/** Each transmission as "carrier Hz: pattern". */
	public static final List<String> transmitted = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public boolean hasIrEmitter() {
		return true;
	}

	@Override
	public void transmit(String packageName, int carrierFrequency, int[] pattern) {
		String sent = carrierFrequency + " Hz: " + Arrays.toString(pattern);
		System.out.println("[IR emitter] " + sent);
		transmitted.add(sent);
	}

	@Override
	public int[] getCarrierFrequencies() {
		return new int[] { 30000, 60000 };
	}
}
