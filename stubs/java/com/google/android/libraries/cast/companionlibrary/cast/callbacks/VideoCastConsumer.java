/*
 * Stand-in for the Cast Companion Library's VideoCastConsumer
 * (com.google.android.libraries.cast.companionlibrary.cast.callbacks); the library is not served by
 * a reachable registry. It names the cast callbacks the app handles; no cast device is ever found
 * here, so the VideoCastManager stand-in never calls them.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public interface VideoCastConsumer {

	void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
			boolean wasLaunched);

	void onApplicationDisconnected(int errorCode);

	void onDisconnected();

	void onRemoteMediaPlayerMetadataUpdated();

	void onFailed(int resourceId, int statusCode);

	void onConnectionSuspended(int cause);

	void onConnectivityRecovered();

	void onCastDeviceDetected(MediaRouter.RouteInfo info);

	void onConnectionFailed(ConnectionResult result);
}
