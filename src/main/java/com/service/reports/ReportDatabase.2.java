package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import app.database.DbAdapter;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.placepicker.EditTextPlace;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DbAdapter{

    public static String publisherCode = "PA";

    public static String PIONEER_REG_CODE = "PR";

    protected Publishers.Publisher currentPublisher;

    public static class MonthlyReport{
        public long recordId;
        public int year;
        public int month;
        public int day;
        public int videos;
        public int placements;
        public int pioneerReport;
        public int returnVisits;
        public int bibleStudies;
        public int endYear;
        public int endMonth;
        public int endDay;
        public int bibleStudies2;
        public int count;
        public int groupDesc;
        public int flags;
        public int interestedName;
        public String name;
        public String firstName;
        public String address;
        public String address2;
    }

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

    public static class ReportDetail extends GroupReport {
        public DateTimeHelper.CalendarDate service;
        public String note;
        public boolean completed;
        public boolean checked;
        public int minutesTotal;
        public int goalHours;
        public int bibleStudyCount;
        public int first;
        public int fourth;
        public int fifth;
        public Integer goalMinutesValue = null;
    }

    public static class MinuteTotals {
        public int hours;
        public int minutes;
        
        /**
         * In sumMinutes, hours holds option-0 minutes and minutes the computeDayCount results, so
         * total is their plain sum.
         */
        public int total(){
            return this.hours + this.minutes;
        }
    }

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

            cur = rawQuery(query.toString(), args);

            if(cur != null && cur.moveToFirst()) {
                int yearCol = cur.getColumnIndexOrThrow("Year");
                int monthCol = cur.getColumnIndexOrThrow("Month");
                int minutesCol = cur.getColumnIndexOrThrow("Minutes");
                int limitCol = cur.getColumnIndexOrThrow("MinutesCreditLimited");
                int totalCol = cur.getColumnIndexOrThrow("MinutesCreditLimitless");

                // Each row is one calendar month because of GROUP BY Year, Month. result.hours
                // receives the option-0 sum and result.minutes the value computeDayCount returns
                // for that month. The date passed is always the 1st of the row's month.
                do{
                    int mm = cur.getInt(minutesCol);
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

    private MinuteTotals totalMinutesFor(DateTimeHelper.CalendarDate date){
        return sumMinutes(serviceWhere(date, 2), argsFor(date, 2));
    }

    private StringBuilder buildInterestedQuery(String filter, AppUtils.GroupFilter groupFilter, int view, Boolean study){
        StringBuilder query = new StringBuilder();
        query.append(buildGlobFilter(filter, getFullNameColumn("interested"),
                "interested" + "." + "Street", "interested" + "." + "City", "interested_groups" + "." + "Name"));
        if(groupFilter != null){
            groupFilter.appendFilterClause(query, "interested");
        }
        else{
            query.append(" AND ").append("interested").append(".").append("Disabled").append("=0");
        }
        // View 1 adds a Favorite placeholder, 2 keeps rows with a next visit, 3 keeps rows without
        // one, and any other view adds nothing. Bound arguments must follow the order of the
        // placeholders, Favorite before Student.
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
        return trimLeadingAnd(query);
    }
    
    private MinuteTotals totalsForPublisher(DateTimeHelper.CalendarDate date){
        List<String> args = new ArrayList<String>();
        args.add(AppUtils.toStringOrNull(currentPublisher.getId()));
        addAll(args, DbAdapter.dateArgs(date));
        return sumMinutes("idPublisher" + "=?" + " AND " + buildDateCondition("service"), DbAdapter.toStringArray(args));
    }

    private long insertService(DateTimeHelper.CalendarDate date, int minutes, int creditLimit, long groupId, int miles, int placements,
                               int videos, int returnVisits, int bibleStudies, String notes, long pubId){
        ContentValues values = serviceValues(-1, date, minutes, creditLimit, groupId, miles, placements, videos, returnVisits, bibleStudies, notes);
        values.put("idPublisher", pubId);
        long key = insert("service", values);
        // Only on a successful insert are the visits staged under idService -1 moved to the new
        // key. Rows left with idService 0 are then deleted. A failed insert leaves staged rows
        // untouched.
        if(key != -1){
            saveReturnVisit(key, date, true);
            deleteByColumn("returnvisits", "idService", 0L);
        }
        return key;
    }
    
    private String publisherWhere(String table, DateTimeHelper.CalendarDate date, int reportType){
        return table + "." + "idPublisher" + "=?" + getFilterSql(table, date, reportType);
    }
    
    private boolean saveReturnVisit(final long reportId, DateTimeHelper.CalendarDate date, boolean isNew){
        deleteInterestedForService(reportId, isNew);
        ContentValues cv = new ContentValues();
        cv.put("idService", reportId);
        date.putIntoValues(cv);
        cv.put("idPublisher", currentPublisher.getId());
        cv.put("IsNew", 0);
        // A new report claims only the staged rows with idService -1. An existing one also
        // restamps its own rows with the date, publisher and IsNew 0.
        if(isNew){
            return updateByColumnInTable("returnvisits", cv, "idService", -1L);
        }
        else{
            return updateWhere("returnvisits", cv, "idService" + " IN (?,?)",
                    AppUtils.intToString(-1), AppUtils.toStringOrNull(reportId));
        }
    }
    
    private StringBuilder queryPublishers(String filter, AppUtils.GroupFilter groupFilter){
        return trimLeadingAnd(new StringBuilder()
        .append(buildNameFilter("publishers", filter, false))
        .append(" AND ")
        .append("publishers").append(".").append("Disabled")
        .append("=?"));
    }
    
    private boolean updateReturnVisitService(long visitId, Long reportId){
        ContentValues cv = new ContentValues();
        // reportId may be null, which clears idService on the matching visits.
        cv.put("idService", reportId);
        return updateByColumnInTable("returnvisits", cv, "idService", visitId);
    }

    private boolean deleteGoals(int year, int month){
        return deleteRows("goals", buildMonthKeyClause(), publisherPeriodArgs(year, month));
    }
    
    /**
     * The "Is Null" branch is needed because in SQL NULL <> ? is not true. Without it, visits with
     * no service would be dropped. The two placeholders take the interested id and then the
     * service id to exclude.
     */
    private String returnVisitWhere(){
        return "returnvisits" + "." + "idInterested" + "=?" + 
                " AND (" + "returnvisits" + "." + "idService" + "<>?" + 
                " Or " + "returnvisits" + "." + "idService" + " Is Null)";
    }

    private MinuteTotals totalsForServiceId(DateTimeHelper.CalendarDate date, long serviceId){
        return sumMinutes(serviceWhere(date, 6), buildServiceArgs(date, 6, serviceId));
    }
    
    private StringBuilder returnVisitQuery(DateTimeHelper.CalendarDate date, int reportType){
        return new StringBuilder(publisherWhere("returnvisits", date, reportType))
        .append(" AND (")
        .append("returnvisits").append(".").append("idService")
        .append("<>?")
        .append(" Or ")
        .append("returnvisits").append(".").append("idService")
        .append(" Is Null)");
    }

    private ContentValues groupValues(String name, int option, boolean disabled){
        ContentValues values = new ContentValues();
        // The name is trimmed, and a null name stays null.
        values.put("Name", name != null ? name.trim() : name);
        values.put("Option", option);
        values.put("Disabled", AppUtils.booleanToInt(disabled));
        return values;
    }
    
    private String serviceWhere(DateTimeHelper.CalendarDate date, int reportType){
        return publisherWhere("service", date, reportType);
    }

    private static void updateShortcuts(Context context, SQLiteDatabase db){
        Cursor cursor = null;
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

                ColumnBuilder columns = buildPublisherColumns(context);

                // One slot is kept for the shortcut added before the first publisher
                cursor = db.query(false, "publishers", columns.toArray(),
                        null, null, null, null, "FullName", String.valueOf(shortcutManager.getMaxShortcutCountPerActivity() - 1));
                // With no publishers, setDynamicShortcuts is not called and any shortcuts already
                // published stay as they are.
                if(cursor != null && cursor.moveToFirst()){
                    int idIndex = cursor.getColumnIndex("_id");
                    int nameIndex = cursor.getColumnIndex("FullName");

                    boolean hasNotify = false;

                    List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
                    do{
                        Publishers.Publisher pub = new Publishers.Publisher(
                                cursor.getLong(idIndex),
                                cursor.getString(nameIndex),
                                true);
                        // The notify shortcut uses the first publisher in FullName order and comes
                        // before every detail shortcut. With a limit of 5 this gives 1 notify plus
                        // at most 4 detail shortcuts.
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
        // The close is outside the try, but every exception is caught, so it still runs.
        if(cursor != null) cursor.close();
    }

    private ContentValues interestedValues(String name, String letter, Long groupId, Integer student, String mobile,
                                            String home, String work, String email, String street, String city, String note){
        ContentValues values = new ContentValues();
        if(name != null) values.put("IdContact", name);
        if(letter != null) values.put("thumbnailUri", letter);
        // groupId must not be null here, since comparing it to 0 unboxes it. A 0 becomes null so
        // no group is stored.
        if(groupId == 0) groupId = null;
        if(groupId != null) values.put("idGroup", groupId);
        values.put("Student", student != null ? student : 0);
        values.put("Disabled", 0);
        // Empty or null fields are left out of the values instead of stored as empty. The Student
        // column falls back to 0, and Disabled is always 0.
        if(!StringUtils.isEmpty(mobile)) values.put("PhoneMobile", mobile);
        if(!StringUtils.isEmpty(home)) values.put("PhoneHome", home);
        if(!StringUtils.isEmpty(work)) values.put("PhoneWork", work);
        if(!StringUtils.isEmpty(email)) values.put("Email", email);
        if(!StringUtils.isEmpty(street)) values.put("Street", street);
        if(!StringUtils.isEmpty(city)) values.put("City", city);
        if(!StringUtils.isEmpty(note)) values.put("Notes", note);
        return values;
    }

    private boolean updatePersonTables(Context context, SQLiteDatabase db){
        boolean publishersDone = updateTable(context, db, "publishers");
        // Both tables are always processed. The result is true only when both updates report
        // success.
        return updateTable(context, db, "interested") & publishersDone;
    }

    private ContentValues personValues(String firstName, String lastName, String euid, String thumbnail,
                                       Long groupId, Integer student, Integer favorite, Integer disabled,
                                       String mobile, String home, String work, String email, EditTextPlace address, String note){
        // Same rule as in interestedValues: groupId must be non-null, and 0 means no group.
        // address must also be non-null.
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
        // An empty list yields null, so the name column is stored as NULL rather than an empty
        // string.
        if(names.length() == 0) return null;
        return names.substring(2);
    }

    private ContentValues serviceValues(long id, DateTimeHelper.CalendarDate date, int minutes, int creditLimit, long groupId,
                                        int miles, int placements, int videos, int returnVisits, int bibleStudies, String notes){
        ContentValues values = new ContentValues();
        date.putIntoValues(values);
        // The minutes argument goes into the Hours column and creditLimit into the Minutes column,
        // and sumMinutes reads them back as Hours * 60 + Minutes.
        values.put("Hours", minutes);
        values.put("Minutes", creditLimit);
        values.put("idGroup", groupId);
        values.put("Miles", miles);
        values.put("Placements", placements);
        values.put("Video", videos);
        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);
        // A new report (id -1) with no return visits or studies skips the lookup, so the two name
        // columns are not set at all. Otherwise they are rewritten, and become NULL when nothing
        // matches.
        if(id != -1 || returnVisits > 0 || bibleStudies > 0){
            StringBuilder returnNames = new StringBuilder();
            StringBuilder studyNames = new StringBuilder();
            Cursor curVisits = queryReturnVisits(id, "BibleStudy");
            try{
                if(curVisits != null && curVisits.moveToFirst()){
                    int bibleStudyIndex = curVisits.getColumnIndex("BibleStudy");
                    int labelIndex = curVisits.getColumnIndex("FullName");
                    do{
                        // Only BibleStudy equal to 1 counts as a study; any other value, including
                        // NULL read as 0, is listed as a return visit.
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

    private boolean serviceExists(DateTimeHelper.CalendarDate date){
        List<String> args = new ArrayList<String>();
        args.add(AppUtils.toStringOrNull(currentPublisher.getId()));
        addAll(args, DbAdapter.dateArgs(date));
        return countRows("service", "_id", "idPublisher" + "=?" + " AND " + buildDateCondition("service"), DbAdapter.toStringArray(args)) > 0;
    }

    private static String formatPeriod(Context context, DateTimeHelper.CalendarDate start, DateTimeHelper.CalendarDate end){
        return context.getString(2131820739, DateTimeHelper.formatStartDate(context, start, false)) + " "
                + context.getString(2131820740, DateTimeHelper.formatEndDate(context, end, false));
    }

    /**
     * Ids of -100 or below count as temporary, so -100 is temporary and -99 is not.
     */
    public static boolean isTemporaryId(long id){
        return id <= -100L;
    }

    public static String getPeriodTitle(Context context, DateTimeHelper.CalendarDate start, DateTimeHelper.CalendarDate end, int reportType){
        // For report type 6 the period is shown only when it starts in the current year. Otherwise
        // a fixed title is used.
        if(reportType == 6){
            if(DateTimeHelper.today().getYear() == start.getYear()){
                return formatPeriod(context, start, end);
            }
            return context.getString(2131820892);
        }
        return formatPeriod(context, start, end);
    }

    private void fillSummaryNames(GroupReport gp, MonthlyReport item){
        StringBuilder roles = null;
        StringBuilder names = null;
        StringBuilder names2 = null;
        // Types 0 to 3 add their hours and minutes to the paired fields. Types 1 and 2 share one
        // name list, and any other type is ignored.
        for(ReportEntry entry : (List<ReportEntry>) gp.entries){
            String name = StringUtils.formatLabel(appContext, entry.label, entry.totals.formatDisplay(appContext));
            switch(entry.type){
                case 0:
                    item.endYear += entry.totals.hours;
                    item.endMonth += entry.totals.minutes;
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
            if(roles.indexOf("\n") > -1) item.firstName = roles.toString();
        }
        if(names != null){
            if(names.length()>0) item.address = names.toString();
        }
        if(names2 != null){
            if(names2.length()>0) item.address2 = names2.toString();
        }
        // Clearing the entries means a second call on the same group adds nothing to the totals.
        gp.entries.clear();
    }
    
    private String[] argsFor(DateTimeHelper.CalendarDate date, int reportType){
        return buildServiceArgs(date, reportType, currentPublisher.getId());
    }
}
