/*
 * Stores and queries one person's field-service data in SQLite: service reports, service groups,
 * interested people, return visits, monthly goals and notes, plus the launcher shortcuts and
 * reminders built from them. Most reads are scoped to currentPublisher, and each query is built as
 * SQL text plus a separate argument list that must follow the same placeholder order. Return
 * visits attach to a report through idService, where -1 marks a pending visit, 0 a visit waiting
 * to be dropped or moved, and null an unlinked one. Each interested row caches its latest visit in
 * LastReturnVisit, and buildLastReturnVisitUpdate recomputes it. loadReportModel totals service
 * rows into a ReportModel, then loadGoals and computeDayHours derive goal progress into DayRecord
 * fields. Schema creation, legacy migration and the numbered upgrade steps up to 1503 (the version
 * prepare opens) keep older databases in line with this schema.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import app.calendar.CalendarUtils;
import app.database.DbAdapter;
import app.files.FileUtils;
import app.ui.GroupCursorWrapper;
import com.github.mikephil.charting.data.BarEntry;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.common.preferences.ImportPreferenceFragmentBase;
import com.service.placepicker.EditTextPlace;
import com.service.reports.ReportArgs.DateSpan;
import com.service.reports.ReportArgs.Publisher;
import com.service.reports.preferences.GeneralPreferenceFragment;
import com.service.reports.workmanager.WorkerRemindReport;
import com.service.reports.workmanager.WorkerReturnVisit;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rules.ReportRules;

public class ReportDatabase extends DbAdapter
{
    /**
     * Result of loadReportModel: summary holds the reported month (or the whole school year for
     * type 6), averages holds per-month means of the other months, and the two DayRecords receive
     * the goal figures from loadGoals.
     */
    public static class ReportModel
    {
        /**
         * Set only when at least two months besides the reported one have rows and the last of
         * them is the boundary month; stays null otherwise.
         */
        public PublisherReport averages;
        /**
         * Chart points built in loadReportModel: x is the number of months from the query start, y
         * the counted hours of that month as a float.
         */
        public List entries;
        /**
         * Counts the other months skipped from the chart because their counted time is zero and
         * ReportArgs.isHoursOnly accepts their date.
         */
        public int position;
        /**
         * Start of the queried range; loadReportModel assigns it only when the service query
         * returns at least one row.
         */
        public CalendarDate period;
        public Publisher source;
        public ReportDetail summary = new ReportDetail();
        /**
         * Filled by loadGoals with the monthly goal, or with the monthly share of an annual goal
         * when the annual remainder is large enough.
         */
        public DayRecord activeGroup = new DayRecord();
        /**
         * Filled by loadGoals when the goal row is the annual kind-2 goal whose hours match
         * ReportRules; its fourth field is cleared when activeGroup takes over.
         */
        public DayRecord auxQuery = new DayRecord();

        public ReportModel(Publisher publisher)
        {
            source = publisher;
            position = 0;
        }
    }

    /**
     * Scopes nearly every query and insert in this class; createTables(SQLiteDatabase) replaces it
     * with the default publisher whose id is 0.
     */
    protected Publisher currentPublisher;
    public ReportDatabase(Context context, boolean flag, Publisher user)
    {
        super(context, flag);
        currentPublisher = user;
    }

    /**
     * Turns a month row id back into a date in the school year of base. With position -103,
     * mapTempId gives month 3; because 3 is below 8 the year is base's school year plus one, so a
     * 2023 school year yields 2024-03-01.
     */
    private CalendarDate offsetPeriod(long position, CalendarDate base)
    {
        int month = mapTempId(position);
        int yearMonth = base.getSchoolYear();
        // months before August fall into the following calendar year
        if (month < 8) {
            yearMonth++;
        }
        return new CalendarDate(yearMonth, month, 1);
    }
    /**
     * Schedules reminders for every return visit whose next date passes the filter built from
     * yesterday's date and whose Remind value is above zero, for all publishers at once.
     */
    private static void scheduleReturnVisitNotifications(Context context, SQLiteDatabase db, boolean withReminders)
    {
        Cursor cursor = null;
        try
        {
            // The condition holds one group of date placeholders; buildPublisherArgs fills it with
            // yesterday's full date, not with a publisher id.
            StringBuilder where = returnVisitQuery();
            String[] whereArgs = buildPublisherArgs();

            ColumnBuilder col = new ColumnBuilder("returnvisits");
            col.addColumn("_id");
            col.addDateColumnsAs("Next");
            col.addColumn("HourNext");
            col.addColumn("Remind");

            // With no database the query is skipped, the cursor stays null and nothing is
            // scheduled.
            if (db != null)
                cursor = db.query(false, "returnvisits", col.toArray(), where.toString(), whereArgs, null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                int idColumn = cursor.getColumnIndex("_id");
                cursor.getColumnIndex("idPublisher");
                int recurIdx = cursor.getColumnIndex("HourNext");
                int remindIdx = cursor.getColumnIndex("Remind");
                do
                {
                    // Reads the Next-suffixed Year/Month/Day columns that addDateColumnsAs added
                    // to the projection.
                    CalendarDate date = new CalendarDate(cursor, "Next");
                    String time = cursor.getString(recurIdx);
                    long nextId = cursor.getLong(idColumn);
                    int remindFlag = cursor.getInt(remindIdx);
                    WorkerReturnVisit.scheduleAllReminders(context, date, time, nextId, remindFlag);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception exc)
        {
            ErrorReporter.report(exc, context);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds "table.idPublisher=?" followed by a month filter and appends the matching arguments
     * to params in the same order. A range that stays inside one month uses the single-month
     * filter of report type 2; otherwise start and end year/month bounds are added, start
     * arguments before end arguments.
     */
    private StringBuilder buildFilterClause(CalendarDate startDate, CalendarDate endDate, List params, String table)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(table);
        buffer.append(".");
        buffer.append("idPublisher");
        buffer.append("=?");
        params.add(AppUtils.toStringOrNull(Long.valueOf(currentPublisher.getId())));
        if (startDate.isInSameMonthAs(endDate))
        {
            // getFilterSql text is appended straight after the placeholder, the same way
            // publisherWhere joins them, so it carries its own leading connector.
            buffer.append(getFilterSql(table, startDate, 2));
            addAll(params, getFilterArgsFor(startDate, 2));
        }
        else
        {
            buffer.append("   AND ");
            buffer.append(buildAfterYearMonth(table));
            buffer.append("   AND ");
            buffer.append(buildBeforeYearMonth(table));
            addAll(params, dateRangeStartArgs(startDate));
            addAll(params, dateRangeStartArgs(endDate));
        }
        return buffer;
    }

    /**
     * Upgrade step 1500: moves the main tables aside under a TMP_ prefix, creates them again with
     * the current columns and copies rows back. Publishers that are not kept, along with their
     * data, stay in the TMP_ tables for restoreFromTempTables in step 1502.
     */
    private void createTables(Context context, SQLiteDatabase db)
    {
        try
        {
            dropTable(db, "attendance");
            dropTable(db, "months_locked");
            dropTable(db, "adjustments");

            // renameTableToTmp catches and logs its own errors, so a table that is already missing
            // does not stop the rest of the rebuild.
            renameTableToTmp(db, "service");
            renameTableToTmp(db, "interested");
            renameTableToTmp(db, "returnvisits");
            renameTableToTmp(db, "goals");
            renameTableToTmp(db, "notes");
            renameTableToTmp(db, "publishers");
            renameTableToTmp(db, "publishers_groups");
            db.execSQL("create table publishers(_id integer primary key autoincrement, " + "FirstName" + " text not null collate nocase,"  + 
                "LastName" + " text null collate nocase," + "Disabled" + " integer null," + "IdContact" + " text null," + "thumbnailUri" + " text null," + "Notes" + " text null) ");

            // The new service table references service_groups, which step 1119 created with ids 0,
            // 1 and 2, the only idGroup values the copy below writes.
            db.execSQL("create table service(_id integer primary key autoincrement, IsNew int null," + "idPublisher" + " integer not null, idGroup integer not null, Day int not null," + "Month" + " int not null," + "Year" + 
                " int not null," + "Hours" + " integer not null, Minutes integer not null, IsRounding integer null, Miles integer null, Magazines integer null, Brochures integer null, " + "Books" + 
                " integer null, " + "ReturnVisits" + " integer null, ReturnVisitsNames text null, " + "BibleStudies" + " integer null, BibleStudiesNames text null, " + "Placements"+ " integer null, " + "Video" + 
                " integer null, Notes text not null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");
   
            db.execSQL("create table interested(_id integer primary key autoincrement, idPublisher integer not null, FirstName text null collate nocase," + "LastName" + " text null collate nocase," + "Street" + " text null collate nocase," + "City" + " text null collate nocase," + "dbl_NE_Latitude" + " real null, " + "dbl_NE_Longitude" + 
                " real null, " + "dbl_SW_Latitude" + " real null, " + "dbl_SW_Longitude" +" real null, idGroup integer null, "+ "Student" + " integer not null," +"Favorite"+" integer null," + "Disabled" + " integer null," + "IdContact" + " text null," + "thumbnailUri" + " text null,"+
                "PhoneMobile" + " text null, " + "PhoneHome" + " text null, " + "PhoneWork" + " text null, " + "Email" + " text null, LastReturnVisit integer null," + "Notes" + " text null, FOREIGN KEY("+"idPublisher"+") REFERENCES "+"publishers"+
                "("+"_id"+") ON DELETE CASCADE, FOREIGN KEY("+"idGroup"+") REFERENCES "+"interested_groups"+"("+"_id"+") ON DELETE SET NULL "+");");
            db.execSQL("create table returnvisits(_id integer primary key autoincrement, " + "idPublisher" + " integer not null, " + "idInterested" + " integer not null, " + "idService" + " integer null, IsNew int null," + "Day"+
                " int not null," + "Month" + " int not null," +"Year" + " int not null,"+ "Hour" + " text null," + "Description" + " text null collate nocase," + "BibleStudy" + " integer not null," + "ReturnVisit" + 
                " integer not null," +"DayNext"+" int null," + "MonthNext" + " int null,"+"YearNext" +" int null," + "HourNext" + " text null," + "DescriptionNext" + " text null collate nocase," + "Remind" + 
                " int null," + "TurnedOffNotif" + " int null," + "Notes" + " text null," + "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idInterested) REFERENCES interested(_id) ON DELETE CASCADE) ");
            
            db.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, " + "Pioneer" + " integer null, " +"Sunday"+ " integer null,"+"Monday"+" integer null,"+"Tuesday"+" integer null,"+"Wednesday"+" integer null,"+"Thursday"+" integer null,"+"Friday"+" integer null,"+
                "Saturday"+" integer null,"+"SundayHours"+" real null,"+"MondayHours"+" real null,"+"TuesdayHours"+" real null,"+"WednesdayHours"+" real null,"+"ThursdayHours"+" real null,"+"FridayHours"+" real null,"+
                "SaturdayHours"+" real null,"+"Notes"+" text null," +"FOREIGN KEY("+"idPublisher"+") REFERENCES "+"publishers"+"("+"_id"+") ON DELETE CASCADE"+", PRIMARY KEY (idPublisher, Year, Month)); ");
            db.execSQL("create table notes (idPublisher integer not null, Year integer not null, Month integer not null, " + "Notes" + " text null, FOREIGN KEY(" + "idPublisher" + 
                ") REFERENCES " + "publishers" +"("+ "_id" + ") ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");

            // Keeps a publisher only when IsMonthly is 0 or Favorite is 1, with its _id unchanged
            // so the child tables still point at it.
            copyFromTemp(db, "publishers", "_id, FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes ", " WHERE IsMonthly =? Or Favorite =?", new String[] {"0", "1"});
            // Child rows are copied only when their idPublisher is among the publishers just kept.
            copyFromTempForPublishers(db, "interested", "_id, idPublisher, FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, "+
                "Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes");
            copyFromTempForPublishers(db, "returnvisits", "_id, idPublisher, idInterested, idService, IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes");
            copyFromTempForPublishers(db, "goals", "idPublisher, Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes");
            copyFromTempForPublishers(db, "notes", "idPublisher, Year, Month, Notes");
        }
        catch (Exception e)
        {
            ErrorReporter.logException(e);
        }
        // Runs in its own try so the service copy is still attempted when the block above failed.
        try
        {
            // Folds the separate LDC time into the normal columns and marks such rows with group
            // 1. A row with Hours 2, Minutes 10, HoursLDC 3 and MinutesLDC null becomes Hours 5,
            // Minutes 10, idGroup 1; a row without LDC time gets idGroup 0. Only rows whose
            // publisher survived are copied.
            db.execSQL("INSERT INTO service (_id, IsNew,idPublisher, idGroup, Day,Month,Year,Hours, Minutes, IsRounding, Miles, "+"Magazines, Brochures, Books, ReturnVisits, "+
                "ReturnVisitsNames, BibleStudies, BibleStudiesNames, Placements, Video, Notes)  SELECT _id, IsNew,idPublisher, Case When IFNULL(HoursLDC, 0) + IFNULL(MinutesLDC, 0)>0 Then 1 Else 0 End, Day,Month,Year,IFNULL(Hours, 0) + "+
                "IFNULL(HoursLDC, 0), IFNULL(Minutes, 0) + IFNULL(MinutesLDC, 0), IsRounding, Miles, Magazines, Brochures, Books, ReturnVisits, ReturnVisitsNames, BibleStudies, BibleStudiesNames, Placements, Video, Notes  FROM "+
                "TMP_"+"service"+" WHERE "+"idPublisher"+" IN (Select "+"_id"+" From "+"publishers"+")");
        }
        catch (Exception e)
        {
            ErrorReporter.logException(e);
        }
    }

    /**
     * Returns the reports of the period selected by startDate and moduleFlag. With includeGroups
     * it returns one row per service entry with its group name and option; without it,
     * getMonthlyReports sums each month and ReportCursor wraps that list. Any error is reported
     * and null is returned, so callers must handle null.
     */
    private Cursor queryServiceReports(CalendarDate startDate, int moduleFlag, boolean includeGroups, boolean sortAscending)
    {
        Cursor output;
        try
        {
            // Clause and arguments are built separately from the same date and type, which keeps
            // their placeholders and values aligned.
            StringBuilder where = new StringBuilder(serviceWhere(startDate, moduleFlag));
            String order = "";
            String[] args = argsFor(startDate, moduleFlag);

            // An empty order string sorts ascending; " DESC" reverses every sort key.
            if(!sortAscending)    
                order = " DESC";    
            if(includeGroups)
            {
                ColumnBuilder col = serviceQuery();
                applyGroupNameSelect(col, "GroupDesc");
                col.addTableColumn("service_groups", "Option", "Option");
                // service._id is the last sort key, so entries on the same day keep insertion
                // order (reversed under DESC).
                String query = " SELECT "+ col + " FROM " + "service" + leftJoin("service", "service_groups", "idGroup", "_id") + " WHERE " + where + " ORDER BY " +
                    "Year" + order + ","+"Month" + order + "," + "Day" + order + ","+"service"+"."+"_id" + order;
                return rawQuery(query, args);
            }
            else
            {
                // In this path the order string becomes the sort suffix of buildServiceSelect,
                // applied there only to Year and Month.
                List list = getMonthlyReports(where, args, order);
                output  = new ReportCursor(list);
                return output;
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.report(ex, appContext);
            return null;
        }
    }

    // decodes a month number stored as a negative id
    private int mapTempId(long v){
        // Reverses buildServiceSelect's "-100 - Month": -105 becomes 105 - 100 = 5.
        return (int)-v-100;
    }

    /**
     * Upgrade step 1502: brings back the publishers step 1500 left in TMP_publishers when they
     * still own interested people, return visits, or service rows with IsMonthly 0, together with
     * their rows.
     */
    private void restoreFromTempTables(Context context, SQLiteDatabase db)
    {
        try
        {
            // Each insert copies rows from a TMP_ table with their ids negated, so 42 comes back
            // as -42 and cannot collide with the positive autoincrement ids of rows already
            // present. The later inserts only take rows whose negated publisher is already in
            // publishers, so this statement has to run first. A failing statement skips every
            // statement after it and is only logged.
            db.execSQL("INSERT INTO "+"publishers"+" ("+"_id"+", FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes "+")  "+
                "SELECT"+" - "+"_id"+", FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes "+" FROM "+
                "TMP_"+"publishers"+" WHERE Not "+"_id"+" IN (Select "+"_id"+" From "+"publishers"+")"+
                " AND "+"_id"+" IN (Select "+"idPublisher"+"            From "+"TMP_"+"interested"+
                "      UNION Select "+"idPublisher"+"            From "+"TMP_"+"returnvisits"+"      UNION Select "+"idPublisher"+
                "            From "+"TMP_"+"service"+"            Where IsMonthly = ?)", new String[] {"0"});
            db.execSQL("INSERT INTO "+"interested"+" ("+"_id"+", "+"idPublisher"+", "+
               "FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes"+")  "+
                "SELECT"+" - "+"_id"+", - "+"idPublisher"+", "+
                "FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes"+
                " FROM "+"TMP_"+"interested"+" WHERE Not  "+"_id"+" IN (Select "+"_id"+" From "+"interested"+")"+
                "   AND Not -"+"_id"+" IN (Select "+"_id"+" From "+"interested"+")"+ "   AND -"+"idPublisher"+
                " IN (Select "+"_id"+" From "+"publishers"+")");
            // The visit _id is kept while idInterested and idPublisher are negated, so each copied
            // visit points at the negated interested row inserted just before; this is why
            // interested must be restored first.
            db.execSQL("INSERT INTO "+"returnvisits"+" ("+"idInterested"+", "+"idPublisher"+", "+
               "_id"+", "+ "idService"+", IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes"+ ")  "+
                "SELECT"+" - "+"idInterested"+", - "+"idPublisher"+", "+
                "_id"+", "+ "idService"+", IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes"+
                " FROM "+"TMP_"+"returnvisits"+" WHERE Not  "+"_id"+" IN (Select "+"_id"+" From "+"returnvisits"+")"+
                "   AND Not -"+"_id"+" IN (Select "+"_id"+" From "+"returnvisits"+")"+ "   AND -"+"idPublisher"+
                " IN (Select "+"_id"+" From "+"publishers"+")");
            // Goals and notes have no id column; their rows follow the negated publisher and keep
            // Year and Month.
            db.execSQL("INSERT INTO "+"goals"+" ("+"idPublisher"+", "+
                "Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes"+")  "+
                "SELECT"+" - "+"idPublisher"+", "+
                "Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes"+
                " FROM "+"TMP_"+"goals"+
                "  WHERE -"+"idPublisher"+
                " IN (Select "+"_id"+" From "+"publishers"+")");
            db.execSQL("INSERT INTO "+"notes"+" ("+"idPublisher"+", "+
                "Year, Month, Notes"+")  "+
                "SELECT"+" - "+"idPublisher"+", "+
                "Year, Month, Notes"+
                " FROM "+"TMP_"+"notes"+" WHERE -"+"idPublisher"+" IN (Select "+"_id"+" From "+"publishers"+")");
            // Uses the same LDC folding as the service copy of step 1500: group 1 when any LDC
            // time exists, otherwise 0, with the LDC hours and minutes added to Hours and Minutes.
            db.execSQL("INSERT INTO "+"service"+" ("+"_id"+", IsNew,"+"idPublisher"+", "+"idGroup"+", "+
                "Day"+","+"Month"+","+"Year"+","+"Hours"+", "+"Minutes"+
                ", IsRounding, " +"Miles"+", "+"Magazines"+", "+"Brochures"+", "+
                "Books"+", "+"ReturnVisits"+", "+"ReturnVisitsNames"+", "+"BibleStudies"+
                ", "+"BibleStudiesNames"+", "+"Placements"+", "+"Video"+", "+"Notes"+")"+
                "  SELECT -" + "_id" + ", "+"IsNew,"+"-"+"idPublisher"+", Case When IFNULL(HoursLDC, 0) + IFNULL(MinutesLDC, 0)>0 Then 1 Else 0 End, "+
                "Day"+","+"Month"+","+"Year"+","+"IFNULL(Hours, 0) + IFNULL(HoursLDC, 0), IFNULL(Minutes, 0) + IFNULL(MinutesLDC, 0), "+
                "IsRounding"+", "+"Miles"+", "+"Magazines"+", "+"Brochures"+", "+"Books"+", "+"ReturnVisits"+", "+"ReturnVisitsNames"+", "+"BibleStudies"+
                 ", "+"BibleStudiesNames"+", "+"Placements"+", "+"Video"+", "+"Notes"+
                "  FROM "+"TMP_"+"service"+" WHERE Not "+"_id"+
                " IN (Select " + "_id" + " From "+"service"+")"+" AND -"+"idPublisher"+" IN (Select "+"_id"+" From "+"publishers"+")");
        }
        catch(Exception exc)
        {
            ErrorReporter.logException(exc);
        }
    }

    /**
     * Produces the single Disabled argument: "1" only when a group filter asks for disabled
     * entries only, "0" otherwise, including when group is null. buildNamedArgs combines it with
     * the arguments of the name filter passed as table.
     */
    private String[] buildBooleanArgs(String table, AppUtils.GroupFilter group)
    {
        List list = new ArrayList();
        if (group == null || !group.isDisabledOnly())
            list.add("0");
        else
            list.add("1");
        return buildNamedArgs(table, (String[]) list.toArray(new String[0]));
    }

    /**
     * Three placeholders bound in this order: publisher id, year, month; serviceKeyArgs and
     * currentServiceKeyArgs produce arguments in the same order. It matches the primary key of
     * goals and notes, so at most one row is hit.
     */
    private String buildMonthKeyClause()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("idPublisher");
        sb.append("=?");
        sb.append(" AND ");
        sb.append("Year");
        sb.append("=?");
        sb.append(" AND ");
        sb.append("Month");
        sb.append("=?");
        return sb.toString();
    }
    /**
     * SQL expression that yields an interested person's display name; queries expose it as
     * FullName and findInterestedId-style lookups compare against it.
     */
    private String interestedTableName()    
    {
        return displayNameSql("interested");
    }

    /**
     * Arguments in the placeholder order of buildInterestedQuery: "1" for the Favorite placeholder
     * when flag is 1, then the Student value when state is not null; buildArgs merges them with
     * the filter and group arguments.
     */
    private String[] buildQueryArgs(String table, AppUtils.GroupFilter filter, int flag, Boolean state)
    {
        List list = new ArrayList();
        if (flag == 1)
            list.add("1");
        if (state != null)
            list.add(AppUtils.booleanObjectToString(state));
        return buildArgs(table, filter, (String[]) list.toArray(new String[0]));
    }
    private String publishersTableName()
    {
        return resolvePublishersTable(appContext);
    }

    /**
     * Returns only yesterday's full date. Paired with returnVisitQuery(), it selects visits whose
     * next date passes yesterday, for every publisher.
     */
    private static String[] buildPublisherArgs()
    {
        CalendarDate today = DateTimeHelper.getToday();
        today.addDays(-1);
        return DbAdapter.fullDateArgs(today);
    }

    /**
     * Static so updateShortcuts and buildPublisherColumns can build the FullName expression
     * without an instance.
     */
    private static String resolvePublishersTable(Context context)
    {
        return  DbAdapter.buildDisplayNameSql(context, "publishers");
    }
    /**
     * Arguments for buildStudyWhere: the value itself, then "-1" unless the value is -1. A value
     * of 42 gives ["42", "-1"], matching "idService=? OR idService=?"; -1 gives ["-1"], matching
     * the single placeholder.
     */
    private List buildIdArgs(long value)
    {
        List args = new ArrayList(2);
        args.add(AppUtils.toStringOrNull(Long.valueOf(value)));
        if (value != -1L)
            args.add(AppUtils.integerToString(Integer.valueOf(-1)));
        return args;
    }

    /**
     * Marks the interested row as a student; insertReturnVisit calls it when a visit counts both
     * as return visit and as bible study.
     */
    private boolean markAsStudent(long returnId)
    {
        ContentValues values = new ContentValues();
        values.put("Student", Integer.valueOf(1));
        return updateByIdInTable("interested", values, returnId);
    }

    /**
     * UPDATE that sets each interested person's LastReturnVisit to their newest visit by Year,
     * Month, Day, then Hour (compared as text), ignoring visits whose idService equals the bound
     * argument. Visits with null idService still count, and a person without matching visits gets
     * null. Callers append their own WHERE to limit the people updated; deleteWhere and step 1080
     * bind 0.
     */
    private static StringBuilder buildLastReturnVisitUpdate()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append("interested");
        sb.append(" Set ");
        sb.append("LastReturnVisit");
        sb.append(" = ");
        sb.append("(SELECT ");
        sb.append("_id");
        sb.append(" FROM ");
        sb.append("returnvisits");
        sb.append(" WHERE ");
        sb.append("idInterested");
        sb.append("=");
        sb.append("interested");
        sb.append(".");
        sb.append("_id");
        sb.append("   AND (");
        sb.append("returnvisits");
        sb.append(".");
        sb.append("idService");
        sb.append("<>?");
        sb.append("         Or ");
        sb.append("returnvisits");
        sb.append(".");
        sb.append("idService");
        sb.append(" Is Null) ");
        sb.append(" ORDER BY ");
        sb.append("Year");
        sb.append(" DESC,");
        sb.append("Month");
        sb.append(" DESC,");
        sb.append("Day");
        sb.append(" DESC,");
        sb.append("Hour");
        sb.append(" DESC ");
        sb.append(" LIMIT 1)");
        return sb;
    }

    /**
     * buildIdArgs followed by "1" or "0" for the IsNew placeholder of buildNewWhere, so 42 with
     * true gives ["42", "-1", "1"].
     */
    private List buildFlagArgs(long id, boolean state)
    {
        List args = buildIdArgs(id);
        if (state)
            args.add("1");
        else
            args.add("0");
        return args;
    }

    /**
     * One month of aggregated reports built by getMonthlyReports. fillSummaryNames adds hours and
     * minutes in pairs by group type: type 0 into hours/minutes, type 1 into endDay/bibleStudies2,
     * type 2 into count/groupDesc, type 3 into flags/interestedName.
     */
    public static class MonthlyReport{
        /**
         * Read from the "_id" column of buildServiceSelect, which is -100 minus the month, so
         * isTemporaryId accepts it and mapTempId recovers the month.
         */
        public long recordId;
        public int year;
        public int month;
        public int day;
        public int videos;
        public int placements;
        /**
         * Comes from goals.Pioneer through the join on publisher, year and month.
         */
        public int pioneerReport;
        public int returnVisits;
        public int bibleStudies;
        public int hours;
        public int minutes;
        public int endDay;
        public int bibleStudies2;
        public int count;
        public int groupDesc;
        public int flags;
        public int interestedName;
        public String name;
        /**
         * Set only when the month has two or more type-0 group entries; holds their labels one per
         * line.
         */
        public String notesPredication;
        /**
         * Labels of type 1 and type 2 entries, one per line.
         */
        public String notesCredits;
        public String notesOthers;
        public int miles;
        public String notes;
    }

    /**
     * Time total for one service group within a report; type is the group's Option and count is
     * the number of rows merged into it by findOrAddEntry.
     */
    public static class ReportEntry{
        public long recordId;
        public int type;
        public String label;
        public DateTimeHelper.TimeDuration totals;
        public int count;

        public ReportEntry(long recordId, int type, String label){
            this.recordId = recordId;
            this.type = type;
            this.label = label;
            this.totals = new DateTimeHelper.TimeDuration();
            this.count = 1;
        }
    }

    /**
     * Summary of a month or school year; the totals and entries inherited from GroupReport feed
     * computeDayHours.
     */
    public static class ReportDetail extends GroupReport {
        public DateTimeHelper.CalendarDate service;
        public String publisherName;
        public boolean completed;
        public boolean checked;
        public int placements;
        public int videos;
        public int reportType;
        public int miles;
        public int returnVisits;
        public int bibleStudies;
        /**
         * Set only for type 6 reports whose annual aux record is not kind 2; it holds the number
         * of goals rows with Pioneer 1 in the period.
         */
        public Integer goalMinutesValue = null;
    }

    /**
     * Both fields hold minutes when sumMinutes fills them: hours receives the normal minutes and
     * minutes receives the credit counted by computeDayCount, so total() is all counted minutes.
     */
    public static class MinuteTotals {
        public int hours;
        public int minutes;
        
        public int total(){
            return this.hours + this.minutes;
        }
    }

    /**
     * Sums service minutes per month for the rows matching condition, splitting them by group
     * option, and returns the totals over all months. condition and args must come from the same
     * builder. Errors are reported and whatever was summed before the failure is returned.
     */
    private MinuteTotals sumMinutes(String condition, String[] args){
        MinuteTotals result = new MinuteTotals();
        result.hours = 0;
        result.minutes = 0;
        Cursor cur = null;
        try{
            StringBuilder query = new StringBuilder();
            query.append(" SELECT ");
            query.append("Year").append(",");
            query.append("Month").append(",");
            // Minutes split by the group option: 0 = normal, 1 = credit limited, 2 = credit limitless
            query.append(" Sum(Case When ")
            .append("service_groups").append(".").append("Option").append("=")
            .append(0)
            .append("     Then ")
            .append("Hours")
            .append(" * 60 + ")
            .append("Minutes")
            .append(" Else 0 End) AS ")
            .append("Minutes")
            .append(",");
            // Group-1 time, read back as MinutesCreditLimited and capped later by computeDayCount.
            query.append(" Sum(Case When ")
            .append("service_groups").append(".").append("Option").append("=")
            .append(1)
            .append("     Then ")
            .append("Hours")
            .append(" * 60 + ")
            .append("Minutes")
            .append(" Else 0 End) AS ")
            .append("MinutesCreditLimited")
            .append(",");
            // Group-2 time, counted in full by computeDayCount.
            query.append(" Sum(Case When ")
            .append("service_groups").append(".").append("Option").append("=")
            .append(2)
            .append("     Then ")
            .append("Hours")
            .append(" * 60 + ")
            .append("Minutes")
            .append(" Else 0 End) AS ")
            .append("MinutesCreditLimitless")

            .append(" FROM ")
            .append("service")
                .append(leftJoin("service", "service_groups", "idGroup", "_id"))
            .append(" WHERE ")
            .append(condition)
            .append(" GROUP BY ")
            .append("Year")
            .append(",")
            .append("Month");

            // Grouping by Year and Month means the credit cap of computeDayCount applies to each
            // month on its own.
            cur = rawQuery(query.toString(), args);

            if(cur != null && cur.moveToFirst()) {
                int yearCol = cur.getColumnIndexOrThrow("Year");
                int monthCol = cur.getColumnIndexOrThrow("Month");
                int minutesCol = cur.getColumnIndexOrThrow("Minutes");
                int limitCol = cur.getColumnIndexOrThrow("MinutesCreditLimited");
                int totalCol = cur.getColumnIndexOrThrow("MinutesCreditLimitless");

                do{
                    int mm = cur.getInt(minutesCol);
                    // A month with 3000 normal, 600 limited and 120 limitless minutes adds 3000
                    // here and min(600, 3300 - 3000) + 120 = 420 to minutes.
                    result.hours += mm;
                    result.minutes += computeDayCount(
                            new DateTimeHelper.CalendarDate(cur.getInt(yearCol), cur.getInt(monthCol), 1),
                            mm,
                            cur.getInt(limitCol),
                            cur.getInt(totalCol));
                }
                while(cur.moveToNext());
            }
        }
        catch (Exception e){
            ErrorReporter.report(e, this.appContext);
        }
        finally{
            if(cur != null) cur.close();
        }

        return result;
    }

    /**
     * Counted minutes of the current publisher in date's month (report type 2).
     */
    private MinuteTotals totalMinutesFor(DateTimeHelper.CalendarDate date){
        return sumMinutes(serviceWhere(date, 2), argsFor(date, 2));
    }

    /**
     * WHERE text for interested lists: a glob over name, street, city and group name, then the
     * group filter or Disabled=0, then an optional view clause and a Student placeholder. View 1
     * adds a Favorite placeholder, 2 keeps people whose latest visit has a next date, 3 those
     * without one; other values add nothing. The returnvisits references need the LastReturnVisit
     * join of queryReturnVisits. removeLeadingAnd strips the first connector when the glob adds
     * nothing.
     */
    private StringBuilder buildInterestedQuery(String filter, AppUtils.GroupFilter groupFilter, int view, Boolean study){
        StringBuilder query = new StringBuilder();
        query.append(buildGlobFilter(filter, displayNameSql("interested"),
                "interested" + "." + "Street", "interested" + "." + "City", "interested_groups" + "." + "Name"));
        if(groupFilter != null){
            groupFilter.appendFilterClause(query, "interested");
        }
        else{
            query.append(" AND ").append("interested").append(".").append("Disabled").append("=0");
        }
        switch(view){
            case 1:
                query.append(" AND ").append("interested").append(".").append("Favorite").append("=?");
                break;
            case 2:
                query.append(" AND Not ").append("returnvisits").append(".").append("DayNext").append(" Is Null ");
                break;
            case 3:
                query.append(" AND ").append("returnvisits").append(".").append("DayNext").append(" Is Null ");
                break;
        }
        if(study != null){
            query.append(" AND ").append("interested").append(".").append("Student").append("=?");
        }
        return removeLeadingAnd(query);
    }
    
    /**
     * Counted minutes the current publisher reported on exactly this date; computeDayHours
     * subtracts them from today's planned time.
     */
    private MinuteTotals totalsForPublisher(DateTimeHelper.CalendarDate date){
        List<String> args = new ArrayList<String>();
        args.add(AppUtils.toStringOrNull(currentPublisher.getId()));
        addAll(args, DbAdapter.dateArgs(date));
        return sumMinutes("idPublisher" + "=?" + " AND " + buildDateCondition("service"), DbAdapter.toStringArray(args));
    }

    /**
     * Inserts a report row for pubId. On success, pending visits (idService -1) are linked to it
     * and visits marked with idService 0 are deleted; on failure -1 is returned and no visit
     * changes.
     */
    private long insertService(DateTimeHelper.CalendarDate date, int hours, int minutes, long groupId, int miles, int placements,
                               int videos, int returnVisits, int bibleStudies, String notes, long pubId){
        ContentValues values = serviceValues(-1, date, hours, minutes, groupId, miles, placements, videos, returnVisits, bibleStudies, notes);
        values.put("idPublisher", pubId);
        long key = insert("service", values);
        if(key != -1){
            saveReturnVisit(key, date, true);
            deleteByColumn("returnvisits", "idService", 0L);
        }
        return key;
    }
    
    private String publisherWhere(String table, DateTimeHelper.CalendarDate date, int reportType){
        return table + "." + "idPublisher" + "=?" + getFilterSql(table, date, reportType);
    }
    
    /**
     * Links visits to a report and stamps them with its date, the current publisher and IsNew 0.
     * First it recomputes LastReturnVisit for the people whose visits are about to change. New
     * reports take only the pending -1 visits; existing ones also re-stamp the visits already
     * linked to reportId.
     */
    private boolean saveReturnVisit(final long reportId, DateTimeHelper.CalendarDate date, boolean isNew){
        deleteInterestedForService(reportId, isNew);
        ContentValues cv = new ContentValues();
        cv.put("idService", reportId);
        date.putIntoValues(cv);
        cv.put("idPublisher", currentPublisher.getId());
        cv.put("IsNew", 0);
        if(isNew){
            return updateByColumnInTable("returnvisits", cv, "idService", -1L);
        }
        else{
            return updateWhere("returnvisits", cv, "idService" + " IN (?,?)",
                    AppUtils.integerToString(-1), AppUtils.toStringOrNull(reportId));
        }
    }
    
    /**
     * Name filter on publishers plus a Disabled placeholder, bound by buildBooleanArgs.
     */
    private StringBuilder queryPublishers(String filter, AppUtils.GroupFilter groupFilter){
        return removeLeadingAnd(new StringBuilder()
        .append(buildNameFilter("publishers", filter, false))
        .append(" AND ")
        .append("publishers").append(".").append("Disabled")
        .append("=?"));
    }
    
    /**
     * Moves every visit whose idService is visitId to reportId, which may be null to unlink them.
     */
    private boolean updateReturnVisitService(long visitId, Long reportId){
        ContentValues cv = new ContentValues();
        cv.put("idService", reportId);
        return updateByColumnInTable("returnvisits", cv, "idService", visitId);
    }

    private boolean deleteGoals(int year, int month){
        return deleteRows("goals", buildMonthKeyClause(), currentServiceKeyArgs(year, month));
    }
    
    /**
     * Two placeholders: the interested id, then an idService to exclude; visits without a service
     * stay included.
     */
    private String returnVisitWhere(){
        return "returnvisits" + "." + "idInterested" + "=?" + 
                " AND (" + "returnvisits" + "." + "idService" + "<>?" + 
                " Or " + "returnvisits" + "." + "idService" + " Is Null)";
    }

    /**
     * Type-6 totals; serviceId is bound to the idPublisher placeholder of serviceWhere.
     */
    private MinuteTotals totalsForServiceId(DateTimeHelper.CalendarDate date, long serviceId){
        return sumMinutes(serviceWhere(date, 6), buildServiceArgs(date, 6, serviceId));
    }
    
    /**
     * Visits of the publisher in the period, excluding those whose idService equals the last
     * argument; buildReportArgs appends -1 for it, so pending visits are left out.
     */
    private StringBuilder returnVisitQuery(DateTimeHelper.CalendarDate date, int reportType){
        return new StringBuilder(publisherWhere("returnvisits", date, reportType))
        .append(" AND (")
        .append("returnvisits").append(".").append("idService")
        .append("<>?")
        .append(" Or ")
        .append("returnvisits").append(".").append("idService")
        .append(" Is Null)");
    }

    /**
     * Name is trimmed when present; option becomes the Option column that sumMinutes and the group
     * name column branch on.
     */
    private ContentValues groupValues(String name, int option, boolean disabled){
        ContentValues values = new ContentValues();
        values.put("Name", name != null ? name.trim() : name);
        values.put("Option", option);
        values.put("Disabled", AppUtils.booleanToInt(disabled));
        return values;
    }
    
    private String serviceWhere(DateTimeHelper.CalendarDate date, int reportType){
        return publisherWhere("service", date, reportType);
    }

    /**
     * Replaces all dynamic shortcuts with one alerts shortcut plus one detail shortcut per
     * publisher, in FullName order. Nothing happens below API 25 or when the query returns no
     * rows, and errors are reported.
     */
    private static void updateShortcuts(Context context, SQLiteDatabase db){
        Cursor cursor = null;
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

                ColumnBuilder columns = buildPublisherColumns(context);

                // One slot is kept for the shortcut added before the first publisher
                cursor = db.query(false, "publishers", columns.toArray(),
                        null, null, null, null, "FullName", String.valueOf(shortcutManager.getMaxShortcutCountPerActivity() - 1));
                if(cursor != null && cursor.moveToFirst()){
                    int idIndex = cursor.getColumnIndex("_id");
                    int nameIndex = cursor.getColumnIndex("FullName");

                    boolean hasNotify = false;

                    List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
                    do{
                        Publisher pub = new Publisher(
                                cursor.getLong(idIndex),
                                cursor.getString(nameIndex),
                                true);
                        // Only the first publisher read gets the alerts shortcut.
                        if(!hasNotify){
                            shortcuts.add(createNotifyShortcut(context, pub));
                            hasNotify = true;
                        }
                        shortcuts.add(createDetailShortcut(context, pub));
                    }
                    while(cursor.moveToNext());

                    shortcutManager.setDynamicShortcuts(shortcuts);
                }
            }
        }
        catch (Exception e){
            ErrorReporter.report(e, context);
        }
        if(cursor != null) cursor.close();
    }

    /**
     * Values for an interested row: IdContact and thumbnailUri only when given, group 0 stored as
     * no group, Student defaulting to 0 and Disabled reset to 0. Text fields are added only when
     * non-empty, so an update leaves stored text in place.
     */
    private ContentValues interestedValues(String name, String letter, Long groupId, Integer student, String mobile,
                                            String home, String work, String email, String street, String city, String note){
        ContentValues values = new ContentValues();
        if(name != null) values.put("IdContact", name);
        if(letter != null) values.put("thumbnailUri", letter);
        if(groupId == 0) groupId = null;
        if(groupId != null) values.put("idGroup", groupId);
        values.put("Student", student != null ? student : 0);
        values.put("Disabled", 0);
        if(!StringUtils.isEmpty(mobile)) values.put("PhoneMobile", mobile);
        if(!StringUtils.isEmpty(home)) values.put("PhoneHome", home);
        if(!StringUtils.isEmpty(work)) values.put("PhoneWork", work);
        if(!StringUtils.isEmpty(email)) values.put("Email", email);
        if(!StringUtils.isEmpty(street)) values.put("Street", street);
        if(!StringUtils.isEmpty(city)) values.put("City", city);
        if(!StringUtils.isEmpty(note)) values.put("Notes", note);
        return values;
    }

    /**
     * The single & evaluates both calls, so interested is synced even when the publishers sync
     * returns false; the result is true only when both succeed.
     */
    private boolean updatePersonTables(Context context, SQLiteDatabase db){
        boolean publishersDone = syncContactThumbnails(context, db, "publishers");
        return syncContactThumbnails(context, db, "interested") & publishersDone;
    }

    /**
     * Unlike interestedValues, every column is put, nulls included, so an update with null
     * arguments clears stored values; address.putValues writes the address columns.
     */
    private ContentValues personValues(String firstName, String lastName, String euid, String thumbnail,
                                       Long groupId, Integer student, Integer favorite, Integer disabled,
                                       String mobile, String home, String work, String email, EditTextPlace address, String note){
        if(groupId == 0) groupId = null;
        ContentValues values = new ContentValues();
        values.put("FirstName", trimOrNull(firstName));
        values.put("LastName", trimOrNull(lastName));

        values.put("IdContact", euid);
        values.put("thumbnailUri", thumbnail);
        values.put("idGroup", groupId);
        values.put("Disabled", disabled);
        values.put("Student", student);
        values.put("Favorite", favorite);
        values.put("PhoneMobile", mobile);
        values.put("PhoneHome", home);
        values.put("PhoneWork", work);
        values.put("Email", email);
        address.putValues(values);
        values.put("Notes", note);
        return values;
    }

    // Drops the leading ", " separator
    private String joinNames(StringBuilder names){
        // ", Ann, Bob" becomes "Ann, Bob"; an empty builder gives null, so the name column is
        // stored as NULL.
        if(names.length() == 0) return null;
        return names.substring(2);
    }

    /**
     * Values for a service row. For an existing report, or when any return visits or studies are
     * counted, the names of the linked and pending visits are rebuilt into ReturnVisitsNames and
     * BibleStudiesNames. A new report with both counts at zero leaves those two columns out.
     */
    private ContentValues serviceValues(long id, DateTimeHelper.CalendarDate date, int hours, int minutes, long groupId,
                                        int miles, int placements, int videos, int returnVisits, int bibleStudies, String notes){
        ContentValues values = new ContentValues();
        date.putIntoValues(values);
        // sumMinutes reads the two columns back as Hours * 60 + Minutes.
        values.put("Hours", hours);
        values.put("Minutes", minutes);
        values.put("idGroup", groupId);
        values.put("Miles", miles);
        values.put("Placements", placements);
        values.put("Video", videos);
        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);
        if(id != -1 || returnVisits > 0 || bibleStudies > 0){
            StringBuilder returnNames = new StringBuilder();
            StringBuilder studyNames = new StringBuilder();
            // Reads visits whose idService is id, plus pending -1 visits when id is not -1, with
            // the BibleStudy flag and the person's FullName.
            Cursor curVisits = queryReturnVisits(id, "BibleStudy");
            try{
                if(curVisits != null && curVisits.moveToFirst()){
                    int bibleStudyIndex = curVisits.getColumnIndex("BibleStudy");
                    int labelIndex = curVisits.getColumnIndex("FullName");
                    do{
                        // BibleStudy 1 puts the name in the studies list; any other value puts it
                        // in the return-visit list.
                        if(curVisits.getInt(bibleStudyIndex) == 1){
                            studyNames.append(", ").append(curVisits.getString(labelIndex));
                        }
                        else{
                            returnNames.append(", ").append(curVisits.getString(labelIndex));
                        }
                    }
                    while(curVisits.moveToNext());
                }
                values.put("ReturnVisitsNames", joinNames(returnNames));
                values.put("BibleStudiesNames", joinNames(studyNames));
            }
            finally{
                if(curVisits != null) curVisits.close();
            }
        }
        values.put("Notes", notes);
        return values;
    }

    /**
     * True when the current publisher has at least one service row on exactly this date;
     * computeDayHours then starts counting remaining days from tomorrow.
     */
    private boolean serviceExists(DateTimeHelper.CalendarDate date){
        List<String> args = new ArrayList<String>();
        args.add(AppUtils.toStringOrNull(currentPublisher.getId()));
        addAll(args, DbAdapter.dateArgs(date));
        return countRows("service", "_id", "idPublisher" + "=?" + " AND " + buildDateCondition("service"), DbAdapter.toStringArray(args)) > 0;
    }

    /**
     * Two resource strings, each formatting one month and year, joined by a space.
     */
    private static String formatPeriod(Context context, DateTimeHelper.CalendarDate start, DateTimeHelper.CalendarDate end){
        return context.getString(2131820739, DateTimeHelper.formatMonthAndYearCased(context, start, false)) + " "
                + context.getString(2131820740, DateTimeHelper.formatMonthAndYearCased(context, end, false));
    }

    /**
     * Month rows from buildServiceSelect carry -100 minus the month, -101 to -112, so every value
     * at or below -100 is treated as such a row.
     */
    public static boolean isTemporaryId(long id){
        return id <= -100L;
    }

    /**
     * Type 6 shows the range only while start falls in today's calendar year, and a fixed string
     * otherwise; every other type shows the range.
     */
    public static String getPeriodTitle(Context context, DateTimeHelper.CalendarDate start, DateTimeHelper.CalendarDate end, int reportType){
        if(reportType == 6){
            if(DateTimeHelper.getToday().year == start.year){
                return formatPeriod(context, start, end);
            }
            return context.getString(2131820892);
        }
        return formatPeriod(context, start, end);
    }

    /**
     * Folds the group entries of one month into item and then empties the list, so the same
     * GroupReport can collect the next month. When the list is empty nothing touches item, which
     * lets getMonthlyReports call it with a null item on the first month.
     */
    private void fillSummaryNames(GroupReport gp, MonthlyReport item){
        StringBuilder roles = null;
        StringBuilder names = null;
        StringBuilder names2 = null;
        for(ReportEntry entry : (List<ReportEntry>) gp.entries){
            String name = StringUtils.formatLabel(appContext, entry.label, entry.totals.formatDisplay(appContext));
            switch(entry.type){
                case 0:
                    item.hours += entry.totals.hours;
                    item.minutes += entry.totals.minutes;
                    if(roles == null) roles = new StringBuilder();
                    else roles.append("\n");
                    roles.append(name);
                    break;
                case 1:
                    item.endDay += entry.totals.hours;
                    item.bibleStudies2 += entry.totals.minutes;
                    if(names == null) names = new StringBuilder();
                    else names.append("\n");
                    names.append(name);
                    break;
                case 2:
                    item.count += entry.totals.hours;
                    item.groupDesc += entry.totals.minutes;
                    if(names == null) names = new StringBuilder();
                    else names.append("\n");
                    names.append(name);
                    break;
                case 3:
                    item.flags += entry.totals.hours;
                    item.interestedName += entry.totals.minutes;
                    if(names2 == null) names2 = new StringBuilder();
                    else names2.append("\n");
                    names2.append(StringUtils.formatLabel(appContext, entry.label, entry.totals.formatDisplay(appContext)));
                    break;
            }
        }
        // Type 0 names are only kept when there is more than one
        if(roles != null){
            if(roles.indexOf("\n") > -1) item.notesPredication = roles.toString();
        }
        if(names != null){
            if(names.length()>0) item.notesCredits = names.toString();
        }
        if(names2 != null){
            if(names2.length()>0) item.notesOthers = names2.toString();
        }
        // Emptying the list starts the next month with no entries.
        gp.entries.clear();
    }
    
    /**
     * Publisher id first, then the period arguments, matching serviceWhere.
     */
    private String[] argsFor(DateTimeHelper.CalendarDate date, int reportType){
        return buildServiceArgs(date, reportType, currentPublisher.getId());
    }

    /**
     * Loads the goal rows of the period and fills the model's DayRecords; only the first row
     * returned is used. Errors are reported and the cursor is always closed.
     */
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
            // Arguments bind in placeholder order: publisher id, then span year as Year and span
            // month as Month. span2's pair must follow span1's.
            selectionArgs.add(AppUtils.integerToString(span1.year));
            selectionArgs.add(AppUtils.integerToString(span1.month));

            boolean period = kind != 6;
            if (period) {
                selection.append(" Or (").append("Year");
                selection.append("=?").append(" And ");
                selection.append("Month");
                selection.append("=?)");
                selectionArgs.add(AppUtils.integerToString(span2.year));
                selectionArgs.add(AppUtils.integerToString(span2.month));
            }

            selection.append(")");

            // "Month Desc" decides which of the two months comes first when both have goal rows.
            cursor = queryRowsWithList("goals", goalsColumns().toArray(),
                    selection.toString(), selectionArgs, "Month Desc",
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                int monthIndex = cursor.getColumnIndexOrThrow("Month");
                int pionIndex = cursor.getColumnIndexOrThrow("Pioneer");
                int goalHoursIndex = cursor.getColumnIndexOrThrow("Hours");

                ReportDetail reportDetail = model.summary;
                // Hours that ReportRules gives for the period; the row counts as the annual goal
                // only when its Hours equals this. For 600 hours the monthly share passed below is
                // 600 / 12 = 50.
                int totalHoursWorked = ReportRules.getMonthHours(date, 2, true);

                // All three must hold: the row belongs to span1's month, Pioneer is 2, and its
                // hours match ReportRules.
                boolean updateDetails = cursor.getInt(monthIndex) == span1.month &&
                        cursor.getInt(pionIndex) == 2 && cursor.getInt(goalHoursIndex) == totalHoursWorked;


                if (updateDetails) {
                    DayRecord notes = model.auxQuery;
                    notes.status = kind;
                    notes.level = notes.subtype = span1.kind;
                    notes.rank = 2131821142;
                    notes.settings = date;
                    readNotesRow(date, reportDetail, notes, cursor);
                    if (period) {
                        // 2500 + 500 = 3000 minutes, so at least 50 annual hours must remain
                        // before the monthly share is filled in as well.
                        if (model.auxQuery.previous.toTotalMinutes() >= 2500 + 500) {
                            DayRecord previous = model.activeGroup;
                            previous.status = kind;
                            previous.rank = 2131821137;
                            previous.level = span1.kind;
                            previous.subtype = span2.kind;
                            previous.settings = date;

                            readDayRow(date, reportDetail, previous, cursor, totalHoursWorked / 12);
                            // Today's figure is then shown from activeGroup only.
                            model.auxQuery.fourth = null;
                        }
                    }

                } else {
                    // Any other first row fills activeGroup, with subtype and level taken from
                    // whichever span matches the row's month.
                    DayRecord notes = model.activeGroup;
                    notes.status = kind;
                    notes.rank = 2131821136;
                    if (cursor.getInt(monthIndex) == span1.month) {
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
            ErrorReporter.report(e, appContext);

        } finally {
            FileUtils.closeCursor(cursor);
        }
    }

    /**
     * id is bound to the idPublisher placeholder, followed by the period arguments of
     * getFilterSql.
     */
    private String[] buildServiceArgs(CalendarDate date, int kind, long id) {
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(AppUtils.toStringOrNull(id));
        addAll(selectionArgs, getFilterArgsFor(date, kind));
        return selectionArgs.toArray(new String[0]);
    }

    /**
     * Takes the label from Notes and the goal hours from Hours, then reads the weekday plan.
     */
    private void readNotesRow(CalendarDate date, ReportDetail detail, DayRecord model,
                              Cursor cursor) {
        model.label = cursor.getString(cursor.getColumnIndexOrThrow("Notes"));
        int sums = cursor.getInt(cursor.getColumnIndexOrThrow("Hours"));
        readDayRow(date, detail, model, cursor, sums);
    }

    /**
     * Groups ordered by Option, then by displayed name; the name column falls back to localized
     * names for groups 0 to 2.
     */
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

    /**
     * Adds -1 for the idService exclusion placeholder of returnVisitQuery(date, type).
     */
    private String[] buildReportArgs(CalendarDate date, int kind) {
        return concatArgs(argsFor(date, kind),
                AppUtils.integerToString(-1));
    }

    /**
     * Stores the goal kind from Pioneer and the goal time, then passes the weekday flags and
     * planned hours to computeDayHours. Both arrays index weekdays from Sunday (0) to Saturday
     * (6), the same way getWeekdayIndex is used there.
     */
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

    /**
     * One date condition on the Next columns followed by a literal Remind > 0 test; the caller
     * supplies the date arguments.
     */
    private static StringBuilder returnVisitQuery() {
        StringBuilder builder = buildAfterDateCondition("returnvisits", "Next");
        builder.append(" AND ")
                .append("Remind").append(" > 0 ");
        return builder;
    }

    /**
     * Fills the DayRecord with goal progress: counted minutes (next), credit (last), time still
     * missing (previous), today's remaining plan (fourth), lead or lag against the plan (third),
     * days left (count), and per-day or per-month needs (first, second). The period is the school
     * year from 1 August for the annual kind-2 goal (isSpecialKindTwo) and the month of date
     * otherwise. Weekdays with planned hours drive a plan-based path; without any, the goal is
     * spread evenly over time. Errors are reported and fields set before the failure stay set.
     */
    private void computeDayHours(CalendarDate date, ReportDetail detail, DayRecord day,
                                 boolean[] availability, float[] hours) {

        try {

            // Skips goals without time and goals that are neither status 2 nor the annual kind-2
            // goal.
            if (!day.isComplete()) {
                return;
            }

            boolean isSpecialKindTwo = day.isSpecialKindTwo();
            int totalMonthMinutes;
            int pioneerMinutes;

            // The annual goal sums the whole school year; otherwise the month totals already
            // collected in detail are used, with credit capped by computeDayCount.
            if (isSpecialKindTwo) {
                MinuteTotals mt = buildPeriodQuery(date);
                totalMonthMinutes = mt.hours;
                pioneerMinutes = mt.minutes;

            } else {
                totalMonthMinutes = detail.total.toTotalMinutes();
                pioneerMinutes = computeDayCount(date, totalMonthMinutes, detail.getFirstTypeTotal(),
                        detail.getSecondTypeTotal());
            }

            // load minutes to day model
            day.next = new TimeDuration(0, totalMonthMinutes);
            day.last = new TimeDuration(0, pioneerMinutes);

            // compute auxiliary minutes
            int auxMinutes = day.current.toTotalMinutes() - (totalMonthMinutes + pioneerMinutes);
            if (auxMinutes < 0) {
                auxMinutes = 0;
            }

            day.previous = new TimeDuration(0, auxMinutes);
            // count available weekdays and those with planned hours
            int availableDays = 0;
            int availDays = 0;
            for (int i = 0; i < 7; i++) {
                if (availability[i]) {

                    availDays++;
                    if (hours[i] > 0) {
                        availableDays++;
                    }
                }
            }


            if (availableDays > 0) {

                // True when some marked weekday has no planned hours; the minutes not covered by
                // the plan are then shared among those days.
                boolean updateWeekDays = availableDays < availDays;
                if (updateWeekDays) {
                    // spread the minutes left over the available days without planned hours
                    int standardSplitMinutes = day.current.toTotalMinutes();
                    int reducedDays = 0;

                    if (isSpecialKindTwo) {
                        int schoolYear = date.getSchoolYear();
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
                    for (int i = 0; i < 7; i++) {
                        if (!availability[i] || hours[i] != 0) {
                            continue;
                        }

                        hours[i] = (averageMinutes / 60f);
                    }
                }

                CalendarDate today = DateTimeHelper.getToday();
                int index = today.getWeekdayIndex();
                // Today's figure is only set when the record's period contains today.
                if ((day.subtype == 6 && //
                        (day.settings.getSchoolYear() == today.getSchoolYear())) //
                        || //
                        (day.subtype == 2 && //
                                (day.settings.isInSameMonthAs(today)))) {

                    int totalMinutes = (int) (hours[index] * 60);
                    if (totalMinutes > 0 || !availability[index]) {
                        if (totalMinutes > 0) {
                            // Time already reported today is subtracted and the result floored at
                            // zero; an unmarked weekday still gets a fourth value, without the
                            // subtraction when it has no hours.
                            totalMinutes -= totalsForPublisher(today).total();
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
                // Sums the planned hours of marked days from the period start through today and
                // leaves upperMonthBound on tomorrow, where the loops below continue.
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

                if (isSpecialKindTwo) {
                    // Counted minutes minus expected minutes: positive means ahead of the plan.
                    // The monthly case sets it only while date is in the current month.
                    day.third = new TimeDuration(0, (totalMonthMinutes + pioneerMinutes) - (int) (todayHours * 60));

                } else {
                    if (date.isInSameMonthAs(ref)) {
                        day.third = new TimeDuration(0, (totalMonthMinutes + pioneerMinutes) - (int) (todayHours * 60));
                    }
                }
            }

            int nextAvailDays = 0;
            if (isSpecialKindTwo) {
                // Past school years have nothing left: flag and the day count are 0.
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
                        // Months elapsed since 1 August of the current school year; flag keeps the
                        // number of months still open, counting the current one.
                        int monthAuxBaseline = (new CalendarDate(bound, 8, 1)).monthsUntil(today);
                        day.flag = (12 - monthAuxBaseline);

                        // compute remaining pioneer minutes expected
                        int daysPerMonth = DateTimeHelper.getDaysInMonth(today.year, today.month);
                        float idealMonthlyHours = ((float) day.current.toTotalMinutes()) / 12f;
                        // idealMonthlyHours already holds minutes, since it divides the goal's
                        // minutes by 12. For a 36000-minute goal with 5 elapsed months on 15
                        // January, the expected time is 3000 × 5 + 3000 / 31 × 15, about 16451
                        // minutes.
                        float hoursUntilToday = idealMonthlyHours
                                * monthAuxBaseline;
                        hoursUntilToday += (idealMonthlyHours / daysPerMonth)
                                * today.day;

                        // determine number of remaining minutes.
                        int remainingMinutesExpected = totalMonthMinutes + pioneerMinutes
                                - (int) (hoursUntilToday);

                        day.third = new TimeDuration(remainingMinutesExpected);
                        // Needs time still missing and at least two open months; with flag 1 the
                        // formula below would divide by zero.
                        if (auxMinutes > 0 && day.flag >= 2) {
                            int minutesHeld = totalMinutesFor(today).total();

                            // get the minutes expected.
                            int auxiliaryExpected = (int) Math
                                    .ceil((float) (auxMinutes + minutesHeld)
                                            / ((float) day.flag));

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
                // For a future month every day counts; otherwise counting starts today, or
                // tomorrow once today has a report.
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

                    // When some but not all weekdays are marked, the month's marked dates replace
                    // calendar days: monthDays counts all of them and daysInMonth those up to
                    // today.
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
                day.first = new TimeDuration(0, auxMinutesNeeded);
            }

        } catch (Exception e) {
            ErrorReporter.report(e, appContext);
        }
    }

    /**
     * Selects visits with the chosen flag set whose idService equals the first argument, or also
     * the second one when reportId is not -1; buildIdArgs produces matching arguments.
     */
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

        if (reportId != -1L) {
            selectionBuilder.append(" OR ")
                    .append("idService")
                    .append("=?");
        }
        selectionBuilder.append(")");

        return selectionBuilder;
    }

    /**
     * New visits must match IsNew exactly; otherwise rows with a null IsNew match as well. The
     * last placeholder gets the flag appended by buildFlagArgs.
     */
    private StringBuilder buildNewWhere(long reportId, boolean bibleStudy, boolean isNew) {
        StringBuilder builder = buildStudyWhere(reportId, bibleStudy);
        if (isNew) {
            builder.append(" AND ")
                    .append("IsNew")
                    .append("=?");

        } else {
            builder.append(" AND (")
                    .append("IsNew")
                    .append("=? Or ")
                    .append("IsNew")
                    .append(" Is Null)");
        }

        return builder;
    }

    /**
     * Sets Pioneer of the goal row keyed by id, year and month. When updateWhere reports no
     * update, a row is inserted with 0 hours and empty notes.
     */
    private boolean saveGoal(int year, int month, int value, long id) {
        //ensure the record exists.
        ContentValues values = new ContentValues();
        values.put("Pioneer", value);

        boolean result = true;
        boolean updated = updateWhere("goals",
                values, buildMonthKeyClause(),
                serviceKeyArgs(year, month, id));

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
        // Five placeholders: publisher id, first year with a lower month bound (inclusive), then
        // the next year with an upper month bound (exclusive). buildServiceRangeQuery binds it for
        // periods in January to July.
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

    /**
     * The shortcut id is the publisher id as text; the intents carry MainActivity as parent, so
     * leaving the detail screen returns to the main screen.
     */
    private static ShortcutInfo createDetailShortcut(Context context, Publisher pub) {
        Intent viewIntent = new Intent(context, ServiceDetailSave.class);
        viewIntent.setAction(Intent.ACTION_VIEW);
        pub.putInto(viewIntent);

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

        // Ids are -1000 minus the publisher id, so publisher 3 gets "-1003" and never collides
        // with detail ids taken from publisher ids of zero or more; deletePublisher removes both
        // forms.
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
                serviceKeyArgs(year, month, publisher));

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
        // Counts distinct "idInterested.Year.Month" strings, so a person studied in March and
        // April counts twice while two March visits count once. Only visits linked to a service
        // row in the range are counted, and the range arguments are appended to selectionArgs.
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

    //region Query Methods
    private Cursor queryReturnVisits(String orderBy, StringBuilder query, String[] args) {
        StringBuilder sql = new StringBuilder()
                .append(" SELECT ")
                .append(interestedColumns().toString())
                .append(",").append("interested_groups").append(".").append("Name").append(" AS ").append("GroupDesc")
                .append(",").append("returnvisits").append(".").append("Year")
                .append(",").append("returnvisits").append(".").append("Month")
                .append(",").append("returnvisits").append(".").append("Day")
                .append(",").append("returnvisits").append(".").append("Hour")
                .append(",").append("returnvisits").append(".").append("Description")
                .append(",").append("returnvisits").append(".").append("DescriptionNext")
                .append(",").append("returnvisits").append(".").append("YearNext")
                .append(",").append("returnvisits").append(".").append("MonthNext")
                .append(",").append("returnvisits").append(".").append("DayNext")
                .append(",").append("returnvisits").append(".").append("HourNext")
                .append(",").append("returnvisits").append(".").append("BibleStudy")
                .append(" FROM ")
                .append("interested")
                .append("  LEFT OUTER JOIN ")
                .append("returnvisits")
                .append(" ON ")
                .append("interested")
                .append(".").append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id")
                .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))
                .append(" WHERE ")
                .append(query)
                .append(" ORDER BY ")
                .append(orderBy);

        return rawQuery(sql.toString(), args);
    }
    //endregion

    //region Summary Query Methods
    private String buildServiceQuery(CalendarDate startDate, CalendarDate finalDate, List groups, boolean includesMiles) {
        StringBuilder filterClause = this.buildFilterClause(startDate, finalDate, groups, "service");
        return buildServiceSelect(filterClause, includesMiles, "");
    }
    //endregion

    //region Track Methods
    private void putServiceKey(ContentValues values, int year, int month, long publisherId) {
        values.put("idPublisher", publisherId);
        values.put("Year", year);
        values.put("Month", month);
    }

    private String[] currentServiceKeyArgs(int year, int month) {
        return serviceKeyArgs(year, month, currentPublisher.getId());
    }

    /**
     * Publisher id, year, month: the order of buildMonthKeyClause.
     */
    private String[] serviceKeyArgs(int year, int month, long publisherId) {
        return new String[]{AppUtils.toStringOrNull(publisherId), String.valueOf(year), String.valueOf(month)};
    }
    //endregion

    //region Queries Builders

    private String buildServiceSelect(StringBuilder filterClause, boolean includesMiles, String sortSuffix) {
        ColumnBuilder columns = new ColumnBuilder("service");
        columns.addColumn("Year");
        columns.addColumn("Month");

        columns.addSumOf("Hours");
        columns.addSumOf("Minutes");
        columns.addSumOf("Miles");
        columns.addSumOf("Placements");
        columns.addSumOf("Video");
        columns.addSumOf("ReturnVisits");

        columns.addColumn("idGroup");
        applyGroupNameSelect(columns, "GroupDesc");
        columns.addTableColumn("service_groups", "Option", "Option");

        String groupColumn = "idGroup";
        if (includesMiles) {
            // March becomes -103, which isTemporaryId accepts and mapTempId turns back into 3.
            columns.addRawColumn("-100 -service.Month", "_id");

            columns.addTableColumn("notes", "Notes", "Notes");
            columns.addTableColumn("goals", "Pioneer", "PioneerReport");
        }

        StringBuilder sb = new StringBuilder();
        // service
        sb.append("SELECT ").append(columns).append(" FROM ").append("service").append(leftJoin("service", "service_groups", "idGroup", "_id"));
        if (includesMiles) {
            // notes
            sb.append(" LEFT OUTER JOIN ").append("notes")
                    .append(" ON ").append("service").append(".").append("idPublisher").append("=").append("notes").append(".").append("idPublisher").append(" AND ")
                    .append("service").append(".").append("Month").append("=").append("notes").append(".").append("Month").append(" AND ")
                    .append("service").append(".").append("Year").append("=").append("notes").append(".").append("Year");
            // goals
            sb.append(" LEFT OUTER JOIN ").append("goals")
                    .append(" ON ").append("service").append(".").append("idPublisher").append("=").append("goals").append(".").append("idPublisher").append(" AND ")
                    .append("service").append(".").append("Month").append("=").append("goals").append(".").append("Month").append(" AND ")
                    .append("service").append(".").append("Year").append("=").append("goals").append(".").append("Year");
        }

        sb.append(" WHERE ").append(filterClause);
        sb.append(" GROUP BY ")
                .append("service").append(".").append("Year").append(",")
                .append("service").append(".").append("Month").append(",")
                .append("service").append(".").append(groupColumn).append(",")
                .append("service_groups").append(".").append("Option").append(",")
                .append("service_groups").append(".").append("Name");
        if (includesMiles) {
            sb.append(",")
                    .append("notes").append(".").append("Notes").append(",")
                    .append("goals").append(".").append("Pioneer");
        }

        // sortSuffix applies only to Year and Month; groups within a month always run by Option,
        // then name.
        sb.append(" ORDER BY ")
                .append("service").append(".").append("Year").append(sortSuffix).append(",")
                .append("service").append(".").append("Month").append(sortSuffix).append(",")
                .append("service_groups").append(".").append("Option").append(",")
                .append("service_groups").append(".").append("Name");

        return sb.toString();
    }
    //endregion

    //region Queries Helpers

    private StringBuilder buildInterestedSelect(String columns, String suffix){
        return new StringBuilder()
                .append(" SELECT ")
                .append(columns)
                .append(",")
                .append(interestedTableName())
                .append(" AS ")
                .append("FullName")

                .append(",")
                .append("interested").append(".").append("IdContact")
                .append(" AS ")
                .append("IdContact")

                .append(",")
                .append("interested").append(".").append("thumbnailUri")
                .append(" AS ")
                .append("thumbnailUri")

                .append(suffix)

                .append(" FROM ")
                .append("returnvisits")
                .append("  LEFT OUTER JOIN ")
                .append("interested")
                .append(" ON ")
                .append("returnvisits").append(".").append("idInterested")
                .append("=")
                .append("interested").append(".").append("_id");
    }

    /**
     * Static so updateShortcuts can query FullName without an instance.
     */
    private static ColumnBuilder buildPublisherColumns(Context context) {
        ColumnBuilder columns = new ColumnBuilder("publishers");
        columns.addColumn("_id");
        columns.addTableColumn(null, resolvePublishersTable(context), "FullName");

        columns.addColumn("FirstName");
        columns.addColumn("LastName");
        columns.addColumn("IdContact");
        columns.addColumn("thumbnailUri");
        columns.addColumn("Disabled");
        columns.addColumn("Notes");

        return columns;
    }
    private ColumnBuilder publisherColumns() {
        return buildPublisherColumns(appContext);
    }
    private ColumnBuilder interestedColumns() {
        ColumnBuilder columns = new ColumnBuilder("interested");
        columns.addColumn("_id");
        columns.addTableColumn(null, interestedTableName(), "FullName");
        columns.addColumn("FirstName");
        columns.addColumn("LastName");
        columns.addColumn("PhoneMobile");
        columns.addColumn("PhoneHome");
        columns.addColumn("PhoneWork");
        columns.addColumn("Email");
        columns.addAddressColumns();
        columns.addColumn("idGroup");
        columns.addColumn("Student");
        columns.addColumn("Favorite");
        columns.addColumn("Disabled");
        columns.addColumn("IdContact");
        columns.addColumn("thumbnailUri");
        columns.addColumn("LastReturnVisit");
        columns.addColumn("Notes");
        return columns;
    }
    /**
     * Exactly the columns loadGoals and readDayRow read by name.
     */
    private ColumnBuilder goalsColumns() {
        ColumnBuilder columns = new ColumnBuilder("goals");
        columns.addColumn("Year");
        columns.addColumn("Month");
        columns.addColumn("Hours");
        columns.addColumn("Pioneer");
        columns.addColumn("Sunday");
        columns.addColumn("Monday");
        columns.addColumn("Tuesday");
        columns.addColumn("Wednesday");
        columns.addColumn("Thursday");
        columns.addColumn("Friday");
        columns.addColumn("Saturday");
        columns.addColumn("SundayHours");
        columns.addColumn("MondayHours");
        columns.addColumn("TuesdayHours");
        columns.addColumn("WednesdayHours");
        columns.addColumn("ThursdayHours");
        columns.addColumn("FridayHours");
        columns.addColumn("SaturdayHours");
        columns.addColumn("Notes");
        return columns;
    }
    private StringBuilder buildPublisherSelect(boolean includesImage, String suffix) {
        ColumnBuilder columns = this.buildReturnVisitQuery(includesImage);
        return buildInterestedSelect(columns.toString(),suffix);
    }
    //endregion

    //region Table Helpers

    private boolean deleteInterestedById(long interestedId) {
        StringBuilder where = new StringBuilder()
                .append(" WHERE ").append("_id").append("=?");
        String[] args = new String[]{AppUtils.toStringOrNull(interestedId)};
        return deleteWhere(where.toString(), args);
    }

    /**
     * Recomputes LastReturnVisit for people owning visits with idService -1, or, when removeAll is
     * false, -1, 0 or serviceId.
     */
    private boolean deleteInterestedForService(long serviceId, boolean removeAll) {

        StringBuilder where = new StringBuilder()
                .append(" WHERE ").append("_id").append(" IN ")
                .append(" (Select ").append("idInterested")
                .append("  From ").append("returnvisits")
                .append("  Where ").append("returnvisits").append(".").append("idService");

        Integer noService = -1;
        String[] where_args;

        if (removeAll) {
            where_args = new String[]{AppUtils.integerToString(noService)};
            where.append("=?)");
        }
        else {
            where_args = new String[]{AppUtils.integerToString(noService), AppUtils.integerToString(0), AppUtils.toStringOrNull(serviceId)};
            where.append(" IN (?, ?, ?))");
        }

        return deleteWhere(where.toString(), where_args);
    }

    /**
     * Recomputes LastReturnVisit for people whose cached visit is serviceId, and for the row
     * interestedId when that is not -1; deleteReturnVisit and updateReturnVisit call it.
     */
    private boolean deleteInterestedVisits(long serviceId, long interestedId) {
        StringBuilder where = new StringBuilder()
                .append(" WHERE ").append("LastReturnVisit").append("=?");
        String[] where_args;
        // -1 means there is no interested id. In that case only rows whose LastReturnVisit equals
        // serviceId get it recomputed; otherwise the row with that _id does as well.
        if (interestedId != -1) {
            where.append(" OR ").append("_id").append("=?");
            where_args = new String[]{AppUtils.toStringOrNull(serviceId), AppUtils.toStringOrNull(interestedId)};
        }
        else
            where_args = new String[]{AppUtils.toStringOrNull(serviceId)};
        return deleteWhere(where.toString(), where_args);
    }

    private boolean deleteWhere(String where, String[] where_args) {

        // The leading "0" argument binds the idService exclusion of buildLastReturnVisitUpdate
        // before the caller's arguments. The method reports true whatever execSql does.
        StringBuilder sql = buildLastReturnVisitUpdate().append(where);
        String[] args = concatArgs(new String[]{AppUtils.integerToString(0)}, where_args);
        this.execSql(sql.toString(), args);
        return true;
    }

    // Executes the statement and ignores any error
    private void execSqlQuietly(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    /**
     * suffix may carry placeholders, bound from bindArgs; failures are reported and the rebuild
     * goes on.
     */
    private void copyFromTemp(SQLiteDatabase db, String table, String columns, String suffix, Object[] bindArgs) {
        try {
            db.execSQL("INSERT INTO " + table + " (" + columns + ")  SELECT " + columns + " FROM TMP_" + table + suffix, bindArgs);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    // Copies only the rows whose publisher still exists
    private void copyFromTempForPublishers(SQLiteDatabase db, String table, String columns) {
        try {
            db.execSQL("INSERT INTO " + table + " (" + columns + ")  SELECT " + columns + " FROM TMP_" + table
                    + " WHERE idPublisher IN (Select _id From publishers)");
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * _id equals Option, so groups 0, 1 and 2 have matching ids and a null Name, which makes
     * applyGroupNameSelect show the localized names.
     */
    private void insertServiceGroup(SQLiteDatabase db, int option) {
        try {
            db.execSQL("INSERT INTO service_groups (_id,Option,Disabled) VALUES (" + option + ", " + option + ", 0)");
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }
    //endregion

    private Cursor queryPublishers(String orderBy, StringBuilder filterClause, String[] parameters) {
        // Publishers with the full column set, filtered by filterClause; ORDER BY is added only
        // when orderBy is not empty.
        StringBuilder sql = new StringBuilder()
                .append(" SELECT ")
                .append(this.publisherColumns())
                .append(" FROM ")
                .append("publishers")
                .append(" WHERE ")
                .append(filterClause);

        if (!StringUtils.isEmpty(orderBy)) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return rawQuery(sql.toString(), parameters);
    }

    /**
     * Creates the schema of a fresh database and seeds it: publisher 0 as the default and current
     * publisher (also written to the "main" preferences), four named interested entries for it,
     * three of them favorites, and service groups 0 to 2. Only SQLException is caught; the
     * statements after a failure do not run.
     */
    private void createTables(SQLiteDatabase db) {
        try {

            // publishers
            db.execSQL("create table publishers(_id integer primary key autoincrement, FirstName text not null collate nocase,LastName text null collate nocase,Disabled integer null,IdContact text null,thumbnailUri text null,Notes text null) ");

            // service groups
            if (!tableExists(db, "service_groups")) {
                db.execSQL("create table service_groups (_id integer primary key autoincrement, Name text null collate nocase,Option integer not null,Disabled integer not null)");
            }
            // Service Data
            db.execSQL("create table service(_id integer primary key autoincrement, IsNew int null,idPublisher integer not null, idGroup integer not null, Day int not null,Month int not null,Year int not null,Hours integer not null, Minutes integer not null, IsRounding integer null, Miles integer null, Magazines integer null, Brochures integer null, Books integer null, ReturnVisits integer null, ReturnVisitsNames text null, BibleStudies integer null, BibleStudiesNames text null, Placements integer null, Video integer null, Notes text not null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");

            db.execSQL("create table interested_groups (_id integer primary key autoincrement, Name text not null collate nocase,Disabled integer null)");

            // interested
            db.execSQL("create table interested(_id integer primary key autoincrement, idPublisher integer not null, FirstName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Student integer not null,Favorite integer null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, LastReturnVisit integer null,Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES interested_groups(_id) ON DELETE SET NULL );");

            db.execSQL("create table returnvisits(_id integer primary key autoincrement, idPublisher integer not null, idInterested integer not null, idService integer null, IsNew int null,Day int not null,Month int not null,Year int not null,Hour text null,Description text null collate nocase,BibleStudy integer not null,ReturnVisit integer not null,DayNext int null,MonthNext int null,YearNext int null,HourNext text null,DescriptionNext text null collate nocase,Remind int null,TurnedOffNotif int null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idInterested) REFERENCES interested(_id) ON DELETE CASCADE) ");

            // Goal Data
            db.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer null, Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,SundayHours real null,MondayHours real null,TuesdayHours real null,WednesdayHours real null,ThursdayHours real null,FridayHours real null,SaturdayHours real null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");

            // monthly reports 'Notes'
            db.execSQL("create table notes (idPublisher integer not null, Year integer not null, Month integer not null, Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");

            //region Insert Default

            // Insert Default Publisher
            db.execSQL("INSERT INTO publishers (_id,FirstName,Disabled) VALUES (0, ?, 0)",
                    new Object[]{appContext.getString(R.string.defaultPublisher)});
            Publisher defaultPublisher = new Publisher(0L, appContext.getString(R.string.defaultPublisher), true);
            currentPublisher = defaultPublisher;
            defaultPublisher.saveToPrefs(appContext.getSharedPreferences("main", Context.MODE_PRIVATE));

            // insert interested

            db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{appContext.getString(R.string.This_Week)});
            db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{appContext.getString(R.string.This_Month)});
            db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{appContext.getString(R.string.This_Year)});
            db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 0, 0)",
                    new Object[]{appContext.getString(R.string.All_Time)});
            //endregion

            //region Insert init data
            insertServiceGroup(db, 0);
            insertServiceGroup(db, 1);
            insertServiceGroup(db, 2);
            //endregion

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //region Misc
    private void showImportPrompt() {
        // Offers an import only when an activity is available and a specific other package is
        // installed.
        final Activity activity = ErrorReporter.getActivity(appContext, false);
        if (activity == null || !AppUtils.isPackageInstalled(appContext, "com.servico.relatorios"))
            return;

        // The dialog must be built on the UI thread; this method may run elsewhere, for example
        // from onDatabaseCreate.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                        .setIcon(AppUtils.getHelpIcon(appContext))
                                        .setTitle(R.string.menu_import);

                String reportLabel = AppUtils.getAppLabel(appContext, "com.servico.relatorios");

                View view = AppUtils.buildReportTypeView(appContext, AppUtils.ReportType.Relatorios, reportLabel,
                                                    appContext.getString(R.string.import_prompt));
                builder.setView(view)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImportPreferenceFragmentBase.callImport(activity, "com.servico.relatorios");
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    /**
     * Copies data from the legacy tables into the new schema, all owned by publisher 0, and drops
     * the legacy tables. The first failing statement skips the rest, including the drops, and is
     * reported.
     */
    private void migrateLegacyTables(SQLiteDatabase db) {
        try {

            // Service
            db.execSQL("INSERT INTO service(_id,idGroup,idPublisher,Day,Month,Year,Hours,Minutes,IsRounding,Miles,Placements,Video,ReturnVisits,BibleStudies,BibleStudiesNames,Notes) "
                    + "Select _id,"
                    + "idGroup, "
                    + "0,"
                    + "Day, "
                    + "Month, "
                    + "Year, "
                    + "NumHoras, "
                    + "NumMinutos, "
                    + "IFNULL(IsRounding, 0), "
                    + "miles, "
                    + "Placements, "
                    + "Video, "
                    + "revisitas, "
                    + "estudos, "
                    + "estudosNomes, "
                    + "observacoes "
                    + " FROM relatorios "
            );

            // Interested
            db.execSQL("INSERT INTO interested(_id,idPublisher,FirstName,Student,Favorite,Disabled) "
                    + "Select _id+10,"
                    + "0,"
                    + "Nome, "
                    + "1, " + "Case Activo When 0 Then 0 Else 1 END, " + "Case Activo When 1 Then 0 Else 1 END "
                    + " FROM estudantes"
            );

            // Return Visits
            db.execSQL("INSERT INTO returnvisits(idPublisher,idInterested,idService,Day,Month,Year,BibleStudy,ReturnVisit) "
                    + "Select " + "0,"
                    + "estudantes._id+10,"
                    + "relatorios._id," + "Day, "
                    + "Month, "
                    + "Year, "
                    + "1, "
                    + "1  "
                    + " FROM relatorios "
                    + "   INNER JOIN estudantes "
                    + " On relatorios.estudosIds like '% ' || estudantes._id|| ' %'"
                    + " Or relatorios.estudosIds like '%,' || estudantes._id|| ',%'"
                    + " Or relatorios.estudosIds like '%,' || estudantes._id"
                    + " Or relatorios.estudosIds like estudantes._id|| ',%'"
                    + " Or relatorios.estudosIds = '' || estudantes._id"
            );

            // Goals
            db.execSQL("INSERT INTO goals("
                    + "idPublisher,"
                    + "Year,"
                    + "Month,"
                    + "Hours,"
                    + "Pioneer,Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes"
                    + ") Select "
                    + " 0,"
                    + "Case When NumMonth=-1 Then NumYear-1 Else NumYear End,"
                    + "NumMonth,"
                    + "NumHoras,"
                    + "Tipo,"
                    + "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,"
                    + "SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,"
                    + "observacoes"
                    + " FROM Objectivos "
            );

            //region Drop Legacy Tables
            db.execSQL("drop table relatorios ");
            db.execSQL("drop table estudantes ");
            db.execSQL("drop table Objectivos ");
            db.execSQL("drop table configuracoes ");
            //endregion

        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    //endregion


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

    /**
     * Deletes visits marked new, detaches pending visits by setting their idService to null, then
     * moves the 0-marked visits to newServiceId or to null when it is -1.
     */
    public void markReturnVisitsSeen(long newServiceId) {
        deleteByColumn("returnvisits", "IsNew", 1L);
        updateReturnVisitService(-1, null);
        if (newServiceId != -1) {
            updateReturnVisitService(0, Long.valueOf(newServiceId));
        } else {
            updateReturnVisitService(0, null);
        }
    }

    /**
     * Refreshes the report reminder, then re-schedules all visit reminders.
     */
    private static void setUpDatabase(Context context, SQLiteDatabase database, boolean backupEnabled) {
        WorkerRemindReport.refreshReminder(context);
        scheduleReturnVisitNotifications(context, database, backupEnabled);
    }

    private String placeholderRow(String paramString1, String paramString2) {
        // Sixteen values, which must match the column count of buildReturnVisitQuery(false) in the
        // UNION selects; callers pass "Year" and "Month" so header rows sort with their month, or
        // "Null".
        return "  0,   0,   0, " + paramString1 + ", " + paramString2 + ",  Null,  Null,  Null,  0,  0,  Null,  Null,  Null,  Null,  Null,  Null  ";
    }

    public Cursor queryService(long serviceId) {
        return queryRowById("service", serviceQuery().toArray(), serviceId);
    }

    /**
     * Marks every enabled student as favorite, but only when there are six or fewer; with more,
     * nothing changes.
     */
    protected void markStudentsFavorite(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            String filter = "Student".concat("=?").concat(" AND ").concat("Disabled").concat("=?");
            String[] args = new String[]{"1", "0"};
            cursor = database.query("interested", new String[]{"_id"}, filter, args, "", "", "");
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
        // Uses the stored group name, or for ids 0, 1 and 2 a localized name escaped for a SQL
        // literal; other ids keep their (null) name.
        builder.addRawColumn("IFNULL(".concat("service_groups").concat(".").concat("Name").concat(",").concat("Case ").concat("service_groups").concat(".").concat("_id").concat(" When ").concat(String.valueOf(0)).concat(" Then '").concat(getEscapedString(R.string.group_0)).concat("'").concat(" When ").concat(String.valueOf(1)).concat(" Then '").concat(getEscapedString(R.string.group_1)).concat("'").concat(" When ").concat(String.valueOf(2)).concat(" Then '").concat(getEscapedString(R.string.group_2)).concat("'").concat(" Else ").concat("service_groups").concat(".").concat("Name").concat(" End" + ") "), name);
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
        // Adds one shortcut instead of rebuilding them all; nothing happens below API 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addShortcut(createDetailShortcut(appContext, publisher));
        }
    }

    private void enqueueForService(ReportArgs.Publisher interested) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addShortcut(createNotifyShortcut(appContext, interested));
        }
    }

    public Cursor queryReportByPeriod(CalendarDate period, int type) {
        // false reaches queryServiceReports as the sort flag, so rows come newest first.
        return queryReportCursor(period, type, false);
    }

    /**
     * Visit rows linked to serviceId, plus pending -1 visits when serviceId is not -1, with a
     * constant Next column of 0, newest hour first.
     */
    private Cursor queryReturnVisits(long serviceId, String baseQuery) {
        StringBuilder sql = buildInterestedSelect(baseQuery, ", 0 AS ".concat("Next"));
        sql.append(" WHERE ");
        sql.append("returnvisits");
        sql.append(".");
        sql.append("idService");
        sql.append("=?");
        String[] args;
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
        args[0] = AppUtils.toStringOrNull(serviceId);
        sql.append(" ORDER BY ").append("Hour").append(" DESC, ").append("returnvisits").append(".").append("_id").append(" DESC");
        return rawQuery(sql.toString(), args);
    }

    private void renameTableToTmp(SQLiteDatabase database, String table) {
        String sql = " ALTER TABLE " + table + " RENAME TO TMP_" + table;
        try {
            database.execSQL(sql);
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    /**
     * The id addresses a returnvisits row; setting Remind to 0 stops it being picked up for
     * scheduling.
     */
    public void clearRemindFlag(long interestedId) {
        ContentValues values = new ContentValues();
        values.put("Remind", 0);
        updateByIdInTable("returnvisits", values, interestedId);
    }

    public String buildNotesText(ReportArgs.DateSpan dateSpan) {
        String select = "Notes";
        String where = buildMonthKeyClause();
        String[] args = serviceKeyArgs(dateSpan.year, dateSpan.month, this.currentPublisher.getId());
        // Returns the stored note text for the span's month and the current publisher.
        return queryStringValue("notes", select, where, args);
    }

    /**
     * eraId is a month row id from buildServiceSelect; the month it maps to in date's school year
     * is queried as a single month, newest first, and the cursor is moved to its first row when
     * not null.
     */
    public Cursor queryFirstReport(long eraId, CalendarDate date) {
        CalendarDate anchor = offsetPeriod(eraId, date);
        Cursor cursor = queryServiceReports(anchor, 2, false, false);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Unlinks every visit whose idService is the given value; deleteService passes the removed
     * report id.
     */
    public boolean clearServiceLink(long interestedId) {
        ContentValues values = new ContentValues();
        values.putNull("idService");
        return updateByColumnInTable("returnvisits", values, "idService", interestedId);
    }

    public Cursor queryReportCursor(CalendarDate period, int type, boolean forPublisher) {
        // ReportArgs.isReportMode decides between per-entry rows and monthly sums.
        return queryServiceReports(period, type, ReportArgs.isReportMode(type), forPublisher);
    }

    public boolean updateServiceGroup(long groupId, String name, int flags, boolean hoursOnly) {
        return updateByIdInTable("service_groups", groupValues(name, flags, hoursOnly), groupId);
    }

    /**
     * For visits with the chosen flag and idService equal to publisherId or -1: rows not marked
     * new (IsNew 0 or null) get idService 0, and rows marked new are deleted.
     */
    public void resetReturnVisitLinks(long publisherId, boolean hasActivity) {
        ContentValues values = new ContentValues();
        values.put("idService", 0);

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

    /**
     * Builds the report for period and reportType: totals of the reported month, per-month chart
     * points and averages for the other months, then goal figures from loadGoals. Service errors
     * are reported and the model is returned with whatever was filled.
     */
    public ReportModel loadReportModel(CalendarDate period, int reportType) {
        CalendarDate currentMonth = period;
        ReportModel report = new ReportModel(this.currentPublisher);
        report.summary.service = period.copy();
        report.summary.reportType = reportType;
        report.summary.publisherName = this.currentPublisher.getFullName();
        report.summary.completed = this.currentPublisher.canDisplay(appContext);
        report.summary.checked = (reportType == 2);
        CalendarDate cutoffDate = DateTimeHelper.getToday();
        cutoffDate.addMonths(-1);
        // A report for the previous month is also marked checked while today's day of month is 20
        // or less.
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
            // Monthly reports look back from the first of the month: to 1 August when the school
            // year's goal kind is 2, otherwise six months. Type 6 spans 1 August to 1 July of the
            // next year, and today's month takes the role of the reported month.
            if (reportType != 6) {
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
                queryStart = new CalendarDate(period.getSchoolYear(), 8, 1);
                queryEnd = new CalendarDate(period.getSchoolYear() + 1, 7, 1);
                monthBoundary = DateTimeHelper.getToday();
                monthBoundary.addMonths(-1);
                currentMonth = DateTimeHelper.getToday();
            }
            List queryArgs = new ArrayList();
            // buildServiceQuery sorts ascending by month, which the month-change test below relies
            // on.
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
                do {
                    CalendarDate rowDate = new CalendarDate(cursor.getInt(yearIdx), cursor.getInt(monthIdx), 1);
                    TimeDuration rowTime = new TimeDuration(cursor.getInt(hoursIdx), cursor.getInt(minutesIdx));
                    // Only rows of group option 0 count toward the totals and chart; every row
                    // still adds to its group's entry.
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
                            // Flushes the finished month: a month with no counted time that
                            // isHoursOnly accepts raises position instead of adding a chart point.
                            if ((otherMonthsDuration.toTotalMinutes() == 0) && ReportArgs.isHoursOnly(currentRowDate)) {
                                report.position++;
                            } else {
                                // x is the month's offset from the query start, so a month three
                                // months after the start plots at 3.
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
                    currentMonthData.miles += cursor.getInt(milesIdx);
                    currentMonthData.placements += cursor.getInt(placementsIdx);
                    currentMonthData.videos += cursor.getInt(videoIdx);
                    currentMonthData.returnVisits += cursor.getInt(returnVisitsIdx);
                } while (cursor.moveToNext());

                // Flushes the last month the loop saw.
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
                report.summary.bibleStudies = countRowsWithList(countCurrentQuery, queryArgs);
                queryArgs.clear();
                String countOthersQuery = buildDistinctCountQuery(queryStart, queryEnd, queryArgs);
                // The range count includes the reported month, so its own count is subtracted to
                // leave the other months.
                otherMonthsData.bibleStudies = countRowsWithList(countOthersQuery, queryArgs) - report.summary.bibleStudies;
                int activeMonths = monthsWithData;
                // monthsWithData is 0 when every row belongs to the reported month, so this
                // short-circuits before currentRowDate, still null, is read.
                if (activeMonths >= 2 && currentRowDate.isInSameMonthAs(monthBoundary)) {
                    PublisherReport others = new PublisherReport();
                    report.averages = others;

                    // Integer division of minutes: 5400 minutes over 3 months gives 1800 per
                    // month.
                    others.total = new TimeDuration(otherMonthsData.total.toTotalMinutes() / activeMonths);

                    for (ReportEntry item : (List<ReportEntry>) otherMonthsData.entries) {
                        int typeParam = item.type;
                        String description = item.label;
                        ReportEntry averageEntry = new ReportEntry(item.recordId, typeParam, description);
                        averageEntry.totals.addOffset(0, item.totals.toTotalMinutes() / activeMonths);
                        others.entries.add(averageEntry);
                    }
                    others.miles = (float) otherMonthsData.miles / activeMonths;
                    others.placements = (float) otherMonthsData.placements / activeMonths;
                    others.videos = (float) otherMonthsData.videos / activeMonths;
                    others.returnVisits = (float) otherMonthsData.returnVisits / activeMonths;
                    others.bibleStudies = (float) otherMonthsData.bibleStudies / activeMonths;
                    others.lastMonth = monthBoundary;
                    others.title = getPeriodTitle(appContext, queryStart, monthBoundary, reportType);
                }
                // For type 6 the other months are folded into the summary so it covers the whole
                // school year.
                if (reportType == 6) {
                    report.summary.total.addDuration(otherMonthsData.total);
                    for (ReportEntry item : (List<ReportEntry>) otherMonthsData.entries) {
                        ReportEntry othersEntry = report.summary.findOrAddEntry(item.recordId, item.type, item.label);
                        othersEntry.totals.addDuration(item.totals);
                    }
                    ReportDetail summary = report.summary;
                    summary.miles += otherMonthsData.miles;
                    summary.placements += otherMonthsData.placements;
                    summary.videos += otherMonthsData.videos;
                    summary.returnVisits += otherMonthsData.returnVisits;
                    summary.bibleStudies += otherMonthsData.bibleStudies;
                }
            }
        } catch (Exception err) {
            ErrorReporter.report(err, appContext);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the totals because computeDayHours reads summary totals and entries.
        loadGoals(period, reportType, report);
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
        // A message is shown only when the update succeeded, naming whether the flag was set to 1
        // or to another value.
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
        // True only when both service and interested are empty.
        return isTableEmpty("service") && isTableEmpty("interested");
    }

    public boolean updateInterested(long interestedId, String firstName, String lastName, String middleName, String nickname, Long groupId, Integer gender, Integer age, Integer status, String phoneHome, String phoneWork, String phoneMobile, String email, EditTextPlace addressParts, String notes) {
        // Arguments reach personValues by position, and it writes every column, so null arguments
        // clear stored values.
        ContentValues values = personValues(firstName, lastName, middleName, nickname, groupId, gender, age, status, phoneHome, phoneWork, phoneMobile, email, addressParts, notes);
        return updateByIdInTable("interested", values, interestedId);
    }

    @Override
    public void setBackupEnabled(boolean enabled) {
        ReportDatabase.setUpDatabase(appContext, database, enabled);
    }

    public long insertInterested(String firstName, String lastName, String middleName, String nickname, Long groupId, Integer gender, Integer age, Integer status, String phoneHome, String phoneWork, String phoneMobile, String email, EditTextPlace addressParts, String notes) {
        ContentValues values = personValues(firstName, lastName, middleName, nickname, groupId, gender, age, status, phoneHome, phoneWork, phoneMobile, email, addressParts, notes);
        // New interested rows belong to the current publisher.
        values.put("idPublisher", currentPublisher.getId());
        return insert("interested", values);
    }

    public long insertPublisher(ContentValues values) {

        long publisherId = insert("publishers", values);
        String firstName = values.getAsString("FirstName");
        String lastName = values.getAsString("LastName");
        // A detail shortcut is added only after a successful insert, labelled with the joined
        // first and last names.
        if (publisherId != -1) {
            String displayName = AppUtils.joinTwoTexts(appContext, firstName, lastName);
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
        // Publishers are checked first; interested is checked only when no publisher has contact
        // ids.
        return hasContactIds(appContext, database, "publishers") || hasContactIds(appContext, database, "interested");
    }

    public long createPublisherFromName(String displayName) {
        ContentValues values = new ContentValues();
        // NameParts splits the display name; both parts are trimmed before insertPublisher stores
        // them.
        NameParts parts = new NameParts(appContext, displayName, false);
        values.put("FirstName", trimOrNull(parts.firstName));
        values.put("LastName", trimOrNull(parts.lastName));
        values.put("Disabled", 0);
        return insertPublisher(values);
    }

    public boolean updatePublisher(long publisherId, ContentValues values) {

        boolean updated = updateByIdInTable("publishers", values, publisherId);
        if (updated) {
            // All shortcuts are rebuilt because a renamed or disabled publisher can change their
            // labels and order.
            trimShortcuts();
        }
        return updated;
    }

    @Override
    public void trimShortcuts() {
        ReportDatabase.updateShortcuts(appContext, database);
    }

    public long insertReportRow(CalendarDate date, int hours,   int minutes, long groupId, int miles, int placements, int videos, int returnVisits, int bibleStudies, String notes) {
        return insertService(date,hours, minutes, groupId, miles, placements, videos, returnVisits, bibleStudies, notes, currentPublisher.getId());
    }

    /**
     * With a source service the visit is stored as pending (idService -1) until saveReturnVisit
     * links it. Without one, idService comes only from values and the person's LastReturnVisit is
     * recomputed after the insert.
     */
    public long insertReturnVisit(long interestedId, long sourceServiceId, boolean isNew, ContentValues values) {
        values.put("idPublisher", currentPublisher.getId());
        if (sourceServiceId != 0) {
            values.put("idService", -1);
        }
        values.put("IsNew", isNew ? 1 : 0);
        long visitId = insert("returnvisits", values);
        // Setting both flags to 1 also marks the person as a student.
        if (values.getAsInteger("ReturnVisit") == 1 && values.getAsInteger("BibleStudy") == 1) {
            markAsStudent(interestedId);
        }
        // Without a source service the person's LastReturnVisit is recomputed, and only after the
        // visit row has been inserted.
        if (sourceServiceId == 0) {
            deleteInterestedById(interestedId);
        }
        return visitId;
    }

    public boolean unlinkReturnVisit(long interestedId, long serviceId, int returnVisit, int bibleStudy) {
        // The id addresses a returnvisits row, which becomes pending again with the given flags.
        ContentValues values = new ContentValues();
        values.put("idService", -1);
        values.put("ReturnVisit", returnVisit);
        values.put("BibleStudy", bibleStudy);
        Long init = interestedId;
        return updateByIdInTable("returnvisits", values, init);
    }

    public boolean updateReturnVisit(long interestedId, long oldServiceId, long newServiceId, ContentValues values) {

        boolean updated = updateByIdInTable("returnvisits", values, interestedId);
        // LastReturnVisit is recomputed only when the update succeeded and a new service id is
        // given.
        if (updated && newServiceId != -1) {
            deleteInterestedVisits(interestedId, oldServiceId);
        }
        return updated;
    }

    @Override
    public boolean runMaintenance() {
        return updatePersonTables(appContext, database);
    }

    /**
     * Count of the flag column skips only nulls; with the flag fixed to 1 in the WHERE it equals
     * the number of matching visits.
     */
    public int countReturnVisits(long interestedId, boolean bibleStudy) {
        StringBuilder sql = new StringBuilder();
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

    /**
     * Counted minutes from 1 August of the school year up to, but not including, period's month.
     * For March 2024 in school year 2023 the arguments are (id, 2023, 8, 2024, 3), covering August
     * to December 2023 and January to February 2024. For November 2023 only August to October 2023
     * count.
     */
    public MinuteTotals buildServiceRangeQuery(CalendarDate period) {
        StringBuilder where;
        String[] args;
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
            args = new String[]{String.valueOf(currentPublisher.getId()), String.valueOf(period.year), "8", String.valueOf(period.month)};
        } else {
            where = buildGoalWhere();
            args = new String[]{String.valueOf(currentPublisher.getId()), String.valueOf(period.getSchoolYear()), String.valueOf(8), String.valueOf(period.getSchoolYear() + 1),
                    String.valueOf(period.month)};
        }
        return sumMinutes(where.toString(), args);
    }

    public void insertEmptyReport(CalendarDate date, int reportType, long groupId) {
        // Inserts a report row with zero hours and zero counts, noted with a localized message.
        String message = appContext.getString(R.string.message_delete_empty);
        insertReportRow(date, 0,   reportType, groupId, 0, 0, 0, 0, 0, message);
    }

    public MinuteTotals buildPeriodQuery(CalendarDate period) {
        // Type-6 totals for the current publisher.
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

    /**
     * In the schema, service rows reference service_groups with ON DELETE CASCADE.
     */
    public boolean deleteServiceGroups(long groupId) {
        return deleteById("service_groups", groupId);
    }


	/**
	 * Column suffix used by step 1102, giving names such as PlacementsPA.
	 */
	public static String publisherCode = "PA";
	public static String PIONEER_REG_CODE = "PR";

	// Version 1000 and older databases are rebuilt instead of being upgraded step by step.
	@Override
	public boolean onUpgradeAllowed(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (oldVersion <= 1000) {
			// Order matters: the security tables and the new schema must exist before the legacy
			// rows are copied in.
			DbAdapter.createSecurityTables(db);
			createTables(db);
			migrateLegacyTables(db);
			return false;
		}

		return true;
	}

	// Applies the schema or data change that belongs to a single database version.
	@Override
	public void onUpgradeStep(SQLiteDatabase db, int upgradeTo) {
		// Each case must be safe on the schema left by the cases below it, since steps run in
		// ascending version order; adding a step means a new case and a higher version in prepare.
		switch (upgradeTo) {
		case 1006:
			db.execSQL("ALTER TABLE returnvisits ADD DayNext int null");
			db.execSQL("ALTER TABLE returnvisits ADD MonthNext int null");
			db.execSQL("ALTER TABLE returnvisits ADD YearNext int null");
			db.execSQL("ALTER TABLE returnvisits ADD HourNext text null");
			db.execSQL("ALTER TABLE returnvisits ADD DescriptionNext text null collate nocase");
			break;
		case 1007:
			db.execSQL("ALTER TABLE publishers ADD DayNext int null");
			db.execSQL("ALTER TABLE publishers ADD Servant integer null");
			db.execSQL("ALTER TABLE publishers ADD Elder integer null");
			break;
		case 1008:
			db.execSQL("ALTER TABLE publishers ADD Numero int null");
			break;
		case 1009:
			db.execSQL("ALTER TABLE publishers ADD PhoneMobile text null");
			db.execSQL("ALTER TABLE publishers ADD PhoneHome text null");
			db.execSQL("ALTER TABLE publishers ADD PhoneWork text null");
			break;
		case 1010:
			db.execSQL("ALTER TABLE publishers ADD Irregular integer not null DEFAULT 0");
			break;
		case 1018:
			db.execSQL("UPDATE publishers Set Irregular= 0 ");
			break;
		case 1020:
			db.execSQL("UPDATE publishers Set FirstName= ? , Favorite= 1 , Disabled= 0 Where _id= 0",
					new Object[] { appContext.getString(R.string.All) });
			break;
		case 1021:
			db.execSQL("ALTER TABLE service ADD Placements integer null");
			db.execSQL("ALTER TABLE service ADD Video integer null");
			break;
		case 1022:
			db.execSQL("ALTER TABLE service ADD IsMonthly integer null");
			db.execSQL("ALTER TABLE publishers ADD IsMonthly integer null");
			break;
		case 1025:
			db.execSQL("ALTER TABLE service ADD HoursLDC integer null");
			db.execSQL("ALTER TABLE service ADD MinutesLDC integer null");
			break;
		case 1027:
			// Copy before clearing: the first statement moves the time of IsLDC rows into the LDC
			// columns, the second zeroes Hours and Minutes.
			db.execSQL("UPDATE service Set HoursLDC= Hours   , MinutesLDC= Minutes Where IsLDC = 1 ");
			db.execSQL("UPDATE service Set Hours= 0    , Minutes= 0  Where IsLDC = 1 ");
			break;
		case 1029:
			// The same recompute as buildLastReturnVisitUpdate but without the idService
			// exclusion; step 1080 runs it again with the exclusion.
			db.execSQL("UPDATE "
					+ "interested"
					+ " Set "
					+ "LastReturnVisit"
					+ " = "
					+ "(SELECT "
					+ "_id"
					+ " FROM "
					+ "returnvisits"
					+ " WHERE "
					+ "idInterested"
					+ "="
					+ "interested"
					+ "."
					+ "_id"
					+ " ORDER BY "
					+ "Year"
					+ " DESC,"
					+ "Month"
					+ " DESC,"
					+ "Day"
					+ " DESC,"
					+ "Hour"
					+ " DESC " + " LIMIT 1)");
			break;
		case 1030:
			db.execSQL("UPDATE publishers Set IsMonthly = Case When IFNULL(Favorite, 0)=0 Then 1 Else 0 End ");
			break;
		case 1031:
			db.execSQL("ALTER TABLE publishers ADD Report15Increments integer null");
			db.execSQL("ALTER TABLE publishers ADD UseLDC  integer null");
			db.execSQL("ALTER TABLE publishers ADD TitleLDC text null");
			db.execSQL("ALTER TABLE publishers ADD UseDistance integer null");
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(appContext);
			// Copies three preferences onto publisher 0; the title is bound as an argument while
			// the two numbers are written into the SQL text.
			db.execSQL("UPDATE publishers Set UseLDC = "
					+ (prefs.getBoolean("prefLDC", false) ? "1" : "0")
					+ "   , TitleLDC = ?"
					+ "   , UseDistance = "
					+ prefs.getInt("prefDistance", 0)
					+ " Where _id=0",
					new Object[] { prefs.getString("prefTPUser", "") });
			break;
		case 1038:
			db.execSQL("ALTER TABLE publishers ADD disfellowshipped integer null");
			break;
		case 1039:
			db.execSQL("UPDATE publishers Set disfellowshipped=0");
			break;
		case 1040:
			prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			if (!prefs.getBoolean("prefLDC", false))
				db.execSQL("UPDATE publishers Set UseLDC = 1 ");
			if (prefs.getInt("prefDistance", 0) == 0)
				db.execSQL("UPDATE publishers Set UseDistance = 1 ");
			break;
		case 1041:
			db.execSQL("UPDATE publishers Set disfellowshipped=0 Where disfellowshipped is Null");
			break;
		case 1042:
			db.execSQL("ALTER TABLE publishers ADD DayLast int null");
			db.execSQL("ALTER TABLE publishers ADD MonthLast int null");
			db.execSQL("ALTER TABLE publishers ADD YearLast int null");
			break;
		case 1043:
			// Rebuilds goals with the composite primary key; SELECT * relies on the old table
			// having the same column order.
			db.execSQL("ALTER TABLE goals RENAME TO tempGoal; ");
			db.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer null, Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,SundayHours real null,MondayHours real null,TuesdayHours real null,WednesdayHours real null,ThursdayHours real null,FridayHours real null,SaturdayHours real null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
			db.execSQL("INSERT INTO goals SELECT * FROM tempGoal; ");
			db.execSQL("DROP TABLE tempGoal; ");
			db.execSQL("UPDATE goals Set Pioneer=null Where Pioneer=4; ");
			break;
		case 1044:
			db.execSQL("UPDATE publishers Set Disabled = 0  Where Disabled Is Null ");
			break;
		case 1045:
			db.execSQL("UPDATE publishers Set Irregular = 0  Where Irregular Is Null ");
			break;
		case 1046:
			db.execSQL("UPDATE publishers Set disfellowshipped = 0  Where disfellowshipped Is Null ");
			break;
		case 1048:
			db.execSQL("ALTER TABLE publishers ADD Email text null");
			db.execSQL("ALTER TABLE interested ADD PhoneMobile text null");
			db.execSQL("ALTER TABLE interested ADD PhoneHome text null");
			db.execSQL("ALTER TABLE interested ADD PhoneWork text null");
			db.execSQL("ALTER TABLE interested ADD Email text null");
			break;
		case 1051:
			db.execSQL("ALTER TABLE publishers ADD thumbnailUri text null");
			db.execSQL("ALTER TABLE interested ADD thumbnailUri text null");
			break;
		case 1057:
			updatePersonTables(appContext, db);
			setUpDatabase(appContext, db, false);
			break;
		case 1058:
			db.execSQL("create table attendance(_id integer primary key autoincrement, Day int not null,Month int not null,Year int not null,Meeting int not null, Attendance int not null, Notes text null, UNIQUE (Year, Month, Day)); ");
			break;
		case 1060:
			db.execSQL("ALTER TABLE attendance ADD Attendance2 int null");
			break;
		case 1061:
			db.execSQL("ALTER TABLE publishers ADD Deaf integer null");
			db.execSQL("ALTER TABLE publishers ADD Blind integer null");
			break;
		case 1062:
			db.execSQL("create table months_locked (Year integer not null, Month integer not null, PRIMARY KEY (Year, Month)); ");
			break;
		case 1064:
			db.execSQL("create table adjustments (Year integer not null, Month integer not null, PRIMARY KEY (Year, Month)); ");
			break;
		case 1067:
			db.execSQL("drop table adjustments");
			break;
		case 1069:
			db.execSQL("create table adjustments (Year integer not null, Month integer not null, HasData integer not null,"
					+ "ReportCount integer null, Hours integer null, Minutes integer null, ReturnVisits integer null, BibleStudies integer null,"
					+ " ReportCountPA integer null, HoursPA integer null, ReturnVisitsPA integer null, BibleStudiesPA integer null,"
					+ " ReportCountPR integer null, HoursPR integer null, ReturnVisitsPR integer null, BibleStudiesPR integer null,"
					+ " Notes text null, PRIMARY KEY (Year, Month)); ");
			break;
		case 1072:
			db.execSQL("ALTER TABLE interested ADD dbl_NE_Latitude real null");
			db.execSQL("ALTER TABLE interested ADD dbl_NE_Longitude real null");
			db.execSQL("ALTER TABLE interested ADD dbl_SW_Latitude real null");
			db.execSQL("ALTER TABLE interested ADD dbl_SW_Longitude real null");
			break;
		case 1073:
			db.execSQL("ALTER TABLE publishers ADD dbl_NE_Latitude real null");
			db.execSQL("ALTER TABLE publishers ADD dbl_NE_Longitude real null");
			db.execSQL("ALTER TABLE publishers ADD dbl_SW_Latitude real null");
			db.execSQL("ALTER TABLE publishers ADD dbl_SW_Longitude real null");
			break;
		case 1077:
			execSqlQuietly(db, "create table security(Password text not null, Salt text not null)");
			break;
		case 1078:
			execSqlQuietly(db, "create table datareset(Password text not null, Salt text not null)");
			break;
		case 1079:
			db.execSQL("UPDATE publishers Set Pioneer =0 Where Pioneer is Null");
			break;
		case 1080:
			db.execSQL(buildLastReturnVisitUpdate().toString(),
					new String[] { AppUtils.integerToString(0) });
			break;
		case 1081:
			trimNameColumns(appContext, db, "publishers", true);
			trimNameColumns(appContext, db, "interested", false);
			updatePersonTables(appContext, db);
			break;
		case 1082:
			db.execSQL("ALTER TABLE interested ADD Favorite Favorite integer null");
			break;
		case 1084:
			addDefaultInterested(appContext, db, 2131820970, 1);
			addDefaultInterested(appContext, db, 2131820971, 1);
			addDefaultInterested(appContext, db, 2131820969, 1);
			addDefaultInterested(appContext, db, 2131820972, 0);
			break;
		case 1085:
			markStudentsFavorite(db);
			break;
		case 1088:
			db.execSQL("ALTER TABLE goals ADD SundayHours real null");
			db.execSQL("ALTER TABLE goals ADD MondayHours real null");
			db.execSQL("ALTER TABLE goals ADD TuesdayHours real null");
			db.execSQL("ALTER TABLE goals ADD WednesdayHours real null");
			db.execSQL("ALTER TABLE goals ADD ThursdayHours real null");
			db.execSQL("ALTER TABLE goals ADD FridayHours real null");
			db.execSQL("ALTER TABLE goals ADD SaturdayHours real null");
			break;
		case 1089:
			addNullableColumn(db, "goals", "IncludeLDC");
			break;
		case 1090:
			// Existing attendance rows get idGroup 0, and uniqueness now includes idGroup.
			recreateTable(
					db,
					"attendance",
					"0, Day, Month, Year, Meeting, Attendance, Attendance2, Notes",
					"idGroup, Day, Month, Year, Meeting, Attendance, Attendance2, Notes",
					"(_id integer primary key autoincrement, idGroup int not null,Day int not null,Month int not null,Year int not null,Meeting int not null, Attendance int not null, Attendance2 int null, Notes text null, UNIQUE (Year, Month, Day, idGroup)); ");
			break;
		case 1092:
			db.execSQL("UPDATE publishers Set IsMonthly= 0  Where IsMonthly is Null ");
			break;
		case 1093:
			updateShortcuts(appContext, db);
			break;
		case 1094:
			db.execSQL("UPDATE publishers Set SexMF= 0  Where SexMF is Null ");
			break;
		case 1096:
			addNullableColumn(db, "publishers", "TurnedOffNotif");
			addNullableColumn(db, "returnvisits", "TurnedOffNotif");
			break;
		case 1098:
			addNullableColumn(db, "returnvisits", "IsNew");
			break;
		case 1099:
			db.execSQL("UPDATE publishers Set Pioneer= 2  Where Pioneer = 1 ");
			break;
		case 1100:
			db.execSQL("UPDATE publishers Set Favorite= 1  Where _id = 0 ");
			break;
		case 1101:
			db.execSQL("UPDATE publishers Set IsMonthly= 0  Where _id = 0 ");
			break;
		case 1102:
			addNullableColumn(db, "adjustments", "Placements");
			addNullableColumn(db, "adjustments", "Video");
			addNullableColumn(db, "adjustments", "Placements".concat(publisherCode));
			addNullableColumn(db, "adjustments", "Video".concat(publisherCode));
			addNullableColumn(db, "adjustments", "Placements".concat(PIONEER_REG_CODE));
			addNullableColumn(db, "adjustments", "Video".concat(PIONEER_REG_CODE));
			break;
		case 1103:
			addNullableColumn(db, "service", "IsNew");
			break;
		case 1106:
			// Goal rows of months whose monthly report has no time are deleted here, and step 1107
			// inserts rows with Pioneer -1 for the same months.
			db.execSQL("DELETE FROM goals WHERE ROWID IN (Select goals.ROWID From goals Inner Join service   On goals.idPublisher=service.idPublisher  And goals.Month=service.Month  And goals.Year=service.Year Where service.IsMonthly = 1    And service.Hours = 0    And service.Minutes = 0 ) ");
			break;
		case 1107:
			db.execSQL("INSERT INTO goals(idPublisher, Year, Month, Hours, Pioneer)  Select idPublisher, Year, Month, 0,-1 From service Where IsMonthly = 1    And Hours = 0    And Minutes = 0 ");
			break;
		case 1108:
			addNullableColumn(db, "service", "PioneerReport");
			break;
		case 1109:
			db.execSQL("UPDATE service Set PioneerReport= 0");
			// Copies the month's goal kind onto monthly reports; other rows keep the 0 set just
			// before.
			db.execSQL("UPDATE service Set PioneerReport= (Select goals.Pioneer From goals Where goals.idPublisher=service.idPublisher   And goals.Month=service.Month   And goals.Year=service.Year Limit 1)  Where IsMonthly = 1 ");
			break;
		case 1110:
			db.execSQL("UPDATE service Set PioneerReport= 0 Where PioneerReport Is Null ");
			break;
		case 1111:
			updateShortcuts(appContext, db);
			break;
		case 1113:
			db.execSQL("UPDATE service Set Hours= 0, Minutes = 0 Where HoursLDC > 0 Or MinutesLDC > 0 ");
			break;
		case 1114:
			db.execSQL("UPDATE publishers Set Disabled= 0  Where Favorite = 1 And IsMonthly = 0 ");
			break;
		case 1115:
			addNullableColumn(db, "returnvisits", "Remind");
			// Only visits with a scheduled next year get a Remind value.
			db.execSQL("UPDATE returnvisits Set Remind= 65  Where Not YearNext Is Null ");
			break;
		case 1117:
			ContentValues setValue = new ContentValues();
			setValue.put("Hours", 600);
			db.update("goals", setValue, "Year".concat("=? And ").concat("Month")
					.concat("=? And ").concat("Pioneer")
					.concat("=? "),
					new String[] {
							Integer.toString(2022),
							Integer.toString(-1),
							String.valueOf(2) });
			break;
		case 1118:
			// Applies only to rows of year 2023 from month 9 on, and only when the preference for
			// legacy fields is off.
			if (!GeneralPreferenceFragment
					.IsLegacyFieldsEnabled(appContext)) {
				setValue = new ContentValues();
				setValue.putNull("ReturnVisits");
				db.update("service", setValue, "Year".concat("=? And ").concat("Month")
						.concat(">=? "),
						new String[] { Integer.toString(2023), "9" });
			}
			break;
		case 1119:
			// Must run before step 1500, whose service table references service_groups and assigns
			// idGroup 0 or 1.
			db.execSQL("create table service_groups (_id integer primary key autoincrement, Name text null collate nocase,Option integer not null,Disabled integer not null)");
			insertServiceGroup(db, 0);
			insertServiceGroup(db, 1);
			insertServiceGroup(db, 2);
			break;
		case 1500:
			// Steps 1500, 1502 and 1503 run in order: rebuild, restore the publishers left aside,
			// then re-schedule reminders.
			createTables(appContext, db);
			break;
		case 1502:
			restoreFromTempTables(appContext, db);
			break;
		case 1503:
			setUpDatabase(appContext, db, false);
			break;
		}
	}

	public boolean addService(final long idService, final DateTimeHelper.CalendarDate date, final int Hours,
			final int Minutes, final long GroupId, final int Miles, final int Placements,
			final int Video, final int ReturnVisits, final int BibleStudies, final String Notes) {
		// On a successful update, pending and already linked visits are re-stamped with the
		// report's date, and visits marked with idService 0 are deleted.
		if (updateByIdInTable(
			"service",
			serviceValues(idService, date, Hours, Minutes, GroupId, Miles, Placements, Video,
				ReturnVisits, BibleStudies, Notes),
			idService)) {
			saveReturnVisit(idService, date, false);
			deleteByColumn("returnvisits", "idService", 0L);
			return true;
		} else
			return false;
	}

	public boolean deleteInterestedGroup(final long id) {
		return deleteById("interested_groups", id);
	}

	public boolean deleteInterested(final long id) {
		return deleteById("interested", id);
	}

	public int getPioneer(final DateSpan period) {
		Cursor c = null;
		try {
			c = queryGoals(period);
			// Pioneer is read only when the cursor is already positioned on a row; with no goal
			// row, or a cursor still before its first row, the result is 0.
			if ((c != null) && (c.isBeforeFirst() == false))
				return c.getInt(c.getColumnIndex("Pioneer"));
		} finally {
			if (c != null)
				c.close();
		}
		return 0;
	}

	public boolean deletePublisher(final long id) {
		// Publisher 0 cannot be deleted; a message is shown and false returned.
		if (id == 0)
			ErrorReporter.showMessage(appContext,
					R.string.ReportAdapter_needOnePublisher);
		else if (deleteById("publishers", id)) {
			// Removes both the detail shortcut and the alerts shortcut id of this publisher.
			removeShortcut(id);
			removeShortcut(-1000L - id);
			return true;
		}
		return false;
	}

	public long findPublisherId(final String fullName) {
		// Compares against the display-name expression, not the stored first or last name; -1
		// means not found.
		return findLong("publishers", "_id", publishersTableName().concat("=?"),
				new String[] { fullName }, -1L);
	}

	public ContentValues publisherValues(final String FirstName, final String LastName,
			final String IdContact, final String ThumbNailUri, final int Disabled, final String Notes) {
		final ContentValues values = new ContentValues();
		values.put("FirstName", trimOrNull(FirstName));
		values.put("LastName", trimOrNull(LastName));
		values.put("IdContact", IdContact);
		values.put("thumbnailUri", ThumbNailUri);
		values.put("Disabled", Disabled);
		values.put("Notes", Notes);
		return values;
	}

	/**
	 * LastReturnVisit is recomputed and reminders are removed only if the row itself was deleted.
	 */
	public boolean deleteReturnVisit(final long id) {
		if (deleteById("returnvisits", id)) {
			// People whose cached LastReturnVisit was the deleted row get it recomputed, and its
			// reminders are cancelled.
			deleteInterestedVisits(id, -1L);
			WorkerReturnVisit.cancelAllReminders(appContext, id);
			return true;
		} else
			return false;
	}

	public long findInterestedId(final CharSequence fullName, final long preferMatchId) {
		return getPositionOf("interested", fullName, preferMatchId);
	}

	public ContentValues returnVisitValues(final long IdInterested, DateTimeHelper.CalendarDate startMonth,
			final String Hour, final String Description, final int ReturnVisit,
			final int BibleStudy, DateTimeHelper.CalendarDate nextMonth, final String HourNext,
			final String DescriptionNext, final int Remind, final String Notes) {
		final ContentValues values = new ContentValues();
		values.put("idInterested", IdInterested);
		values.put("ReturnVisit", ReturnVisit);
		values.put("BibleStudy", BibleStudy);
		startMonth.putIntoValues(values);
		values.put("Hour", Hour);
		values.put("Description", Description);
		// The next date is written with the Next suffix; clearNextVisit writes an empty
		// CalendarDate the same way.
		nextMonth.putIntoValuesWithSuffix(values, "Next");
		values.put("HourNext", HourNext);
		values.put("DescriptionNext", DescriptionNext);
		values.put("Remind", Remind);
		values.put("Notes", Notes);
		return values;
	}

	public boolean deleteService(final long id) {
		if (deleteById("service", id)) {
			// Visits that pointed at the deleted report become unlinked.
			clearServiceLink(id);
			return true;
		}
		return false;
	}

	public boolean deleteServiceBundle(final Bundle data) {
		return deleteService(data.getLong("_id"));
	}

	public String getInterestedValue(final long Interested) {
		return queryStringValue("interested", interestedTableName(),
				"_id".concat("=?"), new String[] { AppUtils.toStringOrNull(Interested) });
	}

	/**
	 * idService 0 marks a visit that insertService and addService delete and that
	 * markReturnVisitsSeen moves, and LastReturnVisit recomputes skip it.
	 */
	public boolean clearReturnVisitService(final long id) {
		final ContentValues temp = new ContentValues();
		temp.put("idService", 0);
		return updateByColumnInTable("returnvisits", temp, "_id", id);
	}

	public boolean disableInterested(final long id) {
		final ContentValues temp = new ContentValues();
		temp.put("Disabled", 1);
		return updateByIdInTable("interested", temp, id);
	}

	public boolean disablePublisher(final long id) {
		final ContentValues temp = new ContentValues();
		temp.put("Disabled", 1);
		return updateByIdInTable("publishers", temp, id);
	}

	/**
	 * The period's year and month supply the month-range arguments for the goals selection.
	 */
	public Cursor queryGoals(final DateSpan period) {
		return queryRows("goals", goalsColumns().toArray(),
				buildMonthKeyClause(), currentServiceKeyArgs(period.year, period.month), null, null);
	}

	public Cursor queryAll() {
		// All service groups, disabled ones included.
		return queryServiceGroups(null, null);
	}

    @Override
    public void onDatabaseCreate(SQLiteDatabase db) {
        createTables(db);
        // The prompt follows schema creation so an import has tables to write into.
        showImportPrompt();
    }


    public Cursor getEnabledInterested()
    {
        // Returns service groups whose Disabled is 0.
        return queryServiceGroups("Disabled" + "=?", new String[] { "0" });
    }

    /**
     * Saves a month's goals.
     * If pioneerReportType is equal to -1, the month's goals are deleted instead.
     * @return true if it was saved with success, false otherwise.
     */
    public boolean saveGoals(int year, int month, int hours, int pioneerReportType,
            Integer monday, Integer tuesday, Integer wednesday, Integer thursday, Integer friday,
            Integer saturday, Integer sunday,
            float mondayHours, float tuesdayHours, float wednesdayHours, float thursdayHours, float fridayHours,
            float saturdayHours, float sundayHours, String notes)
    {
        // If all of them are 0, no day was selected: every day is marked
        if (monday == 0 && tuesday == 0 && wednesday == 0 && thursday == 0 && friday == 0 && saturday == 0 && sunday == 0)
        {
            monday = tuesday = wednesday = thursday = friday = saturday = sunday = 1;
        }

        if (pioneerReportType == -1)
        {
            deleteGoals(year, month);
            return true;
        }
        else
        {
            boolean ret;

            ContentValues map = new ContentValues();

            map.put("Hours", hours);
            map.put("Pioneer", pioneerReportType);
            map.put("Monday", monday);
            map.put("Tuesday", tuesday);
            map.put("Wednesday", wednesday);
            map.put("Thursday", thursday);
            map.put("Friday", friday);
            map.put("Saturday", saturday);
            map.put("Sunday", sunday);

            // Zero planned hours are stored as NULL.
            if (mondayHours == 0)
                map.putNull("MondayHours");
            else
                map.put("MondayHours", mondayHours);
            if (tuesdayHours == 0)
                map.putNull("TuesdayHours");
            else
                map.put("TuesdayHours", tuesdayHours);
            if (wednesdayHours == 0)
                map.putNull("WednesdayHours");
            else
                map.put("WednesdayHours", wednesdayHours);
            if (thursdayHours == 0)
                map.putNull("ThursdayHours");
            else
                map.put("ThursdayHours", thursdayHours);
            if (fridayHours == 0)
                map.putNull("FridayHours");
            else
                map.put("FridayHours", fridayHours);
            if (saturdayHours == 0)
                map.putNull("SaturdayHours");
            else
                map.put("SaturdayHours", saturdayHours);
            if (sundayHours == 0)
                map.putNull("SundayHours");
            else
                map.put("SundayHours", sundayHours);

            map.put("Notes", notes);

            // Update first; when updateWhere reports no update the key columns are added and the
            // row inserted.
            ret = updateWhere("goals", map, buildMonthKeyClause(), currentServiceKeyArgs(year, month));

            if (!ret)
            {
                putGoalValues(map, year, month);
                ret = insert("goals", map) != -1;
            }

            return ret;
        }
    }

    public Cursor getInterestedGroups()
    {
        return queryAllNames("interested_groups");
    }

    public Cursor getAllInterestedGroups()
    {
        return queryNames("interested_groups");
    }

    public boolean updateGroups(int year, int month, int bibleStudies, String names)
    {
        // names is a comma-separated list of ids; a non-numeric entry throws NumberFormatException
        // and ends the loop. A failing saveGoal only sets the result to false, and the loop goes
        // on.
        String a[] = names.split(",");
        boolean ret = true;

        for (String name : a) {
            long idGroup = Long.parseLong(name);

            if (!saveGoal(year, month, bibleStudies, idGroup))
                ret = false;
        }

        return ret;
    }

    public Cursor getInterestedWithGroup(long id)
    {
        StringBuilder sb = new StringBuilder(" SELECT ").append(interestedColumns().toString())
                .append(",").append("interested_groups").append(".").append("Name")
                .append(" AS ").append("GroupDesc")
                .append(" FROM ").append("interested")
                .append(leftJoin("interested", "interested_groups", "idGroup", "_id"));

        // queryById adds the id condition to this SELECT.
        return queryById("interested", sb, id);
    }

    public Cursor getInterestedByGroup(String groupCol, String sortBy, long idGroup, int enabled, Boolean favorite)
    {
        // sortBy becomes the glob filter text, enabled selects the view clause and favorite fills
        // the Student placeholder; groupCol is the ORDER BY text.
        AppUtils.GroupFilter gf = new AppUtils.GroupFilter(idGroup);

        StringBuilder sb = buildInterestedQuery(sortBy, gf, enabled, favorite);
        String a[] = buildQueryArgs(sortBy, gf, enabled, favorite);
        return queryReturnVisits(groupCol, sb, a);
    }

    public Cursor getInterestedList(String groupCol, String sortBy, Boolean favorite)
    {
        int enabled = 0;
        // View 0 adds no view clause, and with no group filter only enabled people are listed.
        StringBuilder sb = buildInterestedQuery(sortBy, null, enabled, favorite);
        String a[] = buildQueryArgs(sortBy, null, enabled, favorite);
        return queryReturnVisits(groupCol, sb, a);
    }

    public Cursor getInterestedWithCoordinates(String idList, long idGroup, int disabled, boolean favorite)
    {
        AppUtils.GroupFilter gf = new AppUtils.GroupFilter(idGroup);

        ColumnBuilder cb = new ColumnBuilder("interested");

        cb.addColumn("_id");
        cb.addTableColumn(null, interestedTableName(), "FullName");
        cb.addAddressColumns();

        StringBuilder sc = new StringBuilder();
        sc.append(buildInterestedQuery(null, gf, disabled, favorite));
        // Only people with stored coordinates are returned.
        sc.append(" AND Not ").append("dbl_NE_Latitude").append(" Is Null");
        List<String> uriArgs = new ArrayList<String>();
        // Each id becomes its own placeholder. For example, "4, 7" adds " AND interested._id IN
        // (?,?)" with arguments "4" and "7", trimmed.
        if (!StringUtils.isEmpty(idList))
        {
            sc.append(" AND ").append("interested").append(".").append("_id").append(" IN (");
            String[] ids = idList.split(",");
            for (int i = 0; i < ids.length; i++)
            {
                if (i > 0)
                    sc.append(",");
                sc.append("?");
                uriArgs.add(ids[i].trim());
            }
            sc.append(")");
        }

        String a[] = buildQueryArgs(null, gf, disabled, favorite);
        // Id arguments go after the filter arguments because their IN clause comes last in the
        // WHERE text.
        if (!uriArgs.isEmpty())
        {
            List<String> allArgs = new ArrayList<String>();
            if (a != null)
            {
                for (String arg : a)
                    allArgs.add(arg);
            }
            allArgs.addAll(uriArgs);
            a = allArgs.toArray(new String[allArgs.size()]);
        }

        StringBuilder sbReturnVisit = new StringBuilder(" SELECT ").append(cb.toString())
            .append(" FROM ").append("interested")
            .append("  LEFT OUTER JOIN ").append("returnvisits")
            .append(" ON ").append("interested").append(".").append("LastReturnVisit")
            .append("=").append("returnvisits").append(".").append("_id");

        sbReturnVisit.append(" WHERE ").append(sc);

        return rawQuery(sbReturnVisit.toString(), a);
    }

    public Cursor getInterestedFor(Boolean favorite, DateTimeHelper.CalendarDate date)
    {
        // A person is listed when enabled as a student with the given Favorite value, or when they
        // have an unlinked visit on the date; the date arguments come first because the ON clause
        // precedes the WHERE.
        StringBuilder sb = new StringBuilder(" SELECT ").append("interested").append(".").append("_id").append(" AS ").append("_id")
        .append(",").append(interestedTableName()).append(" AS ").append("FullName")
        .append(",").append("returnvisits").append(".").append("_id").append(" AS ").append("ReturnVisit")
        .append(" FROM ").append("interested")
        .append("  LEFT OUTER JOIN ").append("returnvisits")
        .append(" ON ").append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".")
        .append("_id")
        .append("   AND ").append("returnvisits").append(".").append("idService").append(" Is Null ")
        .append("   AND ").append(buildDateCondition("returnvisits"))
        .append(" WHERE (").append("Student").append(" =? ")
        .append("   AND ").append("Favorite").append("=?")
        .append("   AND ").append("Disabled").append("=?")
        .append(") OR Not ").append("returnvisits").append(".").append("_id").append(" Is Null");

        List<Object> a = new ArrayList<Object>();
        addAll(a, dateArgs(date));

        a.add(AppUtils.booleanObjectToString(favorite));
        a.add("1");
        a.add("0");

        OrderBuilder sort = new OrderBuilder("interested", true);
        sort.addTableColumnSorted("returnvisits", "_id", false);
        sort.addName(appContext, false);

        return queryWithList(sb.append(" ORDER BY ").append(sort.toString()).toString(), a);
    }

    /**
     * Gets the last Return Visit made to the interested
     * @param idInterested - the id from the interested
     * @param computeDate - passed on to the where clause builder
     * @return - cursor with at most one row, the last return visit
     */
    public Cursor getLatestReturnVisit(long idInterested, boolean computeDate)
    {
        return queryRowsWithList(
                "returnvisits",
                new String[] { "_id", "idService", "BibleStudy", "ReturnVisit", "IsNew" },
                buildStudyWhere(idInterested, computeDate).toString(),
                buildIdArgs(idInterested),
                "_id" + " DESC",
                "1"
        );
    }

    /**
     * Gets Monthly Reports based on the filter, by a period range
     * @param filter - the where clause
     * @param filterMonthStart - the arguments of the where clause
     * @return list of MonthlyReport
     */
    public List getMonthlyReports(StringBuilder filter, String filterMonthStart[], String lastMonth)
    {
        List ret = new ArrayList();
        MonthlyReport currentReport = null;

        Cursor c = null;
        try
        {
            // The month row id, notes and goal kind come with the sums because includesMiles is
            // true.
            String query = buildServiceSelect(filter, true, lastMonth);
            c = rawQuery(query, filterMonthStart);

            if (c != null && c.moveToFirst())
            {
                int idCol = c.getColumnIndex("_id");
                int yearCol = c.getColumnIndex("Year");
                int monthCol = c.getColumnIndex("Month");
                int hoursCol = c.getColumnIndex("Hours");
                int minutesCol = c.getColumnIndex("Minutes");

                int idGroupCol = c.getColumnIndex("idGroup");
                int nameCol = c.getColumnIndex("GroupDesc");
                int optionCol = c.getColumnIndex("Option");
                int milesCol = c.getColumnIndex("Miles");
                int placementsCol = c.getColumnIndex("Placements");
                int videosCol = c.getColumnIndex("Video");
                int returnVisitsCol = c.getColumnIndex("ReturnVisits");
                int pioneerReportCol = c.getColumnIndex("PioneerReport");
                int notesCol = c.getColumnIndex("Notes");

                // -1 never equals a real year or month, so the first row always opens a new
                // report.
                int lastYear = -1, lastMonthValue = -1;

                GroupReport groupReport = new GroupReport();

                do
                {
                    // A new month starts: the group totals are applied to the previous report
                    if (lastYear != c.getInt(yearCol) || lastMonthValue != c.getInt(monthCol))
                    {
                        lastYear = c.getInt(yearCol);
                        lastMonthValue = c.getInt(monthCol);

                        fillSummaryNames(groupReport, currentReport);
                        currentReport = null;
                    }

                    if (currentReport == null)
                    {
                        currentReport = new MonthlyReport();
                        // Rows of one month share these values: the id depends only on the month,
                        // and the notes and goal joins match at most one row per month.
                        currentReport.recordId = c.getInt(idCol);
                        currentReport.year = c.getInt(yearCol);
                        currentReport.month = c.getInt(monthCol);

                        currentReport.pioneerReport = c.getInt(pioneerReportCol);

                        if (!c.isNull(notesCol))
                        {
                            currentReport.notes = c.getString(notesCol);
                        }

                        ret.add(currentReport);
                    }

                    currentReport.miles += c.getInt(milesCol);
                    currentReport.placements += c.getInt(placementsCol);
                    currentReport.videos += c.getInt(videosCol);
                    currentReport.returnVisits += c.getInt(returnVisitsCol);

                    // Time is split by group, keyed on the group id, until fillSummaryNames folds
                    // it into the month.
                    groupReport.findOrAddEntry(c.getLong(idGroupCol), c.getInt(optionCol), c.getString(nameCol))
                            .totals.addOffset(c.getInt(hoursCol), c.getInt(minutesCol));

                }
                while (c.moveToNext());

                // Flushes the groups of the last month, which no month change triggered.
                fillSummaryNames(groupReport, currentReport);
            }
        }
        catch (Exception e)
        {
            ErrorReporter.report(e, appContext);
        }
        finally
        {
            if (c != null)
                c.close();
        }

        // Gets the bible studies for that month
        try
        {
            ColumnBuilder cb = new ColumnBuilder("service");
            cb.addTableColumn("service", "Month", "Month");
            cb.addTableColumn("service", "Year", "Year");
            cb.addRawColumn("  Count(DISTINCT " + "idInterested" + ")", "BibleStudies");

            StringBuilder sb = new StringBuilder(" SELECT ").append(cb.toString())
                    .append(" FROM ").append("service")
                    .append(innerJoin("service", "returnvisits", "_id", "idService"))
                    .append(" WHERE ").append(filter)
                    .append(" AND ").append("returnvisits").append(".").append("BibleStudy").append("=?");
            // The filter placeholders keep their order and "1" binds the BibleStudy placeholder
            // added last.
            String[] args = concatArgs(filterMonthStart, "1");
            String query = sb.append(" GROUP BY ").append("service").append(".").append("Year").append(",")
                    .append("service").append(".").append("Month").toString();

            c = rawQuery(query, args);

            if (c != null && c.moveToFirst())
            {
                int monthReportCol = c.getColumnIndex("Month");
                int yearReportCol = c.getColumnIndex("Year");
                int bibleStudiesCol = c.getColumnIndex("BibleStudies");

                do
                {
                    // Linear search for the report of that year and month; months without a report
                    // are ignored.
                    for (Iterator i = ret.iterator(); i.hasNext();)
                    {
                        MonthlyReport row = (MonthlyReport)i.next();
                        if (row.year == c.getInt(yearReportCol)
                            && row.month == c.getInt(monthReportCol))
                        {
                            row.bibleStudies += c.getInt(bibleStudiesCol);
                            break;
                        }
                    }
                }
                while (c.moveToNext());
            }
        }
        catch (Exception e)
        {
            ErrorReporter.report(e, appContext);
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return ret;
    }

    public String getInterestedThumbnail(long id)
    {
        return queryStringValue("interested", "thumbnailUri", "_id" + "=?", new String[] { AppUtils.toStringOrNull(id) });
    }

    public Cursor getPublisherCursor(long id)
    {
        return queryRowById("publishers", publisherColumns().toArray(), id);
    }

    public String getPublisherThumbnail(long id)
    {
        return queryStringValue("publishers", "thumbnailUri", "_id" + "=?", new String[] { AppUtils.toStringOrNull(id) });
    }

    public Cursor getPublishersByFilter(String filter, String orderBy, AppUtils.GroupFilter groupFilter)
    {
        // orderBy is used as the name filter text and filter ends up as the ORDER BY of the final
        // query.
        StringBuilder sb = queryPublishers(orderBy, groupFilter);

        return queryPublishers(filter, sb, buildBooleanArgs(orderBy, groupFilter));
    }

    public boolean hasReturnVisits()
    {
        // Yesterday's date for the next-visit condition; visits of every publisher count.
        String[] a = buildPublisherArgs();

        StringBuilder sb = returnVisitQuery();

        StringBuilder selectBuilder = new StringBuilder("SELECT ")
        .append("Count(").append("_id").append(")")
        .append(" FROM ").append("returnvisits")
        .append(" WHERE ").append(sb);

        return countRowsArgs(selectBuilder.toString(), a) > 0;
    }

    public void saveNotes(String notes, int year, int month)
    {
        // Only the save itself has an effect; the values built below are not stored.
        boolean putNews = saveNotes(year, month, notes);
        if (putNews)
        {
            ContentValues map = new ContentValues();
            map.put("Notes", notes);
        }
    }

    public Cursor getEnabledPublishers()
    {
        // Enabled publishers ordered by display name.
        return queryFiltered(false, "publishers", publisherColumns().toArray(),
                "Disabled" + "=?", new String[] { "0" }, null, null,
                "FullName", null
            );
    }

    // Interested
    public boolean saveInterested(String firstName, String lastName,
            String address, String address2, Long idStudyGroup, Integer favorite,
            String phone1, String phone2, String note, String continueWhere, String tags,
            String email, String language)
    {
        ContentValues values = interestedValues(address, address2, idStudyGroup, favorite, phone1, phone2, note, continueWhere, tags, email, language);

        List a = new ArrayList();
        String fullName = interestedTableName();

        a.add(AppUtils.joinTwoTexts(appContext, firstName, lastName));
        // Looks up an existing person by the display name of the joined first and last name; -1
        // means none.
        long find = findLongWithList("interested", "_id", fullName + "=?", a, -1L);

        boolean ret = find == -1L;

        if (ret)
        {
            values.put("FirstName", trimOrNull(firstName));
            values.put("LastName", trimOrNull(lastName));
            values.put("idPublisher", currentPublisher.getId());

            ret = insert("interested", values) != -1;
        }
        else
        {
            // An existing person is updated with the other fields only; because interestedValues
            // omits empty text, stored text survives empty input.
            ret = updateByIdInTable("interested", values, find);
        }
            
        return ret;
    }

    public Cursor getServiceRecords(DateTimeHelper.CalendarDate monthPeriod)
    {
        // Report type 2: the single month of monthPeriod.
        int period = 2;
        String filter = serviceWhere(monthPeriod, period);
        String filterMonthStart[] = argsFor(monthPeriod, period);

        ColumnBuilder cb = new ColumnBuilder("service");

        cb.addColumn("Hours");
        cb.addColumn("Minutes");
        cb.addTableColumn("service_groups", "Option", "Option");
        cb.addColumn("Day");

        StringBuilder sb = new StringBuilder(" SELECT ").append(cb)
                .append(" FROM ").append("service")
                .append(leftJoin("service", "service_groups", "idGroup", "_id"))
                .append(" WHERE ").append(filter).append(" ORDER BY ").append("Day");

        // One row per service entry with its group option, ordered by day.
        return rawQuery(sb.toString(), filterMonthStart);
    }

    public boolean saveService(long idGroup, DateTimeHelper.CalendarDate date, int placements, int videos, int hours,
            int minutes, int returnVisits, String bibleStudies, String notes)
    {
        // The study count is the number of comma-separated names, so "Ann,Bob" gives 2; miles are
        // stored as 0.
        ContentValues values = serviceValues(-1L, date, hours, minutes, idGroup, 0, placements, videos, returnVisits, !StringUtils.isEmpty(bibleStudies) ? bibleStudies.split(",").length : 0, notes);

        values.put("idPublisher", currentPublisher.getId());
        // Replaces any names serviceValues built from pending visits with the trimmed list that
        // was passed in.
        values.put("BibleStudiesNames", trimOrNull(bibleStudies));

        return insert("service", values) != -1L;
    }

    public Cursor getReturnVisits(long id)
    {
        return queryById("returnvisits", buildPublisherSelect(true, ""), id);
    }

    /**
     * Per-month averages computed by loadReportModel; entries hold averaged minutes per group.
     */
    public static class PublisherReport extends GroupReport {
        public float returnVisits;
        public float videos;
        public float miles;
        public float placements;
        public float bibleStudies;

        public CalendarDate lastMonth;
    }

    /**
     * Goal figures filled by loadGoals and computeDayHours: current is the goal time, next the
     * counted minutes, last the credit, previous the time still missing, third the lead (positive)
     * or lag against the plan, fourth today's remaining plan, first the minutes needed per day,
     * second per month, count the days left and flag the open months.
     */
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

        public boolean isActive() {
            return kind != 0 && !isComplete();
        }

        public boolean isComplete() {
            // Needs goal time, and either status 2 or the annual kind-2 goal (subtype 6).
            return current != null && !current.isZero() &&
                    (status == 2 || (subtype == 6 && isKindTwo()));
        }

        public String getKindLabel(Context context) {
            return ReportArgs.getHoursLabel(kind, context);
        }

        public int getLabelResId() {
            // A lag or an exact match (third not positive) selects the label with "required".
            return third.isNonPositive() ? R.string.hours_label_required_record_only : R.string.hours_label_record_only;
        }

        public boolean isKindTwo() {
            return kind == 2;
        }

        public boolean isSpecialKindTwo() {
            return subtype == 6 && isKindTwo();
        }
    }

    /**
     * Builds the visit list of a period as a UNION: a scheduled section (idGroup 2) with one
     * header row, then an activity section (idGroup 3 or 4) with an optional header row. Header is
     * 1 for header rows and 0 for visit rows so orderString can place headers above their section.
     * Any query error is reported and returns null.
     */
    public Cursor queryReturnVisitGroups(CalendarDate date, int periodId,
                                         String orderString, String filter, boolean showScheduled) {

        StringBuilder filterSelection = new StringBuilder();
        filterSelection.append(buildGlobFilter(filter, displayNameSql("interested"),
                "interested".concat(".").concat("Street"),
                "interested".concat(".").concat("City"),
                "returnvisits".concat(".").concat("Description"),
                "returnvisits".concat(".").concat("DescriptionNext"),
                "returnvisits".concat(".").concat("Notes"),
                "interested_groups".concat(".").concat("Name")));
        // Code 1010 marks the extended report. It forces the scheduled section on, limits that
        // section to visits scheduled on the given date, and skips the activity section below.
        boolean isExtendedReport = periodId == 1010;

        if (isExtendedReport) {
            showScheduled = true;
        }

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

        if (showScheduled) {
            StringBuilder scheduledQuery = new StringBuilder();
            scheduledQuery.append("returnvisits").append(".").append("idPublisher").append("=?");
            scheduledQuery.append(" AND ").append("interested").append(".").append("Disabled").append("=?");
            scheduledQuery.append(" AND (");

            filterArgumentList.add(AppUtils.toStringOrNull(currentPublisher.getId()));
            filterArgumentList.add("0");
            if (isExtendedReport) {
                scheduledQuery.append(buildYmdCondition("returnvisits", "Next"));
                scheduledQuery.append(")");
                addAll(filterArgumentList, dateArgs(date));
            } else {
                scheduledQuery.append(buildAfterDateCondition("returnvisits", "Next"));
                scheduledQuery.append(" Or (");
                scheduledQuery.append("interested").append(".").append("LastReturnVisit");
                scheduledQuery.append("=");
                scheduledQuery.append("returnvisits").append(".").append("_id");
                scheduledQuery.append(" And Not ");
                scheduledQuery.append("Year").append("Next").append(" Is Null)");
                scheduledQuery.append(")");
                addAll(filterArgumentList, fullDateArgs(DateTimeHelper.getToday())); // Current date
            }
            // The scheduled condition is used twice, once for the data rows and once for the
            // header row below, so its arguments must appear twice in the same order. The filter
            // text appended next adds no arguments.
            duplicateListItems(filterArgumentList);

            scheduledQuery.append(filterSelection);

            // SELECT DISTINCT collapses the header select to one row per section.
            sectionQuery = sectionQuery.append(" SELECT ").append(groupColumns).append(",0 AS ").append("Header")
                    .append(",").append(2).append(" AS ").append("idGroup")
                    .append(", ").append("Year").append("Next").append(" AS ").append("Year").append("Scheduled")
                    .append(", ").append("Month").append("Next").append(" AS ").append("Month").append("Scheduled")
                    .append(", ").append("Day").append("Next").append(" AS ").append("Day").append("Scheduled")
                    .append(", ").append("Hour").append("Next").append(" AS ").append("Hour").append("Scheduled")

                    .append(" FROM ").append("returnvisits")
                    .append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                    .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))

                    .append(" WHERE ").append(scheduledQuery)
                    .append(" UNION ALL").append(" SELECT DISTINCT ")
                    .append(placeholderRow("Null", "Null"))
                    .append(",").append(headerColumns).append(", 1 ")
                    .append(", ").append(1)
                    .append(", Null ").append(", Null ").append(", Null ").append(", Null ")
                    .append(" FROM ").append("returnvisits")
                    .append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                    .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))
                    .append(" WHERE ");
            sectionQuery.append(scheduledQuery);
        }

        if (!isExtendedReport) {

            StringBuilder activityQuery = returnVisitQuery(date, periodId);
            activityQuery.append(filterSelection);
            addAll(filterArgumentList, buildReportArgs(date, periodId));

            // A leading UNION ALL is added only when the scheduled section already produced a
            // SELECT.
            if (sectionQuery.length() > 0)
                sectionQuery.append(" UNION ALL");
            // Activity rows get idGroup 3 when periodId is below 2 and 4 otherwise. The matching
            // header row uses the same value.
            int selectionTypeFlag = periodId < 2 ? 3 : 4;
            sectionQuery = sectionQuery.append(" SELECT ").append(groupColumns).append(", 0 AS ")
                    .append("Header").append(", ").append(selectionTypeFlag).append(" AS ")
                    .append("idGroup").append(", Null AS ").append("Year").append("Scheduled")
                    .append(", Null AS ").append("Month").append("Scheduled").append(", Null AS ").append("Day").append("Scheduled")
                    .append(", Null AS ").append("Hour").append("Scheduled")

                    .append(" FROM ").append("returnvisits")
                    .append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                    .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))

                    .append(" WHERE ").append(activityQuery);

            // Only extended listings get an activity header, so its arguments are appended only
            // then.
            if (InterestedReportFragment.isExtended(periodId, showScheduled)) {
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
                addAll(filterArgumentList, buildReportArgs(date, periodId));
            }
        }
        StringBuilder queryString = sectionQuery.append(" ORDER BY ").append(orderString);

        Cursor groups;
        try {
            groups = queryWithArgsList(queryString.toString(), filterArgumentList);
        } catch (Exception e) {
            ErrorReporter.report(e, appContext);
            return null;
        }
        // Extended listings are wrapped so the header rows can be grouped.
        if (groups != null && InterestedReportFragment.isExtended(periodId, showScheduled)) {
            return new GroupCursorWrapper(appContext, groups);
        }
        return groups;
    }

    public Cursor queryReturnVisits(long id) {
        // One visit by its row id, with the person's student and favorite flags; queryFirstRow
        // returns at most one row.
        StringBuilder queryString = buildPublisherSelect(true,
                new StringBuilder().append(",").append("interested").append(".").append("Student")
                        .append(" AS ").append("Student").append(",").append("interested").append(".")
                        .append("Favorite").append(" AS ").append("Favorite").toString());
        queryString.append(" WHERE ").append("returnvisits").append(".").append("_id").append("=?");
        String args[] = {AppUtils.toStringOrNull(id)};
        return queryFirstRow(queryString.toString(), args);
    }

    public Cursor getReturnVisitDescriptions(long id) {
        // Descriptions of the latest visit of one person, through LastReturnVisit.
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
     * Returns true when a pending visit without an hour (those are the visits reminded through an
     * alarm) has no alarm for its first reminder slot. FLAG_NO_CREATE makes the lookup return
     * null instead of creating a PendingIntent. Only the first matching row is checked, and a
     * missing database or any error yields false.
     */
    public boolean isReminderMissing() {
        boolean result = false;
        Cursor cursor = null;
        try {
            StringBuilder query = returnVisitQuery();
            String[] reportArgs = buildPublisherArgs();
            StringBuilder whereFilter = query.append(" AND ").append("HourNext").append(" Is Null ");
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
                int slot = 0;
                // Stops at the first slot whose flag is set; when none of slots 0 to 6 are set,
                // slot 7 is passed on.
                while (slot < 7 && !ReturnVisitEditFragment.isRemindFlagSet(remindValue, slot))
                    slot++;
                if (WorkerReturnVisit.createNotifyIntentWithFlags(appContext, rowIdValue, ReturnVisitEditFragment.remindFlagToHours(slot),
                        PendingIntent.FLAG_NO_CREATE) == null)
                    result = true;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, appContext);
        } finally {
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
            // An entry counts as existing only on an exact FirstName match.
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

    /**
     * One person's visits plus one header row per Year and Month; the arguments are doubled for
     * the two selects. Sorting by Header DESC after Year and Month puts each header above its
     * month's visits.
     */
    public Cursor queryInterestedReturnVisits(long id, String sortOrder) {
        String selection = returnVisitWhere();
        String[] args = duplicateArray(new String[]{AppUtils.toStringOrNull(id), AppUtils.integerToString(-1)});
        return rawQuery(" SELECT " + buildReturnVisitQuery(false) + ", 0 AS Header FROM returnvisits WHERE " + selection
                + " UNION ALL SELECT DISTINCT " + placeholderRow("Year", "Month") + ", 1  FROM returnvisits WHERE "
                + selection + " ORDER BY Year DESC,Month DESC,Header DESC,Day DESC,Hour DESC", args);
    }

    /**
     * Visits on the date that belong to no report, each with a constant ReturnVisits value of 1.
     */
    public Cursor queryReturnVisitsWithoutService(CalendarDate date) {
        StringBuilder queryString = buildPublisherSelect(false, ", 1 AS ".concat("ReturnVisits"));
        String[] args = dateArgs(date);
        return rawQuery(queryString.append(" WHERE ").append("returnvisits").append(".").append("idService")
                .append(" Is Null ").append("   AND ").append(buildDateCondition("returnvisits"))
                .append(" ORDER BY ").append("Hour").append(" DESC, ").append("returnvisits").append(".")
                .append("_id").append(" DESC").toString(), args);
    }

    public ReportDatabase prepare() {
        // 1503 is the highest step handled in onUpgradeStep.
        openVersion(1503);
        return this;
    }

    @Override
    public boolean loadData() {
        return prepare().database != null;
    }

    /**
     * Credit minutes counted for a month: limited credit only up to 55 hours together with the
     * normal minutes, limitless credit in full.
     */
    private int computeDayCount(CalendarDate month, int normalMinutes, int limitedMinutes, int limitlessMinutes) {
        // Normal 3000, limited 600 and limitless 120 minutes give min(600, 3300 - 3000) + 120 =
        // 420. With 3400 normal minutes the cap is negative, so only the 120 limitless minutes
        // count.
        return Math.max(0, Math.min(limitedMinutes, 55 * 60 - normalMinutes)) + limitlessMinutes;
    }

    private Cursor queryWithColumns(long id, String columns) {
        return queryById("returnvisits", new StringBuilder(" SELECT ").append(columns).append(" FROM ").append("returnvisits"), id);
    }

    public Cursor queryGroupRows(long serviceId) {
        return queryReturnVisits(serviceId, buildReturnVisitQuery(false).toString());
    }

    public long getReportGroupId(String name) {
        // Matches the stored Name only; the default groups have a null Name, so their localized
        // names are not found and -1 is returned.
        return findLong("service_groups", "_id", "Name".concat("=?"), new String[]{name}, -1L);
    }

    public Cursor getReturnVisit(long id) {
        return queryWithColumns(id, buildReturnVisitQuery(false).toString());
    }

    public boolean clearNextVisit(long id) {
        ContentValues values = new ContentValues();
        // An empty CalendarDate writes the Next date columns; reminders are cancelled only when
        // the update succeeded.
        new CalendarDate().putIntoValuesWithSuffix(values, "Next");
        values.putNull("HourNext");
        if (updateByIdInTable("returnvisits", values, id)) {
            WorkerReturnVisit.cancelAllReminders(appContext, id);
            return true;
        }
        return false;
    }

    public int compareToPeriod(CalendarDate date, int year, int month, int day) {
        // The day of date is not passed, only its year and month.
        return CalendarUtils.compare(year, month, day, date.year, date.month);
    }

    /**
     * currentPublisher stays null here unless createTables(SQLiteDatabase) runs.
     */
    public ReportDatabase(Context context, boolean readOnly) {
        super(context, readOnly);
    }

    /**
     * Time totals of a report, one entry per group id; types 1 and 2 hold the two credit kinds
     * that computeDayCount weighs.
     */
    public static class GroupReport {
        public String title;
        public TimeDuration total = new TimeDuration();
        public List<ReportEntry> entries = new ArrayList<ReportEntry>();

        /**
         * Adds only the hours part of each type-1 entry; getFirstTypeTotal converts to total
         * minutes instead.
         */
        public int getFirstTypeCount() {
            int count = 0;
            for (ReportEntry entry : entries) {
                if (entry.type == 1)
                    count += entry.totals.hours;
            }
            return count;
        }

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
         * Lists type 1 and 2 entries one per line; with skipZero, entries with zero time are left
         * out.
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

        /**
         * Returns an empty string unless at least two type-0 entries exist, the same rule
         * fillSummaryNames uses.
         */
        public String formatZeroType(Context context) {
            StringBuilder builder = new StringBuilder();
            for (ReportEntry entry : entries) {
                if (entry.type != 0) continue;
                if (builder.length() > 0)
                    builder.append("\n");
                builder.append(StringUtils.formatLabel(context, entry.label, entry.totals.formatDisplay(context)));
            }
            if (builder.indexOf("\n") == -1)
                return "";
            return builder.toString();
        }

        /**
         * Entries match on recordId only; the type and label of the first occurrence are kept, and
         * each repeat raises count.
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
}
