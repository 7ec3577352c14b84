/*
 * Gives shared code fixed names for the app's drawable resources. Each field copies an R.drawable
 * value, an int id resolved through Resources or setImageResource, not a Drawable object.
 */
package com.service.common;

import com.service.reports.R;

public abstract class Drawables {
    /**
     * These are static final ints set from R fields. If R's ids are not compile-time constants in
     * this module, the fields are assigned when the class initializes, so they cannot serve as
     * switch case labels.
     */
    public static final int backspaceIcon = R.drawable.backspace_icon;
    public static final int cancelIcon = R.drawable.cancel_icon;
    public static final int dat = R.drawable.dat;
    public static final int exportIcon = R.drawable.export_icon;
    public static final int fingerprintErrorIcon = R.drawable.fingerprint_error_icon;
    public static final int fingerprintIcon = R.drawable.fingerprint_icon;
    public static final int fingerprintSuccessIcon = R.drawable.fingerprint_success_icon;
    public static final int folder = R.drawable.folder;
    public static final int genericFile = R.drawable.generic_file;
    public static final int iconDropdown = R.drawable.icon_dropdown;
    public static final int iconSearch = R.drawable.icon_search;
    public static final int imageFile = R.drawable.image_file;
    public static final int kml = R.drawable.kml;
    public static final int loadMore = R.drawable.load_more;
    public static final int parentFolder = R.drawable.parent_folder;
    public static final int pdf = R.drawable.pdf;
    public static final int pinDotEmpty = R.drawable.pin_dot_empty;
    public static final int pinDotFilled = R.drawable.pin_dot_filled;
    public static final int spreadsheet = R.drawable.spreadsheet;
}
