// Stand-in for the analytics SDK's event tracker: logs events, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private static final String TAG = "Tracker";

	/** Logs the event; nothing leaves the device. */
	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}
}
