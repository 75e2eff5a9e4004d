/*
 * Stand-in for the Cast Companion Library's MiniController
 * (com.google.android.libraries.cast.companionlibrary.widgets); the library is not served by a
 * reachable registry. The mini controller is the small player bar for a cast session; no cast
 * device is ever found here, so the view stays hidden. It is placed in layouts by class name.
 */
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MiniController extends LinearLayout {

	/**
	 * Told about the user's actions on the mini controller; the VideoCastManager stand-in is one.
	 */
	public interface OnMiniControllerChangedListener {
	}

	private OnMiniControllerChangedListener mListener;

	public MiniController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void setOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
		mListener = listener;
	}

	public void removeOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
		if (mListener == listener) {
			mListener = null;
		}
	}
}
