/*
 * Stand-in for the Cast Companion Library's VideoCastManager
 * (com.google.android.libraries.cast.companionlibrary.cast); the library and the Play services it
 * drives are not served by a reachable registry. No cast device is ever found here: the manager is
 * never connected, so the app plays on the phone, no cast callback is ever made, and the media
 * route menu item stays hidden, as a route button does while no route is available.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager implements MiniController.OnMiniControllerChangedListener {

	private static VideoCastManager sInstance;

	private final Context mContext;

	private final Set<VideoCastConsumer> mVideoConsumers = new CopyOnWriteArraySet<VideoCastConsumer>();

	private VideoCastManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized VideoCastManager initialize(Context context,
			String applicationId, Class<?> targetActivity, String dataNamespace) {
		if (sInstance == null) {
			sInstance = new VideoCastManager(context);
		}
		return sInstance;
	}

	/**
	 * Returns the manager made by initialize, or null before it.
	 */
	public static VideoCastManager getInstance() {
		return sInstance;
	}

	public void setVolumeStep(double volumeStep) {
	}

	public void enableFeatures(int capabilities) {
	}

	public void reconnectSessionIfPossible(int timeoutInSeconds) {
	}

	/**
	 * The consumers are kept until removed, as the library keeps them, though none is ever called.
	 */
	public void addVideoCastConsumer(VideoCastConsumer listener) {
		if (listener != null) {
			mVideoConsumers.add(listener);
		}
	}

	public void removeVideoCastConsumer(VideoCastConsumer listener) {
		mVideoConsumers.remove(listener);
	}

	public void addMiniController(MiniController miniController) {
	}

	public void removeMiniController(MiniController miniController) {
	}

	public void incrementUiCounter() {
	}

	public void decrementUiCounter() {
	}

	/**
	 * Gives the menu item a provider that keeps it hidden, since no route is ever available.
	 */
	public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
		MenuItem item = menu.findItem(menuResourceId);
		MenuItemCompat.setActionProvider(item, new NoRouteActionProvider(mContext));
		return item;
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isConnecting() {
		return false;
	}

	/**
	 * Volume keys go to the phone, as nothing is connected.
	 */
	public boolean onDispatchVolumeKeyEvent(KeyEvent event, double volumeIncrement) {
		return false;
	}

	public void clearPersistedConnectionInfo(int what) {
	}

	public void checkConnectivity() throws NoConnectionException {
		if (!isConnected()) {
			throw new NoConnectionException();
		}
	}

	public void play(int position) throws NoConnectionException {
		checkConnectivity();
	}

	public MediaInfo getRemoteMediaInformation() throws NoConnectionException {
		checkConnectivity();
		return null;
	}

	public void startVideoCastControllerActivity(Context context, MediaInfo mediaInfo,
			int position, boolean shouldStart) {
	}

	/**
	 * Stands in for the route button's provider while no route is available: the item is hidden.
	 */
	private static class NoRouteActionProvider extends ActionProvider {

		NoRouteActionProvider(Context context) {
			super(context);
		}

		@Override
		public View onCreateActionView() {
			return null;
		}

		@Override
		public boolean overridesItemVisibility() {
			return true;
		}

		@Override
		public boolean isVisible() {
			return false;
		}
	}
}
