/*
 * Video view that sizes itself to the video's aspect ratio and reports play and pause calls.
 * setVideoSize stores the video dimensions, fixes the surface size and requests layout. onMeasure
 * then scales those dimensions to fit the space the parent offers. Until a positive size is set,
 * measuring falls back to VideoView's own logic. start and pause notify an optional
 * PlayPauseListener after the superclass call.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class LorladorVideoView extends VideoView {

    private final static String TAG = LorladorVideoView.class.getSimpleName();

    private int mVideoWidth;
    private int mVideoHeight;

    private PlayPauseListener mListener;

    public LorladorVideoView(Context context) {
        super(context);
    }

    public LorladorVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LorladorVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mVideoWidth > 0 && mVideoHeight > 0) {
            int width;
            int height;

            // The ratios use the size the parent offers, not the view's current size, which is 0
            // before the first layout. Example: a 1920x1080 video offered 960x960 gives widthRatio
            // 2.0 and heightRatio 1.125, so the result is 960x540.
            float widthRatio = (float) mVideoWidth / (float) MeasureSpec.getSize(widthMeasureSpec);
            float heightRatio = (float) mVideoHeight / (float) MeasureSpec.getSize(heightMeasureSpec);

            // Scale by the larger ratio so the video fits inside the current bounds
            if (heightRatio > widthRatio) {
                // Dividing by the larger ratio puts one side on the offered size and rounds the
                // other up. An offered size of 0 makes that ratio infinite and the result 0.
                height = (int) Math.ceil((float)mVideoHeight / heightRatio);
                width = (int) Math.ceil((float)mVideoWidth / heightRatio);
            } else {
                height = (int) Math.ceil((float)mVideoHeight / widthRatio);
                width = (int) Math.ceil((float)mVideoWidth / widthRatio);
            }

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;

        // Sets the surface buffer to the video's pixel size; requestLayout then reruns onMeasure
        // with the new dimensions.
        getHolder().setFixedSize(width,  height);

        requestLayout();
        invalidate();
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void pause() {
        super.pause();
        // Only fires for calls made through these overrides, and only while a listener is set.
        if (mListener != null) {
            mListener.onPause();
        }
    }

    @Override
    public void start() {
        super.start();
        if (mListener != null) {
            mListener.onPlay();
        }
    }

    public interface PlayPauseListener {
        void onPlay();
        void onPause();
    }
}
