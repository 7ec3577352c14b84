/*
 * Declares public-field data holders for reports, nested in a database adapter subclass that adds
 * no queries of its own. ReportModel gathers a publisher source, a ReportDetail summary, two
 * DayRecord slots, an untyped entry list, a period and a position index. The other classes each
 * carry one report row, one month's record, or a pair of time counts. No call order is enforced
 * beyond what the constructors set.
 */
package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.placepicker.EditTextPlace;
import com.service.reports.workmanager.WorkerRemindReport;

import logging.ErrorReporter;
import app.database.DbAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DbAdapter {

    public static class ReportModel {
        public PublisherReport averages;
        public ReportArgs.Publisher source;
        /**
         * Created eagerly, unlike averages, entries and period, which stay null until assigned.
         */
        public ReportDetail summary = new ReportDetail();
        public DayRecord activeGroup;
        public DayRecord auxQuery;
        public List entries;
        public CalendarDate period;
        public int position;


        /**
         * Both DayRecord slots start as new objects, so neither is null after construction, and
         * position starts at 0.
         */
        public ReportModel(ReportArgs.Publisher publisher) {
            activeGroup = new DayRecord();
            auxQuery = new DayRecord();
            source = publisher;
            position = 0;
        }

    }

    public static class ReportDetail extends GroupReport {
        public boolean checked;
        public boolean completed;
        public int bibleStudyCount;
        public int first;
        /**
         * Boxed and null by default, so an unset value stays distinct from 0.
         */
        public Integer goalMinutesValue = null;
        public int goalHours;
        public int fourth;//return visits
        public int minutesTotal;
        public int fifth;
        public CalendarDate service;
        public String note;
    }

    public static class ReportEntry {
        public long recordId;
        public TimeDuration totals;
        public int type;
        public String label;
        public int count;

        /**
         * Each entry starts with a count of 1 and an empty TimeDuration, so the creating record
         * already counts once before any totals are added.
         */
        public ReportEntry(long larger, int i, String description) {
            recordId = larger;
            type = i;
            label = description;
            totals = new TimeDuration();
            count = 1;
        }
    }

    public static class MonthlyReport {
        public long count;
        public int day;
        public int recordId;
        public int year;
        public int month;
        public int endYear;
        public int endMonth;
        public int endDay;
        public int bibleStudies;
        public int interestedName;
        public int flags;
        public int groupDesc;
        public String address;
        public String address2;
        public String firstName;
        public String name;
        public int placements;
        public int bibleStudies2;
        public int videos;
        public int returnVisits;
        public int pioneerReport;
    }

    public static class MinuteTotals {
        public int hours;
        public int minutes;

        /**
         * Adds the two fields as stored, with no unit conversion, so hours 2 and minutes 30 give
         * 32.
         */
        public int total() {
            return this.hours + this.minutes;
        }
    }

}
