/*
 * Gives shared code fixed names for the app's boolean resources. Each field is an R.bool id, read
 * as a flag with Resources.getBoolean, so resource qualifiers can give it different values per
 * configuration.
 */
package com.service.common;

import com.service.reports.R;

public abstract class BoolResIds {
    public static final int capitalizeMonthNames = R.bool.capitalizeMonthNames;
    public static final int checkCase = R.bool.checkCase;
    public static final int compactDatePicker = R.bool.compactDatePicker;
    public static final int forceDatePickerTitle = R.bool.forceDatePickerTitle;
    public static final int prefConfLastNameFirst = R.bool.prefConfLastNameFirst;
    public static final int prefDBLocalBackupAuto = R.bool.prefDBLocalBackupAuto;
    public static final int showAboutCategory = R.bool.showAboutCategory;
    public static final int showDateFormat = R.bool.showDateFormat;
    public static final int showHourFormat = R.bool.showHourFormat;
    public static final int useShortPrivacyTitle = R.bool.useShortPrivacyTitle;
    /**
     * This holds an int resource id, not the flag itself; it must be resolved through Resources
     * before it can be tested.
     */
    public static final int useTwoPanesRes = R.bool.useTwoPanesRes;
}
