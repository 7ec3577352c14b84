/*
 * Drives ReportDatabase under Robolectric through its own methods, then reads the database file
 * with plain SQL, so each assertion checks the rows actually stored rather than what the class
 * returns. open builds a prepared instance bound to one publisher id. A test that works for
 * another publisher closes that instance and opens a second one bound to the new id. rows opens
 * its own connection to the same file for each query. The cases cover a fresh schema, monthly
 * totals, deleting a publisher's rows, restoring the PIN after a database restore, reminder setup
 * and the conversion of a version 1499 file.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DbAdapter;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.security.AuthenticationActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportDatabaseTest {
    /**
     * Shared by open, rows and the preference and MyApplication checks, so all of them see the
     * same database file and SharedPreferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns what prepare gives back, already prepared for publisherId; callers close it
     * themselves, and the tests that switch publisher first insert that publisher through an
     * instance bound to 0.
     */
    private ReportDatabase open(long publisherId) {
        return new ReportDatabase(context, false, new ReportArgs.Publisher(publisherId, "", true)).prepare();
    }

    /** The first column of every row of a query on the database file, joined with commas. */
    private String rows(String sql) {
        // A second, independent connection opened by path, so it sees what ReportDatabase has
        // written; it is used even while a ReportDatabase is still open, as in
        // daysAndVisitAddUpInTheMonth.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DbAdapter.getDatabaseFile(context).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        StringBuilder out = new StringBuilder();
        // The cursor is closed by try-with-resources and the connection by finally, so a failing
        // query still releases both.
        try (Cursor c = db.rawQuery(sql, null)) {
            // Commas go only between values, so one row gives its value alone and a query with no
            // rows gives an empty result.
            while (c.moveToNext())
                out.append(out.length() > 0 ? "," : "").append(c.getString(0));
        } finally {
            db.close();
        }
        return out.toString();
    }

    @Test
    public void freshDatabaseHasItsTablesAndDefaultRows() {
        // Opening and closing for publisher 0 is all it takes to create the schema and its default
        // rows.
        open(0).close();
        // SQLite's and Android's own bookkeeping tables are filtered out and the names sorted, so
        // the list depends only on the app's ten tables.
        assertEquals("datareset,goals,interested,interested_groups,notes,publishers,returnvisits,security,service,service_groups",
                rows("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%' ORDER BY name"));
        // At first exactly one publisher exists: id 0, named Me.
        assertEquals("0 Me", rows("SELECT _id||' '||FirstName FROM publishers"));
        // Four default interested rows, the first three marked Favorite.
        assertEquals("1,1,1,0", rows("SELECT Favorite FROM interested ORDER BY _id"));
        // Three default service groups, each with Option equal to its _id.
        assertEquals("0 0,1 1,2 2", rows("SELECT _id||' '||Option FROM service_groups ORDER BY _id"));
        // prepare also records the current publisher id under _id in the main preferences; the -1
        // default would show if it were missing.
        assertEquals(0, context.getSharedPreferences("main", Context.MODE_PRIVATE).getLong("_id", -1));
    }

    @Test
    public void daysAndVisitAddUpInTheMonth() {
        ReportDatabase db = open(0);
        long ann = db.insertPublisher(db.publisherValues("Ann", "Lee", null, null, 0, null));
        // Ann is created through the default publisher's instance, then the database is reopened
        // bound to her, so every row below belongs to Ann.
        db.close();
        db = open(ann);
        CalendarDate day = new CalendarDate(2024, 2, 10);
        db.saveInterested("Bob", "Stone", null, null, 0L, 0, null, null, null, null, null, null, null);
        // Looked up by the full name built from the first and last names saved just above.
        long bob = db.findInterestedId("Bob Stone", -1);
        // a study visit added on the day's page is staged, and saving the day takes it
        db.insertReturnVisit(bob, -1, true, db.returnVisitValues(bob, day, "10:00", "first talk", 1, 1,
                new CalendarDate(), null, null, 0, null));
        // The returned id is the new day's row; the second day adds one more hour, so the month's
        // sums differ from either day alone.
        long dayId = db.insertReportRow(day, 2, 30, 0, 5, 3, 1, 4, 0, "door to door");
        db.insertReportRow(new CalendarDate(2024, 2, 12), 1, 0, 0, 0, 1, 0, 1, 0, "");

        // The staged visit now points at the day saved above, which shows that insertReportRow
        // claimed it.
        assertEquals(String.valueOf(dayId), rows("SELECT idService FROM returnvisits WHERE idInterested=" + bob));
        // queryService reads the day back by its id, and its Notes column must hold the text
        // passed to insertReportRow.
        try (Cursor c = db.queryService(dayId)) {
            c.moveToFirst();
            assertEquals("door to door", c.getString(c.getColumnIndexOrThrow("Notes")));
        }
        // February's totals: 2 h 30 on the 10th plus 1 h 0 on the 12th give 150 + 60 = 210
        // minutes.
        ReportDatabase.ReportModel model = db.loadReportModel(new CalendarDate(2024, 2, 1), 2);
        assertEquals(210, model.summary.total.toTotalMinutes());
        assertEquals(5, model.summary.miles);        // miles
        assertEquals(4, model.summary.placements); // placements
        assertEquals(5, model.summary.returnVisits);       // return visits
        assertEquals(1, model.summary.bibleStudies);        // Bible studies
        // The first row of this query carries the month's sums, and the same 210 minutes come back
        // as Hours 3 and Minutes 30.
        try (Cursor months = db.queryReportByPeriod(new CalendarDate(2024, 2, 1), 6)) {
            months.moveToFirst();
            assertEquals(3, months.getInt(months.getColumnIndexOrThrow("Hours")));
            assertEquals(30, months.getInt(months.getColumnIndexOrThrow("Minutes")));
            assertEquals(1, months.getInt(months.getColumnIndexOrThrow("BibleStudies")));
        }
        db.close();
    }

    @Test
    public void deletingAPublisherDeletesItsRows() {
        ReportDatabase db = open(0);
        long ann = db.insertPublisher(db.publisherValues("Ann", "Lee", null, null, 0, null));
        db.close();
        db = open(ann);
        CalendarDate day = new CalendarDate(2024, 2, 10);
        // Under Ann: one day, one interested person, one of his visits and a monthly note, which
        // puts a row in each table checked at the end.
        db.insertReportRow(day, 1, 0, 0, 0, 0, 0, 0, 0, "");
        db.saveInterested("Bob", "Stone", null, null, 0L, 0, null, null, null, null, null, null, null);
        long bob = db.findInterestedId("Bob Stone", -1);
        db.insertReturnVisit(bob, 0, false, db.returnVisitValues(bob, day, null, null, 1, 0, new CalendarDate(), null, null, 0, null));
        db.saveNotes("a note", 2024, 2);
        db.close();
        db = open(0);
        // Publisher 0 gets a row for the same day, so the final check also shows that the deletion
        // left other publishers' rows in place.
        db.insertReportRow(day, 1, 0, 0, 0, 0, 0, 0, 0, "");
        // Ann is deleted from publisher 0's instance, while she is not the bound publisher.
        db.deletePublisher(ann);
        db.close();
        // UNION drops duplicates, so the single value 0 means no row in any of the four tables
        // still carries Ann's id, while publisher 0's rows remain.
        assertEquals("0", rows("SELECT idPublisher FROM service UNION SELECT idPublisher FROM interested"
                + " UNION SELECT idPublisher FROM returnvisits UNION SELECT idPublisher FROM notes"));
    }

    @Test
    public void restoredBackupBringsItsPin() {
        ReportDatabase db = open(0);
        // The password and salt go into the database only; the preferences checked below receive
        // them from onDatabaseRestored.
        db.setSecurityPassword("sealed", "salt");
        db.close();
        // The cast holds because the test's application is the app's MyApplication.
        MyApplication app = (MyApplication) context;
        // A bare Activity is enough as the caller here, and the second argument is passed as null.
        app.onDatabaseRestored(Robolectric.buildActivity(Activity.class).get(), null);
        SharedPreferences pin = AuthenticationActivity.getSecurityPrefs(context);
        // All three values are checked in one string: the restored password and salt, and
        // needFirstPin set to true.
        assertEquals("sealed salt true", pin.getString("password", null) + " " + pin.getString("salt", null) + " " + pin.getBoolean("needFirstPin", false));
    }

    @Test
    public void startSchedulesAMissingVisitReminderOnce() {
        ReportDatabase db = open(0);
        db.saveInterested("Bob", "Stone", null, null, 0L, 0, null, null, null, null, null, null, null);
        long bob = db.findInterestedId("Bob Stone", -1);
        // The next visit is three days ahead, so a reminder four hours before it still lies in the
        // future.
        CalendarDate next = DateTimeHelper.getToday();
        next.addDays(3);
        // reminder 4 hours before a visit without an hour
        db.insertReturnVisit(bob, 0, false, db.returnVisitValues(bob, DateTimeHelper.getToday(), null, null, 1, 0, next, null, null, 8, null));
        db.close();
        MyApplication app = (MyApplication) context;
        // With no alarm yet the app reports that reminders need setting up; false after
        // updateAlarms shows the visit's reminder now counts as scheduled.
        assertEquals(true, app.needsReminderSetup(app));
        app.updateAlarms(app, true);
        assertEquals(false, app.needsReminderSetup(app));
    }

    @Test
    public void version1499DatabaseIsRebuiltWithItsRows() {
        // Starts from the current schema, then turns the file back into the older layout.
        open(0).close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(DbAdapter.getDatabaseFile(context).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Columns of the old layout that the current schema lacks, added so the rows below can
        // fill them.
        old.execSQL("ALTER TABLE publishers ADD COLUMN IsMonthly integer");
        old.execSQL("ALTER TABLE publishers ADD COLUMN Favorite integer");
        old.execSQL("ALTER TABLE service ADD COLUMN IsMonthly integer");
        old.execSQL("ALTER TABLE service ADD COLUMN HoursLDC integer");
        old.execSQL("ALTER TABLE service ADD COLUMN MinutesLDC integer");
        // The default publisher 0 gets IsMonthly 0, so publisher 6 is the only one flagged.
        old.execSQL("UPDATE publishers SET IsMonthly=0");
        // Publisher 5 is an ordinary one and publisher 6 is flagged IsMonthly; the rows below tie
        // a day, a person, a visit and a note to 6.
        old.execSQL("INSERT INTO publishers (_id, FirstName, IsMonthly, Favorite) VALUES (5, 'Kept', 0, 0), (6, 'Old', 1, 0)");
        // Row 1 has 1 hour of LDC time beside 2:30; row 2 has none.
        old.execSQL("INSERT INTO service (_id, idPublisher, idGroup, Day, Month, Year, Hours, Minutes, HoursLDC, Notes, IsMonthly)"
                + " VALUES (1, 5, 0, 3, 2, 2024, 2, 30, 1, '', 0), (2, 6, 0, 4, 2, 2024, 1, 0, null, '', 0)");
        old.execSQL("INSERT INTO interested (_id, idPublisher, FirstName, Student) VALUES (8, 6, 'Bob', 0)");
        old.execSQL("INSERT INTO returnvisits (_id, idPublisher, idInterested, Day, Month, Year, BibleStudy, ReturnVisit)"
                + " VALUES (9, 6, 8, 4, 2, 2024, 0, 1)");
        old.execSQL("INSERT INTO notes (idPublisher, Year, Month, Notes) VALUES (6, 2024, 2, 'old note')");
        // The file now reports version 1499, so the next open has to convert it.
        old.setVersion(1499);
        old.close();

        // Reopening runs the conversion.
        open(0).close();
        // Publisher 6, flagged IsMonthly, moves to -6, while 0 and 5 keep their ids.
        assertEquals("-6,0,5", rows("SELECT _id FROM publishers ORDER BY _id"));
        // LDC time joins the hours and marks the row as credit
        assertEquals("-2 -6 1:0:0,1 5 3:30:1", rows("SELECT _id||' '||idPublisher||' '||Hours||':'||Minutes||':'||idGroup FROM service ORDER BY _id"));
        // Bob follows his publisher: id 8 becomes -8 under -6.
        assertEquals("-8 -6", rows("SELECT _id||' '||idPublisher FROM interested WHERE FirstName='Bob'"));
        // The visit keeps id 9 but now points at the moved person and publisher.
        assertEquals("9 -8 -6", rows("SELECT _id||' '||idInterested||' '||idPublisher FROM returnvisits"));
        // The note moves to publisher -6 as well.
        assertEquals("-6 old note", rows("SELECT idPublisher||' '||Notes FROM notes"));
    }
}
