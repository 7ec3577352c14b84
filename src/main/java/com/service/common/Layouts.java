/*
 * Re-exports layout resource ids from R.layout as public constants in an abstract class that holds
 * nothing else, so code in this package can name each layout through Layouts.
 */
package com.service.common;

import com.service.reports.R;

public abstract class Layouts {
    public static final int activityAuthentication = R.layout.activity_authentication;
    public static final int autoCompleteLayout = R.layout.auto_complete_layout;
    public static final int backupItem = R.layout.backup_item;
    public static final int dateLayout = R.layout.date_layout;
    public static final int datePickerDialog = R.layout.date_picker_dialog;
    public static final int detailItem = R.layout.detail_item;
    public static final int fileList = R.layout.file_list;
    public static final int footer = R.layout.footer;
    public static final int fragmentNavigationDrawer = R.layout.fragment_navigation_drawer;
    public static final int gridItem = R.layout.grid_item;
    public static final int hourLayout = R.layout.hour_layout;
    public static final int layoutListFooter = R.layout.layout_list_footer;
    public static final int layoutListFragment = R.layout.layout_list_fragment;
    public static final int prefsSinglePane = R.layout.prefs_single_pane;
    public static final int prefsTwoPane = R.layout.prefs_two_pane;
    /**
     * These two keep the underscore form of their resource names, while the other constants use
     * camel case.
     */
    public static final int spinner_dropdown_item = R.layout.spinner_dropdown_item;
    public static final int spinner_title_item = R.layout.spinner_title_item;
}
