/*
 * Gives shared code fixed names for the app's layout resources. Each field is an R.layout id,
 * passed to a LayoutInflater or setContentView to build that layout's views.
 */
package com.service.common;

import com.service.reports.R;

public abstract class LayoutResIds {
    public static final int dialogApp = R.layout.dialog_app;
    public static final int dialogCheckbox = R.layout.dialog_checkbox;
    public static final int dialogContainer = R.layout.dialog_container;
    public static final int dialogGroup = R.layout.dialog_group;
    public static final int listItemTwoLines = R.layout.list_item_two_lines;
    public static final int spinnerItem = R.layout.spinner_item;
}
