/*
 * Horizontal, centered login button built from an icon and a bold white label. Both constructors
 * first read the icon resource and the label from XML attributes. populateView then creates the
 * two children from those fields, so parsing must come before it. Only attribute-taking
 * constructors exist, so the view is built from a layout or with an AttributeSet.
 */
package com.lorlador.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.utils.ImageUtil;

public class SocialLoginButton extends LinearLayout {

    private static final String TAG = SocialLoginButton.class.getSimpleName();

    private int mSocialIcon;
    private String mSocialName;

    private TextView mName;
    private ImageView mIcon;

    public SocialLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttribute(context, attrs);
        populateView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SocialLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttribute(context, attrs);
        populateView();
    }

    private void parseAttribute(Context context, AttributeSet attrs) {
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.SocialLoginButton);
        int attrCount = typedArray.getIndexCount();

        for (int i = 0; i < attrCount; i++) {
            int attr = typedArray.getIndex(i);

            switch (attr) {
                case 0: // social icon
                    // The -1 default only applies when the attribute is present but not a
                    // resource. getIndex never visits absent attributes, so mSocialIcon then stays
                    // 0.
                    mSocialIcon = typedArray.getResourceId(attr, -1);
                    break;
                case 1: // social name
                    mSocialName = typedArray.getString(attr);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
    }

    private void populateView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mName = new TextView(getContext());
        mName.setText(mSocialName);
        // Size in dip, so it does not follow the user's font scale setting as sp would.
        mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mName.setTextColor(Color.WHITE);
        mName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 5 dp margin, converted to pixels, gives the gap between icon and label.
        nameLayoutParams.leftMargin = (int) ImageUtil.dipToPixel(getResources(), 5);

        mIcon = new ImageView(getContext());
        mIcon.setImageResource(mSocialIcon);
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The icon is added first so it sits left of the label.
        addView(mIcon, iconLayoutParams);
        addView(mName, nameLayoutParams);
    }
}
