/*
 * Gives shared code fixed names for icon drawable resources. Each field copies an R.drawable id,
 * an int loaded through Resources or a view's setImageResource, not the image itself. Values
 * follow R, so they change whenever the resources are rebuilt.
 */
package com.service.common;

import com.service.reports.R;

public abstract class DrawableRes {
    public static final int icDialog = R.drawable.ic_dialog;
    public static final int icHelp = R.drawable.ic_help;
    public static final int icInfo = R.drawable.ic_info;
    public static final int icMeetingSchedule = R.drawable.ic_meeting_schedule;
    public static final int icRelatorios = R.drawable.ic_relatorios;
    public static final int icSecretary = R.drawable.ic_secretary;
    public static final int icServiceReports = R.drawable.ic_service_reports;
    public static final int icTerritory = R.drawable.ic_territory;
    public static final int icToolmaps = R.drawable.ic_toolmaps;
    public static final int icWaterMeter = R.drawable.ic_water_meter;
}
