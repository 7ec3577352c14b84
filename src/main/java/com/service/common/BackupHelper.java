/*
 * Wraps the platform BackupManager so callers can report that backup data changed: tryCreate
 * builds an instance or returns null if construction throws, and notifyDataChanged forwards to
 * dataChanged.
 */
package com.service.common;

import android.app.backup.BackupManager;
import android.content.Context;

public class BackupHelper {
	
	private Context context;
	private BackupManager backupManager;

	public BackupHelper(Context context) {
		this.context = context;
        this.backupManager = new BackupManager(context);
	}

	public static boolean isAvailable() {
		return true;
	}

	/**
	 * Catches any Throwable, errors included, and returns null, so callers must check the result
	 * before use.
	 */
	public static BackupHelper tryCreate(Context context) {
		BackupHelper instance = null;
		try {
			instance = new BackupHelper(context);
		} catch (Throwable e) { }
		return instance;
	}

    public void notifyDataChanged() {
        if (backupManager != null)
			backupManager.dataChanged();
    }

}
