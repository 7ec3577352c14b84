/*
 * A PagerTabStrip whose indicator uses the app's primary theme color and whose background and text
 * colors come from color resources, all set once when it is built.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.service.common.AppUtils;
import com.service.common.ResColors;

/**
 * The DecorView annotation makes ViewPager lay out this strip as a fixed decoration rather than as
 * a page.
 */
@ViewPager.DecorView
public class MyPagerTabStrip extends PagerTabStrip {
    public MyPagerTabStrip(Context context, AttributeSet attrs){
        super(context, attrs);
        this.setTabIndicatorColor(AppUtils.getPrimaryThemeColor(context));
        this.setBackgroundColor(context.getResources().getColor(ResColors.tabBackground));
        this.setTextColor(context.getResources().getColor(ResColors.tabText));
    }
}
