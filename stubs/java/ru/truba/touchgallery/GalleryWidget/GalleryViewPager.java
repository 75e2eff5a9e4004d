/*
 * Stand-in for TouchGallery's GalleryViewPager (ru.truba.touchgallery.GalleryWidget
 * .GalleryViewPager), which no reachable registry serves. A small working replacement: a ViewPager
 * that holds the zoomable image of the page shown in mCurrentView, which the pager's adapter sets
 * from setPrimaryItem. While that image is zoomed and can still move in the direction of a drag,
 * the drag pans the image instead of turning the page (ViewPager leaves a drag to a child whose
 * canScrollHorizontally answers true; TouchImageView answers from its zoom).
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class GalleryViewPager extends ViewPager {

	public TouchImageView mCurrentView;

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
