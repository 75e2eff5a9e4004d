package com.lorlador.android.utils;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Utility functions for image and view dimensions.
 */
public class ImageUtil {

	/**
	 * Converts density-independent pixels to pixels for the screen density of res.
	 */
	public static float dipToPixel(Resources res, int dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
	}
}
