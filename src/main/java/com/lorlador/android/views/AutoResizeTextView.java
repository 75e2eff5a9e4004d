package com.lorlador.android.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, one pixel at a time from the maximum size down to the minimum,
 * until the text fits the view's height. Sizes are in pixels. Nothing is resized until a maximum
 * size is set, and the view needs a bounded height for the text to shrink.
 */
public class AutoResizeTextView extends TextView {

    private float mMinTextSize;
    private float mMaxTextSize;

    /**
     * No initializer: the TextView constructor sets the text, and with it this flag, before the
     * fields of this class are initialized.
     */
    private boolean mNeedsResize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || mNeedsResize) {
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingTop() - getCompoundPaddingBottom();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        while (size > mMinTextSize && getTextHeight(text, paint, width, size) > height) {
            size = Math.max(size - 1, mMinTextSize);
        }
        // A size equal to the current one changes nothing, so the layout this may request settles.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        mNeedsResize = false;
    }

    private int getTextHeight(CharSequence text, TextPaint paint, int width, float textSize) {
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight();
    }
}
