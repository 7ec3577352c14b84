package com.service.reports;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.reports.preferences.GeneralPreferenceFragment;
import com.service.reports.workmanager.WorkerReturnVisit;
import app.database.DbAdapter;
import util.ErrorReporter;

public class ReportDatabase extends DbAdapter {

	/**
	 * These suffixes are concatenated into adjustments column names, such as ReportCountPA and
	 * PlacementsPR. They must stay "PA" and "PR" to match the columns created at 1069.
	 */
	public static String publisherCode = "PA";
	public static String PIONEER_REG_CODE = "PR";

	// Version 1000 and older databases are rebuilt instead of being upgraded step by step.
	@Override
	public boolean onUpgradeAllowed(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Security tables are created before the report tables, and both exist before the legacy
		// data is migrated into them.
		if (oldVersion <= 1000) {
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
		// Each case brings the schema to exactly that version. Later cases depend on earlier ones,
		// for example 1018 sets Irregular from 1010 and 1027 fills the LDC columns from 1025.
		// Versions without a case make no change.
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
			db.execSQL("UPDATE service Set HoursLDC= Hours   , MinutesLDC= Minutes Where IsLDC = 1 ");
			// Hours must be copied into HoursLDC before being zeroed; swapping these statements
			// would lose the LDC time.
			db.execSQL("UPDATE service Set Hours= 0    , Minutes= 0  Where IsLDC = 1 ");
			break;
		case 1029:
			// Points each interested row at its newest return visit, ordered by Year, Month, Day
			// and then Hour. Rows with no visits get NULL.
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
			// Example: Favorite NULL or 0 gives IsMonthly 1, and Favorite 1 gives 0.
			db.execSQL("UPDATE publishers Set IsMonthly = Case When IFNULL(Favorite, 0)=0 Then 1 Else 0 End ");
			break;
		case 1031:
			db.execSQL("ALTER TABLE publishers ADD Report15Increments integer null");
			db.execSQL("ALTER TABLE publishers ADD UseLDC  integer null");
			db.execSQL("ALTER TABLE publishers ADD TitleLDC text null");
			db.execSQL("ALTER TABLE publishers ADD UseDistance integer null");
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(appContext);
			// The preference values are built into the SQL text, with the boolean written as 1 or
			// 0. TitleLDC is bound as a parameter, and only the row with _id 0 is updated.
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
			// prefs is declared in case 1031 and stays in scope across the switch, but it is not
			// initialized on this path, so it must be assigned here before use.
			prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			// These updates have no Where clause, so they apply to every publisher row.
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
			// SQLite cannot change a table's primary key or add a foreign key in place, so goals
			// is renamed, recreated, refilled and the copy dropped.
			db.execSQL("ALTER TABLE goals RENAME TO tempGoal; ");
			db.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer null, Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,SundayHours real null,MondayHours real null,TuesdayHours real null,WednesdayHours real null,ThursdayHours real null,FridayHours real null,SaturdayHours real null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
			// SELECT * copies by position, so tempGoal must have the same columns in the same
			// order as the table created above.
			db.execSQL("INSERT INTO goals SELECT * FROM tempGoal; ");
			db.execSQL("DROP TABLE tempGoal; ");
			// Runs after the copy, so migrated rows with Pioneer 4 end up with NULL.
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
			checkTables(appContext, db);
			setUpDatabase(appContext, db, false);
			break;
		case 1058:
			// Allows only one attendance row per calendar date until 1090 adds idGroup to the key.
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
			// Versions 1064 and 1067 created and dropped a narrower table, so this create does not
			// collide with an existing one.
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
			normalizeNames(appContext, db, "publishers", true);
			normalizeNames(appContext, db, "interested", false);
			checkTables(appContext, db);
			break;
		case 1082:
			db.execSQL("ALTER TABLE interested ADD Favorite Favorite integer null");
			break;
		case 1084:
			insertInterestedIfMissing(appContext, db, 2131820970, 1);
			insertInterestedIfMissing(appContext, db, 2131820971, 1);
			insertInterestedIfMissing(appContext, db, 2131820969, 1);
			insertInterestedIfMissing(appContext, db, 2131820972, 0);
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
			// The select list maps to the insert list by position, so existing attendance rows get
			// idGroup 0. Uniqueness then becomes one row per date per group.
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
			// Builds PlacementsPA here and, below, VideoPA, PlacementsPR and VideoPR.
			addNullableColumn(db, "adjustments", "Placements".concat(publisherCode));
			addNullableColumn(db, "adjustments", "Video".concat(publisherCode));
			addNullableColumn(db, "adjustments", "Placements".concat(PIONEER_REG_CODE));
			addNullableColumn(db, "adjustments", "Video".concat(PIONEER_REG_CODE));
			break;
		case 1103:
			addNullableColumn(db, "service", "IsNew");
			break;
		case 1106:
			// Removes goals for monthly reports with zero hours and zero minutes. 1107 then
			// re-adds them with Hours 0 and Pioneer -1.
			db.execSQL("DELETE FROM goals WHERE ROWID IN (Select goals.ROWID From goals Inner Join service   On goals.idPublisher=service.idPublisher  And goals.Month=service.Month  And goals.Year=service.Year Where service.IsMonthly = 1    And service.Hours = 0    And service.Minutes = 0 ) ");
			break;
		case 1107:
			// This runs after 1106 removed the matching goals rows, so the insert does not collide
			// with the (idPublisher, Year, Month) primary key of goals.
			db.execSQL("INSERT INTO goals(idPublisher, Year, Month, Hours, Pioneer)  Select idPublisher, Year, Month, 0,-1 From service Where IsMonthly = 1    And Hours = 0    And Minutes = 0 ");
			break;
		case 1108:
			addNullableColumn(db, "service", "PioneerReport");
			break;
		case 1109:
			// Every row starts at 0, so only monthly reports carry a goal's Pioneer value.
			db.execSQL("UPDATE service Set PioneerReport= 0");
			// Rows without a matching goal get NULL from the subquery; 1110 turns those back into
			// 0.
			db.execSQL("UPDATE service Set PioneerReport= (Select goals.Pioneer From goals Where goals.idPublisher=service.idPublisher   And goals.Month=service.Month   And goals.Year=service.Year Limit 1)  Where IsMonthly = 1 ");
			break;
		case 1110:
			db.execSQL("UPDATE service Set PioneerReport= 0 Where PioneerReport Is Null ");
			break;
		case 1111:
			updateShortcuts(appContext, db);
			break;
		case 1113:
			// A report with any LDC time keeps only that time; its regular Hours and Minutes are
			// zeroed.
			db.execSQL("UPDATE service Set Hours= 0, Minutes = 0 Where HoursLDC > 0 Or MinutesLDC > 0 ");
			break;
		case 1114:
			db.execSQL("UPDATE publishers Set Disabled= 0  Where Favorite = 1 And IsMonthly = 0 ");
			break;
		case 1115:
			addNullableColumn(db, "returnvisits", "Remind");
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
			if (!GeneralPreferenceFragment
					.IsLegacyFieldsEnabled(appContext)) {
				// setValue is declared in case 1117; here it must be created again before use.
				setValue = new ContentValues();
				setValue.putNull("ReturnVisits");
				// Matches only Year 2023 with Month 9 or later; other years keep their
				// ReturnVisits.
				db.update("service", setValue, "Year".concat("=? And ").concat("Month")
						.concat(">=? "),
						new String[] { Integer.toString(2023), "9" });
			}
			break;
		case 1119:
			db.execSQL("create table service_groups (_id integer primary key autoincrement, Name text null collate nocase,Option integer not null,Disabled integer not null)");
			insertServiceGroup(db, 0);
			insertServiceGroup(db, 1);
			insertServiceGroup(db, 2);
			break;
		case 1500:
			applyUpgrade1500(appContext, db);
			break;
		case 1502:
			applyUpgrade1502(appContext, db);
			break;
		case 1503:
			setUpDatabase(appContext, db, false);
			break;
		}
	}

	/**
	 * The row is updated by idService. The return visit is saved only when that update succeeds,
	 * otherwise false is returned.
	 */
	public boolean addService(final long idService, final DateTimeHelper.CalendarDate date, final int Hours,
			final int Minutes, final long Publisher, final int IsMonthly, final int IsLDC,
			final int Placements, final int Video, final int PioneerReport, final String Notes) {
		if (updateByIdInTable(
			"service",
			serviceValues(idService, date, Hours, Minutes, Publisher, IsMonthly, IsLDC, Placements,
				Video, PioneerReport, Notes),
			idService)) {
			saveReturnVisit(idService, date, false);
			setColumnValue("returnvisits", "idService", 0L);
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

	public int getPioneer(final Periods.DateSpan period) {
		Cursor c = null;
		try {
			c = queryGoals(period);
			// Only a cursor already positioned on a row is read. An empty result or one still
			// before its first row yields 0.
			if ((c != null) && (c.isBeforeFirst() == false))
				return c.getInt(c.getColumnIndex("Pioneer"));
		} finally {
			if (c != null)
				c.close();
		}
		return 0;
	}

	/**
	 * Row 0 is the "All" publisher set up at 1020. It can never be deleted, and the call shows an
	 * error and returns false.
	 */
	public boolean deletePublisher(final long id) {
		if (id == 0)
			ErrorReporter.showMessage(appContext,
					R.string.ReportAdapter_needOnePublisher);
		else if (deleteById("publishers", id)) {
			removeShortcut(id);
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when no publisher has that full name.
	 */
	public long findPublisherId(final String fullName) {
		return findLong("publishers", "_id", publisherFullNameColumn().concat("=?"),
				new String[] { fullName }, -1L);
	}

	public ContentValues publisherValues(final String FirstName, final String LastName,
			final String IdContact, final String ThumbNailUri, final int Disabled, final String Notes) {
		final ContentValues values = new ContentValues();
		// Only the names are trimmed; the other fields are stored as passed.
		values.put("FirstName", trimText(FirstName));
		values.put("LastName", trimText(LastName));
		values.put("IdContact", IdContact);
		values.put("thumbnailUri", ThumbNailUri);
		values.put("Disabled", Disabled);
		values.put("Notes", Notes);
		return values;
	}

	/**
	 * Linked visits and reminders are removed only if the row itself was deleted.
	 */
	public boolean deleteReturnVisit(final long id) {
		if (deleteById("returnvisits", id)) {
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
		// The "Next" suffix has to match the DayNext, MonthNext and YearNext columns added at
		// 1006.
		nextMonth.putIntoValuesWithSuffix(values, "Next");
		values.put("HourNext", HourNext);
		values.put("DescriptionNext", DescriptionNext);
		values.put("Remind", Remind);
		values.put("Notes", Notes);
		return values;
	}

	public boolean deleteService(final long id) {
		if (deleteById("service", id)) {
			clearServiceLink(id);
			return true;
		}
		return false;
	}

	public boolean deleteServiceBundle(final Bundle data) {
		return deleteService(data.getLong("_id"));
	}

	public String getInterestedValue(final long Interested) {
		return queryStringValue("interested", interestedNameColumn(),
				"_id".concat("=?"), new String[] { AppUtils.toStringOrNull(Interested) });
	}

	public boolean clearReturnVisitService(final long id) {
		final ContentValues temp = new ContentValues();
		// 0 marks a return visit with no linked service.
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
	 * The period's start and end supply the month-range arguments for the goals selection.
	 */
	public Cursor queryGoals(final Periods.DateSpan period) {
		return queryRows("goals", getGoalsTable().getColumns(),
				getGoalsSelection(), buildMonthQueryArgs(period.start, period.end), null, null);
	}

	public Cursor queryAll() {
		return querySelection(null, null);
	}

}
