/*
 * Gives shared code fixed names for the app's array resources. Each field is an R.array id, read
 * through Resources, for example with getStringArray.
 */
package com.service.common;

import com.service.reports.R;

public abstract class ArrayResIds {
    public static final int languageCodes = R.array.languageCodes;
    public static final int languageNames = R.array.languageNames;
    public static final int monthNames = R.array.monthNames;
    public static final int securityTimeoutValues = R.array.securityTimeoutValues;
    public static final int weekdayNamesLong = R.array.weekdayNamesLong;
    public static final int weekdayNamesShort = R.array.weekdayNamesShort;
}
