/*
 * Background WorkManager job that uploads each file in the app's internal files directory whose
 * name starts with "backup@". It creates one DriveBackupManager per file, taking the account from
 * the rest of the name. doWork reports success only if no upload failed.
 */
package com.service.common.drive;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import drive.backup.DriveBackupManager;
import util.ErrorReporter;

import java.io.File;

public class UploadWorker extends Worker {

    public UploadWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    private static boolean uploadBackup(Context context, File backupFile)
    {
        // A file that vanished after the directory was listed counts as done rather than as a
        // failure.
        if (!backupFile.exists())
            return true;
        
        // The account name follows the first "@" of the backup file name
        DriveBackupManager backupManager = new DriveBackupManager(context, backupFile.getName().substring("backup@".length()));
        return backupManager.backupFile(backupFile);
    }

    @Override
    public Result doWork() {
        // Result.failure ends the work as failed without a retry.
        if (allBackupsUploaded(getApplicationContext()))
            return Result.success();
        else
            return Result.failure();
    }

    public boolean allBackupsUploaded(Context appContext)
    {
        boolean success;
        try {
            success = true;
            File filesDir = appContext.getFilesDir();
            if (filesDir != null) {
                File[] files = filesDir.listFiles();
                if (files != null) {
                    for (File backupFile : files) {
                        String name = backupFile.getName();
                        if (name.startsWith("backup@")) {
                            // A failed upload clears success, but the loop goes on, so the
                            // remaining backups are still attempted.
                            if (!uploadBackup(appContext, backupFile))
                                success = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
          // Any exception stops the remaining uploads, is logged, and turns the result into a
          // failure.
          ErrorReporter.logException(ex, appContext);
          success = false;
        }
        return success;
    }
}
