/*
 * Exercises the import settings screen end to end. Small XLSX and CSV files are written to the
 * cache directory and handed back as the result of the file picker. The two-table dialog is
 * confirmed, and the test polls until the import's progress dialog is gone. The SQLite tables are
 * then read directly to compare stored values. Further tests cover the column help text,
 * replacement of the whole database by a package that answers the import broadcast, and the row
 * rules for dates and phone numbers. Each test first gets a freshly prepared database and an open
 * import screen from setUp.
 */
package com.service.reports.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import app.database.DbAdapter;
import excel.ExcelWorkbook;

import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.preferences.ImportPreferenceFragmentBase;
import com.service.common.preferences.MainPreferencesActivity;
import com.service.common.preferences.SettingsScreens;
import com.service.reports.ReportDatabase;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A spreadsheet picked on the import screen, its sheets matched to the tables, imported, summed up.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportPreferenceFragmentTest {
	private MainPreferencesActivity screen;

	@Before
	public void setUp() {
		// The database is created and closed before the screen opens, so the import and the direct
		// SQLite reads find the tables present.
		new ReportDatabase(RuntimeEnvironment.getApplication(), false).prepare().close();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		screen = SettingsScreens.open("PREFS_IMPORT");
	}

	/**
	 * Appends after the rows already present, so repeated calls build the sheet top to bottom.
	 * Numbers become numeric cells and everything else is cast to String, so "" gives an empty
	 * text cell and a value of another type would throw ClassCastException.
	 */
	private static void addRow(Sheet sheet, Object... values) {
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Number) row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
			else row.createCell(i).setCellValue((String) values[i]);
		}
	}

	/**
	 * Builds a workbook whose interested sheet always holds a header and Ana's row, and whose
	 * reports sheet holds a header plus the given rows. The sheets are named with the fragment's
	 * constants so the import can match them to its tables. The file goes to the same cache path
	 * each time.
	 */
	private File workbook(Object[]... reportRows) throws Exception {
		XSSFWorkbook book = new XSSFWorkbook();
		Sheet people = book.createSheet(ImportPreferenceFragment.IMPORT_INTERESTED);
		addRow(people, "First name", "Last name", "Group", "Student", "Mobile", "Home", "Work", "E-mail", "Street", "City", "Notes");
		addRow(people, "Ana", "Reis", "North", 1, "555-12.34", "", "", "", "Main St 4", "Lisbon", "Likes music");
		Sheet reports = book.createSheet(ImportPreferenceFragment.IMPORT_REPORTS);
		addRow(reports, "Group", "Date", "Placements", "Videos", "Hours", "Minutes", "Return visits", "Studies", "Notes");
		for (Object[] row : reportRows) addRow(reports, row);
		File file = new File(screen.getCacheDir(), "import.xlsx");
		try (FileOutputStream out = new FileOutputStream(file)) {
			book.write(out);
		}
		return file;
	}

	/** Picks the file on the import screen; the dialog of the tables to import. */
	private AlertDialog pick(File file) {
		SettingsScreens.tap(screen.mPreference, "prefImportTables");
		// The preference tap starts the picker for a result, and the test answers it as if the
		// user chose the file.
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AlertDialog tables = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists exactly two tables, people and reports, whatever file was picked.
		assertEquals(2, tables.getListView().getCount());
		return tables;
	}

	/** Confirms the tables and waits for the import's summary. */
	private static void confirm(AlertDialog tables) throws Exception {
		tables.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Up to 200 rounds of 50 ms (about ten seconds) are allowed. The loop stops once the
		// newest dialog is no longer a showing ProgressDialog, meaning the summary toast or dialog
		// has replaced it.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Fails the test when the query returns no rows. Otherwise the cursor is left on the first row
	 * for the caller, which closes it.
	 */
	private static Cursor query(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		assertTrue(cursor.moveToFirst());
		return cursor;
	}

	@Test
	public void theSheetsAreImportedIntoTheTablesAndSummedUp() throws Exception {
		// The reports row holds group, date, placements 2, videos 1, hours 3, minutes 30, return
		// visits 4, study names and notes, in the reports sheet's column order.
		confirm(pick(workbook(new Object[]{"Field", "2024-09-15", 2, 1, 3, 30, 4, "Ana, Rui", "Park"})));
		// One interested row plus one report row gives "2 rows imported.".
		assertEquals("2 rows imported.", ShadowToast.getTextOfLatestToast());

		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DbAdapter.getDatabaseFile(screen).getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor person = query(db, "SELECT FirstName, LastName, g.Name, Student, PhoneMobile, Street, City, Notes FROM interested i"
					 + " JOIN interested_groups g ON g._id = i.idGroup WHERE FirstName = 'Ana'");
			 Cursor report = query(db, "SELECT s.idPublisher, g.Name, Year, Month, Day, Placements, Video, Hours, Minutes,"
					 + " ReturnVisits, BibleStudies, BibleStudiesNames, Notes FROM service s JOIN service_groups g ON g._id = s.idGroup")) {
			// The phone "555-12.34" is stored as "555 12 34". The group name "North" is resolved
			// through interested_groups, and the empty Home, Work and E-mail cells are not
			// selected.
			assertEquals("Ana|Reis|North|1|555 12 34|Main St 4|Lisbon|Likes music", join(person));
			// "2024-09-15" is stored as Year 2024, Month 8, Day 15, a zero-based month. The study
			// names "Ana, Rui" give BibleStudies 2, and rows imported without a publisher get
			// idPublisher 0.
			assertEquals("0|Field|2024|8|15|2|1|3|30|4|2|Ana, Rui|Park", join(report));
		}
	}

	@Test
	public void aCsvFileGoesToTheChosenTableAndARowTheDatabaseRefusesIsCountedAsFailed() throws Exception {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DbAdapter.getDatabaseFile(screen).getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			// The trigger aborts any insert whose FirstName is 'Bad', so exactly one CSV row fails
			// inside the database rather than in parsing.
			db.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON interested WHEN NEW.FirstName = 'Bad' BEGIN SELECT RAISE(ABORT, 'refused'); END");
		}
		File file = new File(screen.getCacheDir(), "people.csv");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Semicolon-separated, header first. Only "First name" and "Last name" are given, and
			// the refused row is the file's third line.
			out.write("First name;Last name\nAna;Reis\nBad;Row\nRui;Melo\n".getBytes("UTF-8"));
		}
		AlertDialog tables = pick(file);
		// A CSV file has no sheet names, so one table is ticked in the dialog before confirming.
		shadowOf(tables).clickOnItem(ImportPreferenceFragment.ItemInterested);
		confirm(tables);

		assertEquals(" \u2022 2 rows imported.\n \u2022 Rows not imported: 3",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theHowToListsTheColumnsInTheOrderTheImportReadsThem() {
		SettingsScreens.tap(screen.mPreference, "prefImportHowTo");
		AlertDialog tables = ShadowAlertDialog.getLatestAlertDialog();
		// The same table-choice dialog is used for the help. Ticking the reports item and
		// confirming shows that table's column list.
		shadowOf(tables).clickOnItem(ImportPreferenceFragment.ItemReports);
		tables.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(text, text.contains("Reports:\n \u2022 Column A: Group (optional)\n \u2022 Column B: Date (a date);\n   e.g. 2024-09-15"
				+ "\n \u2022 Column C: Placements\n \u2022 Column D: Videos\n \u2022 Column E: Hours\n \u2022 Column F: Minutes"
				+ "\n \u2022 Column G: Return visits\n \u2022 Column H: Bible studies (names, separated by commas)\n \u2022 Column I: Notes\n"));
	}

	@Test
	public void theSisterAppAnswersWithItsDatabaseWhichReplacesThisOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A database holding the publisher Rui Melo is prepared and copied aside as sister.db. Rui
		// is then deleted from the live file, so finding him again afterwards proves the copy
		// replaced it.
		ReportDatabase sisterData = new ReportDatabase(app, false);
		sisterData.prepare();
		sisterData.createPublisherFromName("Rui Melo");
		sisterData.close();
		File sisterFile = new File(screen.getCacheDir(), "sister.db");
		Files.copy(DbAdapter.getDatabaseFile(app).toPath(), sisterFile.toPath());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DbAdapter.getDatabaseFile(app).getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			db.execSQL("DELETE FROM publishers WHERE FirstName = 'Rui'");
		}
		// The sister app: installed, it answers the import broadcast with its database's Uri.
		PackageInfo sister = new PackageInfo();
		sister.packageName = "com.servico.relatorios";
		sister.applicationInfo = new ApplicationInfo();
		sister.applicationInfo.packageName = sister.packageName;
		// The package is registered with a MAIN/LAUNCHER activity so the screen can find it as
		// installed.
		shadowOf(app.getPackageManager()).installPackage(sister);
		ComponentName launcher = new ComponentName(sister.packageName, sister.packageName + ".MainActivity");
		IntentFilter start = new IntentFilter(Intent.ACTION_MAIN);
		start.addCategory(Intent.CATEGORY_LAUNCHER);
		start.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, start);
		List<String> from = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				from.add(intent.getStringExtra("fromPackage"));
				// The receiver stands in for that package: it records the sender's "fromPackage"
				// extra and answers the ordered broadcast with the copy's file Uri as result data.
				setResultData(Uri.fromFile(sisterFile).toString());
			}
		}, new IntentFilter("com.service.import"));

		SettingsScreens.tap(screen.mPreference, "prefImportReport");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one broadcast arrived, and it named this app's package.
		assertEquals("[com.service.reports]", from.toString());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DbAdapter.getDatabaseFile(app).getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor publisher = query(db, "SELECT LastName FROM publishers WHERE FirstName = 'Rui'")) {
			assertEquals("Melo", publisher.getString(0));
		}
	}

	@Test
	public void theRowRulesReadDatesInTheirFormsAndTidyPhones() throws Exception {
		XSSFWorkbook book = new XSSFWorkbook();
		Row cells = book.createSheet("dates").createRow(1);
		cells.createCell(0).setCellValue(20240915);
		cells.createCell(1).setCellValue(45550);
		// Columns 0 to 4 give the same day in five forms: a yyyyMMdd number, a plain number, a
		// real date cell, a yyyyMMdd string and a dd/MM/yyyy string.
		cells.createCell(2).setCellValue(new GregorianCalendar(2024, 8, 15));
		// The date cell gets its own new style, so setting its data format changes no other cell.
		cells.getCell(2).setCellStyle(book.createCellStyle());
		cells.getCell(2).getCellStyle().setDataFormat((short) 14);
		cells.createCell(3).setCellValue("20240915");
		cells.createCell(4).setCellValue("15/09/2024");
		cells.createCell(5).setCellValue(0);
		cells.createCell(6).setCellValue("soon");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		book.write(bytes);
		ExcelWorkbook workbook = new ExcelWorkbook();
		// Only the second sheet row was filled, yet it is read back as the first entry of
		// getRows().
		workbook.read(new ByteArrayInputStream(bytes.toByteArray()), false, null);
		ExcelWorkbook.ExcelSheet.ImportRow row = workbook.getSheet(0).getRows().get(0);

		for (int column = 0; column < 5; column++) {
			CalendarDate date = ImportPreferenceFragmentBase.getValueDate(screen, row, column);
			// Each form must give year 2024, month 8, day 15, with the same zero-based month as
			// GregorianCalendar(2024, 8, 15).
			assertEquals("column " + column, "2024-8-15", date.year + "-" + date.month + "-" + date.day);
		}
		// A zero and a non-date word both give an unset date rather than an exception.
		assertTrue(ImportPreferenceFragmentBase.getValueDate(screen, row, 5).isUnset());
		assertTrue(ImportPreferenceFragmentBase.getValueDate(screen, row, 6).isUnset());
		// Surrounding spaces are trimmed and '-' and '.' become spaces. A value holding only
		// separators gives null instead of an empty string.
		assertEquals("555 12 34", ImportPreferenceFragmentBase.getPhoneNumber(" 555-12.34 "));
		assertNull(ImportPreferenceFragmentBase.getPhoneNumber(" - "));
	}

	/**
	 * Reads every column as text and joins them with '|', so a whole row is compared in one
	 * assertEquals. Numeric columns come back as their decimal text, for example "2024".
	 */
	private static String join(Cursor cursor) {
		StringBuilder text = new StringBuilder(cursor.getString(0));
		for (int i = 1; i < cursor.getColumnCount(); i++) text.append('|').append(cursor.getString(i));
		return text.toString();
	}
}
