/*
 * Reads the wifi NetworkInfo from ConnectivityManager on each broadcast and relays its connected
 * flag through LocalBroadcastManager. Then, only with a stored access token and a connected wifi,
 * it asks NetworkUtil whether uploads and downloads may run before starting each.
 */
package com.lorlador.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.UploadUtility;

/**
 * Broadcasts wifi state changes locally and, when wifi is connected and the user is logged in,
 * starts uploads/downloads allowed on the current network.
 *
 */
public class WifiStateChangeListener extends BroadcastReceiver {
    private final static String TAG = WifiStateChangeListener.class
            .getSimpleName();
    public final static String WIFI_CONNECTION_STATUS = "wifi_connection_status";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "WifiState channnnnnnnnnnnged");
        ApplicationPreferences prefs = new ApplicationPreferences(context);

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // getNetworkInfo returns null where wifi is unsupported, and then no local broadcast is
        // sent and nothing starts.
        if (info != null) {
            // broadcsat Wifi change
            Intent mWifiListenerIntent = new Intent(
                    "com.lorlador.android.ACTION_WIFI_STATE_CHANGED");
            // Receivers of the local broadcast read the boolean under WIFI_CONNECTION_STATUS, and
            // both connects and disconnects are relayed.
            mWifiListenerIntent.putExtra(WIFI_CONNECTION_STATUS,
                    info.isConnected());
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    mWifiListenerIntent);
        }

        // If Token is null, that means no upload and download required
        if (prefs.getAccessToken() == null) {
            // The relay above happens before this check, so in-app listeners still hear about wifi
            // changes when no token is stored.
            return;
        }

        if (info != null && info.isConnected()) {
            // Upload and download permissions are checked independently, so a network may allow
            // one and not the other.
            if (NetworkUtil.shouldUploadWithCurrentNetwork(context)) {
                UploadUtility.startUploads(context, -1,
                        false);
            }

            if (NetworkUtil.shouldDownloadWithCurrentNetwork(context)) {
                DownloadUtil.startDownload(context);
            }
        }

    }
}
