/*
 * Manages the report delivery settings: the recipient e-mail, SMS and WhatsApp numbers, the text
 * placed before and after the message, and a chosen PDF file for S4. Public static getters read
 * the same default SharedPreferences keys so other code can use the saved values. Ticking a
 * channel checkbox opens an input dialog instead, and the box is only checked once a value is
 * saved through the matching SaveSend method. Contact picks and permission answers come back by
 * request code and are routed to those same SaveSend methods, using the contact Uri held in the
 * data field. GetFileS4Excel separately builds a localized S4 workbook from a bundled template.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.reports.R;

import app.files.FileUtils;
import app.files.FileUtils.FileTarget;
import app.pdfform.PdfFormFragment;

import util.ErrorReporter;
import util.StringUtils;

import excel.ExcelWorkbook;

import country.CountryCodeProvider;

public class ReportsPreferenceFragment extends PreferenceFragmentBase {

	/**
	 * SharedPreferences keys for the saved recipients and message texts; the two message keys also
	 * name the PreferenceScreen entries looked up in onCreate.
	 */
	public static final String KeyEmail = "prefReportsEmail";
	public static final String KeySMS = "prefReportsSMS";
	public static final String KeyWhatsApp = "prefReportsWhatsApp";
	public static final String KeyMessageBegin = "prefReportsMessageBegin";
	public static final String KeyMessageEnd = "prefReportsMessageEnd";

	/**
	 * Keys of the checkbox preferences that turn each delivery channel on or off.
	 */
	public static final String KeySMSCheck = "prefReportsSendSMS";
	public static final String KeyTextCheck = "prefReportsSendText";
	public static final String KeyEmailCheck = "prefReportsSendEmail";
	public static final String KeyWhatsAppCheck = "prefReportsSendWhatsApp";

	/**
	 * Bundle key under which the picked contact Uri survives recreation of the fragment.
	 */
	public static final String Key_Data = "data";

	/**
	 * The S4 file location is kept under a Uri key and a file key, always passed as a pair to
	 * FileTarget, buildPdfIntent and importFromIntent.
	 */
	public static final String KEY_prefReportS4File = "prefReportS4File";
	public static final String KEY_prefReportS4Uri = "prefReportS4Uri";
	public static final String KEY_prefReportS4 = "prefReportS4";
	public static final String KEY_prefReportS4Xls = "prefReportS4Xls";

	/**
	 * Ids handed to showEditTextDialogByRes for the begin and end message dialogs.
	 */
	public static final int KEY_MESSAGEBEGIN = 2;
	public static final int KEY_MESSAGEEND = 3;

	public static final int requestCodeWhatsapp = 1;

	/**
	 * Request code for the PDF picker, matched in onActivityResult.
	 */
	private static final int GET_S4_FILE = 34;

	/**
	 * Returns an empty string when nothing was saved, which getSummaryEnabled turns into the
	 * placeholder summary.
	 */
	public static String GetDefaultSendEmail(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KeyEmail, "");
	}

	public static String GetDefaultSendSMS(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KeySMS, "");
	}

	public static String GetDefaultSendWhatsApp(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KeyWhatsApp, "");
	}

	/**
	 * Looks the named workbook up in the asset folder, creating the child entry if it is absent.
	 */
	private static FileTarget GetFileS4Excel(Context context, String fileName) {
		return GetFolderAsset(context).findOrCreateChild(context, fileName, false);
	}

	/**
	 * Falls back to the longmessage resource until the user saves their own text.
	 */
	public static String GetMessageBegin(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KeyMessageBegin, context.getString(R.string.longmessage));
	}

	public static String GetMessageEnd(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KeyMessageEnd, context.getString(R.string.longmessage_bottom));
	}

	public static FileTarget GetS4File(Context context) {
		return new FileTarget(context, KEY_prefReportS4Uri, KEY_prefReportS4File);
	}

	/**
	 * Input field of the most recent recipient dialog; a contact picked while it is shown fills
	 * the field rather than saving directly.
	 */
	private EditTextAutoComplete editText;

	/**
	 * Uri of the last picked contact, read again after a permission prompt.
	 */
	private Uri data;
	private CheckBoxPreference prefReportsSendEmail;
	private CheckBoxPreference prefReportsSendSMS;
	private CheckBoxPreference prefReportsSendWhatsApp;
	private PreferenceScreen prefReportsMessageBegin;
	private PreferenceScreen prefReportsMessageEnd;

	private CheckBoxPreference prefConfS4;

	/**
	 * Reads the e-mail from the picked contact; if the dialog is still shown the value goes into
	 * its field for the user to confirm, otherwise a non-empty value is saved at once.
	 */
	private void SaveSendEmail() {
		String phone = AppUtils.readContactEmail(activity, data);
		if (!AppUtils.setAutoCompleteIfShown(editText, phone)) {
			if (!StringUtils.isEmpty(phone))
				SaveSendEmail(phone);
		}
	}

	/**
	 * Same flow for the SMS number, without asking for the contacts permission here.
	 */
	private void SaveSendSMS() {
		String phone = AppUtils.readContactPhone(activity, data);
		if (!AppUtils.setAutoCompleteIfShown(editText, phone)) {
			if (!StringUtils.isEmpty(phone))
				SaveSendSMS(phone);
		}
	}

	private void SaveSendWhatsApp() {
		// Asks for the contacts permission under the WhatsApp code, so the answer comes back to
		// this method and not to the SMS one.
		String phone = AppUtils.requestPermissions(activity, 30006, android.Manifest.permission.READ_CONTACTS)
				? AppUtils.readContactPhone(activity, data) : "";
		// Before the permission is granted the phone is empty, so nothing is saved;
		// onRequestPermissionsResult with code 30006 runs this method again.
		if (!AppUtils.setAutoCompleteIfShown(editText, phone)) {
			if (!StringUtils.isEmpty(phone))
				SaveSendWhatsApp(phone);
		}
	}

	private void SetSummaryMessageBegin() {
		prefReportsMessageBegin.setSummary(GetMessageBegin(activity));
	}

	private void SetSummaryMessageEnd() {
		prefReportsMessageEnd.setSummary(GetMessageEnd(activity));
	}

	private void SetSummarySendEmail() {
		String email = GetDefaultSendEmail(activity);
		SetSummarySendEmail(email);
	}

	private void SetSummarySendS4() {
		FileTarget file = GetS4File(activity);
		prefConfS4.setSummaryOn(file.getDisplayPath(activity));
	}

	private void SetSummarySendSMS() {
		String sms = GetDefaultSendSMS(activity);
		SetSummarySendSMS(sms);
	}

	private void SetSummarySendWhatsApp() {
		String whatsapp = GetDefaultSendWhatsApp(activity);
		SetSummarySendWhatsApp(whatsapp);
	}

	/**
	 * An empty value shows the nointernal_processing text as summary instead of a blank line.
	 */
	private String getSummaryEnabled(String defaultValue) {
		return StringUtils.isEmpty(defaultValue) ? activity.getString(R.string.nointernal_processing) : defaultValue;
	}

	/**
	 * Leaves data null when no Uri or an empty one was stored.
	 */
	private void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String stringData = savedInstanceState.getString(Key_Data);
			if (!StringUtils.isEmpty(stringData))
				data = Uri.parse(stringData);
		}
	}

	/**
	 * The summary is updated before the value is persisted so the screen shows the new text
	 * straight away.
	 */
	private void saveMessageBegin(String text) {
		prefReportsMessageBegin.setSummary(text);
		saveSettings(KeyMessageBegin, text);
	}

	private void saveMessageEnd(String text) {
		prefReportsMessageEnd.setSummary(text);
		saveSettings(KeyMessageEnd, text);
	}

	/**
	 * Only a successful import refreshes the summary and ticks the box, which the change listener
	 * left unchecked when the picker opened.
	 */
	private void saveS4File(Intent data) {
		if (PdfFormFragment.importFromIntent(this, data, KEY_prefReportS4Uri,
				KEY_prefReportS4File)) {
			SetSummarySendS4();
			prefConfS4.setChecked(true);
		}
	}

	/**
	 * Ticks the box in code, which is how the e-mail channel becomes enabled after the listener
	 * returned false.
	 */
	private void SaveSendEmail(String mail) {
		SetSummarySendEmail(mail);
		prefReportsSendEmail.setChecked(true);
		saveSettings(KeyEmail, mail);
	}

	private void SaveSendSMS(String text) {
		SetSummarySendSMS(text);
		prefReportsSendSMS.setChecked(true);
		saveSettings(KeySMS, text);
	}

	/**
	 * Numbers without a leading plus get the country prefix and a plus: with prefix 39,
	 * "3331234567" becomes "+393331234567" and "39333…" becomes "+39333…"; a number already
	 * starting with plus, or an empty one, is kept as is.
	 */
	private void SaveSendWhatsApp(String text) {
		if (!StringUtils.isEmpty(text) && !text.startsWith("+")) {
			CountryCodeProvider countryCodeProvider = new CountryCodeProvider();
			String countryCode = countryCodeProvider.getPhonePrefix(activity);
			if (!text.startsWith(countryCode))
				text = countryCode.concat(text);
			text = "+" + text;
		}
		SetSummarySendWhatsApp(text);
		prefReportsSendWhatsApp.setChecked(true);
		saveSettings(KeyWhatsApp, text);
	}

	private void SetSummarySendEmail(String defaultValue) {
		this.prefReportsSendEmail.setSummary(getSummaryEnabled(defaultValue));
	}

	private void SetSummarySendSMS(String defaultValue) {
		this.prefReportsSendSMS.setSummary(getSummaryEnabled(defaultValue));
	}

	private void SetSummarySendWhatsApp(String defaultValue) {
		this.prefReportsSendWhatsApp.setSummary(getSummaryEnabled(defaultValue));
	}

	/**
	 * Only RESULT_OK results are handled; for contact picks the Uri is stored first because the
	 * SaveSend methods read it from the field, and any exception, such as from a null result
	 * intent, is reported instead of thrown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			try {
				// contact pick request codes: 30006 WhatsApp, 30005 SMS, 30003 e-mail
				switch (requestCode) {
				case GET_S4_FILE:
					saveS4File(data);
					break;
				case 30006:
					this.data = data.getData();
					SaveSendWhatsApp();
					break;
				case 30005:
					this.data = data.getData();
					SaveSendSMS();
					break;
				case 30003:
					this.data = data.getData();
					SaveSendEmail();
					break;
				}
			} catch (Exception ex) {
				ErrorReporter.report(ex, activity);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the contact Uri before anything else so a result arriving after recreation can
		// use it.
		onRestoreInstanceState(savedInstanceState);

		// Preferences must be inflated before any findPreference call below.
		addPreferencesFromResource(R.xml.reports_prefs);

		// send
		prefReportsSendEmail = (CheckBoxPreference) findPreference(KeyEmailCheck);
		SetSummarySendEmail();
		prefReportsSendEmail
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Ticking returns false, so the box stays unchecked until the dialog's OK
						// saves a recipient; unticking is accepted and the backup manager is told
						// that the data changed.
						if (newValue.equals(true)) {
							String contact = GetDefaultSendEmail(activity);
							editText = AppUtils.createEmailAutoComplete(contact,
									R.string.recipient, R.string.insert, activity,
									new AppUtils.OnOkClickedListener() {

										@Override
										public void onOkClicked(int which, String text) {
											SaveSendEmail(text);
										}
									});

							return false;
						}
						backupManagerDataChanged();
						return true;
					}
				});

		prefReportsSendSMS = (CheckBoxPreference) findPreference(KeySMSCheck);
		SetSummarySendSMS();
		prefReportsSendSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.equals(true)) {
					String contact = GetDefaultSendSMS(activity);
					editText = AppUtils.createPhoneAutoComplete(contact,
							R.string.recipient, R.string.insert_help, activity,
							new AppUtils.OnOkClickedListener() {

								@Override
								public void onOkClicked(int which, String text) {
									SaveSendSMS(text);
								}
							});

					return false;
				}
				backupManagerDataChanged();
				return true;
			}
		});

		prefReportsSendWhatsApp = (CheckBoxPreference) findPreference(KeyWhatsAppCheck);
		// The WhatsApp option stays if it is already checked or WhatsApp is installed; otherwise
		// it is removed from the send category and gets no listener.
		if (prefReportsSendWhatsApp.isChecked() || AppUtils.isWhatsAppInstalled(activity)) {
			SetSummarySendWhatsApp();
			prefReportsSendWhatsApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (newValue.equals(true)) {
							String contact = GetDefaultSendWhatsApp(activity);
							editText = AppUtils.createPhoneAutoCompleteForm(contact,
									R.string.recipient, R.string.inserthelp_whatsapp, activity,
									requestCodeWhatsapp, new AppUtils.OnOkClickedListener() {

										@Override
										public void onOkClicked(int which, String text) {
											SaveSendWhatsApp(text);
										}
									});

							return false;
						}
						backupManagerDataChanged();
						return true;
					}
				});
		} else {
			PreferenceCategory cat = (PreferenceCategory) findPreference("prefReportsSend");
			cat.removePreference(prefReportsSendWhatsApp);
		}

		// longmessage
		prefReportsMessageBegin = (PreferenceScreen) findPreference(KeyMessageBegin);
		SetSummaryMessageBegin();
		// Clicking opens an editor prefilled with the current text; OK saves it and updates the
		// summary.
		prefReportsMessageBegin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String text = GetMessageBegin(activity);
				AppUtils.showEditTextDialogByRes(text,
						R.string.longmessagetop, R.string.longMessageTopHint,
						activity, KEY_MESSAGEBEGIN, new AppUtils.OnOkClickedListener() {

							@Override
							public void onOkClicked(int which, String text) {
								saveMessageBegin(text);
							}
						});
				return true;
			}
		});

		prefReportsMessageEnd = (PreferenceScreen) findPreference(KeyMessageEnd);
		SetSummaryMessageEnd();
		prefReportsMessageEnd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String text = GetMessageEnd(activity);
				AppUtils.showEditTextDialogByRes(text,
						R.string.longmessagetop, R.string.longmessagedown,
						activity, KEY_MESSAGEEND, new AppUtils.OnOkClickedListener() {

							@Override
							public void onOkClicked(int which, String text) {
								saveMessageEnd(text);
							}
						});
				return true;
			}
		});

		// s4
		prefConfS4 = (CheckBoxPreference) findPreference(KEY_prefReportS4);
		// Summary shown while unchecked; the checked summary is the selected file's display path,
		// set by SetSummarySendS4.
		prefConfS4.setSummaryOff(activity.getString(R.string.file_not_selected_download,
				activity.getString(R.string.pdf_file)));
		SetSummarySendS4();
		prefConfS4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Ticking launches the PDF picker and returns false, leaving saveS4File to check
				// the box; unticking releases the persisted Uri permission before the change is
				// accepted.
				if (newValue.equals(true)) {
					try {
						Intent intent = FileUtils.buildPdfIntent(activity, KEY_prefReportS4Uri, KEY_prefReportS4File);
						startActivityForResult(intent, GET_S4_FILE);
					} catch (Exception ex) {
						ErrorReporter.report(ex, activity);
					}
					return false;
				}
				releasePersistableUriPermissionDocument(KEY_prefReportS4Uri);
				backupManagerDataChanged();
				return true;
			}
		});
	}

	/**
	 * Once a permission is handled as granted, the save for the matching channel runs again with
	 * the stored contact Uri.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		if (AppUtils.handlePermissionResult(activity, requestCode, grantResults)) {
			switch (requestCode) {
				case 30006:
					SaveSendWhatsApp();
					break;
				case 30005:
					SaveSendSMS();
					break;
				case 30003:
					SaveSendEmail();
					break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-null Uri is saved, matching the empty check on restore.
		if (data != null)
			outState.putString(Key_Data, data.toString());
	}

	/**
	 * Picks S4.xlsx, or S4_23.xlsx when saetta is set, and returns it if readable; otherwise it
	 * exports the S4.xlsx asset under that name, writes localized headers into row 0 of the sheet
	 * at index 1, saves it and returns a target on the new Uri. If the export yields no Uri or
	 * loading fails, the unreadable target is returned.
	 */
	public static FileTarget GetFileS4Excel(Activity activity, int takeFlag, boolean saetta) {
		FileTarget result = null;
		String fileName = "S4.xlsx";
		if (saetta)
			fileName = "S4_23.xlsx";
		result = GetFileS4Excel(activity,fileName);
		if (!result.canRead(activity)) {
			Uri fileUri = FileUtils.exportToUri(activity, GetFolderAsset(activity), "S4.xlsx", fileName, takeFlag);
			if (fileUri != null) {
				try {
					ExcelWorkbook excelWorkbook = new ExcelWorkbook();
					if (excelWorkbook.load(activity, fileUri)) {
						boolean differentPeriodicity = saetta;
						ExcelWorkbook.ExcelSheet s4Sheet = excelWorkbook.getSheet(1);
						s4Sheet.setCell(0, 0, activity.getString(R.string.report_title).toUpperCase());
						s4Sheet.setCell(0, 2, StringUtils.getString(activity, R.string.excelld_urgencyExit));
						s4Sheet.setCell(0, 3, StringUtils.getString(activity, R.string.excelld_releasedPart));
						// The two layouts fill different header columns; the saetta layout narrows
						// columns 9 and 10 to width 1 and puts a fixed form label in cell 13.
						if (differentPeriodicity) {
							s4Sheet.setCell(0, 5, activity.getString(R.string.excelld_typeForm));
							s4Sheet.setCell(0, 6, activity.getString(R.string.excelld_fromHospital));
							s4Sheet.setCell(0, 7, activity.getString(R.string.excelld_diagnosis)
									.concat(" (").concat(activity.getString(R.string.prognosishint)).concat(")"));
							s4Sheet.getColumn(9).width = 1;
							s4Sheet.getColumn(10).width = 1;
							s4Sheet.setCell(0, 13, "S-4 11/23");
						} else {
							s4Sheet.setCell(0, 5, activity.getString(R.string.excelld_startRecovery));
							s4Sheet.setCell(0, 6, activity.getString(R.string.excelld_endRecovery));
							s4Sheet.setCell(0, 7, activity.getString(R.string.excelld_diagnosis));
							s4Sheet.setCell(0, 8, activity.getString(R.string.excelld_diagnosis2));
							s4Sheet.setCell(0, 9, activity.getString(R.string.excelld_fromHospital));
						}
						s4Sheet.setCell(0, 11, StringUtils.getString(activity, R.string.excelld_prognosis));
						excelWorkbook.save(activity, fileUri);
						result = new FileTarget(fileUri);
					}
				} catch (Error ex) {
					ErrorReporter.report(ex, activity);
				} catch (Exception ex) {
					ErrorReporter.report(ex, activity);
				}
			}
		}
		return result;
	}
}
