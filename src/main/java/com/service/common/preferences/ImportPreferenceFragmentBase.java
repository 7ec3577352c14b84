/*
 * Provides a base preference screen that imports spreadsheet, PDF or JWPUB files into the app,
 * plus static helpers that read dates, times and contact links out of imported rows.
 * LoadPreferences wires two preferences: one opens a file picker, the other shows how-to text
 * built by the subclass's HowToImportBuilder list. A picked file returns through onActivityResult,
 * which stores fileResult and a fresh itemsDialog and calls ConfirmImport. CheckReadyToImport then
 * matches the file to the subclass's ImportItem list and asks the user which items to import,
 * falling back to a manual chooser when nothing matches. After an optional contacts permission
 * request, a background thread calls the subclass's OnClickImportListener once per checked item
 * and reports through ProgressImport, whose messages update a progress dialog on the UI thread.
 * fileResult and itemsDialog are written to the instance-state Bundle so the flow survives
 * recreation.
 */
package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;

import app.database.DbAdapter;
import excel.ExcelWorkbook;
import excel.ExcelWorkbook.ExcelSheet;
import excel.ExcelWorkbook.ExcelSheet.ImportRow;
import app.files.FileUtils;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.common.ResourceIds;
import com.service.common.StringIds;
import com.service.common.widgets.ButtonContact;

import util.ErrorReporter;
import util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses supply the items, the how-to builders and the listener that does the real import, and
 * must call LoadPreferences once the preferences "prefImportTables" and "prefImportHowTo" exist,
 * since both are looked up and cast without a null check.
 */
public abstract class ImportPreferenceFragmentBase extends PreferenceFragmentBase {
	/**
	 * Message codes for the what field, sent by ProgressImport and handled by MyHandler.
	 */
	private static final int Key_UpdateTitle = 101;
	private static final int Key_UpdateMax = 102;
	private static final int Key_Progress = 103;
	private static final int Key_Close = 104;
	/**
	 * Bundle key for how many ImportItems were saved; each item's own keys carry its position as a
	 * suffix.
	 */
	public static final String Key_itemsDialogSize = "itemsDialogSize"; 
	/**
	 * Items offered for the current file, in dialog order. Replaced by a new list for each picked
	 * file, restored from the Bundle only when it held at least one item, and read again after a
	 * permission grant.
	 */
	private List<ImportItem> itemsDialog;
	protected static final int RESULT_GETFILE = 36;
	/**
	 * The picked file, kept so that the import can resume after a permission request or a
	 * recreation.
	 */
	protected FileUtils.FileTarget fileResult;
	/**
	 * Request code that onRequestPermissionsResult matches before resuming the import.
	 */
	public static final int PERMISSION_READ_CONTACT = 2874;
	public abstract List<HowToImportBuilder> getHowToImport();
	public abstract List<ImportItem> getItemsToImport();

	/**
	 * Set in LoadPreferences when any how-to builder is marked PDF or JWPUB; the two flags add
	 * those formats to the summary and the picker.
	 */
	private boolean hasPdf = false;
	private  boolean hasJWPUB = false;
	public abstract OnClickImportListener GetImportListener();

	/**
	 * Passes showNotFoundMessage as false, so a file with no matching sheet gets row counts on
	 * every item and a false result, and ConfirmImport then shows the manual chooser.
	 */
	private static boolean CheckReadyToImport(Activity activity,
											 List<ImportItem> itemsDialog, FileUtils.FileTarget fileResult,
											 List<ImportItem> itemsToImport, OnClickImportListener importListener) {
		return CheckReadyToImport(activity, itemsDialog, fileResult, itemsToImport, importListener,
				false);
	}

	/**
	 * Appends candidate items to the caller's itemsDialog and shows a multi-choice dialog,
	 * returning true only when that dialog was shown; the import itself starts later from its OK
	 * button. Example: sheets "A" (10 rows) and "B" (5 rows) with items keyed "B" and "C" put only
	 * item B in the dialog, checked, with rowsCount 5. With no match at all, every item gets
	 * rowsCount 10.
	 */
	public static boolean CheckReadyToImport(Activity activity,
											  List<ImportItem> itemsDialog, FileUtils.FileTarget fileResult,
											  List<ImportItem> itemsToImport, OnClickImportListener importListener,
											  boolean showNotFoundMessage) {
		try {
			int rowsCount;
			// Format 8 offers only PDF-type items and format 1024 only JWPUB-type items. Neither
			// reads rows, so their progress maximum starts at 0.
			if (fileResult.hasFormat(activity, 8)) {
				for (ImportItem item : itemsToImport) {
					if (item.type == ImportItem.Type.PDF) {
						itemsDialog.add(item);
					}
				}
				rowsCount = 0;
			} else if (!fileResult.hasFormat(activity, 1024)) {
				ExcelWorkbook workbook = new ExcelWorkbook();
				// An unreadable workbook returns false without a message, so ConfirmImport still
				// shows the manual chooser.
				if (!fileResult.readWorkbook(activity, workbook)) {
					return false;
				}
				rowsCount = 0;
				// match the workbook sheets with the importable items by key
				for (int i = 0; i < workbook.getSheetCount(); i++) {
					ExcelSheet sheet = workbook.getSheet(i);
					// After the loop, rowsCount holds the row count of the first sheet, the one the
					// manual chooser imports. The fallback below copies it to every item when no
					// sheet matched.
					if (i == 0) {
						rowsCount = sheet.getRowCount();
					}
					for (ImportItem item : itemsToImport) {
						// Each sheet is matched to at most one item by comparing the item key with
						// the sheet name; the break stops after the first match.
						if (!StringUtils.areEqual(item.key, sheet.name)) {
							continue;
						}
						// The sheet id and row count stored here are later passed to the listener
						// and used to size the progress bar.
						item.sheetId = sheet.getSheetId();
						item.isChecked = true;
						item.rowsCount = sheet.getRowCount();
						itemsDialog.add(item);
						break;
					}
				}
			} else {
				for (ImportItem item : itemsToImport) {
					if (item.type == ImportItem.Type.JWPUB) {
						itemsDialog.add(item);
					}
				}
				rowsCount = 0;
			}
			// A lone candidate is pre-checked so that OK imports it. PDF and JWPUB items start
			// unchecked, so without this they would need a tap first.
			if (itemsDialog.size() == 1) {
				itemsDialog.get(0).isChecked = true;
			}
			if (itemsDialog.size() > 0) {
				// The dialog's listener writes each toggle back into the items, and the import
				// thread later reads those isChecked flags.
				boolean[] checkedItems = new boolean[itemsDialog.size()];
				for (int i = 0; i < itemsDialog.size(); i++) {
					checkedItems[i] = itemsDialog.get(i).isChecked;
				}
				new AlertDialog.Builder(activity).setIcon(AppUtils.getHelpIcon(activity))
						.setTitle(StringUtils.format(activity, ResourceIds.titleImport,
								"\n" + fileResult.getDisplayNameOf(activity)))
						.setMultiChoiceItems(getCharSequence(activity, itemsDialog), checkedItems,
								(dialog, which, isChecked) -> itemsDialog.get(which).isChecked = isChecked)
						.setPositiveButton(android.R.string.ok,
								(dialog, which) -> ConfirmDialogImportCheckPermission(activity, itemsDialog,
										fileResult, importListener))
						.setNegativeButton(android.R.string.cancel, null).setCancelable(false).show();
				return true;
			}
			if (showNotFoundMessage) {
				ErrorReporter.showMessage(activity, ResourceIds.msgNoSheetsFound);
			} else {
				// Without a match, any item the manual chooser picks reads the first sheet, so
				// every item gets that sheet's row count for the progress maximum.
				for (ImportItem item : itemsToImport) {
					item.rowsCount = rowsCount;
				}
			}
		} catch (Exception err) {
			ErrorReporter.report(err, activity);
		}
		return false;
	}

	/**
	 * When CheckReadyToImport shows nothing, lets the user pick one of all items by hand from a
	 * single-choice list that starts with nothing selected.
	 */
	private void ConfirmImport(FileUtils.FileTarget fileResult) {
		List<ImportItem> itemsToImport = getItemsToImport();
		OnClickImportListener importListener = this.GetImportListener();
		if (!CheckReadyToImport(activity, this.itemsDialog, fileResult, itemsToImport,
				importListener)) {
			new AlertDialog.Builder(activity).setIcon(AppUtils.getHelpIcon(activity)).setTitle(
					StringUtils.format(activity, ResourceIds.titleImport,
							"\n" + fileResult.getDisplayNameOf(activity))).setSingleChoiceItems(
					getCharSequence(itemsToImport), -1, null).setPositiveButton(android.R.string.ok,
					(dialog, whichButton) -> {

						// The position is negative when OK is pressed with nothing selected, and
						// then nothing happens.
						int position = AppUtils.getDialogCheckedPosition(dialog);
						if (position >= 0 && position < itemsToImport.size()) {
							ImportItem item = itemsToImport.get(position);
							// A manually chosen item always uses the first sheet, whatever the
							// file's sheet names are.
							item.sheetId = 0;
							item.isChecked = true;
							this.itemsDialog.add(item);
							ConfirmDialogImportCheckPermission(activity, this.itemsDialog, fileResult, importListener);
						}
					}).setNegativeButton(android.R.string.cancel, null).setCancelable(true).show();
		}
	}

	/**
	 * Requests READ_CONTACTS at most once, and only if some checked item needs it. If
	 * requestPermissions returns false, the import stops here, and onRequestPermissionsResult
	 * restarts it from the saved fields.
	 */
	private static void ConfirmDialogImportCheckPermission(Activity activity,
														   List<ImportItem> itemsDialog, FileUtils.FileTarget fileResult,
														   OnClickImportListener importListener) {
		for (ImportItem importItem : itemsDialog) {
			if (importItem.isChecked && importItem.checkContactPermission) {
				if (!AppUtils.requestPermissions(activity, PERMISSION_READ_CONTACT, Manifest.permission.READ_CONTACTS)) {
					return;
				}
				break;
			}
		}
		ConfirmDialogImport(activity, itemsDialog, fileResult, importListener);
	}

	/**
	 * Must run on a thread with a Looper, in practice the UI thread: ProgressImport shows a dialog
	 * and binds its Handler to the calling thread. The import work then runs on a new thread.
	 */
	public static void ConfirmDialogImport(Activity activity,
										   List<ImportItem> itemsDialog, FileUtils.FileTarget fileResult,
										   OnClickImportListener importListener) {
		ProgressImport progress = new ProgressImport(activity, itemsDialog);
		Thread thread = new Thread(
				GetRunnableImport(activity, itemsDialog, fileResult, importListener, progress));
		thread.start();
	}

	/**
	 * Imports checked items in list order. The first exception skips the remaining items and
	 * onSuccess. The finally block always sends the close message, so the dialog is dismissed and
	 * a summary shown even after a failure.
	 */
	private static Runnable GetRunnableImport(Activity activity, List<ImportItem> itemsDialog,
											  FileUtils.FileTarget fileResult, OnClickImportListener importListener,
											  ProgressImport progress) {
		return () -> {
			try {
				for (ImportItem importItem : itemsDialog) {
					if (importItem.isChecked) {
						// The progress title switches to the item's title before its listener
						// call.
						progress.showTitle(progress, importItem.resTitle);
						importListener.onClick(fileResult, importItem.index,
								importItem.sheetId, progress);
					}
				}
				// onSuccess is posted to the UI thread because this code runs on the worker
				// thread.
				if (activity instanceof DbAdapter.Callback) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((DbAdapter.Callback) activity).onSuccess();
						}
					});
				}
			} catch (Exception err) {
				ErrorReporter.report(err, activity);
			} finally {
				progress.finish(progress);
			}
		};
	}

	/**
	 * The digits are read as four of year, two of month, two of day, which is
	 * the same split getValueDate(String) uses. Years must be 1900..2199, and the day is only
	 * checked against 1..31, not against the month.
	 */
	private static boolean IsFormatYYYYMMDD(String value) {
		boolean result = false;
		// Example: "12345678" passes the numeric and length checks but fails the year range, so it
		// is not treated as a date.
		if (StringUtils.isNumeric(value) && value.length() == 8) {
			int yyyy = Integer.parseInt(value.substring(0, 4));
			int mm = Integer.parseInt(value.substring(4, 6));
			int dd = Integer.parseInt(value.substring(6));
			if (yyyy >= 1900 && yyyy <= 2199 && mm >= 1 && mm <= 12 && dd >= 1 && dd <= 31) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Appends size items rebuilt from suffixes 0 to size-1, pairing with SaveInstanceState.
	 */
	public static void RestoreInstanceState(Bundle state, int size, List<ImportItem> items) {
		for (int i = 0; i < size; i++) {
			items.add(new ImportItem(state, i));
		}
	}

	/**
	 * A null list writes nothing, so the size key is missing and onRestoreInstanceState reads 0.
	 */
	public static void SaveInstanceState(Bundle outState, List<ImportItem> values) {
		if (values != null) {
			outState.putInt(Key_itemsDialogSize, values.size());
			int i = 0;
			for (ImportItem item : values) {
				item.saveInstanceState(outState, i++);
			}
		}
	}

	private void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			fileResult = new FileUtils.FileTarget(savedInstanceState);
			int size = savedInstanceState.getInt(Key_itemsDialogSize, 0);
			if (size > 0) {
				// Only replaced when items were saved; otherwise itemsDialog keeps its current
				// value.
				itemsDialog = new ArrayList<>();
				RestoreInstanceState(savedInstanceState, size, itemsDialog);
			}
		}
	}

	protected void LoadPreferences(Bundle savedInstanceState) {
		onRestoreInstanceState(savedInstanceState);
		PreferenceScreen prefImportTables = (PreferenceScreen) findPreference("prefImportTables");
		// The guards below add each extra format once, however many builders set the flag; because
		// of the else-if, a builder with both flags adds only PDF on that pass.
		StringBuilder formats = new StringBuilder("XLSX, CSV");
		for (HowToImportBuilder howTo : getHowToImport()) {
			if (!hasPdf && howTo.isPdf) {
				formats.append(", PDF");
				hasPdf = true;
			} else if (!hasJWPUB && howTo.isJWPUB) {
				formats.append(", JWPUB");
				hasJWPUB = true;
			}
		}
		prefImportTables.setSummary(activity.getString(ResourceIds.summaryImportTables, formats));
		prefImportTables.setOnPreferenceClickListener(preference -> {
			// file type flags accepted by the file picker
			List<Integer> fileTypes = new ArrayList<>();
			// These three types are always offered, and 8 and 1024 only when a builder declared
			// PDF or JWPUB.
			fileTypes.add(128);
			fileTypes.add(4096);
			fileTypes.add(8192);
			if (hasPdf) {
				fileTypes.add(8);
			}
			if (hasJWPUB) {
				fileTypes.add(1024);
			}
			Intent intent = FileUtils.getPickFileIntent(activity, fileTypes);
			try {
				// Starting the picker can throw when no app handles the intent; the error is
				// reported instead of crashing.
				startActivityForResult(intent, RESULT_GETFILE);
			} catch (Exception err) {
				ErrorReporter.report(err, activity);
			}
			return true;
		});
		((PreferenceScreen) findPreference("prefImportHowTo")).setOnPreferenceClickListener(preference -> {
			// The position chosen among the item titles indexes getHowToImport, so subclasses keep
			// both lists in the same order.
			List<ImportItem> itemsToImport = getItemsToImport();
			if (itemsToImport.size() == 1) {
				ShowHowImport(0);
			} else {
				new AlertDialog.Builder(activity).setTitle(ResourceIds.titleHowToImport).setIcon(
						AppUtils.getInfoIcon(activity)).setSingleChoiceItems(
						getCharSequence(itemsToImport), 0, null).setPositiveButton(android.R.string.ok,
						(dialog, whichButton) -> ShowHowImport(AppUtils.getDialogCheckedPosition(dialog)))
						.setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
			}
			return true;
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == RESULT_GETFILE) {
			try {
				fileResult = FileUtils.getFileTarget(data);
				// A fresh list per file keeps choices from an earlier file out of this import.
				itemsDialog = new ArrayList<>();
				ConfirmImport(fileResult);
			} catch (Exception err) {
				ErrorReporter.report(err, activity);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Resumes only for this request code and when handlePermissionResult reports success,
		// using the stored fileResult and itemsDialog.
		if (AppUtils.handlePermissionResult(activity, requestCode, grantResults)
				&& requestCode == PERMISSION_READ_CONTACT) {
			ConfirmDialogImport(activity, itemsDialog, fileResult, GetImportListener());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read once into a local so the null check and the save use the same reference.
		FileUtils.FileTarget fileResult = this.fileResult;
		if (fileResult != null) {
			fileResult.saveInstanceState(outState);
		}
		SaveInstanceState(outState, itemsDialog);
	}

	private void ShowHowImport(int position) {
		List<HowToImportBuilder> howToImport = getHowToImport();
		HowToImportBuilder howToBuilder = howToImport.get(position);
		// PDF and JWPUB how-tos share the shorter text.
		if (howToBuilder.isPdf || howToBuilder.isJWPUB) {
			ShowHowImportFilePDF(howToBuilder.toString());
		} else {
			ShowHowImportFileExcel(howToBuilder.toString());
		}
	}

	private void ShowHowImportFile(StringBuilder str) {
		new AlertDialog.Builder(activity).setTitle(ResourceIds.titleHowToImport).setIcon(
				AppUtils.getInfoIcon(activity)).setMessage(str.toString()).setPositiveButton(
				android.R.string.ok, null).setCancelable(true).show();
	}

	/**
	 * Intro, steps 1 and 2, the subclass's column text, then steps 3 to 8.
	 */
	private void ShowHowImportFileExcel(String howToText) {
		ShowHowImportFile(new StringBuilder().append(activity.getString(ResourceIds.howToIntro)).append("\n\n").append(
				"1- ").append(StringUtils.joinResources(activity, ResourceIds.howToStep1,
				ResourceIds.howToStep1Detail)).append("\n\n").append("2- ").append(
				activity.getString(ResourceIds.howToStep2)).append("\n\n").append(howToText).append("\n\n").append(
				"3- ").append(activity.getString(ResourceIds.howToStep3)).append("\n\n").append(
				"4- ").append(activity.getString(ResourceIds.howToStep4)).append("\n\n").append(
				"5- ").append(activity.getString(ResourceIds.howToStep5)).append("\n\n").append(
				"6- ").append(activity.getString(ResourceIds.howToStep6)).append("\n\n").append(
				"7- ").append(activity.getString(ResourceIds.howToStep7)).append("\n\n").append(
				"8- ").append(activity.getString(ResourceIds.howToStep8)));
	}

	/**
	 * The subclass text comes first, then the intro and steps 4 to 7 renumbered as 1 to 4.
	 */
	private void ShowHowImportFilePDF(String howToText) {
		ShowHowImportFile(new StringBuilder().append(howToText).append("\n\n").append(
				activity.getString(ResourceIds.howToIntro)).append("\n\n").append(
				"1- ").append(activity.getString(ResourceIds.howToStep4)).append("\n\n").append(
				"2- ").append(activity.getString(ResourceIds.howToStep5)).append("\n\n").append(
				"3- ").append(activity.getString(ResourceIds.howToStep6)).append("\n\n").append(
				"4- ").append(activity.getString(ResourceIds.howToStep7)));
	}

	private CharSequence[] getCharSequence(List<ImportItem> items) {
		return getCharSequence(activity, items);
	}

	/**
	 * Titles keep list order, so a dialog position equals the item's index in the list.
	 */
	private static CharSequence[] getCharSequence(Context activity, List<ImportItem> items) {
		CharSequence[] titles = new CharSequence[items.size()];
		int i = 0;
		for (ImportItem item : items) {
			titles[i++] = activity.getText(item.resTitle);
		}
		return titles;
	}

	/**
	 * Collects how-to text for one import; the column counter letters each appendColumn bullet.
	 */
	public static class HowToImportBuilder {
		/**
		 * Limits column to below 26; a higher value makes charAt throw.
		 */
		private final String alphabet;
		private final Context context;
		private final StringBuilder str;
		private int column;
		public boolean isPdf = false;
		public boolean isJWPUB = false;

		public HowToImportBuilder(Context context) {
			this.context = context;
			str = new StringBuilder();
			column = 0;
			alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		}

		private String GetColumnName() {
			return context.getString(ResourceIds.columnNameFormat, alphabet.charAt(column));
		}

		public HowToImportBuilder append(String value) {
			str.append(value);
			return this;
		}

		public HowToImportBuilder append(int resId) {
			str.append(context.getString(resId));
			return this;
		}

		/**
		 * Example: the first call with "Name" appends a new line, a bullet, the formatted name of
		 * column A, the separator and " Name", then moves on to column B. skipColumn advances the
		 * letter without text.
		 */
		public HowToImportBuilder appendColumn(String value) {
			str.append("\n \u2022 ").append(GetColumnName()).append(
					context.getString(ResourceIds.labelSeparator)).append(" ").append(value);
			column++;
			return this;
		}

		public HowToImportBuilder appendColumn(int resId) {
			return appendColumn(context.getString(resId));
		}

		public HowToImportBuilder appendInfo(int resId) {
			str.append(" (").append(context.getString(resId)).append(")");
			return this;
		}

		public HowToImportBuilder appendInfoLong(String value) {
			str.append(";\n   ").append(value);
			return this;
		}

		public HowToImportBuilder appendInfoLong(int resId) {
			return appendInfoLong(context.getString(resId));
		}

		public HowToImportBuilder appendManWoman() {
			return appendInfoLong(ResourceIds.infoManWoman);
		}

		public HowToImportBuilder appendNewLine() {
			str.append("\n");
			return this;
		}

		public HowToImportBuilder appendTitle(String value) {
			str.append(value).append(context.getString(ResourceIds.labelSeparator));
			return this;
		}

		public HowToImportBuilder appendTitle(int resId) {
			return appendTitle(context.getString(resId));
		}

		public HowToImportBuilder appendYesNo() {
			return appendInfoLong(ResourceIds.infoYesNo);
		}

		public HowToImportBuilder setJWPUB(boolean jwpub) {
			isJWPUB = jwpub;
			return this;
		}

		public HowToImportBuilder setPdf(boolean pdf) {
			isPdf = pdf;
			return this;
		}

		public HowToImportBuilder skipColumn() {
			column++;
			return this;
		}

		@Override
		public String toString() {
			return str.toString();
		}
	}

	/**
	 * One importable target: index and sheetId go to the listener, resTitle titles both dialogs
	 * and the progress dialog, and key is compared with sheet names.
	 */
	public static class ImportItem {
		private static final String Key_key = "key";
		private static final String Key_index = "index";
		private static final String Key_resTitle = "resTitle";
		private static final String Key_isChecked = "isChecked";
		private static final String Key_sheetId = "sheetId";
		private static final String Key_checkContactPermission = "checkContactPermission";
		private static final String Key_rowsCount = "rowsCount";

		public enum Type {XLSX, PDF, JWPUB}

		int index;
		int resTitle;
		String key;
		boolean isChecked;
		int sheetId;
		/**
		 * Rows expected for this item, summed over checked items to size the progress bar.
		 */
		public int rowsCount;
		boolean checkContactPermission = false;
		Type type;

		public ImportItem(int index, int resTitle, String key) {
			this.index = index;
			this.resTitle = resTitle;
			this.key = key;
			this.type = Type.XLSX;
		}

		public ImportItem(int index, int resTitle, String key, Type type) {
			this(index, resTitle, key);
			this.type = type;
		}

		public ImportItem(int index, int resTitle, String key, boolean checkContactPermission) {
			this(index, resTitle, key);
			this.checkContactPermission = checkContactPermission;
		}

		/**
		 * Each key gets the position as a suffix, so item 2's index is stored under "index2". type
		 * is not stored, so an item rebuilt from a Bundle has a null type.
		 */
		public void saveInstanceState(Bundle outState, int i) {
			outState.putInt(Key_index + i, index);
			outState.putInt(Key_resTitle + i, resTitle);
			outState.putString(Key_key + i, key);
			outState.putBoolean(Key_isChecked + i, isChecked);
			outState.putInt(Key_sheetId + i, sheetId);
			outState.putBoolean(Key_checkContactPermission + i, checkContactPermission);
			outState.putInt(Key_rowsCount + i, rowsCount);
		}

		public ImportItem(Bundle savedInstanceState, int i) {
			index = savedInstanceState.getInt(Key_index + i);
			resTitle = savedInstanceState.getInt(Key_resTitle + i);
			key = savedInstanceState.getString(Key_key + i);
			isChecked = savedInstanceState.getBoolean(Key_isChecked + i);
			sheetId = savedInstanceState.getInt(Key_sheetId + i);
			checkContactPermission = savedInstanceState.getBoolean(Key_checkContactPermission + i);
			rowsCount = savedInstanceState.getInt(Key_rowsCount + i);
		}
	}

	/**
	 * Called on the background import thread once per checked item, with the progress object for
	 * counting rows and failures.
	 */
	public interface OnClickImportListener {
		public void onClick(FileUtils.FileTarget fileResult, int index, int sheetId,
							ProgressImport progress);
	}

	/**
	 * Holds the activity and dialog weakly, so a queued message does not keep them alive; messages
	 * are dropped once the activity is gone.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<Activity> wActivity;
		private final WeakReference<ProgressDialog> wProgressDlg;

		public MyHandler(Activity activity, ProgressDialog dialog) {
			wActivity = new WeakReference<Activity>(activity);
			wProgressDlg = new WeakReference<ProgressDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			Activity mActivity = wActivity.get();
			if (mActivity != null) {
				ProgressDialog progressDlg = wProgressDlg.get();
				switch (msg.what) {
					case Key_Progress:
						if (progressDlg != null) {
							progressDlg.incrementProgressBy(1);
						}
						break;
					case Key_UpdateTitle:
						if (progressDlg != null) {
							progressDlg.setTitle(msg.arg1);
						}
						break;
					case Key_UpdateMax:
						if (progressDlg != null) {
							progressDlg.setMax(msg.arg1);
						}
						break;
					case Key_Close:
						if (progressDlg != null) {
							progressDlg.dismiss();
						}
						// arg1 and arg2 come from CloseProgressBar as failed and imported counts.
						int imported = msg.arg2;
						int failed = msg.arg1;
						StringBuilder message = new StringBuilder();
						// A positive import count uses the plural resource; with nothing imported
						// and no failures the "nothing imported" text is shown instead.
						if (imported > 0) {
							message.append(mActivity.getResources().getQuantityString(
									StringIds.rowsImported, imported, imported));
						} else if (failed == 0) {
							message.append(mActivity.getString(ResourceIds.msgNothingImported));
						}
						// obj holds the failed row numbers. Example: 3 imported with rows 4 and 7
						// failed gives " • <3 imported>\n • <failed label> 4, 7" in an alert.
						if (msg.obj != null) {
							if (message.length() > 0) {
								message.insert(0, " \u2022 ").append("\n \u2022 ");
							}
							message.append(mActivity.getString(ResourceIds.msgRowsFailed)).append(msg.obj);
							new AlertDialog.Builder(mActivity).setIcon(
									AppUtils.getInfoIcon(mActivity)).setTitle(
									ResourceIds.titleImport).setMessage(message.toString()).setCancelable(
									false).setPositiveButton(android.R.string.ok, null).show();
						} else {
							if (failed > 0) {
								if (message.length() > 0) {
									message.append("\n");
								}
								message.append(mActivity.getResources().getQuantityString(
										StringIds.rowsFailed, failed, failed));
							}
							ErrorReporter.showMessage(mActivity, message.toString());
						}
						// Lets the activity reload its data after the summary.
						if (mActivity instanceof CallbacksRefresh) {
							((CallbacksRefresh) mActivity).onRefresh();
						}
						break;
				}
			}
		}
	}

	/**
	 * Counts results on the worker thread and posts every dialog change through the handler, since
	 * the dialog must be touched on its own thread.
	 */
	public static class ProgressImport {
		/**
		 * Public, so the listener counts imported rows itself; sent as arg2 on close.
		 */
		public int Imported = 0;
		private int Failed = 0;
		private Context context;

		private StringBuilder strFailed;
		private final Handler progressHandler;

		public ProgressImport(Activity activity, List<ImportItem> itemsDialog) {
			this.context = activity;
			// Sums checked items only; example: rows 5 and 10 give a maximum of 15. The listener
			// can change it later with UpdateMax.
			int max = 0;
			for (ImportItem importItem : itemsDialog) {
				if (importItem.isChecked) {
					max += importItem.rowsCount;
				}
			}
			final ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setIcon(AppUtils.getHelpIcon(activity));
			dialog.setMessage(activity.getString(ResourceIds.progressImporting));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setTitle(ResourceIds.progressImporting);
			dialog.setMax(max);
			dialog.show();
			// The handler binds to the constructing thread's Looper, which is why construction
			// happens in ConfirmDialogImport before the worker starts.
			progressHandler = new MyHandler(activity, dialog);
		}

		private void CloseProgressBar() {
			Message msg = progressHandler.obtainMessage();
			msg.what = Key_Close;
			msg.arg1 = Failed;
			msg.arg2 = Imported;
			if (strFailed != null) {
				msg.obj = strFailed.toString();
			}
			progressHandler.sendMessage(msg);
		}

		private void UpdateTitle(int resTitle) {
			Message msg = progressHandler.obtainMessage();
			msg.what = Key_UpdateTitle;
			msg.arg1 = resTitle;
			progressHandler.sendMessage(msg);
		}

		static void finish(ProgressImport progress) {
			progress.CloseProgressBar();
		}

		static void showTitle(ProgressImport progress, int resTitle) {
			progress.UpdateTitle(resTitle);
		}

		public void Performstep() {
			Message msg = progressHandler.obtainMessage();
			msg.what = Key_Progress;
			progressHandler.sendMessage(msg);
		}

		public void UpdateMax(int max) {
			Message msg = progressHandler.obtainMessage();
			msg.what = Key_UpdateMax;
			msg.arg1 = max;
			progressHandler.sendMessage(msg);
		}

		public void addRowFailed(ImportRow row) {
			addRowFailed(row.rowNumber);
		}

		/**
		 * Example: rows 4 then 7 build " 4, 7", the comma coming only before later numbers.
		 */
		public void addRowFailed(int rowNumber) {
			Failed++;
			if (strFailed == null) {
				strFailed = new StringBuilder();
			} else {
				strFailed.append(",");
			}
			strFailed.append(" ").append(rowNumber);
		}
	}

	public interface CallbacksRefresh {
		public void onRefresh();
	}

	/**
	 * Dots and dashes become spaces and the result is trimmed; input made only of separators, such
	 * as "--", returns null, and empty input is returned unchanged.
	 */
	public static String getPhoneNumber(String value) {
		if (!StringUtils.isEmpty(value)) {
			value = value.replace(".", " ").replace("-", " ").trim();
			if (value.equals(""))
				value = null;
		}
		return value;
	}

	public static String getContactUriFromEmail(String email, Context context) {
		return getContactUri(
				Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
						Uri.encode(email)), context);
	}

	public static String getContactUriFromPhone(String phoneNumber, Context context) {
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		return getContactUri(lookupUri, context);
	}

	/**
	 * Tries the email first, then the phone numbers in order, and returns the first contact found,
	 * or null.
	 */
	public static String getContactUri(Context context, String email, String... phoneNumbers) {
		String contactUri = null;
		if (!StringUtils.isEmpty(email)) {
			contactUri = getContactUriFromEmail(email, context);
		}
		if (contactUri == null) {
			for (String phone : phoneNumbers) {
				if (!StringUtils.isEmpty(phone)) {
					contactUri = getContactUriFromPhone(phone, context);
					if (contactUri != null) {
						break;
					}
				}
			}
		}
		return contactUri;
	}

	/**
	 * Builds a lookup URI from the first matching row's lookup key and id. No row or an error
	 * gives null, and the cursor is always closed.
	 */
	private static String getContactUri(Uri lookupUri, Context context) {
		Cursor cursor = null;
		try {
			String[] projection = new String[]{
					ContactsContract.Contacts.LOOKUP_KEY,
					ContactsContract.Contacts._ID,};
			cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
			if (cursor.moveToFirst()) {
				return ContentUris.withAppendedId(
						Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
								cursor.getString(0)), cursor.getInt(1)).toString();
			}
		} catch (Exception err) {
			ErrorReporter.report(err, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static String getPhotoUri(Context context, String contactUri) {
		if (!StringUtils.isEmpty(contactUri)) {
			Uri uri = ButtonContact.getPhotoUri(context, Uri.parse(contactUri));
			if (uri != null) {
				return uri.toString();
			}
		}
		return null;
	}

	/**
	 * Number cells are read as eight-digit year-month-day when IsFormatYYYYMMDD accepts them,
	 * otherwise as a day count. Zero, an epoch-zero date, a Boolean or a null row give an empty
	 * CalendarDate. Other cells are parsed as text.
	 */
	public static CalendarDate getValueDate(Context context, ExcelSheet.ImportRow row,
											int columnIndex) {
		if (row != null) {
			switch (row.getCellType(columnIndex)) {
				case Number: {
					int number = row.getInt(columnIndex, 0);
					if (number != 0) {
						String str = String.valueOf(number);
						if (IsFormatYYYYMMDD(str)) {
							return getValueDate(str);
						}
						// serial day count starting at 1899-12-30
						CalendarDate date = new CalendarDate(1899, 11, 30);
						date.addDays(number);
						return date;
					}
					break;
				}
				case Date:
					Date value = row.getDate(columnIndex);
					if (value.getTime() != 0) {
						return new CalendarDate(row.getDate(columnIndex));
					}
					break;
				case Boolean:
					break;
				default:
					String str = row.getString(columnIndex, "");
					if (IsFormatYYYYMMDD(str)) {
						return getValueDate(str);
					}
					return new CalendarDate(str, context);
			}
		}
		return new CalendarDate();
	}

	/**
	 * Expects a string already accepted by IsFormatYYYYMMDD.
	 */
	private static CalendarDate getValueDate(String str) {
		return new CalendarDate(Integer.parseInt(str.substring(0, 4)),
				Integer.parseInt(str.substring(4, 6)) - 1, Integer.parseInt(str.substring(6)));
	}

	/**
	 * Numbers are fractions of a day; example: 0.5 gives 720 minutes, with the cast dropping
	 * partial minutes. Zero values, Booleans and zero-length text times give null.
	 */
	public static String getValueTime(ExcelSheet.ImportRow row, int columnIndex) {
		if (row != null) {
			switch (row.getCellType(columnIndex)) {
				case Number:
					double number = row.getDouble(columnIndex, 0);
					if (number != 0) {
						return new TimeDuration(0, (int) (number * 24 * 60)).toHourMinuteString();
					}
					break;
				case Date:
					Date value = row.getDate(columnIndex);
					if (value.getTime() != 0) {
						return new TimeDuration(value.getHours(),
								value.getMinutes()).toHourMinuteString();
					}
					break;
				case Boolean:
					break;
				default:
					String str = row.getString(columnIndex, "");
					TimeDuration time = new TimeDuration(str);
					if (time.isZero()) {
						return null;
					}
					return time.toHourMinuteString();
			}
		}
		return null;
	}

	/**
	 * Sends an ordered broadcast to "<package>.AlarmReceiver" in the given package. The final
	 * receiver below reads the result data as a URI to restore the database from, and shows a
	 * message when it is empty.
	 */
	public static void callImport(Activity activity, String packageName) {
		Intent importIntent = new Intent();
		importIntent.setClassName(packageName, packageName + ".AlarmReceiver");
		importIntent.setAction("com.service.import");
		importIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		importIntent.putExtra("fromPackage", activity.getPackageName());
		activity.sendOrderedBroadcast(importIntent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String data = getResultData();
					if (StringUtils.isEmpty(data)) {
						ErrorReporter.showMessage(activity, ResourceIds.msgImportNoData);
					} else {
						DbAdapter.Callback callback =
								activity instanceof DbAdapter.Callback ? (DbAdapter.Callback) activity : null;
						Uri uri = Uri.parse(data);
						DbAdapter.restoreFromUri(activity, callback, uri);
						// On API 26 and above, the read grant on the returned URI is revoked after
						// the restore call.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							activity.revokeUriPermission(activity.getPackageName(), uri,
									Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}
				} catch (Exception err) {
					ErrorReporter.report(err, context);
				}
			}
		}, null, -1, null, null);
	}
}
