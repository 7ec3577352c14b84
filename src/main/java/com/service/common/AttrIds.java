/*
 * Holds int constants: three fixed literals and four taken from R.attr of com.service.reports,
 * where primaryColor and spinner_background resolve to the same colorPrimary value.
 */
package com.service.common;

import com.service.reports.R;

public abstract class AttrIds {
    public static final int drawableImage = 2130968664;
    public static final int drawableWidth = 2130968671;
    public static final int drawableHeight = 2130968672;
    public static final int primaryColor = R.attr.colorPrimary;
    public static final int primaryDarkColor = R.attr.colorPrimaryDark;
    public static final int accentColor = R.attr.colorAccent;
    public static final int spinner_background = R.attr.colorPrimary;
}
