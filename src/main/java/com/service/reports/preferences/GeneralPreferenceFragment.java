/*
 * Binds the general settings screen to the default shared preferences and offers static helpers
 * that other code uses to read or clear those settings. onCreate inflates the preferences, fills
 * each summary from the stored value and attaches listeners. The year and distance entries open a
 * popup menu whose item ids are the stored ints, and the reminder checkbox schedules or cancels
 * the reminder worker. The export folder entry starts a folder picker whose result comes back
 * through onActivityResult. The interested-groups entry opens a group dialog that reopens itself
 * after each add, edit, delete or cancel, and enabling the reminder may finish later in
 * onRequestPermissionsResult.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.files.FileUtils;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.reports.InterestedListActivity;
import com.service.reports.R;
import com.service.reports.ReportArgs;
import com.service.reports.ReportDatabase;
import com.service.reports.workmanager.WorkerRemindReport;

import util.ErrorReporter;

public class GeneralPreferenceFragment extends PreferenceFragmentBase {
	
	public static final String KEY_prefTPUser = "prefTPUser";

	private static final String KEY_prefLegacy = "prefLegacy";
	private static final String KEY_prefConfRemindReport = "prefConfRemindReport";
	/**
	 * Request code for the folder picker started from the export folder entry; onActivityResult
	 * matches on it to save the chosen folder.
	 */
	private static final int GET_XLS_FOLDER = 10;

	public static final String KEY_prefYear = "prefYear";
	public static final int YEAR_SERVICE = 0;
	public static final int YEAR_CALENDAR = 1;
	
	public static final String KEY_prefLDC = "prefLDC";
	/**
	 * Stored value 0 of the distance setting, meaning no distance; onCreate also reads it as the
	 * default when nothing is stored.
	 */
	public static final int DONT_USE_ID = 0;
	
	public static final String KEY_prefDistance = "prefDistance";
	/**
	 * Menu item ids and stored values for miles and kilometers, matched by the cases in
	 * setDistanceSummary.
	 */
	public static final int USE_MILES_ID = 1;
	public static final int USE_KM_ID = 2;
	
	private SimpleMenuPreference prefYear;
	private SimpleMenuPreference prefDistance;
	private CheckBoxPreference prefConfRemindReport;
	private PreferenceScreen prefExportXlsFolder;

	/**
	 * Defaults to false when nothing has been stored.
	 */
	public static boolean IsLegacyFieldsEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		return prefs.getBoolean(KEY_prefLegacy, false);
	}
	
	/**
	 * Writes false under the same key the reminder checkbox uses; apply() commits in the
	 * background.
	 */
	public static void DisabledRemindReport(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(KEY_prefConfRemindReport, false).apply();
	}

	/**
	 * Defaults to true, so the reminder counts as on until the checkbox or DisabledRemindReport
	 * stores false.
	 */
	public static boolean IsRemindReportEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(KEY_prefConfRemindReport, true);
	}
	
	/**
	 * Shows the interested-groups choice dialog from a fresh query. Each callback opens its own
	 * ReportDatabase, closes it in finally and then calls this method again, so after any add,
	 * edit, delete or cancel the dialog is rebuilt from current rows. The reopen runs even when
	 * the callback failed.
	 */
	public static void OpenListGroupsInterested(final Activity activity) {
		// Clears the multi-selection shared through ReportArgs before each showing.
		ReportArgs.selectedIds = "";
		ReportDatabase db = new ReportDatabase(activity, true);
		
		try {
			db.prepare();

			AppUtils.showCursorChoiceDialog(db.getInterestedGroups(), R.string.title_preference_interested_groups, R.string.hint_group_names, activity, new AppUtils.GroupSearchListener() {
				@Override
				public long onNewGroup(String text, View view2) {
					ReportDatabase dbThread = new ReportDatabase(activity, false);
					
					try {
						dbThread.prepare();
						// Returns the id from saveAndLink; the finally block still closes the
						// connection and reopens the dialog after this value is computed.
						return ReportArgs.saveAndLink(text, dbThread);

					} catch (Exception e) {
						ErrorReporter.report(e, activity);
					}
					finally {
						dbThread.close();
						OpenListGroupsInterested(activity);
					
					}

					// Reached only after an exception was reported; -1 signals failure to the
					// dialog.
					return -1L;
				}

				@Override
				public boolean onEditGroup(long idGroup, String text, View view2) {
					ReportDatabase dbThread = new ReportDatabase(activity, false);
					
					try {
						dbThread.prepare();
						// Uses the deleteInterestedGroup overload that also takes the edited text.
						return dbThread.deleteInterestedGroup(idGroup, text);

					} catch (Exception e) {
						ErrorReporter.report(e, activity);
					}
					finally {
						dbThread.close();
						OpenListGroupsInterested(activity);

					}

					return false;
				}
				
				@Override
				public boolean onDeleteGroup(long idGroup) {
					ReportDatabase dbThread = new ReportDatabase(activity, false);
					
					try {
						dbThread.prepare();
						return dbThread.deleteInterestedGroup(idGroup);

					} catch (Exception e) {
						ErrorReporter.report(e, activity);
					}
					finally {
						dbThread.close();
						OpenListGroupsInterested(activity);

					}

					return false;
				}

				@Override
				public void onCancel() {
					OpenListGroupsInterested(activity);
				}

				@Override
				public void onSearchClick(long idGroup) {
					// Opens the interested list for multi-selection within this group. Request
					// code 1015 is the code that onActivityResult hands to
					// ReportArgs.handleListResult.
					Intent i = new Intent(activity, InterestedListActivity.class);
					i.putExtra("ForMultiSelection", true);
					i.putExtra("Interested", true);
					i.putExtra("Student", true);
					i.putExtra("IdParent", idGroup);
					
					activity.startActivityForResult(i, 1015);
				}
			});
					
		} catch (Exception e) {
			ErrorReporter.report(e, activity);

		}
		finally {
			// Closes the connection used for the initial query once showCursorChoiceDialog
			// returns.
			db.close();
		}
	}
	
	private void savePrefDistance(int item) {
		saveSettings(KEY_prefDistance, item);
	}
	
	private void savePrefYear(int item) {
		saveSettings(KEY_prefYear, item);
	}
	
	private void scheduleEventsReports() {
		WorkerRemindReport.setReminderEnabled(activity, true);
	}
	
	/**
	 * There is no default case, so a stored value other than 0, 1 or 2 leaves the current summary
	 * unchanged.
	 */
	private void setDistanceSummary(int value) {
		switch (value) {
			case 0 : //Does not use
				prefDistance.setSummary(R.string.dont_add_distance);
				break;

			case 1 : //Miles
				prefDistance.setSummary(R.string.include_miles_preferences);
				break;

			case 2 : //Kilometers
				prefDistance.setSummary(R.string.include_kilometer_preferences);
				break;
		}
	}
	
	private void setYearSummary(int value) {
		switch (value) {
			// The default case shares the service-year branch, so an unknown stored value such as
			// 5 shows the service-year summary.
			default :
			case YEAR_SERVICE : // Ano de serviço
				prefYear.setSummary(R.string.use_year_service);
				break;

			case YEAR_CALENDAR : // Ano natural
				prefYear.setSummary(R.string.use_year_calendar);
				break;
		}
	}
	
	
	/**
	 * Saves the picked folder under the same two keys the picker intent was built with in
	 * onCreate, then refreshes the summary from FileUtils.xlsExportTarget.
	 */
	private void saveExportFolder(Intent data) {
		saveSettingsFolderWrite(data, "prefExportXlsUri", "prefExportXlsFolder");
		SetSummaryExportXlsFolder();
	}


	private void SetSummaryExportXlsFolder() {
		prefExportXlsFolder.setSummary(FileUtils.xlsExportTarget(activity).getNameOrPath());
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == android.app.Activity.RESULT_OK) {
			try {
				switch (requestCode) {
					case GET_XLS_FOLDER: {
						saveExportFolder(data);
						break;
					}
                    case 1015: {
                        ReportArgs.handleListResult(requestCode, resultCode, data, activity);
                        break;
                    }
				}
				
			} catch (Exception e) {
				ErrorReporter.report(e, activity);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_general);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		((CheckBoxPreference) findPreference("prefConfLastNameFirst")).setOnPreferenceChangeListener(getPrefBackupChangeListener()); //seta click de backup
		
		prefYear = (SimpleMenuPreference) findPreference(KEY_prefYear);
		// Defaults to YEAR_SERVICE when no value is stored.
		int year = prefs.getInt(KEY_prefYear, YEAR_SERVICE);
		setYearSummary(year);
		
		prefYear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Menu menu = prefYear.getSimpleMenu();
				menu.add(Menu.NONE, YEAR_SERVICE, Menu.NONE, R.string.use_year_service);
				menu.add(Menu.NONE, YEAR_CALENDAR, Menu.NONE, R.string.use_year_calendar);

                prefYear.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item id is the constant added to the menu, so it is stored as is;
                        // picking the calendar year stores 1.
                        int year = item.getItemId();
                        setYearSummary(year);
                        savePrefYear(year);
                        // Only the year change calls setActivityRestart; the distance listener
                        // below does not.
                        setActivityRestart(activity, false);
                        return true;
                    }
                });
				
				prefYear.showSimpleMenu();
				return true;
			}
		});

		prefDistance = (SimpleMenuPreference) findPreference(KEY_prefDistance);
		// Defaults to DONT_USE_ID, so with nothing stored the screen shows the no-distance
		// summary.
		int kilometer = prefs.getInt(KEY_prefDistance, DONT_USE_ID);
		setDistanceSummary(kilometer);
		
		prefDistance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Menu menu = prefDistance.getSimpleMenu();
				menu.add(Menu.NONE, DONT_USE_ID, Menu.NONE, R.string.dont_add_distance);
				menu.add(Menu.NONE, USE_MILES_ID, Menu.NONE, R.string.include_miles_preferences);
				menu.add(Menu.NONE, USE_KM_ID, Menu.NONE, R.string.include_kilometer_preferences);

                prefDistance.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // As with the year, the item id is the stored value; kilometers stores 2.
                        int kilometer = item.getItemId();
                        setDistanceSummary(kilometer);
                        savePrefDistance(kilometer);
                        return true;
                    }
                });
				
				prefDistance.showSimpleMenu();
				return true;
			}
		});

		PreferenceScreen prefInterestedGroups = (PreferenceScreen) findPreference("prefConfInterestedGroups");
		prefInterestedGroups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				OpenListGroupsInterested(activity);
				return true;
			}
		});

		prefConfRemindReport = (CheckBoxPreference) findPreference(KEY_prefConfRemindReport);
		prefConfRemindReport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the boxed Boolean of the new check state.
				if (newValue.equals(false))
					WorkerRemindReport.cancelReminder(activity);
				else
				{
					// Returning false rejects the change, so the box stays unchecked unless the
					// permission result later checks it.
					if (!AppUtils.requestNotificationPermission(activity))
						return false;

					scheduleEventsReports();
				}

				// Runs whether the reminder was turned on or off.
				backupManagerDataChanged();

				return true;
			}
		});

		prefExportXlsFolder = (PreferenceScreen) findPreference("prefExportXlsFolder");
		SetSummaryExportXlsFolder();
		prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Uses the same keys as saveExportFolder; the preference title is cast to
					// String for the picker.
					Intent i = FileUtils.buildTreeIntentDefault(activity, "prefExportXlsUri", "prefExportXlsFolder", (String) prefExportXlsFolder.getTitle());
					startActivityForResult(i, GET_XLS_FOLDER);
					
				} catch (Exception e) {
					ErrorReporter.report(e, activity);
				}
				
				return true;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Stops here when AppUtils.handlePermissionResult returns false.
		if (!AppUtils.handlePermissionResult(activity, requestCode, grantResults))
			return;

		switch (requestCode) {
			// Finishes enabling the reminder that onPreferenceChange refused while permission was
			// pending. It schedules the worker and checks the box; setChecked does not call the
			// change listener again.
			case 1928:
				scheduleEventsReports();
				prefConfRemindReport.setChecked(true);
				break;
		}
	}
}
