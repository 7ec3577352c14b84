/*
 * Re-exports six color resource ids from R.color as constants under the same names as the
 * resources, for icon tint, foreground, prompt, selection and the tabs.
 */
package com.service.common;

import com.service.reports.R;

public abstract class ResColors {
    public static final int iconTint = R.color.iconTint;
    public static final int resourceColorFgDefault1 = R.color.resourceColorFgDefault1;
    public static final int resourceColorPromptBad2 = R.color.resourceColorPromptBad2;
    public static final int resourceColorSelected = R.color.resourceColorSelected;
    public static final int tabBackground = R.color.tabBackground;
    public static final int tabText = R.color.tabText;
}
