/*
 * Robolectric tests of the local backup settings screen, opened by key through SettingsScreens,
 * and of a backup file opened from outside through MainActivity. saveDay adds one row to the
 * service table per call and days counts those rows straight from a SQLite file, so every backup
 * and restore is judged by its row count. Work runs off the main thread, so waitFor polls while
 * idling the main looper, and confirm presses the positive button of the latest alert dialog.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.database.DbAdapter;
import app.files.FileUtils;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.preferences.MainPreferencesActivity;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.preferences.SettingsScreens;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The local backup screen (sdk 35: backups go to MediaStore's Documents/backups). */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void saveDay(int day) {
		// A fresh database with publisher id 0 is opened per call and closed after its single
		// insert, so the screens and days open the file on their own.
		ReportDatabase db = new ReportDatabase(app, false, new ReportArgs.Publisher(0, "", true)).prepare();
		db.insertReportRow(new CalendarDate(2024, 2, day), 1, 0, 0, 0, 0, 0, 0, 0, "");
		db.close();
	}

	/**
	 * Opens the file read-only by path; the cursor closes first, and finally closes the database
	 * even when the query throws.
	 */
	private static int days(File database) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT count(*) FROM service", null)) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	/** Backups, restores and look-ups run on their own threads, their answers on the main thread. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 250 polls of 20 ms, about five seconds; the last assert fails the test at the wait
		// that timed out.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void confirm() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Idling after the click runs the handlers the button posts, such as the restore and its
		// toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backUpNowThenRestoreAfterTheConfirmationBringsTheOlderDaysBackAndSendShares() throws Exception {
		MediaStoreFiles.install();
		saveDay(1);
		// Two days are stored before the backup, which the file must then hold.
		saveDay(2);
		MainPreferencesActivity screen = SettingsScreens.open("PREFS_LOCALBD");
		PreferenceFragmentBase local = screen.mPreference;
		SettingsScreens.tap(local, "prefDBLocalBackup");
		// The backup summary starts with "Last backup" once the copy is written, and the restore
		// summary then names the file under Documents/backups.
		waitFor(() -> local.findPreference("prefDBLocalBackup").getSummary().toString().startsWith("Last backup"));
		assertEquals("Documents/backups/ServiceReports.bkr", local.findPreference("prefDBLocalRestore").getSummary());

		// A third day is added after the backup, so a count back at two shows the file replaced
		// the database.
		saveDay(3);
		SettingsScreens.tap(local, "prefDBLocalRestore");
		confirm();
		assertEquals("Data restored.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, days(DbAdapter.getDatabaseFile(app)));

		SettingsScreens.tap(local, "prefDBLocalSend");
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// The started activity is a chooser carrying the ACTION_SEND intent in EXTRA_INTENT; the
		// file it streams must also hold two days.
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri sent = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(2, days(FileUtils.getFileFromUri(screen, sent)));
	}

	@Test
	public void aPickedFileThatIsNotABackupIsRefused() throws Exception {
		saveDay(1);
		MainPreferencesActivity screen = SettingsScreens.open("PREFS_LOCALBD");
		PreferenceFragmentBase local = screen.mPreference;
		SettingsScreens.tap(local, "prefDBLocalFolder");
		Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups");
		// The folder answer carries persistable read and write grants, as a folder picked through
		// the document tree gives.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(folder).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));

		SettingsScreens.tap(local, "prefDBLocalSelectFile");
		Intent picker = shadowOf(screen).getNextStartedActivity();
		// the file picker opens in the chosen folder
		assertEquals(folder, picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
		// A text file with the backup extension, so only its contents can mark it as not a backup.
		File notes = new File(app.getCacheDir(), "notes.bkr");
		Files.write(notes.toPath(), "not a database".getBytes());
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		confirm();
		assertEquals("This is not a valid backup file.", ShadowToast.getTextOfLatestToast());
		// The refused restore leaves the database at its one saved day.
		assertEquals(1, days(DbAdapter.getDatabaseFile(app)));
	}

	@Test
	public void automaticBackupAfterAChangeWritesTheFile() throws Exception {
		MediaStoreFiles.install();
		MainPreferencesActivity screen = SettingsScreens.open("PREFS_LOCALBD");
		SettingsScreens.tap(screen.mPreference, "prefDBLocalBackupAuto");
		assertTrue(((CheckBoxPreference) screen.mPreference.findPreference("prefDBLocalBackupAuto")).isChecked());

		// The BackupManager change count is read before and after saving, so only the save's own
		// calls count.
		int changes = shadowOf(new BackupManager(app)).getDataChangedCount();
		saveDay(1);
		// the Android backup is told of the change
		assertTrue(shadowOf(new BackupManager(app)).getDataChangedCount() > changes);
		// Advances main-looper time by two seconds so delayed work can start, then polls
		// MediaStore for the file by display name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Uri files = MediaStore.Files.getContentUri("external");
		waitFor(() -> {
			try (Cursor c = app.getContentResolver().query(files, null, "_display_name = 'ServiceReports.bkr'", null, null)) {
				// The first column's value is appended to the collection URI to reach the file;
				// any exception counts as not yet written.
				return c.moveToFirst() && days(FileUtils.getFileFromUri(screen, Uri.withAppendedPath(files, c.getString(0)))) == 1;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void aBackupFileOpenedWithTheAppIsRestored() throws Exception {
		saveDay(1);
		File backup = new File(app.getCacheDir(), "ServiceReports.bkr");
		// The copy holds one day; the second day is saved only afterwards, so a count of one shows
		// the copy was restored.
		Files.copy(DbAdapter.getDatabaseFile(app).toPath(), backup.toPath());
		saveDay(2);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backup), "application/octet-stream");
		// The manifest must route ACTION_VIEW of an octet-stream file to MainActivity.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		// Opening with that intent asks for confirmation before restoring.
		Robolectric.buildActivity(MainActivity.class, view).setup();
		confirm();
		assertEquals("Data restored.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, days(DbAdapter.getDatabaseFile(app)));
	}
}
