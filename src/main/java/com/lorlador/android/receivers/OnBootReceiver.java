/*
 * Starts the auto-upload observer service on any broadcast it receives, but only when
 * ApplicationPreferences reports the camera as connected; otherwise it does nothing.
 */
package com.lorlador.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.services.LorladorAutoUploadObserverService;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	ApplicationPreferences pref = new ApplicationPreferences(context);
        if (pref.isCameraConnected()) {
			LorladorAutoUploadObserverService.startObserving(context);
		}
    }
}
