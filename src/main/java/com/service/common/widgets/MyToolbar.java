/*
 * Remembers the last title and subtitle set, and while hiding is on it passes null to Toolbar
 * instead. Turning hiding off puts the remembered texts back.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/** The app's toolbar: a Toolbar whose title and subtitle can be hidden and shown again. */
public class MyToolbar extends Toolbar {
    private CharSequence hiddenTitle;
    private CharSequence hiddenSubtitle;
    /**
     * False by default, so texts show until setDisplayShowTitleEnabled(false) is called.
     */
    private boolean hideTitle;

    public MyToolbar(Context context) {
        super(context);
    }

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTitle(CharSequence title) {
        hiddenTitle = title;
        super.setTitle(hideTitle ? null : title);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        hiddenSubtitle = subtitle;
        super.setSubtitle(hideTitle ? null : subtitle);
    }

    /**
     * Runs both setters again so the remembered texts are blanked or restored under the new flag;
     * if no title was ever set, both are null.
     */
    public void setDisplayShowTitleEnabled(boolean show) {
        hideTitle = !show;
        setTitle(hiddenTitle);
        setSubtitle(hiddenSubtitle);
    }
}
