/*
 * Gives shared code fixed names for the app's dimension resources. Each field is an R.dimen id,
 * turned into pixels through Resources, for example with getDimensionPixelSize.
 */
package com.service.common;

import com.service.reports.R;

public abstract class Dimens {
    public static final int activityMargin = R.dimen.activityMargin;
    public static final int cardMargin = R.dimen.cardMargin;
    public static final int listMargin = R.dimen.listMargin;
    public static final int listPadding = R.dimen.listPadding;
    public static final int listSidePadding = R.dimen.listSidePadding;
}
