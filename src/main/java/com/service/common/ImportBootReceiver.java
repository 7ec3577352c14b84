/*
 * Handles two kinds of broadcast. After a reboot or boot it asks the application to re-register
 * its alarms. On the custom import action it backs the database up to a cache file and returns a
 * readable URI for it to the sending package as the broadcast result. Static helpers wrap
 * AlarmManager to set, schedule and cancel wake-up alarms, and they log failures instead of
 * throwing them.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.database.DbAdapter;
import androidx.core.app.AlarmManagerCompat;
import app.files.FileUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.io.File;
import java.util.Calendar;

public abstract class ImportBootReceiver extends BroadcastReceiver {
	/**
	 * The result string starts empty and stays empty if the backup returns false or anything
	 * throws. The code still reports RESULT_OK in those cases, so a receiver of the result has to
	 * treat an empty string as no file.
	 */
	private void handleImport(Context context, Intent intent) {
		String uri = "";
		
		try {
			File fp = new File(context.getCacheDir(), "ImportData.imp");
			
			// Tentamos executar a exportacao
			if (DbAdapter.backupToFile(context, false, false, fp)) {
				Uri fileUri = FileUtils.getFileUri(context, fp);
				uri = fileUri.toString();
				// Grants read access on the file URI to the package named in the fromPackage
				// extra, so that package can open a file inside this app's cache directory.
				context.grantUriPermission(intent.getStringExtra("fromPackage"), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
		
		setResult(Activity.RESULT_OK, uri, null);
	}

	/**
	 * Removes the alarm registration and also cancels the PendingIntent itself, so that intent can
	 * no longer be sent afterwards.
	 */
	public static void cancelAlarm(Context context, PendingIntent alarmIntent) {
		try {
			AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmService.cancel(alarmIntent);
			alarmIntent.cancel();
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		}
	}

	/**
	 * Gives the milliseconds from now until an epoch time, and a negative value once that time has
	 * passed; for example, a time 5000 ms in the past gives -5000.
	 */
	public static long timeUntil(long time) {
		return time - Calendar.getInstance().getTimeInMillis();
	}

	public static long timeUntil(Calendar when) {
		return timeUntil(when.getTimeInMillis());
	}

	public static void setAlarm(Context context, long timeInMillis, PendingIntent alarmIntent) {
		try {
			AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmService.set(AlarmManager.RTC_WAKEUP, timeInMillis, alarmIntent);
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		}
	}

	/**
	 * An empty label takes the plain set path, which may fire inexactly. A non-empty label asks
	 * for an exact alarm when the platform allows one.
	 */
	public static void scheduleAlarm(Context context, long timeInMillis, PendingIntent alarmIntent, String label) {
        if (StringUtils.isEmpty(label))
			setAlarm(context, timeInMillis, alarmIntent);
		else 
			try {
				AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// On API 31 and above, exact alarms need special permission. When
				// canScheduleExactAlarms is false, the code falls back to an inexact set for the
				// same time.
				boolean canScheduleExact = (Build.VERSION.SDK_INT >= 31) ? alarmService.canScheduleExactAlarms() : true;

				if (canScheduleExact)
                    AlarmManagerCompat.setExact(alarmService, AlarmManager.RTC_WAKEUP, timeInMillis, alarmIntent);
				else
					alarmService.set(AlarmManager.RTC_WAKEUP, timeInMillis, alarmIntent);
			} catch (Exception e) {
				ErrorReporter.logException(e, context);
			}
	}

	/**
	 * Delegates to the application object, which re-registers the alarms; the false argument is
	 * passed through unchanged.
	 */
	public void rescheduleAlarms(Context context) {
		AppApplication app = (AppApplication) context.getApplicationContext();
		app.updateAlarms(context, false);
	}	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
	
			if (action != null) {
				// Alarms registered with AlarmManager are cleared on reboot, so every one of the
				// three boot-style actions leads to rescheduling, including the HTC quick-boot
				// action.
				if (
						action.equals(Intent.ACTION_REBOOT) ||
						action.equals(Intent.ACTION_BOOT_COMPLETED) ||
						action.equals("com.htc.intent.action.QUICKBOOT_POWERON") // HTC Devices During Boot
				) 
					rescheduleAlarms(context);
				else if (action.equals("com.service.import")) 
					handleImport(context, intent);
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
	}
}
