package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.utils.UiUtils;

/**
 * TextView that sets the app font chosen by its font attribute (see UiUtils.setCustomFont).
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        UiUtils.setCustomFont(this, context, CustomTextView.class, attrs, R.styleable.CustomTextView);
    }
}
