/*
 * Declares a database adapter whose shown body holds only nested data classes for report figures.
 * These are a per-publisher model that bundles a detail record, two day records and an entry list,
 * plus separate entry, monthly and minute-total records. The nested classes share no state;
 * callers fill and read their public fields directly. Only ReportEntry and MinuteTotals add
 * behaviour of their own: a constructor that sets defaults, and a sum.
 */
package com.service.reports;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.calendar.CalendarUtils;
import app.database.DbAdapter;
import app.ui.DuplicateGroupCursor;
import app.util.ErrorReporter;
import app.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.reports.workmanager.WorkerReturnVisit;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DbAdapter {
    public static class ReportModel {
        public PublisherReport averages;
        /**
         * The list is untyped, so code that reads its elements must cast them itself.
         */
        public List entries;
        public CalendarDate period;
        /**
         * detail, summary and report start as new objects, so callers can set their fields without
         * null checks; averages, entries and period start as null.
         */
        public ReportDetail detail = new ReportDetail();
        public DayRecord summary = new DayRecord();
        public DayRecord report = new DayRecord();
        public Publishers.Publisher source;
        public int position;

        public ReportModel(Publishers.Publisher source) {
            this.source = source;
            // Each new model starts at position zero.
            position = 0;
        }
    }

    public static class ReportDetail extends GroupReport {
        public CalendarDate service;
        public boolean checked;
        public boolean completed;
        public String note;
        public int goalHours;
        public int bibleStudyCount;
        public int minutesTotal;

        public int first;
        public int fourth;
        public int fifth;

        /**
         * Null here means no goal minutes were given, which is kept apart from a goal of zero; a
         * primitive int could not hold that difference.
         */
        public Integer goalMinutesValue = null;
    }

    public static class ReportEntry {
        public ReportEntry(long id, int typeFlag, String name) {
            recordId = id;
            type = typeFlag;
            label = name;
            totals = new TimeDuration();
            // A new entry counts as one occurrence, and its totals start from an empty duration.
            count = 1;
        }

        public long recordId;
        public int type;
        public String label;

        public TimeDuration totals;
        public int count;
    }

    public static class MonthlyReport {
        public long recordId;
        public int year;
        public int month;
        public int day;
        public int interestedName;
        public int bibleStudies2;
        public int returnVisits;
        public int pioneerReport;
        public int placements;
        public int videos;
        public int groupDesc;
        public int bibleStudies;
        public int flags;
        public int endYear;
        public int endMonth;
        public int endDay;
        public int count;
        public String name;
        public String firstName;
        public String address;
        public String address2;
    }

    public static class MinuteTotals {
        public int hours;
        public int minutes;

        /**
         * Returns the plain sum of both fields with no unit conversion, so hours 2 and minutes 30
         * give 32.
         */
        public int total() {
            return hours + minutes;
        }
    }

}
