package com.service.reports;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.calendar.CalendarUtils;
import app.database.DbAdapter;
import app.ui.DuplicateGroupCursor;
import util.ErrorReporter;
import util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.reports.workmanager.WorkerReturnVisit;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DbAdapter {

    public static String publisherCode = "PA";
    public static String PIONEER_REG_CODE = "PR";

    protected Publishers.Publisher currentPublisher;

    public static class PublisherReport extends GroupReport {
        public float studies;
        public float visits;
        public float minutes;
        public float seconds;
        public float hoursTotal;

        public CalendarDate settings;
    }

    public static class ReportModel {
        public PublisherReport averages;
        public List entries;
        public CalendarDate period;
        public ReportDetail detail = new ReportDetail();
        public DayRecord summary = new DayRecord();
        public DayRecord report = new DayRecord();
        public Publishers.Publisher source;
        public int position;

        public ReportModel(Publishers.Publisher source) {
            this.source = source;
            position = 0;
        }
    }

    public static class DayRecord {
        public TimeDuration current;
        public int kind;
        public TimeDuration first;
        public TimeDuration second;
        public TimeDuration fourth;
        public int rank;
        public int count;
        public TimeDuration previous;
        public TimeDuration next;
        public TimeDuration third;
        public TimeDuration last;
        public CalendarDate settings;
        public int status;
        public int subtype;
        public int level;
        public int flag;
        public String label;

        /**
         * A record is active when kind is nonzero and it is not yet complete.
         */
        public boolean isActive() {
            return kind != 0 && !isComplete();
        }

        /**
         * Complete means a nonzero current duration plus either status 2 or the subtype 6 / kind 2
         * combination. A null current is never complete.
         */
        public boolean isComplete() {
            return current != null && !current.isZero() &&
                    (status == 2 || (subtype == 6 && isKindTwo()));
        }

        public String getKindLabel(Context context) {
            return Publishers.getHoursLabel(kind, context);
        }

        public int getLabelResId() {
            // third must be non-null here, or this throws.
            return third.isNonPositive() ? R.string.hours_label_required_record_only : R.string.hours_label_record_only;
        }

        public boolean isKindTwo() {
            return kind == 2;
        }

        public boolean isSpecialKindTwo() {
            return subtype == 6 && isKindTwo();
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

        public Integer goalMinutesValue = null;
    }

    public Cursor queryReturnVisitGroups(CalendarDate date, int desc,
                                         String orderString, String filter, boolean showPlacements) {

        StringBuilder filterSelection = new StringBuilder();
        filterSelection.append(buildGlobFilter(filter, displayNameSql("interested"),
                "interested".concat(".").concat("Street"),
                "interested".concat(".").concat("City"),
                "returnvisits".concat(".").concat("Description"),
                "returnvisits".concat(".").concat("DescriptionNext"),
                "returnvisits".concat(".").concat("Notes"),
                "interested_groups".concat(".").concat("Name")));
        // Code 1010 marks the extended report. It forces the placements section on, limits that
        // section to visits scheduled on the given date, and skips the activity section below.
        boolean isExtendedReport = desc == 1010;

        if (isExtendedReport) {
            showPlacements = true;
        }

        // The order of these arguments must match the order of the "?" placeholders in the final
        // SQL string. Each section adds its arguments in the same order its text is appended.
        List<String> filterArgumentList = new ArrayList<String>();

        StringBuilder sectionQuery = new StringBuilder();

        ColumnBuilder groupColumns = buildReturnVisitQuery(false);
        groupColumns.addNullColumn("GroupDesc");

        groupColumns.addRawColumn(interestedTableName(), "FullName");
        groupColumns.addTableColumn("interested", "IdContact", "IdContact");
        groupColumns.addTableColumn("interested", "thumbnailUri", "thumbnailUri");

        ColumnBuilder headerColumns = new ColumnBuilder();
        headerColumns.addNullColumn("GroupDesc");
        headerColumns.addNullColumn("FullName");
        headerColumns.addNullColumn("IdContact");
        headerColumns.addNullColumn("thumbnailUri");

        if (showPlacements) {
            StringBuilder placementsQuery = new StringBuilder();
            placementsQuery.append("returnvisits").append(".").append("idPublisher").append("=?");
            placementsQuery.append(" AND ").append("interested").append(".").append("Disabled").append("=?");
            placementsQuery.append(" AND (");

            filterArgumentList.add(AppUtils.toStringOrNull(currentPublisher.getId()));
            filterArgumentList.add("0");
            if (isExtendedReport) {
                placementsQuery.append(buildYmdCondition("returnvisits", "Next"));
                placementsQuery.append(")");
                addAll(filterArgumentList, dateArgs(date));
            } else {
                placementsQuery.append(buildAfterDateCondition("returnvisits", "Next"));
                placementsQuery.append(" Or (");
                placementsQuery.append("interested").append(".").append("LastReturnVisit");
                placementsQuery.append("=");
                placementsQuery.append("returnvisits").append(".").append("_id");
                placementsQuery.append(" And Not ");
                placementsQuery.append("Year").append("Next").append(" Is Null)");
                placementsQuery.append(")");
                addAll(filterArgumentList, fullDateArgs(DateTimeHelper.getToday())); // Current date
            }
            // The placements condition is used twice, once for the data rows and once for the
            // header row below, so its arguments must appear twice in the same order. The filter
            // text appended next adds no arguments.
            duplicateListItems(filterArgumentList);

            placementsQuery.append(filterSelection);

            // Data rows carry Header 0 and idGroup 2, with the Next date and hour exposed as the
            // Scheduled columns. The header row carries Header 1, idGroup 1 and nulls in the
            // Scheduled columns. Every SELECT in the union must yield the same number of columns,
            // so headerColumns mirrors the four columns added to groupColumns.
            sectionQuery = sectionQuery.append(" SELECT ").append(groupColumns).append(",0 AS ").append("Header")
                    .append(",").append(2).append(" AS ").append("idGroup")
                    .append(", ").append("Year").append("Next").append(" AS ").append("Year").append("Scheduled")
                    .append(", ").append("Month").append("Next").append(" AS ").append("Month").append("Scheduled")
                    .append(", ").append("Day").append("Next").append(" AS ").append("Day").append("Scheduled")
                    .append(", ").append("Hour").append("Next").append(" AS ").append("Hour").append("Scheduled")

                    .append(" FROM ").append("returnvisits")
                    .append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                    .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))

                    .append(" WHERE ").append(placementsQuery)
                    .append(" UNION ALL").append(" SELECT DISTINCT ")
                    .append(placeholderRow("Null", "Null"))
                    .append(",").append(headerColumns).append(", 1 ")
                    .append(", ").append(1)
                    .append(", Null ").append(", Null ").append(", Null ").append(", Null ")
                    .append(" FROM ").append("returnvisits")
                    .append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                    .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))
                    .append(" WHERE ");
            // The header row reuses the same WHERE text, so a header appears only when at least
            // one data row matches.
            sectionQuery.append(placementsQuery);
        }

        if (!isExtendedReport) {

            StringBuilder activityQuery = returnVisitQuery(date, desc);
            activityQuery.append(filterSelection);
            addAll(filterArgumentList, buildReportArgs(date, desc));

            // A leading UNION ALL is added only when the placements section already produced a
            // SELECT.
            if (sectionQuery.length() > 0)
                sectionQuery.append(" UNION ALL");
            // Activity rows get idGroup 3 when desc is below 2 and 4 otherwise. The matching
            // header row uses the same value.
            int selectionTypeFlag = desc < 2 ? 3 : 4;
            sectionQuery = sectionQuery.append(" SELECT ").append(groupColumns).append(", 0 AS ")
                    .append("Header").append(", ").append(selectionTypeFlag).append(" AS ")
                    .append("idGroup").append(", Null AS ").append("Year").append("Scheduled")
                    .append(", Null AS ").append("Month").append("Scheduled").append(", Null AS ").append("Day").append("Scheduled")
                    .append(", Null AS ").append("Hour").append("Scheduled")

                    .append(" FROM ").append("returnvisits")
                    .append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                    .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))

                    .append(" WHERE ").append(activityQuery);

            if (InterestedReportFragment.isExtended(desc, showPlacements)) {
                sectionQuery = sectionQuery.append(" UNION ALL")
                        .append(" SELECT DISTINCT ").append(placeholderRow("Year", "Month"))
                        .append(",").append(headerColumns)
                        .append(",  1 ").append(", ").append(selectionTypeFlag)
                        .append(",  Null ").append(",  Null ")
                        .append(",  Null ").append(",  Null ")
                        .append(" FROM ").append("returnvisits")
                        .append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                        .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))
                        .append(" WHERE ");
                sectionQuery.append(activityQuery);
                // The activity condition appears a second time in the header row, so its arguments
                // are added again.
                addAll(filterArgumentList, buildReportArgs(date, desc));
            }
        }
        // orderString is inserted as raw SQL. It must sort the Header rows into place among the
        // data rows.
        StringBuilder queryString = sectionQuery.append(" ORDER BY ").append(orderString);

        Cursor groups;
        try {
            // On any query failure the error is reported and null is returned, so callers must
            // handle a null cursor.
            groups = queryWithArgsList(queryString.toString(), filterArgumentList);
        } catch (Exception e) {
            ErrorReporter.report(e, appContext);
            return null;
        }
        // Only the extended layout is wrapped. Otherwise the raw union cursor is returned.
        if (groups != null && InterestedReportFragment.isExtended(desc, showPlacements)) {
            return new DuplicateGroupCursor(appContext, groups);
        }
        return groups;
    }

    public Cursor queryReturnVisits(long id) {
        StringBuilder queryString = buildPublisherSelect(true,
                new StringBuilder().append(",").append("interested").append(".").append("Student")
                        .append(" AS ").append("Student").append(",").append("interested").append(".")
                        .append("Favorite").append(" AS ").append("Favorite").toString());
        queryString.append(" WHERE ").append("returnvisits").append(".").append("_id").append("=?");
        String args[] = {AppUtils.toStringOrNull(id)};
        return queryFirstRow(queryString.toString(), args);
    }

    public Cursor getReturnVisitDescriptions(long id) {
        return rawQuery(
                new StringBuilder().append(" SELECT ").append("returnvisits").append(".")
                        .append("Description").append(",").append("returnvisits")
                        .append(".").append("DescriptionNext")
                        .append(" FROM ").append("interested")
                        .append("  INNER JOIN ").append("returnvisits")
                        .append(" ON ").append("interested").append(".")
                        .append("LastReturnVisit").append("=").append("returnvisits")
                        .append(".").append("_id")
                        .append(" WHERE ").append("interested").append(".").append("_id")
                        .append("=?").toString(),
                new String[]{String.valueOf(id)});
    }

    /**
     * Returns true when a pending visit with an hour set has no scheduled notification.
     * FLAG_NO_CREATE makes the lookup return null instead of creating a PendingIntent. Only the
     * first matching row is checked, and a missing database or any error yields false.
     */
    public boolean isReminderMissing() {
        boolean result = false;
        Cursor cursor = null;
        try {
            StringBuilder query = pendingReminderQuery();
            String[] reportArgs = buildPublisherArgs();
            StringBuilder whereFilter = query.append(" AND Not ").append("HourNext").append(" Is Null ");
            ColumnBuilder projection = new ColumnBuilder("returnvisits");
            projection.addColumn("_id");
            projection.addColumn("Remind");
            final SQLiteDatabase database = this.database;
            if (database != null) {
                cursor = database.query(false, "returnvisits",
                        projection.toArray(),
                        whereFilter.toString(), reportArgs,
                        null, null, null, "1");
            }
            if (cursor != null && cursor.moveToFirst()) {
                int rowId = cursor.getColumnIndex("_id");
                int remindCol = cursor.getColumnIndex("Remind");
                long rowIdValue = cursor.getLong(rowId);
                int remindValue = cursor.getInt(remindCol);
                if (WorkerReturnVisit.createNotifyIntentWithFlags(appContext, rowIdValue, remindValue,
                        PendingIntent.FLAG_NO_CREATE) == null)
                    result = true;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, appContext);
        } finally {
            // The cursor is closed even when the intent lookup throws.
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /** Adds an interested entry named by the given string resource unless one with that name exists. */
    protected void addDefaultInterested(Context context, SQLiteDatabase database, int nameResId, int favorite) {
        Cursor cursor = null;
        try {
            String name = context.getString(nameResId);
            cursor = database.query("interested", new String[]{"_id"}, "FirstName".concat("=?"), new String[]{name},
                    "", "", "");
            // A null cursor skips the insert. Exceptions are not caught here and reach the caller.
            if (cursor != null && cursor.getCount() == 0) {
                database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, ?, 0)",
                        new Object[]{name, favorite});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Cursor queryInterestedReturnVisits(long id, String sortOrder) {
        String selection = interestedSelection();
        // The selection appears twice in the SQL (data rows and header row), so the id and -1
        // arguments are repeated.
        String[] args = duplicateArgs(new String[]{AppUtils.toStringOrNull(id), AppUtils.toStringValue(-1)});
        // Sorting by Header DESC within each Year and Month puts the header row (1) ahead of that
        // month's visits (0).
        return rawQuery(" SELECT " + buildReturnVisitQuery(false) + ", 0 AS Header FROM returnvisits WHERE " + selection
                + " UNION ALL SELECT DISTINCT " + placeholderRow("Year", "Month") + ", 1  FROM returnvisits WHERE "
                + selection + " ORDER BY Year DESC,Month DESC,Header DESC,Day DESC,Hour DESC", args);
    }

    public Cursor queryReturnVisitsWithoutService(CalendarDate date) {
        // Lists only visits on the given date that are not linked to a service. Every row gets
        // ReturnVisits set to 1.
        StringBuilder queryString = buildPublisherSelect(false, ", 1 AS ".concat("ReturnVisits"));
        String[] args = dateArgs(date);
        return rawQuery(queryString.append(" WHERE ").append("returnvisits").append(".").append("idService")
                .append(" Is Null ").append("   AND ").append(buildDateCondition("returnvisits"))
                .append(" ORDER BY ").append("Hour").append(" DESC, ").append("returnvisits").append(".")
                .append("_id").append(" DESC").toString(), args);
    }

    /**
     * Opens the database and returns this, so the call can be chained after construction.
     */
    public ReportDatabase prepare() {
        openWithCode(1503);
        return this;
    }

    public Cursor getReturnVisit(long id) {
        return queryWithColumns(id, buildReturnVisitQuery(false).toString());
    }

    public boolean clearNextVisit(long id) {
        ContentValues values = new ContentValues();
        // Writes a default CalendarDate into the Next columns and clears the hour, so the visit no
        // longer counts as scheduled.
        new CalendarDate().putInto(values, "Next");
        values.putNull("HourNext");
        return updateRow("returnvisits", values, id);
    }

    public int compareToPeriod(CalendarDate date, int year, int month, int day) {
        // Only the year and month of date are passed, so day is compared against a period rather
        // than a single day.
        return CalendarUtils.compare(year, month, day, date.year, date.month);
    }

    public ReportDatabase(Context context, boolean readOnly) {
        super(context, readOnly);
    }

    public static class ReportEntry {
        public ReportEntry(long id, int typeFlag, String name) {
            recordId = id;
            type = typeFlag;
            label = name;
            totals = new TimeDuration();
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

    public static class GroupReport {
        public String title;
        public TimeDuration total = new TimeDuration();
        public List<ReportEntry> entries = new ArrayList<ReportEntry>();

        /**
         * Sums only the hours field of type 1 entries, so minutes are dropped. For example,
         * entries of 1h30 and 2h15 give 3.
         */
        public int getFirstTypeCount() {
            int count = 0;
            for (ReportEntry entry : entries) {
                if (entry.type == 1)
                    count += entry.totals.hours;
            }
            return count;
        }

        /**
         * Unlike getFirstTypeCount, this counts minutes as well, converting each entry to total
         * minutes before summing.
         */
        public int getFirstTypeTotal() {
            int total = 0;
            for (ReportEntry entry : entries) {
                if (entry.type == 1)
                    total += entry.totals.toTotalMinutes();
            }
            return total;
        }

        public int getSecondTypeCount() {
            int count = 0;
            for (ReportEntry entry : entries) {
                if (entry.type == 2)
                    count += entry.totals.hours;
            }
            return count;
        }

        public int getSecondTypeTotal() {
            int total = 0;
            for (ReportEntry entry : entries) {
                if (entry.type == 2)
                    total += entry.totals.toTotalMinutes();
            }
            return total;
        }

        public String formatFirstAndSecond(Context context) {
            return formatFirstAndSecondFiltered(context, true);
        }

        /**
         * Joins the type 1 and type 2 entries one per line in list order. When skipZero is set,
         * entries with a zero total are left out.
         */
        public String formatFirstAndSecondFiltered(Context context, boolean skipZero) {
            StringBuilder builder = new StringBuilder();
            for (ReportEntry entry : entries) {
                if (entry.type != 1 && entry.type != 2) continue;
                if (skipZero && entry.totals.isZero()) continue;
                if (builder.length() > 0)
                    builder.append("\n");
                builder.append(StringUtils.formatLabel(context, entry.label, entry.totals.formatDisplay(context)));
            }
            return builder.toString();
        }

        public String formatThirdType(Context context) {
            return formatThirdTypeFiltered(context, true);
        }

        /**
         * Same layout as formatFirstAndSecondFiltered, but only for type 3 entries.
         */
        public String formatThirdTypeFiltered(Context context, boolean skipZero) {
            StringBuilder builder = new StringBuilder();
            for (ReportEntry entry : entries) {
                if (entry.type != 3) continue;
                if (skipZero && entry.totals.isZero()) continue;
                if (builder.length() > 0)
                    builder.append("\n");
                builder.append(
                        StringUtils.formatLabel(context, entry.label, entry.totals.formatDisplay(context)));
            }
            return builder.toString();
        }

        public String formatZeroType(Context context) {
            StringBuilder builder = new StringBuilder();
            for (ReportEntry entry : entries) {
                if (entry.type != 0) continue;
                if (builder.length() > 0)
                    builder.append("\n");
                builder.append(StringUtils.formatLabel(context, entry.label, entry.totals.formatDisplay(context)));
            }
            // Without a newline there were fewer than two type 0 entries. A single entry therefore
            // yields an empty string, the same as none.
            if (builder.indexOf("\n") == -1)
                return "";
            return builder.toString();
        }

        /**
         * Matches on recordId only. A repeat keeps the existing type and label and just increments
         * count. A new entry starts with count 1 and a zero total.
         */
        public ReportEntry findOrAddEntry(long lastDay, int firstHour, String firstName) {
            for (ReportEntry entry : entries) {
                if (entry.recordId == lastDay) {
                    ++entry.count;
                    return entry;
                }
            }
            ReportEntry entry = new ReportEntry(lastDay, firstHour, firstName);
            entries.add(entry);
            return entry;
        }

    }

    public static class MinuteTotals {
        public int hours;
        public int minutes;

        public int total() {
            return hours + minutes;
        }
    }

}
