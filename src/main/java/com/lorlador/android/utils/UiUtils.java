package com.lorlador.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.views.CustomButton;
import com.lorlador.android.views.CustomEditText;
import com.lorlador.android.views.CustomLayoutInflatorFactory;
import com.lorlador.android.views.CustomTextView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility functions for UI Displays.
 */
public class UiUtils {

    /**
     * Reads the style attribute and applies Roboto Regular for 0. Any other value, including a
     * missing attribute (-1), gets Roboto Light.
     */
    public static void setCustomFont(View view, Context ctx, Class viewClass, AttributeSet attrs, int[] set) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, set);

        LorladorFont mLorladorFont;
        int fontName;
        // All three style constants are 0, so each of these checks reads the same attribute index.
        if (ta.hasValue(CUSTOM_BUTTON_STYLE)) {
            fontName = ta.getInt(CUSTOM_BUTTON_STYLE, 0);
        } else if (ta.hasValue(CUSTOM_EDITTEXT_STYLE)) {
            fontName = ta.getInt(CUSTOM_EDITTEXT_STYLE, 0);
        } else if (ta.hasValue(CUSTOM_TEXTVIEW_STYLE)) {
            fontName = ta.getInt(CUSTOM_TEXTVIEW_STYLE, 0);
        } else {
            //default
            fontName = -1;
        }
        switch (fontName) {
            case 0:
                mLorladorFont = LorladorFont.ROBOTO_REGULAR;
                break;
            case 1:
                mLorladorFont = LorladorFont.ROBOTO_LIGHT;
                break;
            default:
                mLorladorFont = LorladorFont.ROBOTO_LIGHT;
                break;
        }
        setCustomFont(view, viewClass, ctx, mLorladorFont);
        // Recycled only after the last read; ta must not be touched after this.
        ta.recycle();
    }

    private static final int CUSTOM_BUTTON_STYLE = 0;
    private static final int CUSTOM_EDITTEXT_STYLE = 0;
    private static final int CUSTOM_TEXTVIEW_STYLE = 0;

    /**
     * Soft references let the garbage collector drop typefaces under memory pressure. getFont
     * reloads a cleared entry from assets.
     */
    private static final Map<LorladorFont, SoftReference<Typeface>> fontCache = new HashMap<LorladorFont, SoftReference<Typeface>>();

        /**
         * Returns false only when loading the typeface fails. viewClass is compared with equals,
         * so a subclass of the three custom views throws IllegalArgumentException.
         */
        public static boolean setCustomFont(View view, Class viewClass, Context ctx, LorladorFont font) {
            boolean result = true;
            Typeface tf = null;

            try {
                tf = getFont(ctx, font);
            } catch (Exception e) {
                Log.e("UiUtil", "Could not get typeface: " + font, e);
                return false;
            }

            //sanity check, theoritically, with attrs, we'll never run into this
            if (viewClass.equals(CustomTextView.class)) {
                ((TextView) view).setTypeface(tf);
            } else if (viewClass.equals(CustomButton.class)) {
                ((Button) view).setTypeface(tf);
            } else if (viewClass.equals(CustomEditText.class)) {
                ((EditText) view).setTypeface(tf);
            } else {
                throw new IllegalArgumentException("Not a TextView, Button, or EditText. Specify!");
            }
            return result;
        }

    /**
     * Return a typeface instance referencing the given LorladorFont name;
     * caches typeface data
     *
     * @param font : LorladorFont enum
     * @return Typeface
     */
    public static Typeface getFont(Context context, LorladorFont font) {
        // Lookup and load happen under one lock, so concurrent callers never load the same asset
        // twice.
        synchronized (fontCache) {
            Typeface typeface = null;
            SoftReference<Typeface> ref = null;
            if (fontCache.get(font) != null) {
                ref = fontCache.get(font);
                if (ref.get() != null) {
                    typeface = ref.get();
                    return typeface;
                }
            }

            // The asset path is "fonts/" plus the file name, e.g. fonts/RobotoLight.ttf.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/"
                    + font.fontName);
            fontCache.put(font, new SoftReference<Typeface>(typeface));
            return typeface;
        }
    }

    public static void setCustomInflater(Context context) {
        UiUtils.setLayoutInflaterFactory(context, new CustomLayoutInflatorFactory());
    }

    /**
     * Calls setFactory for a certain LayoutInflater. If calling fails because of non accessible
     * methods we just perform nothing. If we would throw an exception the app will crash and
     * you would just can't use the app again. It's better the views are not inflated.
     * @param context Context to perform this action in
     * @param layoutInflaterFactory LayoutInflaterFactory to set
     */
    public static void setLayoutInflaterFactory(final Context context,
                                                final LayoutInflater.Factory layoutInflaterFactory) {
        // LayoutInflater.setFactory throws IllegalStateException if this inflater already has a
        // factory. A second call is therefore only logged.
        try {
            // Setting the factory with public functions
            LayoutInflater.from(context).setFactory(layoutInflaterFactory);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * used to correctly position the progress wheel in swipe refresh widget
     * @param context
     * @param refreshLayout
     */
    public static void setSwipeOffsetPosition(Context context, SwipeRefreshLayout refreshLayout) {

        // Sets the wheel's end offset to half the action bar height, with a start offset of 0 and
        // scaling off.
        TypedValue typed_value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.actionBarSize, typed_value, true);
        //TODO - figure out why i need to divide by 2
        refreshLayout.setProgressViewOffset(false,
                0, context.getResources().getDimensionPixelSize(typed_value.resourceId)/2);
    }

    /**
     * enums for assets/fonts
     */
        public enum LorladorFont {

            /**
             * Each name must match a file under assets/fonts.
             */
            ROBOTO_LIGHT("RobotoLight.ttf"),
            ROBOTO_REGULAR("RobotoRegular.ttf");

        public String fontName;

        LorladorFont(String fontName) {
            this.fontName = fontName;
        }
    }
}
