/*
 * Declares a database adapter subclass whose only shown member is a nested holder grouping one
 * Publisher with per-report state: two day records, a detail summary, averages, a raw entry list
 * and a period.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import app.database.DbAdapter;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.preferences.ImportPreferenceFragmentBase;
import com.service.reports.Publisher;
import utils.ErrorReporter;
import utils.StringUtils;
import java.util.List;

public class ReportDatabase extends DbAdapter {
    public static class ReportModel {
        public Publisher source;
        public int position;
        public DayRecord activeGroup;
        public DayRecord auxQuery;
        public List entries;
        public PublisherReport averages;
        public ReportDetail summary;
        public CalendarDate period;
        /**
         * Only summary and the two DayRecord fields are created here; entries, averages and period
         * stay null until assigned, so callers must check them before use.
         */
        public ReportModel(Publisher source) {
            summary = new ReportDetail();
            activeGroup = new DayRecord();
            auxQuery = new DayRecord();
            this.source = source;
            // An int field already defaults to zero, so this line only makes the starting position
            // explicit.
            position = 0;
        }
    }
}
