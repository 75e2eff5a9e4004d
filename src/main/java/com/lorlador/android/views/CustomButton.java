package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorlador.android.R;
import com.lorlador.android.utils.UiUtils;

/**
 * Button that sets the app font chosen by its font attribute (see UiUtils.setCustomFont).
 */
public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        UiUtils.setCustomFont(this, context, CustomButton.class, attrs, R.styleable.CustomButton);
    }
}
