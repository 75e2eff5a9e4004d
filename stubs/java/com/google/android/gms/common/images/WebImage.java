/*
 * Stand-in for the Play services WebImage (com.google.android.gms.common.images.WebImage); Play
 * services is not served by a reachable registry. It holds the image URI the app gives it.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {

	private final Uri mUrl;

	public WebImage(Uri url) {
		mUrl = url;
	}
}
