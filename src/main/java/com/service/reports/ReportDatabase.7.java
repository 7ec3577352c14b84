/*
 * Declares a database adapter subclass whose only shown members are two nested data holders: one
 * row of monthly report values, and a per-publisher bundle of reports with current and previous
 * totals.
 */
package com.service.reports;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import app.database.DbAdapter;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportDatabase extends DbAdapter {
    //Monthly Report row
    public static class MonthlyReport
    {
        public long recordId;
        public int year;
        public int month;
        public int miles;
        public int placements;
        public int videos;
        public int returnVisits;
        public int bibleStudies;
        public int pioneerReport;
        /**
         * Hours and minutes are separate ints, and nothing shown here keeps minutes below sixty.
         */
        public int hours;
        public int minutes;
        public int count;
        public int flags;
        public int day;
        public int endYear;
        public int endMonth;
        public int endDay;
        public String notes;
        public String name;
        public String groupDesc;
        public String interestedName;
    }

    public static class PublisherReport
    {
        public PeriodGroupReport periodGroups;
        /**
         * Raw List with no element type, so readers must cast each element.
         */
        public List reports;
        public DateTimeHelper.CalendarDate date;
        /**
         * The three totals objects are created on construction and start non-null, unlike
         * periodGroups, reports and date, which start null.
         */
        public TotalGroupReport totalGroups = new TotalGroupReport();
        public ReportTotals currentTotals = new ReportTotals();
        public ReportTotals previousTotals = new ReportTotals();
        public Publishers.Publisher publisher;
        public int count;

        /**
         * Stores the given publisher reference and zeroes count.
         */
        public PublisherReport(Publishers.Publisher publisher)
        {
            this.publisher = publisher;
            count = 0;
        }
    }
}
