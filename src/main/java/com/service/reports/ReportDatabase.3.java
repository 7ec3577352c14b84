/*
 * Defines plain data holders for report records, nested inside a database adapter subclass that
 * adds no queries or behavior of its own here. Each nested class is a mutable bag of public fields
 * with no validation, so callers set and read values directly. ReportModel ties one publisher to
 * the working objects a report screen uses.
 */
package com.service.reports;

import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.graphics.drawable.Icon;

import app.database.DbAdapter;
import util.ErrorReporter;
import app.files.FileUtils;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.reports.ReportHelper.DateSpan;
import com.service.reports.ReportHelper.Publisher;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DbAdapter {

    public static class ReportDetail extends GroupReport {
        public CalendarDate service;
        public String note;
        public boolean checked;
        public boolean completed;

        public int goalHours;

        public int first;
        public int second;
        public int third;
        public int fourth;
        public int fifth;

        /**
         * Boxed and defaulting to null, so an unset value can be told apart from zero, unlike
         * goalHours, which defaults to 0.
         */
        public Integer goalMinutesValue = null;

    }

    public static class ReportEntry {
        public long recordId;
        public int type;
        public String label;
        public TimeDuration totals;
        public int count;

        /**
         * count starts at 1 so a new entry already counts the record that created it, and totals
         * gets its own TimeDuration instance per entry.
         */
        public ReportEntry(long id, int type, String title) {
            recordId = id;
            this.type = type;
            label = title;
            totals = new TimeDuration();
            count = 1;
        }
    }

    public static class MinuteTotals {

        public int hours;
        public int minutes;

        public int total() {
            return hours + minutes;
        }
    }

    public static class ReportModel {

        public Publisher source;

        public int position;

        public ReportDetail summary;

        public DayRecord activeGroup;

        public DayRecord auxQuery;

        public PublisherReport averages;

        public CalendarDate period;

        public List<ReportEntry> entries;

        /**
         * Builds a fresh ReportDetail and two separate DayRecord objects for each model, so models
         * never share them, while averages, period and entries stay null until a caller fills
         * them.
         */
        public ReportModel(Publisher publisher) {
            this.summary = new ReportDetail();
            this.activeGroup = new DayRecord();
            this.auxQuery = new DayRecord();
            this.source = publisher;
            this.position = 0;
        }
    }

    /**
     * Flat record holding a start date (year, month, day), a separate end year and month,
     * counters, flags and text fields, identified by recordId.
     */
    public static class MonthlyReport {

        public long recordId;
        public int year;
        public int month;
        public int day;
        public int endYear;
        public int endMonth;
        public int groupDesc;
        public int placements;
        public int videos;
        public int returnVisits;
        public int bibleStudies;
        public int interestedName;
        public int count;
        public int bibleStudies2;
        public int pioneerReport;
        public int flags;
        public int hours;
        public String name;
        public String firstName;
        public String address;
        public String address2;

    }
}
