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

    public static String publisherCode = "PA";

    public static String PIONEER_REG_CODE = "PR";

    protected Publisher currentPublisher;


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

        public Integer goalMinutesValue = null;

    }

    public static class ReportEntry {
        public long recordId;
        public int type;
        public String label;
        public TimeDuration totals;
        public int count;

        /**
         * A new entry starts with count 1 and empty totals.
         */
        public ReportEntry(long id, int type, String title) {
            recordId = id;
            this.type = type;
            label = title;
            totals = new TimeDuration();
            count = 1;
        }
    }

    private void loadGoals(CalendarDate date, int kind, ReportModel model) {
        Cursor cursor = null;
        try {
            // goals of the first month, and of the second one unless kind is 6
            List<String> selectionArgs = new ArrayList<>();
            DateSpan span1 = new DateSpan(date, 6);
            DateSpan span2 = new DateSpan(date, 2);

            StringBuilder selection = new StringBuilder("idPublisher");
            selection.append("=?");
            selectionArgs.add(AppUtils.toStringOrNull(currentPublisher.getId()));

            selection.append(" AND ((").append("Year");
            selection.append("=?").append(" And ");
            selection.append("Month");
            selection.append("=?)");
            // Arguments bind in placeholder order: publisher id, then span start as Year and span
            // end as Month. span2's pair must follow span1's.
            selectionArgs.add(AppUtils.integerToString(span1.start));
            selectionArgs.add(AppUtils.integerToString(span1.end));

            boolean period = kind != 6;
            if (period) {
                selection.append(" Or (").append("Year");
                selection.append("=?").append(" And ");
                selection.append("Month");
                selection.append("=?)");
                selectionArgs.add(AppUtils.integerToString(span2.start));
                selectionArgs.add(AppUtils.integerToString(span2.end));
            }

            selection.append(")");

            cursor = queryRowsWithList("goals", goalsColumns().toArray(),
                    selection.toString(), selectionArgs, "Month Desc",
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                int monthIndex = cursor.getColumnIndexOrThrow("Month");
                int pionIndex = cursor.getColumnIndexOrThrow("Pioneer");
                int goalHoursIndex = cursor.getColumnIndexOrThrow("Hours");

                ReportDetail reportDetail = model.summary;
                int totalHoursWorked = ReportUtils.getMonthHours(date, 2, true);

                // Only the first row is examined, which under "Month Desc" is the highest matched
                // month. Details are filled only when that row is span1's month, has Pioneer 2,
                // and its Hours equals the month hours from ReportUtils.
                boolean updateDetails = cursor.getInt(monthIndex) == span1.end &&
                        cursor.getInt(pionIndex) == 2 && cursor.getInt(goalHoursIndex) == totalHoursWorked;


                if (updateDetails) {
                    DayRecord notes = model.auxQuery;
                    notes.status = kind;
                    notes.level = notes.subtype = span1.kind;
                    notes.rank = 2131821142;
                    notes.settings = date;
                    readNotesRow(date, reportDetail, notes, cursor);
                    if (period) {
                        // 2500 + 500 is 3000 minutes, so activeGroup is filled only when auxQuery
                        // has at least 50 hours left. auxQuery's previous is set by readNotesRow
                        // just above, so that call must come first.
                        if (model.auxQuery.previous.toTotalMinutes() >= 2500 + 500) {
                            DayRecord previous = model.activeGroup;
                            previous.status = kind;
                            previous.rank = 2131821137;
                            previous.level = span1.kind;
                            previous.subtype = span2.kind;
                            previous.settings = date;

                            // The goal passed here is a twelfth of the month hours, truncated: 600
                            // and 605 both give 50.
                            readDayRow(date, reportDetail, previous, cursor, totalHoursWorked / 12);
                            // Clearing fourth on auxQuery leaves the today figure only on
                            // activeGroup.
                            model.auxQuery.fourth = null;
                        }
                    }

                } else {
                    DayRecord notes = model.activeGroup;
                    notes.status = kind;
                    notes.rank = 2131821136;
                    // The row belongs to either span1 or span2, and subtype and level follow
                    // whichever month it matched.
                    if (cursor.getInt(monthIndex) == span1.end) {
                        model.activeGroup.subtype = span1.kind;
                    } else {
                        model.activeGroup.subtype = span2.kind;
                    }
                    notes.level = model.activeGroup.subtype;
                    notes.settings = date;
                    readNotesRow(date, reportDetail, notes, cursor);
                }
            }

        } catch (Exception e) {
            // Any failure is reported and swallowed, leaving the model partly filled; the cursor
            // is still closed in finally.
            ErrorReporter.report(e, appContext);

        } finally {
            FileUtils.closeCursor(cursor);
        }
    }

    private String[] buildServiceArgs(CalendarDate date, int kind, long id) {
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(AppUtils.toStringOrNull(id));
        // The id must stay first, ahead of the period filter arguments.
        addAll(selectionArgs, getFilterArgsFor(date, kind));
        return selectionArgs.toArray(new String[0]);
    }

    private void readNotesRow(CalendarDate date, ReportDetail detail, DayRecord model,
                              Cursor cursor) {
        model.label = cursor.getString(cursor.getColumnIndexOrThrow("Notes"));
        // The row's Hours column becomes the goal in whole hours.
        int sums = cursor.getInt(cursor.getColumnIndexOrThrow("Hours"));
        readDayRow(date, detail, model, cursor, sums);
    }

    private Cursor queryServiceGroups(String selection, String[] selectionArgs) {
        ColumnBuilder builder = new ColumnBuilder("service_groups");
        builder.addColumn("_id");
        applyGroupNameSelect(builder, "Name");
        builder.addColumn("Option");
        builder.addColumn("Disabled");

        return queryFiltered(false, "service_groups",
                builder.toArray(), selection, selectionArgs, null, null,
                "Option".concat(",").concat("Name"), null);
    }

    private String[] buildReportArgs(CalendarDate date, int kind) {
        return concatArgs(argsFor(date, kind),
                AppUtils.integerToString(-1));
    }

    private void readDayRow(CalendarDate date, ReportDetail detail, DayRecord day,
                            Cursor cursor, int goalHours) {
        day.kind = cursor.getInt(cursor.getColumnIndexOrThrow("Pioneer"));
        day.current = new TimeDuration(goalHours, 0);
        // weekdays from Sunday to Saturday
        computeDayHours(date, detail, day,
                new boolean[]{cursor.getInt(cursor.getColumnIndexOrThrow("Sunday")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("Monday")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("Tuesday")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("Wednesday")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("Thursday")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("Friday")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("Saturday")) == 1},
                new float[]{cursor.getFloat(cursor.getColumnIndexOrThrow("SundayHours")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("MondayHours")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("TuesdayHours")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("WednesdayHours")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("ThursdayHours")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("FridayHours")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("SaturdayHours"))});
    }

    private static StringBuilder returnVisitQuery() {
        StringBuilder builder = buildAfterDateCondition("returnvisits", "Next");
        builder.append(" AND ")
                .append("Remind").append(" > 0 ");
        return builder;
    }

    private void computeDayHours(CalendarDate date, ReportDetail detail, DayRecord day,
                                 boolean[] availability, float[] hours) {

        try {

            // An incomplete record gets nothing; its fields keep their previous values.
            if (!day.isComplete()) {
                return;
            }

            boolean isSpecialKindTwo = day.isSpecialKindTwo();
            int totalMonthMinutes;
            int pioneerMinutes;

            // For kind two both totals come from the period query. MinuteTotals.hours is taken as
            // minutes here, matching total(), which adds both fields unconverted.
            if (isSpecialKindTwo) {
                MinuteTotals mt = buildPeriodQuery(date);
                totalMonthMinutes = mt.hours;
                pioneerMinutes = mt.minutes;

            } else {
                totalMonthMinutes = detail.total.toTotalMinutes();
                pioneerMinutes = computeDayCount(date, totalMonthMinutes, detail.getBibleStudies(),
                        detail.getBibleStudyCount());
            }

            // load minutes to day model
            day.next = new TimeDuration(0, totalMonthMinutes);
            day.last = new TimeDuration(0, pioneerMinutes);

            // compute auxiliary minutes
            int auxMinutes = day.current.toTotalMinutes() - (totalMonthMinutes + pioneerMinutes);
            // auxMinutes is the goal minus what was done, never below zero. Example: goal 3000 and
            // done 2000 + 400 give 600.
            if (auxMinutes < 0) {
                auxMinutes = 0;
            }

            day.previous = new TimeDuration(0, auxMinutes);
            // count available weekdays and those with planned hours
            int availableDays = 0;
            int availDays = 0;
            // availDays counts checked weekdays, and availableDays counts only those with planned
            // hours above zero. Both lie in 0..7, and availableDays never exceeds availDays.
            for (int i = 0; i < 7; i++) {
                if (availability[i]) {

                    availDays++;
                    if (hours[i] > 0) {
                        availableDays++;
                    }
                }
            }


            if (availableDays > 0) {

                boolean updateWeekDays = availableDays < availDays;
                // Some checked weekdays have no planned hours, so the goal minus the planned
                // minutes is shared among them. Example: goal 3000 min, four Mondays at 2 h (480
                // min) and eight checked days without hours give 2520 / 8 = 315 min, or 5.25 h
                // each.
                if (updateWeekDays) {
                    // spread the minutes left over the available days without planned hours
                    int standardSplitMinutes = day.current.toTotalMinutes();
                    int reducedDays = 0;

                    if (isSpecialKindTwo) {
                        int schoolYear = date.getSchoolYear();
                        // The school-year period runs from (schoolYear, 8, 1) for as long as
                        // getSchoolYear stays the same.
                        CalendarDate walkDate = new CalendarDate(schoolYear, 8, 1);
                        while (walkDate.getSchoolYear() == schoolYear) {
                            int index = walkDate.getWeekdayIndex();
                            if (availability[index]) {
                                if (hours[index] > 0) {
                                    standardSplitMinutes -= (int) (hours[index] * 60f);

                                } else {
                                    reducedDays++;
                                }
                            }

                            // next date
                            walkDate.addDays(1);
                        }
                    } else {
                        CalendarDate walkDate = new CalendarDate(date.year, date.month, 1);
                        while (walkDate.month == date.month) {
                            int index = walkDate.getWeekdayIndex();
                            if (availability[index]) {
                                if (hours[index] > 0) {
                                    standardSplitMinutes -= (int) (hours[index] * 60f);

                                } else {
                                    reducedDays++;
                                }
                            }

                            // next date
                            walkDate.addDays(1);
                        }
                    }

                    // average minutes
                    float averageMinutes = (float) standardSplitMinutes / reducedDays;
                    // reducedDays is at least one here, because every weekday occurs in any month
                    // or school year. hours is changed in place, so all the later sums use the
                    // spread values.
                    for (int i = 0; i < 7; i++) {
                        if (!availability[i] || hours[i] != 0) {
                            continue;
                        }

                        hours[i] = (averageMinutes / 60f);
                    }
                }

                CalendarDate today = DateTimeHelper.getToday();
                int index = today.getWeekdayIndex();
                // The today figure is set only when subtype 6 is in today's school year or subtype
                // 2 is in today's month.
                if ((day.subtype == 6 && //
                        (day.settings.getSchoolYear() == today.getSchoolYear())) //
                        || //
                        (day.subtype == 2 && //
                                (day.settings.isInSameMonthAs(today)))) {

                    int totalMinutes = (int) (hours[index] * 60);
                    // An unchecked today gives zero minutes, and a checked today with no planned
                    // hours leaves fourth unchanged. Example: 2.5 h planned and 90 min logged
                    // today give 60; more than 150 logged gives 0.
                    if (totalMinutes > 0 || !availability[index]) {
                        if (totalMinutes > 0) {
                            totalMinutes -= dayTotals(today).total();
                            if (totalMinutes < 0) {
                                totalMinutes = 0;
                            }
                        }

                        // set value of time available to invest for today.
                        day.fourth = new TimeDuration(totalMinutes);
                    }
                }

                // first day of the period
                CalendarDate upperMonthBound;
                if (isSpecialKindTwo) {
                    int schoolYear = date.getSchoolYear();
                    upperMonthBound = new CalendarDate(schoolYear, 8, 1);

                } else {
                    upperMonthBound = new CalendarDate(date.year, date.month, 1);
                }

                // hours expected until today
                float todayHours = 0;
                CalendarDate ref = DateTimeHelper.getToday();
                // This sums planned hours from the period start through today, inclusive. It
                // leaves upperMonthBound at tomorrow, and the loops below rely on that so they add
                // only the rest of the period.
                while (ref.isOnOrAfter(upperMonthBound)) {
                    int index1 = upperMonthBound.getWeekdayIndex();
                    if (availability[index1]) {
                        todayHours += hours[index1];
                    }

                    upperMonthBound.addDays(1);
                }

                float totalMonthHours = todayHours;

                // every available day has planned hours: scale to the goal
                if (!updateWeekDays) {

                    // This applies only when every checked weekday has planned hours. The hours
                    // planned up to today are scaled to the goal's whole hours. Example: 40 of 80
                    // planned hours by today with a 50 h goal gives 25 h expected.
                    if (isSpecialKindTwo) {
                        int schoolYear = date.getSchoolYear();

                        while (upperMonthBound.getSchoolYear() == schoolYear) {
                            int index1 = upperMonthBound.getWeekdayIndex();
                            if (availability[index1]) {
                                totalMonthHours += hours[index1];
                            }

                            upperMonthBound.addDays(1);
                        }
                    } else {
                        while (upperMonthBound.month == date.month) {
                            int index1 = upperMonthBound.getWeekdayIndex();
                            if (availability[index1]) {
                                totalMonthHours += hours[index1];
                            }

                            upperMonthBound.addDays(1);
                        }
                    }

                    // determine percentage expected from monthly hours
                    todayHours = todayHours * day.current.hours / totalMonthHours;
                }

                // third is done minus expected minutes, so a negative value means behind the pace.
                // For a month it is set only when that month is the current one.
                if (isSpecialKindTwo) {
                    day.third = new TimeDuration(0, (totalMonthMinutes + pioneerMinutes) - (int) (todayHours * 60));

                } else {
                    if (date.isInSameMonthAs(ref)) {
                        day.third = new TimeDuration(0, (totalMonthMinutes + pioneerMinutes) - (int) (todayHours * 60));
                    }
                }
            }

            int nextAvailDays = 0;
            if (isSpecialKindTwo) {
                // A past school year has no remaining days and gets flag 0.
                if (date.getSchoolYear() < DateTimeHelper.getToday().getSchoolYear()) {
                    day.flag = 0;
                    nextAvailDays = 0;

                } else {
                    int bound;
                    CalendarDate startDate;
                    if (date.getSchoolYear() > DateTimeHelper.getToday().getSchoolYear()) {
                        int schoolYear = date.getSchoolYear();
                        startDate = new CalendarDate(schoolYear, 8, 1);
                        bound = startDate.getSchoolYear();
                    } else {
                        startDate = DateTimeHelper.getToday();
                        bound = startDate.getSchoolYear();

                        // remove today from consideration
                        if (serviceExists(startDate)) {
                            // Today is skipped once a service entry exists for it, so only days
                            // still open are counted.
                            startDate.addDays(1);
                        }
                    }

                    // count the available days left in the period
                    while (startDate.getSchoolYear() == bound) {
                        int index1 = startDate.getWeekdayIndex();
                        if (availability[index1]) {
                            nextAvailDays++;
                        }

                        // next date
                        startDate.addDays(1);
                    }

                    CalendarDate today = DateTimeHelper.getToday();

                    if (availableDays == 0 && (today.getSchoolYear() == date.getSchoolYear())) {
                        bound = today.getSchoolYear();
                        int monthAuxBaseline = (new CalendarDate(bound, 8, 1)).monthsUntil(today);
                        // flag is the number of months left in the school year, counting the
                        // current one: 3 months since the period start gives 9.
                        day.flag = (12 - monthAuxBaseline);

                        // compute remaining pioneer minutes expected
                        int daysPerMonth = DateTimeHelper.getDaysInMonth(today.year, today.month);
                        // These values are minutes. Example: a 36000 min goal gives 3000 per
                        // month; 3 months plus day 15 of 30 gives 9000 + 1500 = 10500 expected.
                        float idealMonthlyHours = ((float) day.current.toTotalMinutes()) / 12f;
                        float hoursUntilToday = idealMonthlyHours
                                * monthAuxBaseline;
                        hoursUntilToday += (idealMonthlyHours / daysPerMonth)
                                * today.day;

                        // determine number of remaining minutes.
                        int remainingMinutesExpected = totalMonthMinutes + pioneerMinutes
                                - (int) (hoursUntilToday);

                        day.third = new TimeDuration(remainingMinutesExpected);
                        // Requiring flag of at least 2 keeps flag - 1 above zero in the division
                        // below.
                        if (auxMinutes > 0 && day.flag >= 2) {
                            int minutesHeld = monthTotals(today).total();

                            // get the minutes expected.
                            int auxiliaryExpected = (int) Math
                                    .ceil((float) (auxMinutes + minutesHeld)
                                            / ((float) day.flag));

                            // If an even share is below what this month already holds, the
                            // remaining auxiliary minutes go over the later months instead.
                            // Example: aux 1200, held 400, flag 5: ceil(1600 / 5) = 320 < 400, so
                            // ceil(1200 / 4) = 300.
                            if (auxiliaryExpected < minutesHeld) {
                                auxiliaryExpected = (int) Math
                                        .ceil(((float) auxMinutes)
                                                / ((float) (day.flag - 1)));

                            }
                            day.second = new TimeDuration(0, auxiliaryExpected);

                        }
                    }
                }
            } else {
                CalendarDate startDate;
                if (date.isAfterMonthOf(DateTimeHelper.getToday())) {
                    startDate = new CalendarDate(date.year, date.month, 1);
                } else {
                    startDate = DateTimeHelper.getToday();

                    // remove today from consideration
                    if (serviceExists(startDate)) {
                        startDate.addDays(1);
                    }
                }

                // count the available days left in the month
                while (startDate.month == date.month) {
                    int index1 = startDate.getWeekdayIndex();
                    if (availability[index1]) {
                        nextAvailDays++;
                    }

                    // next date
                    startDate.addDays(1);
                }

                CalendarDate today = DateTimeHelper.getToday();
                if (availableDays == 0 && (date.isInSameMonthAs(today))) {
                    int daysInMonth;
                    int monthDays;

                    // With one to six checked weekdays the pace follows checked days; with none or
                    // all seven it follows calendar days. monthDays is at least one either way.
                    if (availDays > 0 && availDays < 7) {
                        CalendarDate tempDate = new CalendarDate(today.year, today.month, 1);

                        daysInMonth = 0;
                        monthDays = 0;



                        while (tempDate.isInSameMonthAs(today)) {
                            if (availability[tempDate.getWeekdayIndex()]) {
                                monthDays++;
                                if (today.isOnOrAfter(tempDate)) {
                                    daysInMonth++;
                                }

                            }

                            // advance
                            tempDate.addDays(1);
                        }

                    } else {
                        monthDays = DateTimeHelper.getDaysInMonth(
                                today.year, today.month);
                        daysInMonth = today.day;
                    }


                    // compute remaining minutes for this month to reach current pioneer goal
                    int goalMinutesLeft = totalMonthMinutes + pioneerMinutes
                            - (int) ((float) day.current.toTotalMinutes() / monthDays * daysInMonth);

                    // Example: goal 3000 min with Mondays and Wednesdays checked, 9 such days in
                    // the month and 3 up to today, gives 3000 / 9 * 3 = 1000 expected.
                    day.third = new TimeDuration(goalMinutesLeft);
                }
            }

            // post available day count
            day.count = nextAvailDays;

            // determine goal minutes needed
            if (availableDays == 0) {
                // minutes per day evenly split across the remaining available days.
                int auxMinutesNeeded = (auxMinutes > 0 && nextAvailDays > 0) ?
                        (int) Math.ceil(((float) auxMinutes) / nextAvailDays) : 0;
                // This runs only when no weekday has planned hours. The auxiliary minutes are
                // split evenly over the remaining checked days and rounded up: 600 over 7 days
                // gives 86, and no days left gives 0.
                day.first = new TimeDuration(0, auxMinutesNeeded);
            }

        } catch (Exception e) {
            // Failures are reported and swallowed; fields assigned before the failure keep their
            // new values.
            ErrorReporter.report(e, appContext);
        }
    }

    private StringBuilder buildStudyWhere(long reportId, boolean bibleStudy) {
        StringBuilder selectionBuilder = new StringBuilder();

        if (bibleStudy) {
            selectionBuilder.append("BibleStudy")
                    .append("=1");

        } else {
            selectionBuilder.append("ReturnVisit")
                    .append("=1");
        }

        selectionBuilder.append("   AND (").append("idService")
                .append("=?");

        // With a report id other than -1 the clause has two idService placeholders, so the caller
        // must bind one or two ids to match.
        if (reportId != -1L) {
            selectionBuilder.append(" OR ")
                    .append("idService")
                    .append("=?");
        }
        selectionBuilder.append(")");

        return selectionBuilder;
    }

    private StringBuilder buildNewWhere(long reportId, boolean bibleStudy, boolean isNew) {
        StringBuilder builder = buildStudyWhere(reportId, bibleStudy);
        if (isNew) {
            builder.append(" AND ")
                    .append("IsNew")
                    .append("=?");

        } else {
            // When isNew is false, rows whose IsNew is NULL also match. The IsNew value binds
            // after the idService arguments.
            builder.append(" AND (")
                    .append("IsNew")
                    .append("=? Or ")
                    .append("IsNew")
                    .append(" Is Null)");
        }

        return builder;
    }

    private boolean saveGoal(int year, int month, int value, long id) {
        //ensure the record exists.
        ContentValues values = new ContentValues();
        values.put("Pioneer", value);

        boolean result = true;
        boolean updated = updateWhere("goals",
                values, buildMonthKeyClause(),
                buildPeriodArgs(year, month, id));

        // Insert only when the update changed no row. A new row gets Hours 0 and empty Notes
        // besides Pioneer, and result stays true after a successful update.
        if (!updated) {
            // attempt to insert the record since it does not exist
            this.putServiceKey(values, year, month, id);
            values.put("Hours", 0);
            values.put("Notes", "");
            result = insert("goals",
                    values) != -1;

        }

        return result;
    }

    /**
     * Selection for a publisher's service rows between two year/month bounds.
     * @return the selection.
     */
    private StringBuilder buildGoalWhere() {
        // There are five placeholders, in order: publisher id, start year, start month
        // (inclusive), end year, end month (exclusive). It covers a span across two years, e.g.
        // months from 9 in year Y and months below 9 in year Y + 1.
        return new StringBuilder().append("service").append(".")
                .append("idPublisher")
                .append("=?")
                .append(" AND ((")
                .append("service").append(".")
                .append("Year")
                .append("=?")
                .append(" AND ").append("service").append(".")
                .append("Month").append(">=?")
                .append(") OR (")
                .append("service").append(".")
                .append("Year")
                .append("=?")
                .append(" AND ").append("service").append(".")
                .append("Month").append("<?)")
                .append(")");
    }

    private static ShortcutInfo createDetailShortcut(Context context, Publisher pub) {
        Intent viewIntent = new Intent(context, ServiceDetailSave.class);
        viewIntent.setAction(Intent.ACTION_VIEW);
        pub.putInto(viewIntent);

        // The shortcut id is the publisher id, so there is one detail shortcut per publisher.
        // MainActivity sits beneath the detail screen in the back stack.
        return new ShortcutInfo.Builder(context, String.valueOf(pub.getId()))
                .setShortLabel(pub.getFullName())
                .setLongLabel(pub.getFullName())
                .setIcon(Icon.createWithResource(context, R.drawable.report_icon))
                .setIntents(TaskStackBuilder.create(context)
                        .addParentStack(MainActivity.class)
                        .addNextIntentWithParentStack(viewIntent)
                        .getIntents())
                .build();
    }

    /**
     * Save the goal notes of the current publisher.
     *
     * @param year  The target year
     * @param month Month of the year
     * @param notes Notes to be saved.
     * @return true when save completed successfully
     */
    private boolean saveNotes(int year, int month, String notes) {
        return saveNotesFor(year, month, notes,
                this.currentPublisher.getId());
    }

    private static ShortcutInfo createNotifyShortcut(Context context, Publisher publisher) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        publisher.putInto(intent);

        // add notify extra
        intent.putExtra("com.service.report.notify", true);

        Intent[] intents = {intent,};

        // Offsetting by -1000 keeps this id apart from detail shortcut ids for non-negative
        // publisher ids: publisher 7 gives "-1007".
        return new ShortcutInfo.Builder(context, String.valueOf(-1000L - publisher.getId()))
                .setShortLabel(context.getString(R.string.alerts))
                .setLongLabel(context.getString(R.string.alerts))
                .setIcon(Icon.createWithResource(context, R.drawable.alerts_icon))
                .setIntents(intents)
                .build();
    }

    /**
     * Save notes for a publisher's month.
     *
     * @param year       the report year
     * @param month      the report month
     * @param notes      the notes text
     * @param publisher  the publisher id
     * @return true when successful, false otherwise
     */
    private boolean saveNotesFor(int year, int month, String notes, long publisher) {
        ContentValues values = new ContentValues();
        values.put("Notes", notes);

        boolean result = true;
        boolean updated = updateWhere("notes",
                values, buildMonthKeyClause(),
                buildPeriodArgs(year, month, publisher));

        // As with goals, the notes row is inserted only when the update changed no row.
        if (!updated) {
            // attempt to insert the record since it does not exist
            this.putServiceKey(values, year, month, publisher);
            result = insert("notes",
                    values) != -1;
        }

        return result;
    }

    /**
     * Generates the query counting distinct bible studies per interested person and month.
     *
     * @return the query to execute
     */
    private String buildDistinctCountQuery(CalendarDate startDate, CalendarDate endDate,
                                           List<String> selectionArgs) {
        // Each interested person is counted once per month by joining id, Year and Month into one
        // text key. The tabs are only whitespace in the SQL.
        return " Select Count(DISTINCT " + "idInterested" +
                " \t|| '.' || " + "returnvisits" + "." +
                "Year" + " \t|| '.' || " + "returnvisits" + "." +
                "Month" +
                "\t\t\t\t)" +
                " FROM " + "service" +
                innerJoin("service", "returnvisits", "_id",
                        "idService") +
                " WHERE " + buildFilterClause(startDate, endDate, selectionArgs,
                "returnvisits") +
                "   AND " + "BibleStudy" + "=1";
    }

    private void putGoalValues(ContentValues values, int year,
                               int month) {
        putServiceKey(values, year, month, currentPublisher.getId());
    }

    public static class MinuteTotals {

        public int hours;
        public int minutes;

        /**
         * Both fields are added without converting hours; computeDayHours reads both as minutes.
         */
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
         * summary, activeGroup and auxQuery are created here so loadGoals can fill them directly.
         * entries, averages and period start as null.
         */
        public ReportModel(Publisher publisher) {
            this.summary = new ReportDetail();
            this.activeGroup = new DayRecord();
            this.auxQuery = new DayRecord();
            this.source = publisher;
            this.position = 0;
        }
    }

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
