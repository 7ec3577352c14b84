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
import util.ErrorReporter;
import util.StringUtils;
import java.util.List;

public class ReportDatabase extends DbAdapter {

    protected Publisher currentPublisher;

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
         * summary, activeGroup and auxQuery start non-null. entries, averages and period stay null
         * until the caller assigns them.
         */
        public ReportModel(Publisher source) {
            summary = new ReportDetail();
            activeGroup = new DayRecord();
            auxQuery = new DayRecord();
            this.source = source;
            position = 0;
        }
    }

    //region Query Methods
    private Cursor queryReturnVisits(String orderBy, StringBuilder query, String[] args) {
        // query and orderBy are always appended after WHERE and ORDER BY, so both must be
        // non-empty. The left join keeps interested rows that have no LastReturnVisit, with every
        // visit column NULL.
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
        // An empty sortSuffix returns months in ascending order.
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
        // currentPublisher must be set before this is called.
        return serviceKeyArgs(year, month, currentPublisher.getId());
    }

    private String[] serviceKeyArgs(int year, int month, long publisherId) {
        // The order publisher, year, month must match the placeholder order of the key clause.
        // putServiceKey uses the same three columns.
        return new String[]{AppUtils.longToString(publisherId), String.valueOf(year), String.valueOf(month)};
    }
    //endregion

    //region Queries Builders

    private String buildServiceSelect(StringBuilder filterClause, boolean includesMiles, String sortSuffix) {
        ColumnBuilder columns = new ColumnBuilder("service");
        columns.addColumn("Year");
        columns.addColumn("Month");

        columns.addSum("Hours");
        columns.addSum("Minutes");
        columns.addSum("Miles");
        columns.addSum("Placements");
        columns.addSum("Video");
        columns.addSum("ReturnVisits");

        columns.addColumn("idGroup");
        applyGroupNameSelect(columns, "GroupDesc");
        columns.addColumnAs("service_groups", "Option", "Option");

        String groupColumn = "idGroup";
        if (includesMiles) {
            // Gives each summary row a negative _id derived from its month: Month 3 gives -103.
            // The value repeats for every group in the same month.
            columns.addExpression("-100 -service.Month", "_id");

            columns.addColumnAs("notes", "Notes", "Notes");
            columns.addColumnAs("goals", "Pioneer", "PioneerReport");
        }

        StringBuilder sb = new StringBuilder();
        // service
        sb.append("SELECT ").append(columns).append(" FROM ").append("service").append(leftJoin("service", "service_groups", "idGroup", "_id"));
        // notes and goals both have the primary key (idPublisher, Year, Month), so each service
        // row joins at most one row from each table. The SUMs are therefore not multiplied by the
        // joins.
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
        // The note and goal columns are selected without an aggregate, so they must also be in
        // GROUP BY. When the filter spans several publishers, differing notes or goals split one
        // month and group into separate rows.
        if (includesMiles) {
            sb.append(",")
                    .append("notes").append(".").append("Notes").append(",")
                    .append("goals").append(".").append("Pioneer");
        }

        // sortSuffix is applied to Year and Month only, for example " DESC". Group Option and Name
        // always sort ascending.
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
        // suffix is inserted before FROM. It must be empty or begin with a comma followed by extra
        // columns. Visits with no matching interested row still appear, with NULL name columns.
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

    private static ColumnBuilder buildPublisherColumns(Context context) {
        ColumnBuilder columns = new ColumnBuilder("publishers");
        columns.addColumn("_id");
        columns.addColumnAs(null, resolvePublishersTable(context), "FullName");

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
        columns.addColumnAs(null, interestedTableName(), "FullName");
        columns.addColumn("FirstName");
        columns.addColumn("LastName");
        columns.addColumn("PhoneMobile");
        columns.addColumn("PhoneHome");
        columns.addColumn("PhoneWork");
        columns.addColumn("Email");
        columns.addLocationColumns();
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
        String[] args = new String[]{AppUtils.longToString(interestedId)};
        return deleteWhere(where.toString(), args);
    }

    private boolean deleteInterestedForService(long serviceId, boolean removeAll) {

        StringBuilder where = new StringBuilder()
                .append(" WHERE ").append("_id").append(" IN ")
                .append(" (Select ").append("idInterested")
                .append("  From ").append("returnvisits")
                .append("  Where ").append("returnvisits").append(".").append("idService");

        Integer noService = -1;
        String[] where_args;

        // removeAll matches only visits with idService -1. Otherwise, visits with idService -1, 0
        // or serviceId are matched. Visits whose idService is NULL match neither list, because
        // NULL never equals a value in IN.
        if (removeAll) {
            where_args = new String[]{AppUtils.integerToString(noService)};
            where.append("=?)");
        }
        else {
            where_args = new String[]{AppUtils.integerToString(noService), AppUtils.integerToString(0), AppUtils.longToString(serviceId)};
            where.append(" IN (?, ?, ?))");
        }

        return deleteWhere(where.toString(), where_args);
    }

    private boolean deleteInterestedVisits(long serviceId, long interestedId) {
        StringBuilder where = new StringBuilder()
                .append(" WHERE ").append("LastReturnVisit").append("=?");
        String[] where_args;
        // -1 means there is no interested id. In that case only rows whose LastReturnVisit equals
        // serviceId are deleted; otherwise the row with that _id is deleted as well.
        if (interestedId != -1) {
            where.append(" OR ").append("_id").append("=?");
            where_args = new String[]{AppUtils.longToString(serviceId), AppUtils.longToString(interestedId)};
        }
        else
            where_args = new String[]{AppUtils.longToString(serviceId)};
        return deleteWhere(where.toString(), where_args);
    }

    private boolean deleteWhere(String where, String[] where_args) {

        StringBuilder sql = deleteStatementStart().append(where);
        // The statement prefix must hold exactly one placeholder ahead of the where text, which
        // binds this leading 0. The where text must contain one placeholder per entry of
        // where_args, in the same order.
        String[] args = concatArgs(new String[]{AppUtils.integerToString(0)}, where_args);
        this.execSql(sql.toString(), args);
        // Always returns true, whether or not any row matched.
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
     * table, columns and suffix are concatenated into the SQL, so they must be identifiers or SQL
     * text built by the caller. Values go through bindArgs only. Rows are read from TMP_<table>,
     * and suffix follows directly after the table name. A failure is reported and not thrown, so
     * the caller's later copies still run.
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
        // The table must have an idPublisher column, and publishers must already be filled before
        // this runs.
        try {
            db.execSQL("INSERT INTO " + table + " (" + columns + ")  SELECT " + columns + " FROM TMP_" + table
                    + " WHERE idPublisher IN (Select _id From publishers)");
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * _id and Option receive the same value. When service_groups already exists, a duplicate _id
     * fails here and is only reported, so createTables keeps going.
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
        StringBuilder sql = new StringBuilder()
                .append(" SELECT ")
                .append(this.publisherColumns())
                .append(" FROM ")
                .append("publishers")
                .append(" WHERE ")
                .append(filterClause);

        // A null or empty orderBy leaves the order undefined. filterClause is always appended
        // after WHERE, so it must not be empty.
        if (!StringUtils.isEmpty(orderBy)) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return rawQuery(sql.toString(), parameters);
    }

    private void createTables(SQLiteDatabase db) {
        // Only SQLException is caught. A failure stops all later creates and default inserts, and
        // it is printed rather than rethrown.
        try {

            // publishers
            db.execSQL("create table publishers(_id integer primary key autoincrement, FirstName text not null collate nocase,LastName text null collate nocase,Disabled integer null,IdContact text null,thumbnailUri text null,Notes text null) ");

            // service groups
            if (!tableExists(db, "service_groups")) {
                // service_groups is the only table checked before creation. Every other create
                // fails if its table already exists, which ends this method early.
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
            // Publisher 0 is inserted with an explicit _id before the interested rows because
            // those rows, like the migrated data, use idPublisher 0.
            Publisher defaultPublisher = new Publisher(0L, appContext.getString(R.string.defaultPublisher), true);
            applyPublisher(defaultPublisher);
            storePublisher(defaultPublisher);

            // insert interested

            db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{appContext.getString(R.string.This_Week)});
            // The week, month and year rows are inserted with Favorite 1. The all-time row below
            // is inserted with Favorite 0.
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
        final Activity activity = ErrorReporter.getActivity(appContext, false);
        // Returns without prompting when no Activity is available or when the
        // com.servico.relatorios package is not installed.
        if (activity == null || !AppUtils.isAppInstalled(appContext, "com.servico.relatorios"))
            return;

        // The dialog is built on the UI thread, so this method may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext)
                                        .setIcon(AppUtils.getHelpIcon(appContext))
                                        .setTitle(R.string.menu_import);

                String reportLabel = AppUtils.getAppLabel(appContext, "com.servico.relatorios");

                View view = AppUtils.buildReportTypeView(appContext, AppUtils.ReportType.Relatorios, reportLabel,
                                                    appContext.getString(R.string.import_prompt));
                // The dialog cannot be dismissed with Back, so the user must press OK or Cancel.
                // Only OK starts the import.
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
     * Runs every copy and every drop inside one try. Any failing statement skips all later copies
     * and drops, leaving the legacy tables in place; the error is only reported, never rethrown to
     * the caller.
     */
    private void migrateLegacyTables(SQLiteDatabase db) {
        // Migrated students get _id+10, and the visit rows below use the same +10, so each
        // idInterested still points at its student. In a table filled by createTables the four
        // default rows take ids 1 to 4, so student 1 becomes 11 and stays clear of them. Service
        // rows keep their legacy _id, so relatorios._id can be used as idService. All migrated
        // rows belong to publisher 0. A NULL IsRounding becomes 0. Activo 1 gives Favorite 1 and
        // Disabled 0, and Activo 0 gives Favorite 0 and Disabled 1. A NULL or other Activo matches
        // neither When, so both are 1. The estudosIds join finds an id set off by spaces, in the
        // middle of a comma list, at its end, at its start, or as the whole value: for "3,14", id
        // 3 matches "3,%" and id 14 matches "%,14". Prefixing '' makes the id text for the exact
        // comparison. A goal row with NumMonth -1 is stored one year earlier: NumYear N becomes
        // Year N-1, and Month stays -1.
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
            // The drops run only after every copy above has succeeded. Nothing is copied from
            // configuracoes before it is dropped.
            db.execSQL("drop table estudantes ");
            db.execSQL("drop table Objectivos ");
            db.execSQL("drop table configuracoes ");
            //endregion

        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    //endregion

}
