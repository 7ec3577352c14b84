/*
 * Registers Android backup helpers for shared preferences files and, after a restore, removes
 * three entries from the restored default preferences. Failures during setup or restore are
 * logged, not thrown, so the backup process keeps running.
 */
package com.service.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import util.ErrorReporter;
import com.service.common.preferences.LocalBDPreferenceFragment;

public abstract class PrefsBackupAgent extends BackupAgentHelper {
	// Chaves dos helpers e nomes das Shared Preferences
	private static final String KEY_DATARESET = "PREF_DATARESET";
	private static final String KEY_SECURITY = "PREF_SECURITY";
	private static final String KEY_PREFHELPER = "prefhelper";
	private static final String KEY_PREFSECURITY = "prefSecurity";
	private static final String KEY_DBS = "dbs";

    private boolean shouldBackupDatabases() {
        return false;
    }

    /**
     * On API 24 and above, the framework supplies the default preferences file name. Before that,
     * the name is built as the package name plus _preferences, which is the same default naming.
     */
    private String getBackupPrefsName() {
        return (Build.VERSION.SDK_INT >= 24) ? PreferenceManager.getDefaultSharedPreferencesName(this) : (getPackageName() + "_preferences");
    }

    @Override
	public void onCreate() {
		try {
			// When backup is not available, no helper is registered and the agent saves nothing.
			if (!BackupHelper.isAvailable())
				return;

			if (shouldBackupDatabases()) {
				FileBackupHelper helper = new FileBackupHelper(this, "../databases/datas");
				addHelper(KEY_DBS, helper);

	            SharedPreferencesBackupHelper prefSecurity = new SharedPreferencesBackupHelper(this, KEY_SECURITY, KEY_DATARESET);
	            addHelper(KEY_PREFSECURITY, prefSecurity);
			}

			// Every string after the context names a shared preferences file, not a key; the
			// default preferences file goes first, followed by the listed files.
			SharedPreferencesBackupHelper prefHelper = new SharedPreferencesBackupHelper(this, getBackupPrefsName(), "",
					"files2x", "files2x0", "files2x-1", "files2x2",
					"files2x4", "files2x8", "files2x16",
					"files2x32", "files2x256", "files2x64",
					"files2x512", "files2x1024", "files2x128",
					"files2x136");

			addHelper(KEY_PREFHELPER, prefHelper);
		} catch (Exception e) {
			ErrorReporter.logException(e, this);
		} catch (Error e) {
			ErrorReporter.logException(e, this);
		}
	}

	@Override
	public void onRestoreFinished() {
		try {
			super.onRestoreFinished();
			Log.w("TAG **************", "onRestoreFinished: ");

			// This runs after the restored files have been written, so these removals apply to the
			// restored values.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();

			editor.remove(LocalBDPreferenceFragment.KeyPrefDBLocalUriTree);
			editor.remove("prefExportXlsUri");
			editor.remove("FirstTimeNotification");
			editor.apply();

			shouldBackupDatabases();
		} catch (Error e) {
			ErrorReporter.logException(e, this);
		} catch (Exception e) {
			ErrorReporter.logException(e, this);
		}
	}
}
