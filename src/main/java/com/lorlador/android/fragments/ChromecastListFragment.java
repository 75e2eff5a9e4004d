/*
 * Adds cast support to a dropdown-alert fragment when the app configuration enables it. After the
 * view exists, it attaches the layout's mini controller to the shared VideoCastManager and builds
 * a consumer that reports connection problems as toasts. The consumer is registered and the
 * manager's UI counter raised in onResume, and onPause undoes both, so the two calls stay paired
 * over each visible period. When the view or the fragment is destroyed, the mini controller is
 * detached from the manager again.
 */
package com.lorlador.android.fragments;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorlador.android.R;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.utils.Utils;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

public class ChromecastListFragment extends DropdownAlertBaseFragment {
	private static final String TAG = ChromecastListFragment.class
			.getSimpleName();

	/**
	 * Created in setupChromecast only when both the manager and the mini controller are found; it
	 * is added to the manager in onResume and removed in onPause.
	 */
	private VideoCastConsumer mCastConsumer;
	private VideoCastManager mCastManager;
	private MiniController mMiniController;
	private MenuItem mMediaRouteMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (TurnkeyConfig.getSupportChromeCast(getActivity())) {
			setupChromecast(view);
		}
	}

	/**
	 * Initialize Chromecast CastManager once all views are created.
	 * 
	 * @param view
	 *            The view used to find the MiniController.
	 */
	private void setupChromecast(View view) {
		mCastManager = VideoCastManager.getInstance();
		mMiniController = (MiniController) view
				.findViewById(R.id.chromecast_mini_controller);
		// If the layout has no mini controller, nothing is wired and no consumer is created.
		if ((mCastManager != null) && (mMiniController != null)) {
			mCastManager.addMiniController(mMiniController);
			mMiniController.setOnMiniControllerChangedListener(mCastManager);
			mCastConsumer = new VideoCastConsumerImpl() {

				@Override
				public void onFailed(int resourceId, int statusCode) {
					LogUtil.d(TAG, "ResourceId: " + resourceId
							+ " and statusCode: " + statusCode);

				}

				@Override
				public void onConnectionSuspended(int cause) {
					Log.d(TAG, "onConnectionSuspended() was called with cause: "
							+ cause);
					Utils.showToast(getActivity(),
							R.string.cast_connection_temp_lost);
				}

				@Override
				public void onConnectivityRecovered() {
					Utils.showToast(getActivity(),
							R.string.cast_connection_recovered);
				}

				@Override
				public void onCastDeviceDetected(
						final MediaRouter.RouteInfo info) {
				}

				@Override
				public void onConnectionFailed(ConnectionResult result) {
					Utils.showToast(getActivity(),
							R.string.cast_failed_to_connect);
				}

			};
			// Asks the manager to restore an earlier cast session, passing 20 as the time limit
			// for the attempt.
			mCastManager.reconnectSessionIfPossible(20);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if ((getActivity() != null)
				&& TurnkeyConfig.getSupportChromeCast(getActivity())) {
			// The route button is added only when the inflated menu already holds the
			// action_mediaroute item, and the returned item is kept in mMediaRouteMenuItem.
			if (menu.findItem(R.id.action_mediaroute) != null) {
				mMediaRouteMenuItem = mCastManager.addMediaRouterButton(menu,
						R.id.action_mediaroute);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem chromecastItem = menu.findItem(R.id.action_mediaroute);
		if (chromecastItem != null) {
			// Hides the route item whenever cast support is off, even if the menu inflated it.
			chromecastItem.setVisible(TurnkeyConfig
					.getSupportChromeCast(getActivity()));
		}
	}

	@Override
	public void onResume() {
		LogUtil.d(TAG, "onResume was called");
		if (TurnkeyConfig.getSupportChromeCast(getActivity())) {
			// The singleton is fetched again here, so the field is set even if setupChromecast did
			// not run.
			mCastManager = VideoCastManager.getInstance();
			mCastManager.addVideoCastConsumer(mCastConsumer);
			// Raising the UI counter marks a cast-aware screen as visible; onPause lowers it,
			// which keeps the count balanced.
			mCastManager.incrementUiCounter();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (TurnkeyConfig.getSupportChromeCast(getActivity())) {
			mCastManager.decrementUiCounter();
			mCastManager.removeVideoCastConsumer(mCastConsumer);
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Undoes the wiring from setupChromecast before the view, and with it the mini controller,
		// goes away.
		if ((mCastManager != null) && (mMiniController != null)) {
			mMiniController
					.removeOnMiniControllerChangedListener(mCastManager);
			mCastManager.removeMiniController(mMiniController);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "onDestroy is called");
		if (TurnkeyConfig.getSupportChromeCast(getActivity())) {
			if ((mCastManager != null) && (mMiniController != null)) {
				mMiniController
						.removeOnMiniControllerChangedListener(mCastManager);
				mCastManager.removeMiniController(mMiniController);
			}
		}
		super.onDestroy();
	}

}
