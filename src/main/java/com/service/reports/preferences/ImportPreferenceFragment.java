/*
 * Imports interested people and service reports from an Excel sheet into ReportDatabase, and
 * describes the expected columns to the user. The import listener dispatches on the chosen item to
 * importInterested or importReports. Each importer reads the workbook row by row, saves rows
 * through the database, reports each row to ProgressImport as imported or failed, and steps the
 * progress for every row. Both importers cache the last group name, so consecutive rows of one
 * group need a single lookup, and they create the group when it is not found. A separate entry
 * asks the companion reports app to run its own import after confirmation.
 */
package com.service.reports.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.files.FileUtils;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.preferences.ImportPreferenceFragmentBase;
import com.service.reports.R;
import com.service.reports.ReportArgs;
import com.service.reports.ReportDatabase;

import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import excel.ExcelWorkbook;

public class ImportPreferenceFragment extends ImportPreferenceFragmentBase {
	
	
	/**
	 * Key passed with the interested item to ImportItem; IMPORT_REPORTS plays the same role for
	 * reports.
	 */
	public static final String IMPORT_INTERESTED = "IMPORT_INTERESTED_SR";
	public static final String IMPORT_REPORTS = "IMPORT_REPORTS_SR";
	/**
	 * These ids are used both in getItemsToImport and in the listener's switch, so the two must
	 * stay in step.
	 */
	public static final int ItemInterested = 0;
	public static final int ItemReports = 1;

	/**
	 * The publisher chosen on the main screen: the imported people and reports are theirs.
	 */
	private static ReportArgs.Publisher GetPublisher(Context context) {
		// Reads the private "main" preferences rather than the default ones used by the settings
		// screens.
		SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		return new ReportArgs.Publisher(prefs);
	}
	
	/**
	 * A row whose column 0 is empty is skipped without counting as failed. Any exception is logged
	 * and ends the import, and rows saved before it stay saved. If readWorkbook returns false,
	 * nothing is imported or stepped.
	 */
	private static void importInterested(Context context, FileUtils.FileTarget fileTarget, int sheetIndex, ProgressImport progress) {
		ReportDatabase db = new ReportDatabase(context, false, GetPublisher(context));
		
		try {
			db.prepare();
			ExcelWorkbook eb = new ExcelWorkbook();

			if (fileTarget.readWorkbook(context, eb)) {
				String lastGroupName = "";
				long groupId = 0;

				for(ExcelWorkbook.ExcelSheet.ImportRow row : eb.getSheet(sheetIndex).getRows()) {
					String nat = row.getString(0, "");

					if (!StringUtils.isEmpty(nat)) {
						// getPhoneNumber normalizes the phones in columns 4 to 6 before they are
						// used both to match a contact and to save.
						String phone1 = getPhoneNumber(row.getString(4, ""));
						String phone2 = getPhoneNumber(row.getString(5, ""));
						String phone3 = getPhoneNumber(row.getString(6, ""));
						String iname  = row.getString(7, "");
						// The contact uri is looked up from the name and phones, and the photo uri
						// is derived from it.
						String uri = getContactUri(context, iname, phone1, phone2, phone3);
						String photoUri = getPhotoUri(context, uri);
						String groupName = row.getString(2, "");

						// An empty group column saves the row with group id 0 and clears the
						// cache, so the next named group is looked up again.
						if (StringUtils.isEmpty(groupName)) {
							lastGroupName = "";
							groupId = 0;

						} else if (!lastGroupName.equals(groupName)) {
							// Only a change of name triggers a lookup, because the cache holds one
							// name: groups A, A, B, A cost three lookups. Names are compared
							// exactly, without trimming.
							lastGroupName = groupName;
							groupId = db.findIdByName("interested_groups", groupName);

							// Here findIdByName returning 0 means not found, so the group is
							// inserted.
							if (groupId == 0)
								groupId = db.insertInterestedGroup(groupName);
						}

						// The result of saveInterested alone decides whether the row counts as
						// imported or failed.
						if (db.saveInterested(nat
								, row.getString(1, ""),
								uri,
								photoUri,
								groupId,
								row.getInt(3, 0), //gender
								phone1,
								phone2,
								phone3,
								iname,
								row.getString(8, ""), // prefix
								row.getString(9, ""), // sufix
								row.getString(10, ""))) // lastname
							progress.Imported++;
						else
							progress.addRowFailed(row);
					}

					// Runs for every row, skipped ones included, so the progress tracks the
					// sheet's row count.
					progress.Performstep();
				}
			}

		} catch (Exception e) {
			ErrorReporter.logException(e, context);

		} finally {
			db.close();
		}
		
	}
	
	/**
	 * Columns: 0 group name, 1 date, 2 placements, 3 videos, 4 hours, 5 minutes, 6 return visits,
	 * 7 Bible study names, 8 notes. Rows without a date are skipped and not counted as failed.
	 */
	private static void importReports(Context context, FileUtils.FileTarget fileTarget, int sheetIndex, ProgressImport progress) {
		// As in importInterested, an exception is logged and stops the loop, keeping rows already
		// saved.
		ReportDatabase db = new ReportDatabase(context, false, GetPublisher(context));
		
		try {
			db.prepare();
			ExcelWorkbook eb = new ExcelWorkbook();

			if (fileTarget.readWorkbook(context, eb)) {
				String lastGroupName = "";
				long groupId = 0;

				for(ExcelWorkbook.ExcelSheet.ImportRow row : eb.getSheet(sheetIndex).getRows()) {
					DateTimeHelper.CalendarDate serviceDate = getValueDate(context, row, 1);

					if (!serviceDate.isUnset()) {
						int placements = row.getInt(2, 0);
						int videos = row.getInt(3, 0);
						int hours = row.getInt(4, 0);
						int minutes = row.getInt(5, 0);
						int returnVisits = row.getInt(6, 0);
						String bibleStudies  = row.getString(7, "");
						// The name is trimmed before comparing, so " North" and "North" share one
						// group and one lookup; the emptiness test runs on the untrimmed value.
						String name = row.getString(0, "");

						// An empty name keeps groupId 0, and 0 passes the -1 check below, so the
						// report is saved without a group.
						if (StringUtils.isEmpty(name)) {
							lastGroupName = "";
							groupId = 0;

						} else if (!lastGroupName.equals(name.trim())) {
							//Verifica grupo
							lastGroupName = name.trim();
							// Here -1 means not found, unlike findIdByName in importInterested,
							// which returns 0.
							groupId = db.getReportGroupId(lastGroupName);

							// If insertion also returns -1, the name stays cached with -1, so
							// every following row of that group fails without another try.
							if (groupId == -1) {
								//cria novo grupo
								groupId = db.insertServiceGroup(lastGroupName, 0, false);
							}
						}

						// The -1 check short-circuits saveService and counts the row as failed.
						if (groupId != -1 && db.saveService(groupId,
								serviceDate,
								placements,
								videos,
								hours,
								minutes,
								returnVisits,
								bibleStudies,
								row.getString(8, "")))
							progress.Imported++;
						else
							progress.addRowFailed(row);
					}

					// Stepped for every row, including those skipped for lacking a date.
					progress.Performstep();
				}
			}
			
		} catch (Exception e) {
			ErrorReporter.logException(e, context);

		} finally {
			db.close();

		}
	}
	
	/**
	 * Shows only a message when the companion reports app package is missing. Otherwise it asks
	 * for confirmation, and OK hands the import to that app through callImport.
	 */
	private void CallingAppImport() {
		if (!AppUtils.isPackageInstalled(activity, "com.servico.relatorios"))
			ErrorReporter.showMessage(activity, R.string.contacts_reports_not_installed);
		else
			new AlertDialog.Builder(activity)
			.setIcon(AppUtils.getHelpIcon(activity))
			.setTitle(R.string.preference_confirmation)
			.setView(AppUtils.buildReportTypeView(activity, AppUtils.ReportType.Relatorios, AppUtils.getAppLabel(activity, "com.servico.relatorios"), StringUtils.joinResources(activity, R.string.importing_request, R.string.contacts_importing_request)))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ImportPreferenceFragmentBase.callImport(activity, "com.servico.relatorios");
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	/**
	 * The yes/no note follows the gender column, which importInterested reads as an int defaulting
	 * to 0.
	 */
	private HowToImportBuilder GetHowToInterested() {
		// In the order importInterested reads the columns.
		return new HowToImportBuilder(activity)
				.appendTitle(R.string.title_preference_import_interested)
				.appendColumn(R.string.contact_national_id_preferences).appendColumn(R.string.contact_full_name_dialog).appendColumn(R.string.group_dialogs).appendColumn(R.string.contact_gender_dialog).appendYesNo()
				.appendColumn(R.string.contact_celphone_preferences)
				.appendColumn(R.string.contact_homephone_preferences)
				.appendColumn(R.string.contact_busphone_preferences)
				.appendColumn(R.string.title_preference_import_iname).appendInfo(R.string.usage_help_dialogs)
				.appendColumn(R.string.contact_prefix_dialog).appendInfo(R.string.usage_help_dialogs)
				.appendColumn(R.string.contact_sufix_dialog).appendInfo(R.string.usage_help_dialogs)
				.appendColumn(R.string.title_preference_import_last_name).appendInfo(R.string.usage_help_dialogs);
	}
	
	
	/**
	 * Lists nine columns, one for each index 0 to 8 that importReports reads.
	 */
	private HowToImportBuilder GetHowToReports() {
		// In the order importReports reads the columns, each named by the field saveService fills.
		return new HowToImportBuilder(activity)
				.appendTitle(R.string.title_preference_import_reports)
				.appendColumn(R.string.service_group_name_dialogs).appendInfo(R.string.usage_help_dialogs)
				.appendColumn(R.string.service_year_month_dialog).appendInfo(R.string.usage_date_dialogs).appendInfoLong(R.string.usage_date_dialogs_example)
				.appendColumn(R.string.service_magazine_count_dialog)
				.appendColumn(R.string.service_video_count_dialog)
				.appendColumn(R.string.service_hours_dialog)
				.appendColumn(R.string.service_minutes_dialog)
				.appendColumn(R.string.service_study_contact_count_dialog)
				.appendColumn(R.string.service_observation_dialog)
				.appendColumn(R.string.headerNotes);
	}
	
	@Override
	public ImportPreferenceFragmentBase.OnClickImportListener GetImportListener() {
		return new ImportPreferenceFragmentBase.OnClickImportListener() {
			@Override
			public void onClick(FileUtils.FileTarget fileTarget, int position, int sheetIndex, ProgressImport progress) {
				// Positions other than the two item ids do nothing.
				switch (position)
				{
					case ItemInterested:
						importInterested(activity, fileTarget, sheetIndex, progress);
						break;
						
					case ItemReports:
						importReports(activity, fileTarget, sheetIndex, progress);
						break;
				}
			}
		};
	}
	
	@Override
	public void LoadPreferences(Bundle savedInstanceState) {
		super.LoadPreferences(savedInstanceState);

		PreferenceScreen preferenceCallReports = (PreferenceScreen) findPreference("prefImportReport");
		preferenceCallReports.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CallingAppImport();
				return true;
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before LoadPreferences, whose findPreference lookup needs the inflated screen.
		addPreferencesFromResource(R.xml.preferences_import);
		LoadPreferences(savedInstanceState);
	}
	
	@Override
	public List<HowToImportBuilder> getHowToImport() {
		// The guides appear in the same order as the items from getItemsToImport.
		List<HowToImportBuilder> list = new ArrayList<HowToImportBuilder>();
		list.add(GetHowToInterested());
		list.add(GetHowToReports());		
		return list;
	}
	
	@Override
	public List<ImportItem> getItemsToImport() {
		List<ImportItem> list = new ArrayList<ImportItem>();
		list.add(new ImportItem(ItemInterested, R.string.title_preference_import_interested, IMPORT_INTERESTED, true));
		// Only the interested item passes the extra true flag.
		list.add(new ImportItem(ItemReports, R.string.title_preference_import_reports, IMPORT_REPORTS));
		
		return list;
	}
}
