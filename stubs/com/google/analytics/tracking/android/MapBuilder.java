// Plain stand-in for the analytics service: builds the map of a hit's fields that are set.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

	private Map<String, String> map = new LinkedHashMap<String, String>();

	private MapBuilder set(String key, Object value) {
		if (value != null)
			map.put(key, value.toString());
		return this;
	}

	/**
	 * Keys here are plain names, where the library uses short keys such as &t.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("hitType", "event").set("eventCategory", category)
				.set("eventAction", action).set("eventLabel", label).set("eventValue", value);
	}

	public static MapBuilder createSocial(String network, String action, String target) {
		return new MapBuilder().set("hitType", "social").set("socialNetwork", network)
				.set("socialAction", action).set("socialTarget", target);
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(map);
	}
}
