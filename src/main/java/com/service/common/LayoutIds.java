/*
 * Holds int constants: two fixed literals and the search menu id taken from R.
 */
package com.service.common;

import com.service.reports.R;

public abstract class LayoutIds {
    public static final int UnlockActivity = 2131558404;
    public static final int DbFilesActivity = 2131558405;
    public static final int searchMenu = R.menu.search_menu;
}
