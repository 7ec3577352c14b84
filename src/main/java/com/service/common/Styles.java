/*
 * Re-exports the date picker dialog theme from R.style as a constant.
 */
package com.service.common;

import com.service.reports.R;

public abstract class Styles {
    public static final int datePickerDialogTheme = R.style.datePickerDialogTheme;
}
