/*
 * Stand-in for the Cast Companion Library's VideoCastConsumerImpl
 * (com.google.android.libraries.cast.companionlibrary.cast.callbacks); the library is not served by
 * a reachable registry. An empty VideoCastConsumer that the app overrides callback by callback.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public class VideoCastConsumerImpl implements VideoCastConsumer {

	@Override
	public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
			boolean wasLaunched) {
	}

	@Override
	public void onApplicationDisconnected(int errorCode) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onRemoteMediaPlayerMetadataUpdated() {
	}

	@Override
	public void onFailed(int resourceId, int statusCode) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectivityRecovered() {
	}

	@Override
	public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
}
