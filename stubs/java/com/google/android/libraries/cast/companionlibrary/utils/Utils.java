/*
 * Stand-in for the Cast Companion Library's Utils
 * (com.google.android.libraries.cast.companionlibrary.utils); the library is not served by a
 * reachable registry. Gives the two helpers the app calls: a short toast, and a time in
 * milliseconds as text for the video player's seek bar labels.
 */
package com.google.android.libraries.cast.companionlibrary.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

public final class Utils {

	private Utils() {
	}

	public static void showToast(Context context, int resourceId) {
		Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Formats milliseconds as "h:mm:ss", or "mm:ss" when under an hour.
	 */
	public static String formatMillis(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
