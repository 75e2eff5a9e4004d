/*
 * Stand-in for TouchGallery's TouchImageView (ru.truba.touchgallery.TouchView.TouchImageView),
 * which no reachable registry serves. A small working replacement: an ImageView that shows its
 * image fitted and centred, zooms with a pinch or a double tap, pans while zoomed, and goes back to
 * the fitted image on resetScale. A single tap is a click, so an OnClickListener still works.
 */
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private static final float DOUBLE_TAP_SCALE = 2f;

	/**
	 * Fits the image into the view, centred.
	 */
	private final Matrix mBaseMatrix = new Matrix();

	/**
	 * The user's zoom and pan, applied after mBaseMatrix.
	 */
	private final Matrix mZoomMatrix = new Matrix();

	private final Matrix mDrawMatrix = new Matrix();

	private final float[] mValues = new float[9];

	private final RectF mRect = new RectF();

	private ScaleGestureDetector mScaleDetector;

	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGestureDetector = new GestureDetector(context, new GestureListener());
		updateBaseMatrix();
	}

	/**
	 * Drops the zoom, showing the whole image fitted again.
	 */
	public void resetScale() {
		mZoomMatrix.reset();
		applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateBaseMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * True while the zoomed image still reaches past the view's edge on that side, so a drag there
	 * pans the image rather than turning the page.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return false;
		}
		if (direction < 0) {
			return rect.left < -1f;
		}
		return rect.right > getContentWidth() + 1f;
	}

	/**
	 * Called before the detectors are made while the ImageView constructor sets an image from the
	 * layout; the new image or size starts unzoomed.
	 */
	private void updateBaseMatrix() {
		if (mScaleDetector == null) {
			return;
		}
		mBaseMatrix.reset();
		Drawable drawable = getDrawable();
		int contentWidth = getContentWidth();
		int contentHeight = getContentHeight();
		if ((drawable != null) && (drawable.getIntrinsicWidth() > 0)
				&& (drawable.getIntrinsicHeight() > 0) && (contentWidth > 0)
				&& (contentHeight > 0)) {
			mBaseMatrix.setRectToRect(
					new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, contentWidth, contentHeight), Matrix.ScaleToFit.CENTER);
		}
		mZoomMatrix.reset();
		applyMatrix();
	}

	private int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private float getZoom() {
		mZoomMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * The image's bounds on screen, in content coordinates, or null without an image.
	 */
	private RectF getDisplayRect() {
		Drawable drawable = getDrawable();
		if ((drawable == null) || (drawable.getIntrinsicWidth() <= 0)
				|| (drawable.getIntrinsicHeight() <= 0)) {
			return null;
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mZoomMatrix);
		mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mDrawMatrix.mapRect(mRect);
		return mRect;
	}

	/**
	 * Keeps the image in view: centred on an axis where it is smaller than the view, and with no
	 * gap at the edges where it is larger. Then shows it.
	 */
	private void applyMatrix() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			float dx = 0;
			float dy = 0;
			int contentWidth = getContentWidth();
			int contentHeight = getContentHeight();
			if (rect.width() <= contentWidth) {
				dx = (contentWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < contentWidth) {
				dx = contentWidth - rect.right;
			}
			if (rect.height() <= contentHeight) {
				dy = (contentHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < contentHeight) {
				dy = contentHeight - rect.bottom;
			}
			mZoomMatrix.postTranslate(dx, dy);
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mZoomMatrix);
		setImageMatrix(mDrawMatrix);
	}

	/**
	 * Zooms by factor around a point in view coordinates, kept between the fitted size and
	 * MAX_SCALE.
	 */
	private void zoomBy(float factor, float x, float y) {
		float zoom = getZoom();
		float target = Math.max(1f, Math.min(MAX_SCALE, zoom * factor));
		mZoomMatrix.postScale(target / zoom, target / zoom, x - getPaddingLeft(),
				y - getPaddingTop());
		applyMatrix();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// A pinch belongs to the image, so the pager must not take it as a page drag.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return performClick();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (getZoom() > 1f) {
				resetScale();
			} else {
				zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if (mScaleDetector.isInProgress()) {
				return false;
			}
			mZoomMatrix.postTranslate(-distanceX, -distanceY);
			applyMatrix();
			return true;
		}
	}
}
