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

import util.ErrorReporter;
import app.database.DbAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DbAdapter {

    public static class ReportModel {
        public PublisherReport averages;
        public ReportArgs.Publisher source;
        /**
         * summary is created here, so loadReportModel can fill it before any query runs.
         */
        public ReportDetail summary = new ReportDetail();
        public DayRecord activeGroup;
        public DayRecord auxQuery;
        public List entries;
        public CalendarDate period;
        public int position;


        public ReportModel(ReportArgs.Publisher publisher) {
            activeGroup = new DayRecord();
            auxQuery = new DayRecord();
            source = publisher;
            // loadReportModel advances position once for each skipped hours-only month.
            position = 0;
        }

    }

    public static class ReportDetail extends GroupReport {
        public boolean checked;
        public boolean completed;
        public int bibleStudyCount;
        public int first;
        public Integer goalMinutesValue = null;
        public int goalHours;
        public int fourth;//return visits
        public int minutesTotal;
        public int fifth;
        public CalendarDate service;
        public String note;
    }

    public static class PublisherReport extends GroupReport {
        public float studies;
        public float visits;
        public float minutes;
        public CalendarDate settings;
        public float seconds;
        public float hoursTotal;
    }

    public static class ReportEntry {
        public long recordId;
        public TimeDuration totals;
        public int type;
        public String label;
        public int count;

        public ReportEntry(long larger, int i, String description) {
            recordId = larger;
            type = i;
            label = description;
            totals = new TimeDuration();
            // An entry starts with a count of 1 and an empty duration; callers add the time
            // afterwards.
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

        public int total() {
            return this.hours + this.minutes;
        }
    }

    public static String PIONEER_REG_CODE = "PR";
    public static String publisherCode = "PA";
    protected ReportArgs.Publisher currentPublisher;

    private ColumnBuilder buildReturnVisitQuery(boolean reminderFlag) {
        ColumnBuilder builder = new ColumnBuilder("returnvisits");
        builder.addColumn("_id");
        builder.addColumn("idInterested");
        builder.addColumn("idService");
        builder.addDateColumnsDefault();
        builder.addColumn("Hour");
        builder.addColumn("Description");
        builder.addColumn("BibleStudy");
        builder.addColumn("ReturnVisit");
        builder.addDateColumnsAs("Next");
        builder.addColumn("HourNext");
        builder.addColumn("DescriptionNext");
        builder.addColumn("Notes");
        if (reminderFlag) {
            builder.addAliasedColumn("Day", "DayofWeek");
            builder.addColumn("idPublisher");
            builder.addColumn("Remind");
        }
        return builder;
    }

    public void markReturnVisitsSeen(long newServiceId) {
        // New rows are deleted first, so the two link updates below only touch rows that are kept.
        deleteByColumn("returnvisits", "IsNew", 1L);
        updateReturnVisitService(-1, null);
        // -1 stands for no service, and the link update then gets null instead of an id.
        if (newServiceId != -1) {
            updateReturnVisitService(0, Long.valueOf(newServiceId));
        } else {
            updateReturnVisitService(0, null);
        }
    }

    private static void setUpDatabase(Context context, SQLiteDatabase database, boolean backupEnabled) {
        WorkerRemindReport.refreshReminder(context);
        scheduleReturnVisitNotifications(context, database, backupEnabled);
    }

    private String placeholderRow(String paramString1, String paramString2) {
        return "  0,   0,   0, " + paramString1 + ", " + paramString2 + ",  Null,  Null,  Null,  0,  0,  Null,  Null,  Null,  Null,  Null,  Null  ";
    }

    public Cursor queryService(long serviceId) {
        return queryRowById("service", serviceQuery().toArray(), serviceId);
    }

    protected void markStudentsFavorite(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            String filter = "Student".concat("=?").concat(" AND ").concat("Disabled").concat("=?");
            String[] args = new String[]{"1", "0"};
            cursor = database.query("interested", new String[]{"_id"}, filter, args, "", "", "");
            // Only six or fewer active students are marked. The update reuses the same filter and
            // args, so it touches exactly the rows counted. A null cursor skips the update.
            if ((cursor != null) && (cursor.getCount() <= 6)) {
                ContentValues values = new ContentValues();
                values.put("Favorite", 1);
                database.update("interested", values, filter, args);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void applyGroupNameSelect(ColumnBuilder builder, String name) {
        // A stored group name wins. Without one, ids 0, 1 and 2 get the localized default names,
        // and any other id yields null.
        builder.addRawColumn("IFNULL(".concat("service_groups").concat(".").concat("Name").concat(",").concat("Case ").concat("service_groups").concat(".").concat("_id").concat(" When ").concat(String.valueOf(0)).concat(" Then '").concat(getResourceString(R.string.group_0)).concat("'").concat(" When ").concat(String.valueOf(1)).concat(" Then '").concat(getResourceString(R.string.group_1)).concat("'").concat(" When ").concat(String.valueOf(2)).concat(" Then '").concat(getResourceString(R.string.group_2)).concat("'").concat(" Else ").concat("service_groups").concat(".").concat("Name").concat(" End" + ") "), name);
    }

    private ColumnBuilder serviceQuery() {
        ColumnBuilder builder = new ColumnBuilder("service");
        builder.addColumn("_id");
        builder.addColumn("idPublisher");
        builder.addColumn("Day");
        builder.addAliasedColumn("Day", "DayofWeek");
        builder.addColumn("Month");
        builder.addColumn("Year");
        builder.addColumn("Hours");
        builder.addColumn("Minutes");
        builder.addColumn("idGroup");
        builder.addColumn("IsRounding");
        builder.addColumn("Miles");
        builder.addColumn("ReturnVisits");
        builder.addColumn("ReturnVisitsNames");
        builder.addColumn("BibleStudies");
        builder.addColumn("BibleStudiesNames");
        builder.addColumn("Placements");
        builder.addColumn("Video");
        builder.addColumn("IsNew");
        builder.addColumn("Notes");
        return builder;
    }

    private void enqueueForPublisher(ReportArgs.Publisher publisher) {
        // Launcher shortcuts exist only from API 25 (N_MR1), so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addShortcut(createDetailShortcut(appContext, publisher));
        }
    }

    private void enqueueForService(ReportArgs.Publisher interested) {
        // Same API 25 guard as for publisher shortcuts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addShortcut(createNotifyShortcut(appContext, interested));
        }
    }

    public Cursor queryReportByPeriod(CalendarDate period, int type) {
        return queryReportCursor(period, type, false);
    }

    private Cursor queryReturnVisits(long serviceId, String baseQuery) {
        StringBuilder sql = buildInterestedSelect(baseQuery, ", 0 AS ".concat("Next"));
        sql.append(" WHERE ");
        sql.append("returnvisits");
        sql.append(".");
        sql.append("idService");
        sql.append("=?");
        String[] args;
        // With a real service id, rows whose idService is -1 are returned as well. That is the
        // marker insertReturnVisit and the unlink methods write.
        if (serviceId == -1) {
            args = new String[1];
        } else {
            args = new String[2];
            args[1] = AppUtils.integerToString(-1);
            sql.append(" OR ");
            sql.append("returnvisits");
            sql.append(".");
            sql.append("idService");
            sql.append("=?");
        }
        // Slot 0 is filled after the branch so both array sizes carry the id there.
        args[0] = AppUtils.toStringOrNull(serviceId);
        // _id breaks ties between visits at the same Hour, highest id first.
        sql.append(" ORDER BY ").append("Hour").append(" DESC, ").append("returnvisits").append(".").append("_id").append(" DESC");
        return rawQuery(sql.toString(), args);
    }

    private void renameTableToTmp(SQLiteDatabase database, String table) {
        String sql = " ALTER TABLE " + table + " RENAME TO TMP_" + table;
        try {
            // A failed rename is only logged, and the caller continues with the table under its
            // old name. On success "visits" becomes "TMP_visits".
            database.execSQL(sql);
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    public void clearRemindFlag(long interestedId) {
        ContentValues values = new ContentValues();
        values.put("Remind", 0);
        updateByIdInTable("returnvisits", values, interestedId);
    }

    public String buildNotesText(ReportArgs.DateSpan dateSpan) {
        String select = "Notes";
        String where = buildMonthKeyClause();
        String[] args = buildPeriodArgs(dateSpan.date, dateSpan.type, this.currentPublisher.getId());
        return queryStringValue("notes", select, where, args);
    }

    public Cursor queryFirstReport(long eraId, CalendarDate date) {
        CalendarDate anchor = offsetPeriod(eraId, date);
        Cursor cursor = queryServiceReports(anchor, 2, false, false);
        if (cursor != null) {
            // The moveToFirst result is ignored, so an empty cursor is returned as it is.
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean clearServiceLink(long interestedId) {
        ContentValues values = new ContentValues();
        values.putNull("idService");
        return updateByColumnInTable("returnvisits", values, "idService", interestedId);
    }

    public Cursor queryReportCursor(CalendarDate period, int type, boolean forPublisher) {
        return queryServiceReports(period, type, ReportArgs.isReportMode(type), forPublisher);
    }

    public boolean updateServiceGroup(long groupId, String name, int flags, boolean hoursOnly) {
        return updateByIdInTable("service_groups", groupValues(name, flags, hoursOnly), groupId);
    }

    public void resetReturnVisitLinks(long publisherId, boolean hasActivity) {
        ContentValues values = new ContentValues();
        values.put("idService", 0);

        // Rows matched without the flag are relinked to 0 before rows matched with it are deleted.
        updateWhereList("returnvisits", values, buildNewWhere(publisherId, hasActivity, false).toString(), buildFlagArgs(publisherId, false));
        deleteWhereList("returnvisits", buildNewWhere(publisherId, hasActivity, true).toString(), buildFlagArgs(publisherId, true));
    }

    public long insertServiceGroup(String name, int flags, boolean hoursOnly) {
        return insert("service_groups", groupValues(name, flags, hoursOnly));
    }

    public boolean deleteInterestedGroup(long groupId, String groupName) {
        return updateName("interested_groups", groupId, groupName);
    }

    public long insertInterestedGroup(String name) {
        return insertName("interested_groups", name);
    }

    public ReportModel loadReportModel(CalendarDate period, int reportType) {
        // For type 6 this is reassigned to today, so the summary then holds today's month, not
        // period's.
        CalendarDate currentMonth = period;
        ReportModel report = new ReportModel(this.currentPublisher);
        // A copy, so later changes to period do not reach the summary.
        report.summary.service = period.copy();
        report.summary.bibleStudyCount = reportType;
        report.summary.note = this.currentPublisher.getFullName();
        report.summary.completed = this.currentPublisher.canDisplay(appContext);
        report.summary.checked = (reportType == 2);
        // Besides type 2, the report is also checked when period is last month and the shifted day
        // of month is 20 or less.
        CalendarDate cutoffDate = DateTimeHelper.getToday();
        cutoffDate.addMonths(-1);
        if ((cutoffDate.year == period.year) && (cutoffDate.month == period.month) && (cutoffDate.day <= 20)) {
            report.summary.checked = true;
        }
        if (this.currentPublisher.hasId()) {
            ReportArgs.DateSpan span = new ReportArgs.DateSpan(period, reportType);
            report.summary.title = buildNotesText(span);
        } else {
            report.summary.title = appContext.getString(R.string.warning_publisher_empty);
        }
        Cursor cursor = null;
        try {
            CalendarDate queryStart;
            CalendarDate queryEnd;
            CalendarDate monthBoundary;
            if (reportType != 6) {
                // A pioneer value of 2 starts the chart at month 8 of the school year. Otherwise
                // it starts on day 1 six months back. Either way the window ends on day 1 of the
                // reported month.
                if (getPioneer(new ReportArgs.DateSpan(period, 6)) == 2) {
                    queryStart = new CalendarDate(period.getSchoolYear(), 8, 1);
                } else {
                    queryStart = period.copy();
                    queryStart.addMonths(-6);
                    queryStart.day = 1;
                }
                queryEnd = period.copy();
                queryEnd.day = 1;
                monthBoundary = period.copy();
                monthBoundary.addMonths(-1);
            } else {
                // Type 6 spans the whole school year, month 8 to month 7 of the next year. It
                // measures the current and previous month from today rather than from period.
                queryStart = new CalendarDate(period.getSchoolYear(), 8, 1);
                queryEnd = new CalendarDate(period.getSchoolYear() + 1, 7, 1);
                monthBoundary = DateTimeHelper.getToday();
                monthBoundary.addMonths(-1);
                currentMonth = DateTimeHelper.getToday();
            }
            List queryArgs = new ArrayList();
            String serviceQuery = buildServiceQuery(queryStart, queryEnd, queryArgs, false);
            cursor = queryWithArgsList(serviceQuery, queryArgs);
            if ((cursor != null) && cursor.moveToFirst()) {
                int hoursIdx = cursor.getColumnIndex("Hours");
                int minutesIdx = cursor.getColumnIndex("Minutes");
                int groupIdx = cursor.getColumnIndex("idGroup");
                int groupDescIdx = cursor.getColumnIndex("GroupDesc");
                int optionIdx = cursor.getColumnIndex("Option");
                int milesIdx = cursor.getColumnIndex("Miles");
                int placementsIdx = cursor.getColumnIndex("Placements");
                int videoIdx = cursor.getColumnIndex("Video");
                int returnVisitsIdx = cursor.getColumnIndex("ReturnVisits");
                int yearIdx = cursor.getColumnIndex("Year");
                int monthIdx = cursor.getColumnIndex("Month");
                report.entries = new ArrayList();
                report.period = queryStart;
                ReportDetail otherMonthsData = new ReportDetail();
                TimeDuration otherMonthsDuration = new TimeDuration();
                int monthsWithData = 0;
                CalendarDate currentRowDate = null;
                // Rows must arrive grouped by year and month. A month is closed only when the next
                // row's month differs, so a month that reappeared later would count as a second
                // month with data.
                do {
                    CalendarDate rowDate = new CalendarDate(cursor.getInt(yearIdx), cursor.getInt(monthIdx), 1);
                    TimeDuration rowTime = new TimeDuration(cursor.getInt(hoursIdx), cursor.getInt(minutesIdx));
                    // Rows whose Option is not 0 still feed the per-group entries and the counters
                    // below, but never the month total or the chart hours.
                    boolean useRow = cursor.getInt(optionIdx) == 0;
                    // rows of the reported month go to the summary; the others are totalled per month for the chart
                    ReportDetail currentMonthData;
                    if (currentMonth.isInSameMonthAs(rowDate)) {
                        currentMonthData = report.summary;
                    } else {
                        if (currentRowDate == null) {
                            monthsWithData++;
                            currentRowDate = rowDate;
                        } else if (!currentRowDate.isSameAs(rowDate)) {
                            // A closed month with no counted minutes that ReportArgs.isHoursOnly
                            // accepts gets no bar. It only advances position, yet it still counts
                            // in monthsWithData and so in the averages' divisor.
                            if ((otherMonthsDuration.toTotalMinutes() == 0) && ReportArgs.isHoursOnly(currentRowDate)) {
                                report.position++;
                            } else {
                                // The bar's x value is the number of months after queryStart. With
                                // queryStart in month 3 and the closed month in month 5, the bar
                                // sits at 2.
                                int monthsBetween = queryStart.monthsUntil(currentRowDate);
                                report.entries.add(new BarEntry(monthsBetween, otherMonthsDuration.toFloatHours()));
                            }
                            otherMonthsDuration.hours = 0;
                            otherMonthsDuration.minutes = 0;
                            monthsWithData++;
                            currentRowDate = rowDate;
                        }
                        if (useRow) {
                            otherMonthsDuration.addDuration(rowTime);
                        }
                        currentMonthData = otherMonthsData;
                    }
                    if (useRow) {
                        currentMonthData.total.addDuration(rowTime);
                    }
                    ReportEntry entry = currentMonthData.findOrAddEntry(cursor.getLong(groupIdx), cursor.getInt(optionIdx), cursor.getString(groupDescIdx));
                    entry.totals.addDuration(rowTime);
                    // These fields accumulate, in order, the Miles, Placements, Video and
                    // ReturnVisits columns. The averages and the type 6 merge read them with the
                    // same mapping.
                    currentMonthData.first += cursor.getInt(milesIdx);
                    currentMonthData.minutesTotal += cursor.getInt(placementsIdx);
                    currentMonthData.goalHours += cursor.getInt(videoIdx);
                    currentMonthData.fourth += cursor.getInt(returnVisitsIdx);
                } while (cursor.moveToNext());

                // The loop closes a month only when the next one starts, so the last other month
                // is flushed here by the same rule.
                if (currentRowDate != null) {
                    if ((otherMonthsDuration.toTotalMinutes() == 0) && ReportArgs.isHoursOnly(currentRowDate)) {
                        report.position++;
                    } else {
                        int monthsBetween = queryStart.monthsUntil(currentRowDate);
                        report.entries.add(new BarEntry(monthsBetween, otherMonthsDuration.toFloatHours()));
                    }
                }
                queryArgs.clear();
                String countCurrentQuery = buildDistinctCountQuery(currentMonth, currentMonth, queryArgs);
                report.summary.fifth = countRowsWithList(countCurrentQuery, queryArgs);
                queryArgs.clear();
                String countOthersQuery = buildDistinctCountQuery(queryStart, queryEnd, queryArgs);
                // The range count also includes the current month's rows, and subtracting the
                // current count leaves only the other months. This holds only while the range
                // query covers the current month.
                otherMonthsData.fifth = countRowsWithList(countOthersQuery, queryArgs) - report.summary.fifth;
                int activeMonths = monthsWithData;
                // The >= 2 check also guarantees currentRowDate is set. Averages appear only when
                // the last other month seen is monthBoundary.
                if (activeMonths >= 2 && currentRowDate.isInSameMonthAs(monthBoundary)) {
                    PublisherReport others = new PublisherReport();
                    report.averages = others;

                    // Integer division drops the remainder: 605 minutes over 3 months gives 201
                    // minutes.
                    others.total = new TimeDuration(otherMonthsData.total.toTotalMinutes() / activeMonths);

                    for (ReportEntry item : (List<ReportEntry>) otherMonthsData.entries) {
                        int typeParam = item.type;
                        String description = item.label;
                        ReportEntry others1 = new ReportEntry(item.recordId, typeParam, description);
                        // Per-group minutes are truncated the same way. The counters below are
                        // divided as floats, so 7 placements over 2 months give 3.5.
                        others1.totals.addOffset(0, item.totals.toTotalMinutes() / activeMonths);
                        others.entries.add(others1);
                    }
                    others.minutes = (float) otherMonthsData.first / activeMonths;
                    others.seconds = (float) otherMonthsData.minutesTotal / activeMonths;
                    others.visits = (float) otherMonthsData.goalHours / activeMonths;
                    others.studies = (float) otherMonthsData.fourth / activeMonths;
                    others.hoursTotal = (float) otherMonthsData.fifth / activeMonths;
                    others.settings = monthBoundary;
                    others.title = describeForType(appContext, queryStart, monthBoundary, reportType);
                }
                // For type 6 the summary ends up covering every month of the range, not only the
                // current one.
                if (reportType == 6) {
                    report.summary.total.addDuration(otherMonthsData.total);
                    for (ReportEntry item : (List<ReportEntry>) otherMonthsData.entries) {
                        ReportEntry othersEntry = report.summary.findOrAddEntry(item.recordId, item.type, item.label);
                        othersEntry.totals.addDuration(item.totals);
                    }
                    ReportDetail summary = report.summary;
                    summary.first += otherMonthsData.first;
                    summary.minutesTotal += otherMonthsData.minutesTotal;
                    summary.goalHours += otherMonthsData.goalHours;
                    summary.fourth += otherMonthsData.fourth;
                    summary.fifth += otherMonthsData.fifth;
                }
            }
        } catch (Exception err) {
            // Any failure is reported and the partly filled report is still returned, with goals
            // loaded afterwards.
            ErrorReporter.report(err, appContext);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        loadGoals(period, reportType, report);
        // The goals count runs only for type 6. The Pioneer value is appended after the period
        // arguments to match the placeholder order.
        if ((reportType == 6) && (report.auxQuery.kind != 2)) {
            String query = " Select Count(idPublisher) ";
            String schemeQuery = query.concat(" From goals").concat(" Where ").concat(publisherWhere("goals", period, reportType));
            schemeQuery = schemeQuery.concat("   And Pioneer=?");
            String[] queryParams = argsFor(period, reportType);
            queryParams = DbAdapter.concatArgs(queryParams, String.valueOf(1));
            Integer result = countRowsArgs(schemeQuery, queryParams);
            report.summary.goalMinutesValue = result;
        }
        return report;
    }

    public boolean setFavorite(long interestedId, int isFavorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", isFavorite);
        boolean success = updateByIdInTable("interested", values, interestedId);
        if (success) {
            if (isFavorite == 1) {
                ErrorReporter.showMessage(appContext, R.string.message_favorite_added);
            } else {
                ErrorReporter.showMessage(appContext, R.string.message_favorite_removed);
            }
        }
        return success;
    }

    @Override
    public boolean isEnabled() {
        // True only while both service and interested are empty.
        return isTableEmpty("service") && isTableEmpty("interested");
    }

    public boolean updateInterested(long interestedId, String firstName, String lastName, String middleName, String nickname, Long groupId, Integer gender, Integer age, Integer status, String phoneHome, String phoneWork, String phoneMobile, String email, EditTextPlace addressParts, String notes) {
        ContentValues values = personValues(firstName, lastName, middleName, nickname, groupId, gender, age, status, phoneHome, phoneWork, phoneMobile, email, addressParts, notes);
        return updateByIdInTable("interested", values, interestedId);
    }

    @Override
    public void setBackupEnabled(boolean enabled) {
        ReportDatabase.setUpDatabase(appContext, database, enabled);
    }

    public long insertInterested(String firstName, String lastName, String middleName, String nickname, Long groupId, Integer gender, Integer age, Integer status, String phoneHome, String phoneWork, String phoneMobile, String email, EditTextPlace addressParts, String notes) {
        ContentValues values = personValues(firstName, lastName, middleName, nickname, groupId, gender, age, status, phoneHome, phoneWork, phoneMobile, email, addressParts, notes);
        values.put("idPublisher", currentPublisher.getId());
        return insert("interested", values);
    }

    public long insertPublisher(ContentValues values) {

        long publisherId = insert("publishers", values);
        String firstName = values.getAsString("FirstName");
        String lastName = values.getAsString("LastName");
        // insert returns -1 on failure, and no shortcut is created then.
        if (publisherId != -1) {
            String displayName = AppUtils.joinThreeFields(appContext, firstName, lastName);
            ReportArgs.Publisher publisher = new ReportArgs.Publisher(publisherId, displayName, true);
            enqueueForPublisher(publisher);
        }
        return publisherId;
    }

    public boolean deleteInterested(String toDelete, long replacementId) {
        String table = "interested";
        return setIdGroup(table, toDelete, replacementId);
    }

    @Override
    public boolean isSyncEnabled() {
        return hasContactIds(appContext, database, "publishers") || hasContactIds(appContext, database, "interested");
    }

    public long createPublisherFromName(String displayName) {
        ContentValues values = new ContentValues();
        NameParts parts = new NameParts(appContext, displayName, false);
        values.put("FirstName", trimOrNull(parts.firstName));
        values.put("LastName", trimOrNull(parts.lastName));
        values.put("Disabled", 0);
        return insertPublisher(values);
    }

    public boolean updatePublisher(long publisherId, ContentValues values) {

        boolean updated = updateByIdInTable("publishers", values, publisherId);
        if (updated) {
            trimShortcuts();
        }
        return updated;
    }

    @Override
    public void trimShortcuts() {
        ReportDatabase.updateShortcuts(appContext, database);
    }

    public long insertReportRow(CalendarDate date, int cart,   int searching, long groupId, int milesPerHour, int kilometers, int hoursHigh, int hoursLow, int balance, String notesTitle) {
        return insertService(date,cart, searching, groupId, milesPerHour, kilometers, hoursHigh, hoursLow, balance, notesTitle, currentPublisher.getId());
    }

    public long insertReturnVisit(long interestedId, long sourceServiceId, boolean isNew, ContentValues values) {
        values.put("idPublisher", currentPublisher.getId());
        // With a source service the visit gets the -1 marker instead of a real idService.
        if (sourceServiceId != 0) {
            values.put("idService", -1);
        }
        values.put("IsNew", isNew ? 1 : 0);
        long visitId = insert("returnvisits", values);
        // values must hold both ReturnVisit and BibleStudy. A missing key unboxes null and throws
        // after the row is already inserted.
        if (values.getAsInteger("ReturnVisit") == 1 && values.getAsInteger("BibleStudy") == 1) {
            markAsStudent(interestedId);
        }
        // Without a source service the interested record is deleted, and only after the visit row
        // has been inserted.
        if (sourceServiceId == 0) {
            deleteInterestedById(interestedId);
        }
        return visitId;
    }

    public boolean unlinkReturnVisit(long interestedId, long serviceId, int returnVisit, int bibleStudy) {
        ContentValues values = new ContentValues();
        values.put("idService", -1);
        values.put("ReturnVisit", returnVisit);
        values.put("BibleStudy", bibleStudy);
        Long init = interestedId;
        return updateByIdInTable("returnvisits", values, init);
    }

    public boolean updateReturnVisit(long interestedId, long oldServiceId, long newServiceId, ContentValues values) {

        database.execSQL("UPDATE returnvisits Set Remind= 65  Where Not YearNext Is Null ");
        boolean updated = updateByIdInTable("returnvisits", values, interestedId);
        // Old visits are removed only when the update succeeded and a new service id is given.
        if (updated && newServiceId != -1) {
            deleteInterestedVisits(interestedId, oldServiceId);
        }
        return updated;
    }

    @Override
    public boolean runMaintenance() {
        return runMaintenance(appContext, database);
    }

    public int countReturnVisits(long interestedId, boolean bibleStudy) {
        StringBuilder sql = new StringBuilder();
        // Count(column) skips nulls, so rows with a null flag are not counted.
        sql.append("SELECT Count(");
        if (bibleStudy) {
            sql.append("BibleStudy");
        } else {
            sql.append("ReturnVisit");
        }
        sql.append(")");
        sql.append(" FROM ").append("returnvisits");
        sql.append(" WHERE ");
        sql.append(buildStudyWhere(interestedId, bibleStudy));
        return countRowsWithList(sql.toString(), buildIdArgs(interestedId));
    }

    public MinuteTotals buildServiceRangeQuery(CalendarDate period) {
        StringBuilder where;
        String[] args;
        // In the school year's first calendar year, only months from 8 up to period.month, not
        // including it, are summed.
        if (period.year == period.getSchoolYear()) {
            where = new StringBuilder();
            where.append("service");
            where.append(".");
            where.append("idPublisher");
            where.append("=?");
            where.append(" AND ");
            where.append("service");
            where.append(".");
            where.append("Year");
            where.append("=?");
            where.append(" AND ");
            where.append("service");
            where.append(".");
            where.append("Month");
            where.append(">=?");
            where.append(" AND ");
            where.append("service");
            where.append(".");
            where.append("Month");
            where.append("<?");
            // Argument order must match the placeholders: publisher, year, first month, end month.
            args = new String[]{String.valueOf(currentPublisher.getId()), String.valueOf(period.year), "8", String.valueOf(period.month)};
        } else {
            where = buildGoalWhere();
            // Here the range spans two calendar years, so buildGoalWhere takes five arguments in
            // this order.
            args = new String[]{String.valueOf(currentPublisher.getId()), String.valueOf(period.getSchoolYear()), String.valueOf(8), String.valueOf(period.getSchoolYear() + 1),
                    String.valueOf(period.month)};
        }
        return sumMinutes(where.toString(), args);
    }

    public void insertEmptyReport(CalendarDate date, int reportType, long groupId) {
        String message = appContext.getString(R.string.message_delete_empty);
        insertReportRow(date, 0,   reportType, groupId, 0, 0, 0, 0, 0, message);
    }

    public MinuteTotals buildPeriodQuery(CalendarDate period) {
        return totalsForServiceId(period, currentPublisher.getId());
    }

    public boolean unlinkBibleStudy(long interestedId, long serviceId, int returnVisit, int bibleStudy) {
        ContentValues values = new ContentValues();
        values.put("idService", -1);
        values.put("ReturnVisit", returnVisit);
        values.put("BibleStudy", bibleStudy);
        Long init = interestedId;
        return updateByIdInTable("returnvisits", values, init);
    }

    public boolean deleteServiceGroups(long groupId) {
        return deleteById("service_groups", groupId);
    }

}
