// Stand-in for the Google Analytics hit builders: the hits are only logged by Tracker, never sent.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * Collects the fields of one hit; build() gives them to Tracker.send.
	 */
	protected static class HitBuilder {

		protected final Map<String, String> fields = new LinkedHashMap<String, String>();

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(fields);
		}
	}

	public static class EventBuilder extends HitBuilder {

		public EventBuilder() {
			fields.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fields.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			fields.put("value", Long.toString(value));
			return this;
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {

		public ScreenViewBuilder() {
			fields.put("type", "screenview");
		}
	}
}
