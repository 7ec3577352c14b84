/*
 * Gives shared code fixed names for view id resources. Each field is an R.id value, used with
 * findViewById on inflated layouts.
 */
package com.service.common;

import com.service.reports.R;

public abstract class IdRes {
    public static final int btnSearch = R.id.btnSearch;
    public static final int editName = R.id.editName;
    public static final int icon = R.id.icon;
    public static final int label = R.id.label;
    public static final int toolbar = R.id.toolbar;
}
