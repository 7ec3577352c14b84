package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DbAdapter;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.reports.Publishers.Publisher;
import com.service.reports.workmanager.WorkerReturnVisit;
import util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DbAdapter
{
    public static class ReportModel
    {
        public PublisherReport averages;
        public List entries;
        public int position;
        public CalendarDate period;
        public Publisher source;
        public ReportDetail summary = new ReportDetail();
        public DayRecord activeGroup = new DayRecord();
        public DayRecord auxQuery = new DayRecord();

        /**
         * The position starts at 0, and summary, activeGroup and auxQuery are never null after
         * construction.
         */
        public ReportModel(Publisher publisher)
        {
            source = publisher;
            position = 0;
        }
    }

    public static String publisherCode = "PA";
    public static String PIONEER_REG_CODE = "PR";

    protected Publisher currentPublisher;
    public ReportDatabase(Context context, boolean flag, Publisher user)
    {
        super(context, flag);
        currentPublisher = user;
    }

    /**
     * Turns a negative position into the first day of a month within the school year of base. For
     * example, position -103 with school year 2023 gives 2024-03-01, and position -109 gives
     * 2023-09-01.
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
     * If db is null, no query runs and nothing is scheduled. Every exception is reported rather
     * than thrown, and the finally block closes the cursor on every path.
     */
    private static void scheduleReturnVisitNotifications(Context context, SQLiteDatabase db, boolean withReminders)
    {
        Cursor cursor = null;
        try
        {
            StringBuilder where = returnVisitQuery();
            String[] whereArgs = buildPublisherArgs();

            ColumnBuilder col = new ColumnBuilder("returnvisits");
            col.addColumn("_id");
            col.addDateColumnsAs("Next");
            col.addColumn("HourNext");
            col.addColumn("Remind");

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
                    CalendarDate date = new CalendarDate(cursor, "Next");
                    String time = cursor.getString(recurIdx);
                    long nextId = cursor.getLong(idColumn);
                    int remindFlag = cursor.getInt(remindIdx);
                    // This makes one scheduling call per matching return visit, passing its next
                    // date, HourNext text, id and Remind value.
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
     * Adds the arguments to the caller's params list in placeholder order: first the publisher id,
     * then the date arguments. A range that spans more than one month uses two bounds, with the
     * start arguments added before the end arguments. This needs currentPublisher to be non-null.
     */
    private StringBuilder buildFilterClause(CalendarDate startDate, CalendarDate endDate, List params, String table)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(table);
        buffer.append(".");
        buffer.append("idPublisher");
        buffer.append("=?");
        params.add(AppUtils.toStringOrNull(Long.valueOf(currentPublisher.getId())));
        // When both dates fall in the same month, a single-month filter replaces the two range
        // bounds.
        if (startDate.isInSameMonthAs(endDate))
        {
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

    private void createTables(Context context, SQLiteDatabase db)
    {
        // The order matters. The old tables are renamed to TMP_ copies before the new schema is
        // created, and publishers is restored before the tables that reference it. An exception
        // here is only logged and leaves every later step of this block undone.
        try
        {
            dropTable(db, "attendance");
            dropTable(db, "months_locked");
            dropTable(db, "adjustments");

            renameTableToTmp(db, "service");
            renameTableToTmp(db, "interested");
            renameTableToTmp(db, "returnvisits");
            renameTableToTmp(db, "goals");
            renameTableToTmp(db, "notes");
            renameTableToTmp(db, "publishers");
            renameTableToTmp(db, "publishers_groups");
            db.execSQL("create table publishers(_id integer primary key autoincrement, " + "FirstName" + " text not null collate nocase,"  + 
                "LastName" + " text null collate nocase," + "Disabled" + " integer null," + "IdContact" + " text null," + "thumbnailUri" + " text null," + "Notes" + " text null) ");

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
            
            // The composite primary key allows one goals row per publisher and month, so a
            // duplicate month is rejected.
            db.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, " + "Pioneer" + " integer null, " +"Sunday"+ " integer null,"+"Monday"+" integer null,"+"Tuesday"+" integer null,"+"Wednesday"+" integer null,"+"Thursday"+" integer null,"+"Friday"+" integer null,"+
                "Saturday"+" integer null,"+"SundayHours"+" real null,"+"MondayHours"+" real null,"+"TuesdayHours"+" real null,"+"WednesdayHours"+" real null,"+"ThursdayHours"+" real null,"+"FridayHours"+" real null,"+
                "SaturdayHours"+" real null,"+"Notes"+" text null," +"FOREIGN KEY("+"idPublisher"+") REFERENCES "+"publishers"+"("+"_id"+") ON DELETE CASCADE"+", PRIMARY KEY (idPublisher, Year, Month)); ");
            db.execSQL("create table notes (idPublisher integer not null, Year integer not null, Month integer not null, " + "Notes" + " text null, FOREIGN KEY(" + "idPublisher" + 
                ") REFERENCES " + "publishers" +"("+ "_id" + ") ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");

            // Only publishers with IsMonthly 0 or Favorite 1 are carried over.
            restoreTable(db, "publishers", "_id, FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes ", " WHERE IsMonthly =? Or Favorite =?", new String[] {"0", "1"});
            restoreTableForPublishers(db, "interested", "_id, idPublisher, FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, "+
                "Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes");
            restoreTableForPublishers(db, "returnvisits", "_id, idPublisher, idInterested, idService, IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes");
            restoreTableForPublishers(db, "goals", "idPublisher, Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes");
            restoreTableForPublishers(db, "notes", "idPublisher, Year, Month, Notes");
        }
        catch (Exception e)
        {
            ErrorReporter.logException(e);
        }
        // This runs in its own try block so the service rows are still attempted even when a step
        // of the first block failed.
        try
        {
            // Time from the HoursLDC and MinutesLDC columns is folded into Hours and Minutes, and
            // idGroup becomes 1 whenever any of that time is present. For example, Hours 2,
            // HoursLDC 1, Minutes 30 and MinutesLDC null give Hours 3, Minutes 30 and idGroup 1.
            // Only rows whose publisher survived the restore of publishers are copied.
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
     * Returns null after any exception, so callers must check for it.
     */
    private Cursor queryServiceReports(CalendarDate startDate, int moduleFlag, boolean includeGroups, boolean sortAscending)
    {
        Cursor output;
        try
        {
            StringBuilder where = new StringBuilder(publisherServiceWhere(startDate, moduleFlag));
            String order = "";
            String[] args = argsFor(startDate, moduleFlag);

            if(!sortAscending)    
                order = " DESC";    
            if(includeGroups)
            {
                ColumnBuilder col = serviceQuery();
                applyGroupNameSelect(col, "GroupDesc");
                col.addTableColumn("service_groups", "Option", "Option");
                // The LEFT JOIN keeps service rows that have no matching group; their GroupDesc
                // and Option come back null. service._id breaks ties between entries on the same
                // day, and it follows the same direction as the other sort columns.
                String query = " SELECT "+ col + " FROM " + "service" + leftJoin("service", "service_groups", "idGroup", "_id") + " WHERE " + where + " ORDER BY " +
                    "Year" + order + ","+"Month" + order + "," + "Day" + order + ","+"service"+"."+"_id" + order;
                return rawQuery(query, args);
            }
            else
            {
                // Without groups, the report list is wrapped in a ReportCursor instead of being
                // returned as a database cursor.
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
        // The cast binds to -v before 100 is subtracted, so a position of -103 gives 3 and -108
        // gives 8; any position from -101 to -112 maps to a month from 1 to 12.
        int key = (int)-v-100;
        return key;
    }

    private void restoreFromTempTables(Context context, SQLiteDatabase db)
    {
        try
        {
            // Each insert copies rows from a TMP_ table with their ids negated, so 42 comes back
            // as -42 and cannot collide with the positive autoincrement ids of rows already
            // present. The later inserts only take rows whose publisher is already in publishers,
            // so this statement has to run first. A failing statement skips every statement after
            // it and is only logged.
            db.execSQL("INSERT INTO "+"publishers"+" ("+"_id"+", "+"_id"+", FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes "+")  "+
                "SELECT"+" - "+"_id"+", "+"_id"+", FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes "+" FROM "+
                "TMP_"+"publishers"+" WHERE Not "+"_id"+" IN (Select "+"_id"+" From "+"publishers"+")"+
                " AND "+"_id"+" IN (Select "+"idPublisher"+"            From "+"TMP_"+"interested"+
                "      UNION Select "+"idPublisher"+"            From "+"TMP_"+"returnvisits"+"      UNION Select "+"idPublisher"+
                "            From "+"TMP_"+"service"+"            Where IsMonthly = ?)", new String[] {"0"});
            db.execSQL("INSERT INTO "+"interested"+" ("+"_id"+", "+"idPublisher"+", "+
               "FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes"+")  "+
                "SELECT"+" - "+"_id"+", - "+"idPublisher"+", "+
                "FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes"+
                " FROM "+"TMP_"+"interested"+" WHERE Not  "+"_id"+" IN (Select "+"_id"+" From "+"interested"+")"+
                "   AND Not -"+"_id"+" IN (Select "+"_id"+" From "+"interested"+")"+ "   AND "+"idPublisher"+
                " IN (Select "+"_id"+" From "+"publishers"+")");
            db.execSQL("INSERT INTO "+"returnvisits"+" ("+"idInterested"+", "+"idPublisher"+", "+
               "_id"+", "+ "idPublisher"+", "+ "idService"+", IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes"+ ")  "+
                "SELECT"+" - "+"idInterested"+", - "+"idPublisher"+", "+
                "_id"+", "+ "idPublisher"+", "+ "idService"+", IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes"+
                " FROM "+"TMP_"+"returnvisits"+" WHERE Not  "+"_id"+" IN (Select "+"_id"+" From "+"returnvisits"+")"+
                "   AND Not -"+"_id"+" IN (Select "+"_id"+" From "+"returnvisits"+")"+ "   AND "+"idPublisher"+
                " IN (Select "+"_id"+" From "+"publishers"+")");
            db.execSQL("INSERT INTO "+"goals"+" ("+"idPublisher"+", "+
                "Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes"+")  "+
                "SELECT"+" - "+"idPublisher"+", "+
                "Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes"+
                " FROM "+"TMP_"+"goals"+"   LEFT OUTER JOIN "+"goals"+" ON TMP_"+"goals"+"."+"idPublisher"+"="+"goals"+"."+"idPublisher"+
                "                                                AND TMP_"+"goals"+"."+"idPublisher"+"="+"goals"+"."+"idPublisher"+
                "  WHERE Not  "+"_id"+" IN (Select "+"_id"+" From "+"goals"+")"+
                "   AND Not -"+"_id"+" IN (Select "+"_id"+" From "+"goals"+")"+ "   AND "+"idPublisher"+
                " IN (Select "+"_id"+" From "+"publishers"+")");
            db.execSQL("INSERT INTO "+"notes"+" ("+"idPublisher"+", "+
                "idPublisher"+", Year, Month, Notes"+")  "+
                "SELECT"+" - "+"idPublisher"+", "+
                "idPublisher"+", Year, Month, Notes"+
                " FROM "+"TMP_"+"notes"+" WHERE Not "+"_id"+" IN (Select "+"_id"+" From "+"notes"+")"+
                " AND "+"idPublisher"+" IN (Select "+"_id"+" From "+"publishers"+")");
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
                " IN (Select " + "_id" + " From "+"service"+")"+" AND "+"idPublisher"+" IN (Select "+"_id"+" From "+"publishers"+")");
        }
        catch(Exception exc)
        {
            ErrorReporter.logException(exc);
        }
    }

    /**
     * A null or non-special group gives "0"; only a special group gives "1".
     */
    private String[] buildBooleanArgs(String table, AppUtils.GroupFilter group)
    {
        List list = new ArrayList();
        if (group == null || !group.isSpecial())
            list.add("0");
        else
            list.add("1");
        return buildNamedArgs(table, (String[]) list.toArray(new String[0]));
    }

    /**
     * The arguments must be given as publisher id, year and month. This matches the primary key of
     * goals and notes, so it selects at most one row.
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
    private String interestedTableName()    
    {
        return displayNameSql("interested");
    }

    /**
     * "1" is added only when flag is exactly 1, and the state string only when state is non-null.
     * The total count must match the placeholders that buildArgs pairs them with.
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
     * The single date bound is yesterday, one day before DateTimeHelper.getToday().
     */
    private static String[] buildPublisherArgs()
    {
        CalendarDate today = DateTimeHelper.getToday();
        today.addDays(-1);
        return DbAdapter.fullDateArgs(today);
    }

    private static String resolvePublishersTable(Context context)
    {
        return  DbAdapter.buildDisplayNameSql(context, "publishers");
    }
    /**
     * The list holds one or two arguments, and the query placeholders must match that count. For
     * example, 7 gives ["7", "-1"], while -1 gives only ["-1"].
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
     * Sets Student to 1 on the interested row with this id and returns the result of
     * updateByIdInTable.
     */
    private boolean markAsStudent(long returnId)
    {
        ContentValues values = new ContentValues();
        values.put("Student", Integer.valueOf(1));
        return updateByIdInTable("interested", values, returnId);
    }

    /**
     * The statement has no WHERE clause, so it updates every interested row. Each row gets the id
     * of its latest return visit, ordered by Year, Month, Day and then Hour, skipping visits whose
     * idService equals the bound argument. Visits with a null idService are kept explicitly,
     * because <> is never true against NULL. An interested row with no qualifying visit gets NULL.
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
     * The flag is appended after the id arguments. For example, 7 with true gives ["7", "-1",
     * "1"], and -1 with false gives ["-1", "0"].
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
}
