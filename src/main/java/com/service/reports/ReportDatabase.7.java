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
    protected Publishers.Publisher currentPublisher;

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
        public List reports;
        public DateTimeHelper.CalendarDate date;
        public TotalGroupReport totalGroups = new TotalGroupReport();
        public ReportTotals currentTotals = new ReportTotals();
        public ReportTotals previousTotals = new ReportTotals();
        public Publishers.Publisher publisher;
        public int count;

        public PublisherReport(Publishers.Publisher publisher)
        {
            this.publisher = publisher;
            count = 0;
        }
    }

    @Override
    public void onDatabaseCreate(SQLiteDatabase db) {
        // The tables are created before the import prompt is shown.
        createTables(db);
        showImportPrompt();
    }


    public Cursor getEnabledInterested()
    {
        // Only rows with Disabled equal to 0 are returned.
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

        // The day defaulting above runs even when the goals are about to be deleted. A delete
        // always returns true.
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

            // A day with 0 hours is stored as NULL rather than 0.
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

            // The month's row is updated first. Only when the update reports no success are the
            // key values added and a new row inserted, so a month keeps a single goals row.
            ret = updateWhere("goals", map, buildMonthKeyClause(), publisherPeriodArgs(year, month));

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
        return queryNamesAll("interested_groups");
    }

    public boolean updateGroups(int year, int month, int bibleStudies, String names)
    {
        // The names are a comma-separated list of group ids. An empty or non-numeric entry,
        // including one with spaces such as " 4", makes parseLong throw.
        String a[] = names.split(",");
        boolean ret = true;

        for (String name : a) {
            long idGroup = Long.parseLong(name);

            // A failed save does not stop the loop. The remaining groups are still saved and the
            // method returns false.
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

        return queryById("interested", sb, id);
    }

    public Cursor getInterestedByGroup(String groupCol, String sortBy, long idGroup, int enabled, Boolean favorite)
    {
        AppUtils.GroupFilter gf = new AppUtils.GroupFilter(idGroup);

        StringBuilder sb = buildInterestedQuery(sortBy, gf, enabled, favorite);
        String a[] = buildQueryArgs(sortBy, gf, enabled, favorite);
        return queryReturnVisits(groupCol, sb, a);
    }

    public Cursor getInterestedList(String groupCol, String sortBy, Boolean favorite)
    {
        int enabled = 0;
        StringBuilder sb = buildInterestedQuery(sortBy, null, enabled, favorite);
        String a[] = buildQueryArgs(sortBy, null, enabled, favorite);
        Cursor c = queryReturnVisits(groupCol, sb, a);
        return c;
    }

    public Cursor getInterestedWithCoordinates(String filterUris, long idGroup, int disabled, boolean favorite)
    {
        AppUtils.GroupFilter gf = new AppUtils.GroupFilter(idGroup);

        ColumnBuilder cb = new ColumnBuilder("interested");

        cb.addColumn("_id");
        cb.addTableColumn(null, interestedTableName(), "FullName");
        cb.addAddressColumns();

        StringBuilder sc = new StringBuilder();
        sc.append(buildInterestedQuery(null, gf, disabled, favorite));
        sc.append(" AND Not ").append("dbl_NE_Latitude").append(" Is Null");
        List<String> uriArgs = new ArrayList<String>();
        // Each id becomes its own placeholder. For example, "4, 7" adds " AND _id IN (?,?)" with
        // arguments "4" and "7", trimmed.
        if (!StringUtils.isEmpty(filterUris))
        {
            sc.append(" AND ").append("_id").append(" IN (");
            String[] ids = filterUris.split(",");
            for (int i = 0; i < ids.length; i++)
            {
                if (i > 0)
                    sc.append(",");
                sc.append("?");
                uriArgs.add(ids[i].trim());
            }
            sc.append(")");
        }

        // Arguments must follow the placeholder order: the group/filter arguments first, then the
        // id list. The filter arguments may be null, in which case only the ids are passed.
        String a[] = buildQueryArgs(null, gf, disabled, favorite);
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
        // Placeholders bind in text order: first those of the date condition inside the join, then
        // the three WHERE values. Because of the OR, an interested person with a matching unlinked
        // return visit is listed whatever the other filters say.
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

        // The date arguments are added before the WHERE values to match their position in the SQL.
        List<Object> a = new ArrayList<Object>();
        addAll(a, dateArgs(date));

        a.add(AppUtils.booleanObjectToString(favorite));
        a.add("1");
        a.add("0");

        OrderBuilder sort = new OrderBuilder("interested", true);
        sort.addOrderEntryDirection("returnvisits", "_id", false);
        sort.addDefaultNameOrder(context, false);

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
        // Ordering by _id descending with a limit of "1" treats the highest id as the latest
        // visit.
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

                int lastYear = -1, lastMonthValue = -1;

                GroupReport groupReport = new GroupReport();

                // Rows are merged by comparing each row's year and month with the previous row's,
                // so rows of one month must arrive next to each other. If they don't, the same
                // month yields two reports.
                do
                {
                    // A new month starts: the group totals are applied to the previous report
                    if (lastYear != c.getInt(yearCol) || lastMonthValue != c.getInt(monthCol))
                    {
                        lastYear = c.getInt(yearCol);
                        lastMonthValue = c.getInt(monthCol);

                        applyGroupTotals(groupReport, currentReport);
                        currentReport = null;
                    }

                    if (currentReport == null)
                    {
                        // The record id, pioneer report and notes come only from the first row of
                        // each month. The same fields on later rows of that month are ignored.
                        currentReport = new MonthlyReport();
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

                    // Counts add up across all rows of the month. For example, two rows with Miles
                    // 5 and 3 give one report with miles 8.
                    currentReport.miles += c.getInt(milesCol);
                    currentReport.placements += c.getInt(placementsCol);
                    currentReport.videos += c.getInt(videosCol);
                    currentReport.returnVisits += c.getInt(returnVisitsCol);

                    // Hours and minutes are collected per group entry, keyed by group id and
                    // option, and are only moved into the report when the month closes.
                    groupReport.findOrAddEntry(c.getLong(idGroupCol), c.getInt(optionCol), c.getString(nameCol))
                            .totals.add(c.getInt(hoursCol), c.getInt(minutesCol));

                }
                while (c.moveToNext());

                // The last month has no following row to trigger the apply, so its group totals
                // are applied here.
                applyGroupTotals(groupReport, currentReport);
            }
        }
        catch (Exception e)
        {
            ErrorReporter.report(e, context);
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
            // The filter's placeholders come first in the SQL, so their arguments go first. The
            // trailing "1" binds the BibleStudy placeholder.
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
                    // Each count is added to the report with the same year and month. A month that
                    // has studies but no report row is dropped, because nothing is added to the
                    // list here.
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
            ErrorReporter.report(e, context);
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
        String ret = queryStringValue("interested", "thumbnailUri", "_id" + "=?", new String[] { AppUtils.toStringOrNull(id) });
        return ret;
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
        StringBuilder sb = buildPublisherQuery(orderBy, groupFilter);

        return queryPublishers(filter, sb, buildBooleanArgs(orderBy, groupFilter));
    }

    public boolean hasReturnVisits()
    {
        String[] a = buildPublisherArgs();

        StringBuilder sb = returnVisitQuery();

        StringBuilder selectBuilder = new StringBuilder("SELECT ")
        .append("Count(").append("_id").append(")")
        .append(" FROM ").append("returnvisits")
        .append(" WHERE ").append(sb);

        // True as soon as at least one return visit matches the publisher's filter.
        boolean ret = countRowsArgs(selectBuilder.toString(), a) > 0;
        return ret;
    }

    public void saveNotes(String notes, int year, int month)
    {
        boolean putNews = updateNotes(year, month, notes);
        if (putNews)
        {
            ContentValues map = new ContentValues();
            map.put("Notes", notes);
        }
    }

    public Cursor getEnabledPublishers()
    {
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
        // These values are written in both the insert and the update case.
        ContentValues values = interestedValues(address, address2, idStudyGroup, favorite, phone1, phone2, note, continueWhere, tags, email, language);

        List a = new ArrayList();
        String fullName = interestedTableName();

        a.add(AppUtils.joinThreeFields(context, firstName, lastName));
        // An existing person is matched by the joined first and last name. A match is updated in
        // place, so entering the same name twice never creates a second row.
        long find = findLongWithList("interested", "_id", fullName + "=?", a, -1L);

        boolean ret = find == -1L;

        if (ret)
        {
            // Name and publisher are set only on insert. An update leaves the stored name and
            // owner unchanged.
            values.put("FirstName", trimOrNull(firstName));
            values.put("LastName", trimOrNull(lastName));
            // currentPublisher must be set before inserting a new interested person.
            values.put("idPublisher", currentPublisher.getId());

            ret = insert("interested", values) != -1;
        }
        else
        {
            ret = updateByIdInTable("interested", values, find);
        }
            
        return ret;
    }

    public Cursor getServiceRecords(DateTimeHelper.CalendarDate monthPeriod)
    {
        int period = 2;
        String filter = publisherServiceWhere(monthPeriod, period);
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

        return rawQuery(sb.toString(), filterMonthStart);
    }

    public boolean saveService(long idPublisher, DateTimeHelper.CalendarDate date, int day, int placements, int videos,
            int returnVisits, int videoShowings, String bibleStudies, String notes)
    {
        // The bible study count is the number of comma-separated entries. For example, "a,b" gives
        // 2, and null or empty gives 0.
        ContentValues values = serviceValues(-1L, date, videos, returnVisits, 0L, 0, day, placements, videoShowings, !StringUtils.isEmpty(bibleStudies) ? bibleStudies.split(",").length : 0, notes);

        values.put("idPublisher", idPublisher);
        // The list itself is stored trimmed alongside the count.
        values.put("BibleStudiesNames", trimOrNull(bibleStudies));

        return insert("service", values) == -1L;
    }

    public Cursor getReturnVisits(long id)
    {
        return queryById("returnvisits", buildPublisherSelect(true, ""), id);
    }
}
