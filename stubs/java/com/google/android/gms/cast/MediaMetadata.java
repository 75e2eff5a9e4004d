/*
 * Stand-in for the Play services cast MediaMetadata (com.google.android.gms.cast.MediaMetadata);
 * Play services cast is not served by a reachable registry. It holds the media type, the strings
 * and the images the app puts in it.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {

	public static final int MEDIA_TYPE_MOVIE = 1;

	public static final String KEY_TITLE = "title";

	private final int mMediaType;

	private final Bundle mValues = new Bundle();

	private final List<WebImage> mImages = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType) {
		mMediaType = mediaType;
	}

	public void putString(String key, String value) {
		mValues.putString(key, value);
	}

	public void addImage(WebImage image) {
		mImages.add(image);
	}
}
