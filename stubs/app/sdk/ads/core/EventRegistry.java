// Stand-in of the ad SDK, which can't be had here: it keeps the registered objects and sends them no event.
package app.sdk.ads.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EventRegistry {

	private static final Set<Object> registered = Collections.synchronizedSet(new HashSet<>());

	public static void register(Object subscriber) {
		registered.add(subscriber);
	}

	public static void unregister(Object subscriber) {
		registered.remove(subscriber);
	}
}
