package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lorlador.android.R;
import com.lorlador.android.utils.UiUtils;

/**
 * EditText that sets the app font chosen by its font attribute (see UiUtils.setCustomFont).
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        UiUtils.setCustomFont(this, context, CustomEditText.class, attrs, R.styleable.CustomEditText);
    }
}
