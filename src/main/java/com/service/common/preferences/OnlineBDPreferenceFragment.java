/*
 * Runs the online backup settings: manual backup and restore to Drive, a default account,
 * automatic backup, the restore menu toggle and clearing stored backups. Actions that need an
 * account use the stored default or launch a sign-in intent with a request code. The result comes
 * back through onActivityResult, which resumes the matching action. Checkbox listeners that need
 * sign-in return false, so the box stays unchecked until a result checks it.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;
import com.service.common.ResourceIds;
import com.service.common.PreferenceResIds;

import util.ErrorReporter;
import util.StringUtils;

import app.database.DbAdapter;

import drive.backup.DriveBackupManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OnlineBDPreferenceFragment extends PreferenceFragmentBase {
	
	public static final String KeyPrefDBOnlineBackupAuto = "prefDBOnlineBackupAuto";
	public static final String KeyPrefDBOnlineRestoreMenu = "prefDBOnlineRestoreMenu";

	private CheckBoxPreference prefDBOnlineAccountDefault, prefDBOnlineBackupAuto, prefDBOnlineRestoreMenu;
	private Preference prefDBOnlineBackupClear;
	/**
	 * Account for the next backup or restore, taken from the stored default or from a sign-in
	 * result.
	 */
	private String myDriveAccount;
	
	private String GetAccountDefault(){
		return DriveBackupManager.getStoredAccountName(activity);
	}
	
	private void SetAccountDefault(){
		SetAccountDefault(prefDBOnlineAccountDefault.isChecked());
	}
	
	private void chooseDefaultAccount(){
        // Without Play services nothing is launched and the checkbox keeps its state.
        if (DriveBackupManager.checkPlayServicesFor(activity)) {
            try {
                // The result arrives as 1005 in onActivityResult.
                startActivityForResult(DriveBackupManager.getAppDataSignInIntent(activity), 1005);
            } catch (Exception e) {
                ErrorReporter.report(e, activity);
            }
        }
	}
	
	private void connectAutoBackup(){
		// Disabled, with a connecting summary, while DriveBackupManager updates the checkbox.
		prefDBOnlineBackupAuto.setEnabled(false);
        prefDBOnlineBackupAuto.setSummaryOff(ResourceIds.connectingSummary);
		backupManagerDataChanged();
        new DriveBackupManager(activity).updatePreference(prefDBOnlineBackupAuto);
	}
	
	private boolean readAccount(Intent data){
		myDriveAccount = DriveBackupManager.getSignedInAccountName(activity, data);
        // An empty or null name counts as failure, so the caller skips its action.
        return !StringUtils.isEmpty(myDriveAccount);
	}
	
	private boolean readDefaultAccount(int requestCode){
		// Returns true when a default account exists and the action can run now. Otherwise it
		// starts sign-in with the caller's request code and returns false, and the action resumes
		// in onActivityResult. Example: a backup with no default launches sign-in as 1003, and a
		// successful result then calls saveFileToDrive.
		myDriveAccount = GetAccountDefault();
		if (!StringUtils.isEmpty(myDriveAccount))
			return true;
		else {
            if (DriveBackupManager.checkPlayServicesFor(activity)) {
                try {
                    startActivityForResult(DriveBackupManager.getAppDataSignInIntent(activity), requestCode);
                } catch (Exception e) {
                    ErrorReporter.report(e, activity);
                }
            }
			return false;
		}
	}

	private void restoreFileFromDrive(){
        new DriveBackupManager(activity, myDriveAccount).restoreLatest();
    }

	private void saveFileToDrive(){
        ErrorReporter.showMessage(activity, ResourceIds.backupStartedMessage);
        new DriveBackupManager(activity, myDriveAccount).setAutoBackup(false);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Only OK and cancel results are handled; any other result code is ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1005: // default account chosen
					// Both routes to 1005, the default-account box and the auto-backup box, end by
					// connecting auto backup once an account is read.
					if (readAccount(data)) {
						saveDefaultAccount();
						prefDBOnlineAccountDefault.setChecked(true);
						connectAutoBackup();
					}
					// Runs even when no account was read, so the restore and clear entries follow
					// the checkbox state.
					SetAccountDefault();
					break;
				case 1009: // auto backup activated
					prefDBOnlineBackupAuto.setChecked(true);
					break;
				case 1003: // account chosen for backup
					if (readAccount(data)) saveFileToDrive();
					break;
				case 1004: // account chosen for restore
					if (readAccount(data)) restoreFileFromDrive();
					break;
				case 1006: // signed in for backup
					saveFileToDrive();
					break;
				case 1007: // signed in for restore
					restoreFileFromDrive();
					break;
				default:
					break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Cancelled account pickers and cancelled sign-ins show different messages.
			switch (requestCode) {
				case 1003:
				case 1004:
				case 1005:
					ErrorReporter.showMessage(activity, ResourceIds.accountNotSelectedMessage);
					break;
				case 1006:
				case 1007:
				case 1009:
					ErrorReporter.showMessage(activity, ResourceIds.operationCancelledMessage);
					break;
				default:
					break;
			}
		}
	}
	
	public void saveDefaultAccount(){
		// Persists myDriveAccount through the base class saveSettings.
		saveSettings("prefAccounDefault", myDriveAccount);
	}

    private void SetAccountDefault(boolean isDefaultSet){
    	// The summary shows the stored account. Restore and clear need a default account, so they
    	// are enabled only with it.
    	prefDBOnlineAccountDefault.setSummaryOn(GetAccountDefault());
		prefDBOnlineRestoreMenu.setEnabled(isDefaultSet);
		prefDBOnlineBackupClear.setEnabled(isDefaultSet);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) // the account chosen before sign-in or a resolution recreated the screen
			myDriveAccount = savedInstanceState.getString("myDriveAccount");
		
		addPreferencesFromResource(PreferenceResIds.onlineBackupPrefs);

		{
			PreferenceScreen backupPref = (PreferenceScreen) findPreference("prefDBOnlineBackup");
			OnPreferenceClickListener l = new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
                    // A backup already in progress blocks starting another.
                    if (DbAdapter.isBackupRunning(activity)) {
						ErrorReporter.showMessage(activity, ResourceIds.backupWarningMessage);
					} else if (readDefaultAccount(1003))
						saveFileToDrive();
					return true;
				}
			};
			backupPref.setOnPreferenceClickListener(l);
		}

		{
			PreferenceScreen restorePref = (PreferenceScreen) findPreference("prefDBOnlineRestore");
			OnPreferenceClickListener l = new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (readDefaultAccount(1004))
						restoreFileFromDrive();
					return true;
				}
			};
			restorePref.setOnPreferenceClickListener(l);
		}

		{
			prefDBOnlineAccountDefault = (CheckBoxPreference) findPreference("prefDBOnlineAccountDefault");
			Preference.OnPreferenceChangeListener l = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Checking returns false and launches account selection; the box is checked
					// only by the 1005 result. Unchecking also clears auto backup, which depends
					// on the default account.
					if (newValue.equals(Boolean.TRUE)) {
						chooseDefaultAccount();
						return false;
					} else {
						SetAccountDefault(false);
						prefDBOnlineBackupAuto.setChecked(false);
						backupManagerDataChanged();
						return true;
					}
				}
			};
			prefDBOnlineAccountDefault.setOnPreferenceChangeListener(l);
		}
		
		{
			prefDBOnlineBackupAuto = (CheckBoxPreference) findPreference(KeyPrefDBOnlineBackupAuto);
			Preference.OnPreferenceChangeListener l = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Turning this on never checks the box directly: with a default account it
					// connects, otherwise it first asks for an account. Unchecking is accepted at
					// once, and the backup service is notified.
					if (newValue.equals(Boolean.TRUE)) {
						if (prefDBOnlineAccountDefault.isChecked())
							connectAutoBackup();
						else 
							chooseDefaultAccount();
						return false;
					} else {
						backupManagerDataChanged();
						return true;
					}
				}
			};
			prefDBOnlineBackupAuto.setOnPreferenceChangeListener(l);
		}
		
		{
			prefDBOnlineRestoreMenu = (CheckBoxPreference) findPreference(KeyPrefDBOnlineRestoreMenu);
			Preference.OnPreferenceChangeListener l = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Accepts every change with no side effects.
					return true;
				}
			};
			prefDBOnlineRestoreMenu.setOnPreferenceChangeListener(l);
		}
		
		{
			prefDBOnlineBackupClear = findPreference("prefDBOnlineBackupClear");
			OnPreferenceClickListener l = new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Deletion runs only after the user confirms in the dialog; the click itself
					// returns false.
					new AlertDialog.Builder(activity)
							.setIcon(AppUtils.getInfoIcon(activity))
							.setTitle(ResourceIds.clearBackupsTitle).setMessage(
									ResourceIds.clearBackupsMessage)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
					                        new DriveBackupManager(activity)
                                                    .confirmDeleteAllBackups();
										}
									}).setNegativeButton(android.R.string.cancel,
											null).show();
					return false;
				}
			};
			prefDBOnlineBackupClear.setOnPreferenceClickListener(l);			
		}

		// Sets the entries' enablement from the checkbox's saved state; it must follow the lookups
		// above, which assign the fields it uses.
		SetAccountDefault();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the chosen account if the screen is recreated during sign-in.
		outState.putString("myDriveAccount", myDriveAccount);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Acts only when AppUtils accepts the permission result.
		if (AppUtils.handlePermissionResult(activity,requestCode, grantResults)) {
			switch (requestCode) {
				case 24219: // storage permission for the database
                    DbAdapter.verifyDatabase(activity);
                    break;
				default:
					break;
			}
		}
	}
}
