/*
 * Stand-in for the Cast Companion Library's VideoIntentReceiver
 * (com.google.android.libraries.cast.companionlibrary.remotecontrol); the library is not served by
 * a reachable registry. The receiver takes remote-control intents for a cast session; no cast
 * device is ever found here, so there is nothing for it to do. The app only disables it as a
 * component (LorladorUtil.unRegisterChromeCastVideoReceiver), so it must be declared in the
 * manifest.
 */
package com.google.android.libraries.cast.companionlibrary.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VideoIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
