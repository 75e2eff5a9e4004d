/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent). The registry serves
 * only Flurry 12.x, which lacks onStartSession(Context, String); this plain stand-in accepts the
 * calls the app makes and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void setUserId(String userId) {
	}

	public static void logEvent(String eventId) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
