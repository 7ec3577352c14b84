/*
 * Runs the online-backup settings screen against a local Drive transport for one fixed account, so
 * uploads, listings and deletions act on local storage. Each test starts from a freshly created
 * database. It drives the screen through sign-in results, preference taps and dialog buttons, then
 * checks what the Drive app-data folder holds and how many service rows the database has. Drive
 * calls finish off the main thread, so waitFor polls while idling the main looper. The tests cover
 * manual and automatic backup, restore from the chooser and from the drawer, deleting every
 * backup, and a backup queued in WorkManager while offline.
 */
package drive.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.database.DbAdapter;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.LocalDriveTransport;
import com.google.api.services.drive.model.File;
import com.service.common.ResourceIds;
import com.service.common.preferences.MainPreferencesActivity;
import com.service.common.preferences.SettingsScreens;
import com.service.common.DateTimeHelper.CalendarDate;
import app.database.PublisherEntries;
import com.service.reports.MainActivity;
import com.service.reports.R;
import com.service.reports.ReportArgs;
import com.service.reports.ReportDatabase;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The online-backup screen against the local Drive service, as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBackupTest {
    private static final String ACCOUNT = "ana@example.org";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's database, as a first start makes it. */
    @Before
    public void createDatabase() {
        // Publisher 0 with an empty name is used both here and in addDay, so the report rows
        // counted by days() belong to it.
        new ReportDatabase(app, false, new ReportArgs.Publisher(0, "", true)).prepare().close();
    }

    /** The Drive calls run on the manager's thread, their answers on the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper so callbacks
        // posted by the background thread run. The final assert fails the test on timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean toastShows(int resId) {
        String toast = ShadowToast.getTextOfLatestToast();
        // Matches by prefix, so a toast that appends more text to the resource string still
        // counts.
        return toast != null && toast.startsWith(app.getString(resId));
    }

    private List<File> backups() throws Exception {
        // A Drive client over the same local transport and account as the app. It lists the
        // app-data folder newest first, so index 0 is the most recent backup.
        Drive drive = new Drive.Builder(new LocalDriveTransport(app, ACCOUNT), GsonFactory.getDefaultInstance(), null).build();
        return drive.files().list().setSpaces("appDataFolder").setOrderBy("modifiedTime desc").execute().getFiles();
    }

    private int days() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DbAdapter.getDatabaseFile(app).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT COUNT(*) FROM service", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void addDay() {
        ReportDatabase db = new ReportDatabase(app, false, new ReportArgs.Publisher(0, "", true)).prepare();
        // One report row on a fixed date, so days() goes from 0 to 1 and a restore of an older
        // backup brings it back to 0.
        db.insertReportRow(new CalendarDate(2024, 2, 10), 2, 0, 0, 0, 0, 0, 1, 0, "");
        db.close();
    }

    private MainPreferencesActivity openWithDefaultAccount() {
        // Storing the default account up front lets the backup run without the sign-in chooser.
        // The tests that use this helper never answer a sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDBOnlineAccountDefault", true)
                .putString("prefAccounDefault", ACCOUNT).apply();
        return SettingsScreens.open("PREFS_ONLINEBD");
    }

    /** The sign-in chooser opened by the screen answers with the chosen account. */
    private static void signIn(MainPreferencesActivity screen) {
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Answers the chooser started for a result with the account name that the Drive calls use.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
    }

    /** The restore's progress dialog shows the whole download, and OK restores it. */
    private static void confirmDownload() throws InterruptedException {
        // The first shown ProgressDialog is taken. Its OK button becomes visible only when the
        // download finishes, and it must then stand at 100.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        waitFor(() -> progress.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        assertEquals(100, progress.getProgress());
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK performs the restore and closes the dialog.
        assertFalse(progress.isShowing());
    }

    @Test
    public void backUpNowSignsInAndUploadsTheDatabase() throws Exception {
        MainPreferencesActivity screen = SettingsScreens.open("PREFS_ONLINEBD");
        // a sign-in that comes back without an account backs nothing up
        SettingsScreens.tap(screen.mPreference, "prefDBOnlineBackup");
        // An OK result without KEY_ACCOUNT_NAME must upload nothing.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(backups().isEmpty());
        SettingsScreens.tap(screen.mPreference, "prefDBOnlineBackup");
        signIn(screen);
        waitFor(() -> toastShows(ResourceIds.backupDone));

        List<File> backups = backups();
        assertEquals(1, backups.size());
        assertEquals(DbAdapter.getDatabaseFile(app).getName(), backups.get(0).getName());
        // The upload keeps the database file's name and byte length. A manual backup is marked
        // AutoSave "false" in its app properties.
        assertEquals(DbAdapter.getDatabaseFile(app).length(), (long) backups.get(0).getSize());
        assertEquals("false", backups.get(0).getAppProperties().get("AutoSave"));
    }

    @Test
    public void restoringTheOlderOfTwoBackupsBringsItsDatabaseBack() throws Exception {
        MainPreferencesActivity screen = SettingsScreens.open("PREFS_ONLINEBD");
        // choosing the default account turns automatic backup on
        SettingsScreens.tap(screen.mPreference, "prefDBOnlineAccountDefault");
        signIn(screen);
        // The checkbox is ticked asynchronously after sign-in, so the test waits for it.
        waitFor(() -> ((CheckBoxPreference) screen.mPreference.findPreference("prefDBOnlineBackupAuto")).isChecked());
        SettingsScreens.tap(screen.mPreference, "prefDBOnlineBackup");
        waitFor(() -> toastShows(ResourceIds.backupDone));
        // a change is backed up on its own, beside the manual backup of the same minute
        addDay();
        // Three seconds of main-looper time are advanced so the automatic backup triggered by the
        // change can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> {
            try {
                // BooleanSupplier cannot throw a checked exception, so a listing failure is
                // rethrown as AssertionError and fails the test.
                return backups().size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, days());

        SettingsScreens.tap(screen.mPreference, "prefDBOnlineRestore");
        // The restore first shows progress while listing. The wait ends at the first alert that is
        // not a ProgressDialog, which is the chooser.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // the chooser lists both, newest first; the older one is chosen
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        List<File> listed = backups();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // The chooser's first entry must be the newest listed backup, so item 1 is the manual
        // backup made before addDay.
        assertEquals(listed.get(0).getId(), ((File) chooser.getListView().getAdapter().getItem(0)).getId());
        shadowOf(chooser).clickOnItem(1);
        confirmDownload();
        assertEquals(0, days());
    }

    @Test
    public void theDrawersRestoreEntryBringsTheBackupBack() throws Exception {
        SettingsScreens.tap(openWithDefaultAccount().mPreference, "prefDBOnlineBackup");
        waitFor(() -> toastShows(ResourceIds.backupDone));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDBOnlineRestoreMenu", true).apply();
        addDay();
        assertEquals(1, days());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigationDrawer).getView();
        // The drawer's adapter fills asynchronously, so the test waits for more than three entries
        // before searching.
        waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 3);
        int position = 0;
        // Scans from position 0 for the entry whose id is -8, the restore entry shown after
        // prefDBOnlineRestoreMenu was set.
        while (((PublisherEntries.PublisherEntry) drawer.getItemAtPosition(position)).getId() != -8)
            position++;
        // The click passes no view, only the position and the same id.
        drawer.performItemClick(null, position, -8);
        confirmDownload();
        assertEquals(0, days());
    }

    @Test
    public void deleteAllEmptiesTheDrive() throws Exception {
        MainPreferencesActivity screen = openWithDefaultAccount();
        SettingsScreens.tap(screen.mPreference, "prefDBOnlineBackup");
        waitFor(() -> toastShows(ResourceIds.backupDone));
        assertEquals(1, backups().size());

        SettingsScreens.tap(screen.mPreference, "prefDBOnlineBackupClear");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> toastShows(ResourceIds.backupsDeleted));
        assertTrue(backups().isEmpty());
    }

    @Test
    public void offlineBackupIsQueuedAndUploadedWhenTheNetworkIsBack() throws Exception {
        // WorkManager is initialised here with a synchronous executor, so enqueuing and the later
        // run finish inside the calls.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        MainPreferencesActivity screen = openWithDefaultAccount();
        // A null active network makes the backup queue a work tagged "Backup" instead of
        // uploading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SettingsScreens.tap(screen.mPreference, "prefDBOnlineBackup");

        WorkInfo queued = WorkManager.getInstance(app).getWorkInfosByTag("Backup").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, queued.getState());
        assertTrue(backups().isEmpty());
        // the network is back
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(queued.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(queued.getId()).get().getState());
        assertEquals(1, backups().size());
        // After the upload succeeds, no file named "backup@" plus the account may remain in the
        // files directory.
        assertFalse(new java.io.File(app.getFilesDir(), "backup@" + ACCOUNT).exists());
    }
}
