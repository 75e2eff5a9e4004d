/*
 * Stand-in for the Samsung multi-window manager (com.samsung.spen.lib.multiwindow
 * .SMultiWindowManager). The Samsung SDK is not served by any registry and this machine has no
 * Samsung multi-window, so this plain stand-in always answers that it is not supported.
 */
package com.samsung.spen.lib.multiwindow;

import android.content.Context;

public class SMultiWindowManager {

	private SMultiWindowManager() {
	}

	public static boolean isMultiWindowSupport(Context context) {
		return false;
	}
}
