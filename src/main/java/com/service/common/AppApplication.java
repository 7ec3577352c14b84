package com.service.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.database.DbAdapter;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.security.AuthenticationActivity;
import util.ErrorReporter;

import java.lang.reflect.Field;

/**
 * The shared base application: the app supplies its names, preference screens, arrays and
 * database; this class keeps the database that the list loaders share and runs the start and
 * restore hooks.
 */
public abstract class AppApplication extends Application implements Configuration.Provider {

    private DbAdapter database;

    public abstract void addImportPreference(PreferenceScreen rootPrefs, Activity activity, Class classRef,
                                             Preference.OnPreferenceClickListener listener);

    public abstract void addGeneralPreferences(PreferenceScreen preferenceScreen, Activity activity, Class classRef,
                                               Preference.OnPreferenceClickListener listener);

    /** The backup file extension and the backup mime suffix. */
    public abstract String getShortName();

    /** A new adapter, opened with the current schema; the caller closes it. */
    public abstract DbAdapter createDatabase(Context context, boolean readOnly);

    /** The backup file base name. */
    public abstract String getAppName();

    public abstract PreferenceFragmentBase createPreferenceFragment(String key);

    /** The language entries array. */
    public abstract int getLanguageNamesArrayRes();

    /** The language values array. */
    public abstract int getLanguageCodesArrayRes();

    /** The version codes integer array of the what's-new dialog. */
    public abstract int getVersionCodesArrayRes();

    /** The version notes string array, one note a version code. */
    public abstract int getVersionNotesArrayRes();

    public abstract Field[] getStringFields();

    /** A table every valid backup holds. */
    public abstract String getBackupCheckTable();

    public abstract String getHelpUrl();

    public abstract boolean needsReminderSetup(Context context);

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** The adapter the list loaders share; it stays open until closeDatabase. */
    public synchronized DbAdapter getDatabase(Context context) {
        if (database == null)
            database = createDatabase(this, false);
        return database;
    }

    public synchronized void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /** True while the online backup's upload (the work DriveBackupManager tags "Backup") runs. */
    public boolean isBackupRunning(Context context) {
        try {
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag("Backup").get())
                if (info.getState() == WorkInfo.State.RUNNING)
                    return true;
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        return false;
    }

    /**
     * The restored file is opened once, so that it is upgraded to the current schema; the PINs it
     * holds become the app's PINs (the first unlock then asks for the PIN), and its reminders are
     * scheduled.
     */
    public void onDatabaseRestored(Activity activity, DbAdapter.Callback callback) {
        DbAdapter db = null;
        try {
            db = createDatabase(activity, false);
            restoreCredentials(db.getSecurityCredentials(), AuthenticationActivity.getSecurityPrefs(activity), true);
            restoreCredentials(db.getDataResetCredentials(), AuthenticationActivity.getResetPrefs(activity), false);
            db.setBackupEnabled(true);
            if (callback != null)
                callback.onSuccess();
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
            if (callback != null)
                callback.onError();
        } finally {
            if (db != null)
                db.close();
        }
    }

    private static void restoreCredentials(Cursor cursor, SharedPreferences prefs, boolean needFirstPin) {
        try {
            if (cursor != null && cursor.moveToFirst())
                prefs.edit().putString("password", cursor.getString(0)).putString("salt", cursor.getString(1))
                        .putBoolean("needFirstPin", needFirstPin).apply();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void onStartup(Activity activity) {
        if (needsReminderSetup(activity))
            updateAlarms(activity, true);
    }

    public void onVersionChanged(Activity activity) {
        updateAlarms(activity, true);
    }

    /** Schedules the report reminder and the reminder of every return visit again. */
    public void updateAlarms(Context context, boolean enabled) {
        DbAdapter db = createDatabase(context, false);
        try {
            db.setBackupEnabled(enabled);
        } finally {
            db.close();
        }
    }

    /** No link to show the app to others. */
    public String getShowUrl() {
        return null;
    }

    public String getPrivacyPolicyUrl(Activity activity) {
        return "https://www.privacy.example/policy";
    }

    public void recommendApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getApplicationInfo().loadLabel(getPackageManager()).toString());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public void configureAboutCategory(Activity activity, PreferenceCategory category, Preference preference) {
    }
}
