/*
 * Makes a TextView's text clickable as a link. Every constructor and setHyperLink call
 * setHyperlinkAction. If the text already holds anchor tags, it renders them as HTML; otherwise it
 * wraps the whole current text in a URLSpan for the stored URL. Both paths enable
 * LinkMovementMethod so taps open the link.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HyperlinkTextView extends TextView {

    /**
     * Case-insensitive, with at least one character between "<a" and ">" and non-empty link text.
     * So "<A href=x>here</a>" matches but "<a>here</a>" does not.
     */
    private static final String HTML_A_TAG_PATTERN = "(?i)<a([^>]+)>(.+?)</a>";

    private static Pattern sAnchorPattern = Pattern.compile(HTML_A_TAG_PATTERN);

    private String mHyperlinkUrl;

    public HyperlinkTextView(Context context) {
        super(context);
        setHyperlinkAction();
    }

    public HyperlinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHyperlinkAction();
    }

    public HyperlinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHyperlinkAction();
    }

    public void setHyperLink(String hyperlink) {
        mHyperlinkUrl = hyperlink;
        setHyperlinkAction();
    }

    public void setHyperlinkAction() {
        if (containsLinkAnchor()) {
            // TextView already contain link anchor tag, set it in TextView
            super.setText(Html.fromHtml(getText().toString()));
            setMovementMethod(LinkMovementMethod.getInstance());
        } else if (mHyperlinkUrl != null && !mHyperlinkUrl.isEmpty()) {
            // Set the hyperlink here
            SpannableString ss = new SpannableString(getText());
            URLSpan span = new URLSpan(mHyperlinkUrl);
            // Spans only the text present now; a later setText replaces it without the link.
            ss.setSpan(span, 0, getText().length(), 0);
            super.setText(ss);
            setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    private boolean containsLinkAnchor() {
        Matcher anchorMatcher = sAnchorPattern.matcher(getText());
        return anchorMatcher.find();
    }
}
