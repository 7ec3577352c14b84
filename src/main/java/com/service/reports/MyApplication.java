/*
 * Plugs this app's specifics into the shared AppApplication base. It runs the Bootstrapper when
 * the base context is attached and adds preference entries keyed "PREFS_IMPORT", "PREFS_GENERAL"
 * and "PREFS_REPORTS". createPreferenceFragment maps those same keys to their fragments. It also
 * supplies names, resource array ids, a backup check table and a database factory that returns a
 * prepared ReportDatabase.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.database.DbAdapter;
import start.Bootstrapper;
import util.ErrorReporter;

import com.service.common.AppApplication;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.preferences.GeneralPreferenceFragment;
import com.service.reports.preferences.ImportPreferenceFragment;
import com.service.reports.preferences.ReportsPreferenceFragment;

import java.lang.reflect.Field;

public class MyApplication extends AppApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs as soon as the base context is attached, which on Android comes before
        // Application.onCreate.
        Bootstrapper.init(this);
    }

    @Override
    public void addImportPreference(PreferenceScreen rootPrefs, Activity activity, Class classRef,
                                    Preference.OnPreferenceClickListener listener) {
        rootPrefs.addPreference(PreferenceBase.getPreference(R.string.importPrefTitle, "PREFS_IMPORT",
                activity, classRef, listener));
    }

    @Override
    public void addGeneralPreferences(PreferenceScreen preferenceScreen, Activity activity, Class classRef,
                                      Preference.OnPreferenceClickListener listener) {
        preferenceScreen.addPreference(PreferenceBase.getPreference(R.string.preferences_general, "PREFS_GENERAL",
                activity, classRef, listener));
        // Both keys added here must match the strings handled in createPreferenceFragment, or
        // tapping the entry finds no fragment.
        preferenceScreen.addPreference(PreferenceBase.getPreference(R.string.Abs_reports, "PREFS_REPORTS",
                activity, classRef, listener));
    }

    @Override
    public String getShortName() {
        return "bkr";
    }

    @Override
    public DbAdapter createDatabase(Context context, boolean writeAccess) {
        // Returned already prepared; closing it is left to the caller.
        ReportDatabase db = new ReportDatabase(context, writeAccess);
        db.prepare();
        return db;
    }

    @Override
    public String getAppName() {
        return "ServiceReports";
    }

    @Override
    public PreferenceFragmentBase createPreferenceFragment(String key) {
        // Unknown keys return null, and a null key throws NullPointerException at key.equals.
        if(key.equals("PREFS_GENERAL")) {
            return new GeneralPreferenceFragment();
        }
        if(key.equals("PREFS_REPORTS")) {
            return new ReportsPreferenceFragment();
        }
        if(key.equals("PREFS_IMPORT")) {
            return new ImportPreferenceFragment();
        }
        return null;
    }

    @Override
    public int getLanguageNamesArrayRes() {
        return 2130903040;
    }

    @Override
    public int getLanguageCodesArrayRes() {
        return 2130903041;
    }

    @Override
    public int getVersionCodesArrayRes() {
        return 2130903050;
    }

    @Override
    public int getVersionNotesArrayRes() {
        return 2130903051;
    }

    @Override
    public Field[] getStringFields() {
        // Reflects over the generated R.string class so the base can list every string resource
        // field.
        return R.string.class.getFields();
    }

    @Override
    public String getBackupCheckTable() {
        return "returnvisits";
    }

    @Override
    public String getHelpUrl() {
        return "https://www.youtube.com/playlist?list=PLACEHOLDER_PLAYLIST_ID";
    }

    @Override
    public boolean needsReminderSetup(Context context) {
        ReportDatabase db = null;
        try {
            db = new ReportDatabase(context, true);
            db.prepare();
            return db.isReminderMissing();
        } catch (SQLException ex) {
            ErrorReporter.report(ex, context);
        } catch(Exception ex) {
            ErrorReporter.report(ex, context);
        } finally {
            if(db != null)
                db.close();
        }
        return false;
    }
}
