/*
 * Button that disables itself for a set time after a given number of clicks. Every constructor
 * runs setup, which installs an internal wrapper as the real click listener; any listener set
 * later is stored inside the wrapper instead. The wrapper counts clicks and forwards each to the
 * stored listener. On reaching the limit it starts a CountDownTimer that keeps the button disabled
 * until it finishes. The limit and timeout come from XML attributes, and with no limit set the
 * timer never starts.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lorlador.android.R;

public class RateLimitButton extends Button {

    /**
     * -1, the default, turns rate limiting off; mTimeout is in milliseconds, as CountDownTimer
     * takes.
     */
    private int mNumberOfClickTillTimeout = -1;
    private int mTimeout = 0;
    private int mClickCount = 0;
    private RateLimitButtonListener mRateLimitListener;

    public RateLimitButton(Context context) {
        super(context);
        setup();
    }

    public RateLimitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttribute(context, attrs);
        setup();
    }

    public RateLimitButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttribute(context, attrs);
        setup();
    }

    private void parseAttribute(Context context, AttributeSet attrs) {
        TypedArray typedArray = 
                context.obtainStyledAttributes(attrs, R.styleable.RateLimitButton);
        int attrCount = typedArray.getIndexCount();

        for (int i = 0; i < attrCount; i++) {
            int attr = typedArray.getIndex(i);

            switch (attr) {
                case 0: // number of clicks until timeout
                    mNumberOfClickTillTimeout = typedArray.getInt(attr, -1);
                    break;
                case 1: // timeout
                    mTimeout = typedArray.getInt(attr, 0);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
    }

    private void setup() {
        // The field is assigned before setOnClickListener because the override below registers
        // mRateLimitListener itself, not the argument.
        mRateLimitListener = new RateLimitButtonListener();
        setOnClickListener(mRateLimitListener);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Only the wrapper reaches the platform; any other listener, including null, becomes the
        // wrapper's callback.
        if (l instanceof RateLimitButtonListener) {
            super.setOnClickListener(mRateLimitListener);
        } else {
            mRateLimitListener.setOnClickListener(l);
        }
    }

    private void startTimer() {
        // Ticks every second, but onTick does nothing; only onFinish, which re-enables the button,
        // matters. The count restarts at 0 for the next round.
        RateLimitTimer timer = new RateLimitTimer(mTimeout, 1000);
        timer.start();
        setEnabled(false);
        mClickCount = 0;
    }

    private class RateLimitTimer extends CountDownTimer {

        public RateLimitTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            setEnabled(true);
        }
    }

    private class RateLimitButtonListener implements View.OnClickListener {

        private OnClickListener mOnClickListener;

        @Override
        public void onClick(View v) {
            // Example with a limit of 3: clicks 1 and 2 pass, click 3 also reaches the callback
            // and then disables. The wrapped callback is skipped while none is set.
            mClickCount++;
            // A limit of 0 or 1 makes every click start the timeout.
            if (mNumberOfClickTillTimeout != -1
                    && mClickCount >= mNumberOfClickTillTimeout) {
                if (mOnClickListener != null) mOnClickListener.onClick(v);
                startTimer();
            } else {
                if (mOnClickListener != null) mOnClickListener.onClick(v);
            }
        }

        private void setOnClickListener(View.OnClickListener l) {
            mOnClickListener = l;
        }
    }

}
