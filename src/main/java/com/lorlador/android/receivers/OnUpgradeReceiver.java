/*
 * On any broadcast, upgrades the stored password encryption, restarts the auto-upload observer if
 * the camera is connected, and enables the wifi listener when an access token is stored.
 */
package com.lorlador.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.utils.LorladorUtil;

public class OnUpgradeReceiver extends BroadcastReceiver {


	private final static String TAG = OnUpgradeReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// An upgrade failure is only printed, so the observer and wifi steps below still run.
		try {
			//handle password encryption upgrade
			LorladorUtil.upgradePasswordEncryption(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ApplicationPreferences pref = new ApplicationPreferences(context);
		if (pref.isCameraConnected()) {
			LorladorAutoUploadObserverService.startObserving(context);
		}
		
		//enable wifi listener
		String token = pref.getAccessToken();
		if (token != null) {
			LorladorUtil.enableWifiListener(context);
		}
	}
}
