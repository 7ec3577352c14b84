/*
 * Holds two integer literals and one R.style reference as compile-time constants for other classes
 * to read.
 */
package com.service.common;

import com.service.reports.R;

public abstract class StyleResIds {

    public static final int firstStringId = 2131886242;
    public static final int secondStringId = 2131886475;
    public static final int dialogTheme = R.style.dialogTheme;

}
