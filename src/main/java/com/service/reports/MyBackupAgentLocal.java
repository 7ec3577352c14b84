/*
 * A backup agent that adds five named SharedPreferences files to the backup set. After a restore
 * it removes certain entries from the default preferences and from the "main" file.
 */
package com.service.reports;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.files.FileUtils;

import com.service.common.PrefsBackupAgent;

public class MyBackupAgentLocal extends PrefsBackupAgent {
	@Override	
	public void onCreate() {
		super.onCreate();
		
		addHelper("prefLocal", new SharedPreferencesBackupHelper(this, 
				"main",
				"interested",
				"publishers", 
				"report", 
				"goal"));
	}
	
	@Override
	public void onRestoreFinished() {
		super.onRestoreFinished();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Only one branch runs. When the URI key exists, it and "prefReportS4" are removed;
		// otherwise, when FileUtils.isROrLater() holds, "prefReportS4" and the file-path key are
		// removed instead.
		if(prefs.contains("prefReportS4Uri")) {
			editor.remove("prefReportS4");
			editor.remove("prefReportS4Uri");
		}
		else if(FileUtils.isROrLater()) {
			editor.remove("prefReportS4");
			editor.remove("prefReportS4File");
		}
		
		// This key is cleared from the "main" file through its own editor and apply.
		getSharedPreferences("main", MODE_PRIVATE).edit().remove("AlarmReturnVisits").apply();

		// Commits the default-preference removals queued above.
		editor.apply();
	}
}
