package com.lorlador.android;

import android.os.SystemClock;

import com.lorlador.android.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Debug timing of named operations, written to the log (so only while LogUtil's debugging mode
 * is on).
 */
public class LorladorDebug {
	private static final String TAG = LorladorDebug.class.getSimpleName();

	private static final Map<String, Long> sTimers = new HashMap<String, Long>();

	/**
	 * Starts, or restarts, the timer with this name.
	 */
	public static synchronized void beginTimer(String name) {
		sTimers.put(name, SystemClock.elapsedRealtime());
	}

	/**
	 * Logs the time since beginTimer(name) together with info, and clears the timer. Without a
	 * running timer nothing is logged.
	 */
	public static synchronized void endTimer(String name, Map<String, String> info) {
		Long start = sTimers.remove(name);
		if (start == null) {
			return;
		}
		long elapsed = SystemClock.elapsedRealtime() - start;
		LogUtil.d(TAG, name + " took " + elapsed + " ms " + (info != null ? info.toString() : ""));
	}
}
