/*
 * Stand-in for the Fabric kit launcher (io.fabric.sdk.android.Fabric). Fabric is not served by a
 * reachable registry and its kits report to a remote service; this plain stand-in accepts the kits
 * and starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private Fabric() {
	}

	public static void with(Context context, Object... kits) {
	}
}
