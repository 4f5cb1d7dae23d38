package com.ralvelor.lpcxpresso.debug.ui.views;

import java.util.Map;

/**
 * One update of the selected variables: when it was taken, and each expression's value text.
 */
public class LiveVariableItem {
	private final long timestamp;
	private final Map<String, String> values;

	public LiveVariableItem(long timestamp, Map<String, String> values) {
		this.timestamp = timestamp;
		this.values = values;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Map<String, String> getValues() {
		return values;
	}
}
