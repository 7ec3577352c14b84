package com.service.reports;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Display text of the lists' report rows.
 */
public abstract class ReportFormatter {
    /**
     * The description of a Bible-study visit: marked with a bullet and set in italics, so study
     * rows stand apart from ordinary return visits.
     */
    public static CharSequence formatBibleStudy(Context context, String description) {
        SpannableString text = new SpannableString("\u2022 " + description);
        text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
