package com.lorlador.android.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Utility functions for views and the fragments that hold them.
 */
public class ViewUtils {

	/**
	 * True while the fragment is attached to an activity that is not finishing, and is neither
	 * detached nor being removed. It does not need the fragment's view, so it already answers
	 * true inside onCreateView; callers that touch the view still check it themselves.
	 */
	public static boolean isFragmentUIActive(Fragment fragment) {
		if (fragment == null || !fragment.isAdded() || fragment.isDetached() || fragment.isRemoving()) {
			return false;
		}
		FragmentActivity activity = fragment.getActivity();
		return activity != null && !activity.isFinishing();
	}
}
