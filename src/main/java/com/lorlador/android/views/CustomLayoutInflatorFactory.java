/*
 * Swaps in the app's custom subclasses during layout inflation. An unqualified TextView, Button or
 * EditText tag becomes CustomTextView, CustomButton or CustomEditText, built with the same context
 * and attributes.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CustomLayoutInflatorFactory implements LayoutInflater.Factory {

    @Override
    public View onCreateView(String namem, Context context, AttributeSet attributeSet) {

        // Stays null for any other tag, which tells LayoutInflater to create the view itself.
        View view = null;
        if (TextView.class.getSimpleName().equals(namem)) {
            view = new CustomTextView(context, attributeSet);
        } else if (Button.class.getSimpleName().equals(namem)) {
            view = new CustomButton(context, attributeSet);
        } else if (EditText.class.getSimpleName().equalsIgnoreCase(namem)) {
            view = new CustomEditText(context, attributeSet);
        }

        return view;
    }
}
