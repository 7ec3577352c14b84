/*
 * Base preference fragment that keeps the hosting MainPreferencesActivity and gives subclasses
 * helpers over the default SharedPreferences. A folder or file chosen by the user is stored either
 * as a content URI string with a persisted permission or as a plain file name, under a pair of
 * keys where writing one form removes the other. GetFolderAsset reads the stored folder and falls
 * back to the downloads target. Most instance write helpers end by calling
 * backupManagerDataChanged on the activity. The activity field is only set in onCreate, so
 * instance helpers that use it work only after onCreate and only when the host is a
 * MainPreferencesActivity. The restart flag travels as an intent extra returned through setResult.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowInsets;

import app.files.FileUtils;

import com.service.common.ResourceIds;

import util.ErrorReporter;
import util.StringUtils;

@SuppressWarnings("deprecation")
public class PreferenceFragmentBase extends PreferenceFragment {

	// region Constants

	protected static final int GET_FOLDER_ASSET = 7642;
	/**
	 * Key pair for the folder asset: the URI key holds a content URI string, the file key a file
	 * name; saveSettingsUri and saveSettingsFile each clear the other key, so at most one form is
	 * kept.
	 */
	private static final String prefFolderAssetUri = "prefFolderAssetUri";
	private static final String prefFolderAssetFile = "prefFolderAssetFile";

	/**
	 * Extra written as true by setActivityRestart and read back by isActivityRestart.
	 */
	public static final String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";

	// endregion

	public static FileUtils.FileTarget GetFolderAsset(Context ct) {
		// A stored folder is used only on R or later; before R, or when nothing is stored, the
		// downloads target is returned.
		if (FileUtils.isROrLater()) {
			FileUtils.FileTarget result = GetPrefFolderAsset(ct);
			if (!result.isEmpty()) {
				return result;
			}
		}
		return FileUtils.downloadsTarget(ct);
	}


	/**
	 * Resolves the child named toSearch inside whichever folder GetFolderAsset picks, so it
	 * follows the same stored-folder or downloads fallback.
	 */
	public static FileUtils.FileTarget GetFolderAssetFileResult(Context ct, String toSearch) {
		FileUtils.FileTarget result = GetFolderAsset(ct);
		return result.findOrCreateChild(ct, toSearch, false);
	}

	protected static FileUtils.FileTarget GetPrefFolderAsset(Context ct) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ct);
		// Both keys are handed over, so the target can be built from either the URI form or the
		// file-name form.
		return FileUtils.FileTarget.fromPreferences(ct, settings, prefFolderAssetUri, prefFolderAssetFile);
	}

	/**
	 * Runs only on API 35 or later and only when the layout has the standard list view. The
	 * original paddings are captured once, outside the listener, so every inset pass adds the
	 * system bar bottom to the original value instead of piling up: with bottom padding 8 and a 48
	 * bar, each pass sets 56, not 56 then 104.
	 */
	private void HandleEdgeToEdge35(View main) {
		if (android.os.Build.VERSION.SDK_INT >= 35) {
			final View layoutMain = main.findViewById(android.R.id.list);
			if (layoutMain != null) {
				int paddingLeft = layoutMain.getPaddingLeft();
				int paddingTop = layoutMain.getPaddingTop();
				int paddingRight = layoutMain.getPaddingRight();
				int paddingBottom = layoutMain.getPaddingBottom();
				layoutMain.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						var innerPadding = insets.getInsets(WindowInsets.Type.systemBars());
						// Apply the system bar insets to the view, bottom only.
						layoutMain.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + innerPadding.bottom);
						// Passing the insets on to the view's default handling keeps normal inset
						// processing after the padding change.
						return v.onApplyWindowInsets(insets);
					}
				});
				// Requests a new inset pass so the listener runs even if insets were already
				// dispatched before it was set.
				layoutMain.requestApplyInsets();
			}
		}
	}

	/**
	 * Checks only whether a folder is stored, regardless of API level.
	 */
	public static boolean HasFolderAsset(Context ct) {
		return !GetPrefFolderAsset(ct).isEmpty();
	}

	/**
	 * The static form does not signal the backup manager; the instance overload below adds that
	 * call.
	 */
	protected static void deleteSettings(Context ct, String keyPreference) {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ct);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.remove(keyPreference);
		editor.apply();
	}

	private String getSummaryWarning(int first, int second) {
		return getTipSummary(first, second, ResourceIds.warning);
	}

	/**
	 * Resolves both string ids through activity, so it needs the field set by onCreate.
	 */
	private String getTipSummary(int first, int second, int icon) {
		String firstString = activity.getString(first);
		String secondString = activity.getString(second);
		return getTipSummary(firstString, secondString, icon);
	}

	public static boolean isActivityRestart(Activity ac) {
		Intent intent = ac.getIntent();
		// A missing intent or a missing extra both read as false.
		return (intent != null) && intent.getBooleanExtra(KEY_RESTART_ACTIVITY, false);
	}

	protected static boolean isFolderAssetMandatory() {
		return FileUtils.isROrLater();
	}

	/**
	 * The read flag selects the URI path; with it false, or with a null key, the "FileName" extra
	 * is stored instead. On the URI path: first time, take the grant and store; a different URI
	 * releases the old grant, takes the new one and stores; the same URI only takes the grant
	 * again.
	 */
	private void saveSettingsFolder(Intent data, String key, String keyFile, boolean read, int flags) {
		if (data == null)
			return;
		if (read && (key != null)) {
			Uri contentUri = data.getData();
			if (contentUri != null) {
				Uri settingsUri = getSettingsUri(key);
				if (settingsUri == null) { // First Time
					takePersistableUriPermission(contentUri, flags);
					saveSettingsUri(key, keyFile, contentUri.toString());
				} else if (!contentUri.equals(settingsUri)) { // Change Value
					releasePersistableUriPermission(settingsUri, flags);
					takePersistableUriPermission(contentUri, flags);
					saveSettingsUri(key, keyFile, contentUri.toString());
				} else takePersistableUriPermission(contentUri, flags);
			}
		} else {
			final Bundle extras = data.getExtras();
			if (extras != null) {
				saveSettingsFile(key, keyFile, extras.getString("FileName"));
			}
		}
	}

	public static void setActivityRestart(Activity ac) {
		setActivityRestart(ac, true);
	}

	protected static void setSummaryListPreference(String newValue, ListPreference listPreference) {
		int index = listPreference.findIndexOfValue(newValue);
		// A value not in the list falls back to the first entry; the length check skips the
		// summary when the list has no entries, where index 0 would be out of bounds.
		if (index < 0) index = 0;
		if (index < listPreference.getEntries().length) {
			listPreference.setSummary(listPreference.getEntries()[index]);
		}
	}

	/**
	 * Takes the persistable grant for the activity through FileUtils with the given flags.
	 */
	private void takePersistableUriPermission(Uri contentUri, int flags) {
		saveSettingsUri("", "", contentUri.toString());
		FileUtils.takePersistableUriPermission(activity, contentUri, flags);
	}

	/**
	 * Returns true only when the folder is mandatory (R or later) and none is stored, and in that
	 * case the folder picker has just been started with GET_FOLDER_ASSET.
	 */
	protected boolean DefineFolderAsset() {
		boolean result = isFolderAssetMandatory() && !HasFolderAsset(activity);
		if (result) {
			startActivityForFolderAsset();
		}
		return result;
	}

	protected void DeleteFolderAsset() {
		// The grant is released before the keys are removed, because releasing looks the URI up
		// from the stored key; the reverse order would leave nothing to release.
		releasePersistableUriPermission(prefFolderAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.remove(prefFolderAssetUri).remove(prefFolderAssetFile);
		editor.apply();
	}

	public void addBackupChangeListener(String... keys) {
		Preference.OnPreferenceChangeListener onPreferenceChangeListener =
				getPrefBackupChangeListener();
		// One listener instance is shared by all keys; keys with no matching preference are
		// skipped.
		for (String key : keys) {
			Preference keyPreference = findPreference(key);
			if (keyPreference != null) {
				keyPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
			}
		}
	}

	public void addPreference(PreferenceCategory category) {
		PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		preferenceScreen.addPreference(category);
	}

	protected void backupManagerDataChanged() {
		activity.backupManagerDataChanged();
	}

	// Indicate that a preference has changed
	public Preference.OnPreferenceChangeListener getPrefBackupChangeListener() {
		return new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				backupManagerDataChanged();
				// Returning true lets the new value be saved; the listener only flags the data for
				// backup.
				return true;
			}
		};
	}

	protected Uri getSettingsUri(String key) {
		return getSettingsUri(activity, key);
	}

	protected String getSummaryTip(int first, int second) {
		return getTipSummary(first, second, ResourceIds.tip);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep the hosting activity when it is a MainPreferencesActivity
		Activity ac = this.getActivity();
		// Otherwise activity stays null, and helpers that call methods on it would fail.
		if (ac instanceof MainPreferencesActivity) {
			this.activity = (MainPreferencesActivity)ac;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// handle edge-to-edge on Android 15
		HandleEdgeToEdge35(view);
	}

	/**
	 * The key must name a PreferenceCategory; its title is what is passed to the activity.
	 */
	public boolean openPreference(String key, String string) {
		PreferenceCategory preference = (PreferenceCategory)findPreference(key);
		return activity.onPreferenceClick(preference.getTitle(), string, false);
	}

	protected void releasePersistableUriPermission(String key, int flags) {
		Uri contentUri = getSettingsUri(key);
		releasePersistableUriPermission(contentUri, flags);
	}

	protected void releasePersistableUriPermissionDocument(String key) {
		releasePersistableUriPermission(key, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	public void removePreference(PreferenceCategory category) {
		PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		preferenceScreen.removePreference(category);
	}

	/**
	 * setActivityRestart marks the current intent, sets RESULT_OK and finishes the activity; the
	 * same intent is then started again, so the new instance sees the flag through
	 * isActivityRestart.
	 */
	protected void restartActivity() {
		final Intent intent = activity.getIntent();
		setActivityRestart(activity);
		startActivity(intent);
		// fade instead of the default transition
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void saveFolderAsset(Intent data) {
		saveSettingsFolderWrite(data, prefFolderAssetUri, prefFolderAssetFile);
	}

	/**
	 * A null or empty string removes the key rather than storing an empty value.
	 */
	protected void saveSettings(String keyPreference, String newValue) {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = app_preferences.edit();
		if (StringUtils.isEmpty(newValue))
			editor.remove(keyPreference);
		else
			editor.putString(keyPreference, newValue);
		editor.apply();
		backupManagerDataChanged();
	}

	/**
	 * File-name counterpart of saveSettingsUri: clears the URI key and stores the name under the
	 * file key.
	 */
	protected void saveSettingsFile(String key, String keyPreference, String newValue) {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.remove(key);
		editor.putString(keyPreference, newValue);
		editor.apply();
		backupManagerDataChanged();
	}

	/**
	 * Read-only folders take the URI path from R on; the write variant below takes it from
	 * Lollipop on and asks for read and write grants.
	 */
	protected void saveSettingsFolderRead(Intent data, String key, String keyFile) {
		boolean read = FileUtils.isROrLater();
		saveSettingsFolder(data, key, keyFile, read, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	protected void saveSettingsFolderWrite(Intent data, String key, String keyFile) {
		boolean read = FileUtils.isLollipopOrLater();
		saveSettingsFolder(data, key, keyFile, read, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/**
	 * Stores the URI string and removes the file-name key, keeping only the URI form.
	 */
	protected void saveSettingsUri(String key, String keyFile, final String contentUri) {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putString(key, contentUri);
		editor.remove(keyFile);
		editor.apply();
		backupManagerDataChanged();
	}

	public void setPreparePreference(SharedPreferences settings, Preference.OnPreferenceChangeListener listener, String key) {
		Preference preference = setSummaryValue(settings, key);
		if (preference != null) {
			preference.setOnPreferenceChangeListener(listener);
		}
	}

	/**
	 * Returns null when no preference has this key. Checkboxes are left untouched, since their
	 * values are booleans and reading them with getString would throw. For an edit-text preference
	 * a non-empty dialog message is used as a template filled with the stored string; otherwise
	 * the stored string is the summary.
	 */
	public Preference setSummaryValue(SharedPreferences prefs, String key) {
		Preference preference = findPreference(key);
		if (preference == null) return null;
		if (!(preference instanceof CheckBoxPreference)) {
			String summary = null;
			// The dialog message uses as a parametrized summary
			if (preference instanceof EditTextPreference) {
				summary = (String)((EditTextPreference)preference).getDialogMessage();
			}
			if (StringUtils.isEmpty(summary)) {
				preference.setSummary(prefs.getString(key, ""));
			} else {
				preference.setSummary(StringUtils.applyTemplate(activity, summary, prefs.getString(key, "")));
			}
		}
		return preference;
	}

	protected void startActivityForFolderAsset() {
		String title = activity.getString(ResourceIds.folderAssetTitle);
		// Both keys are passed so the picker intent can be built from the currently stored folder.
		Intent intent = FileUtils.buildTreeIntentDefault(activity, prefFolderAssetUri, prefFolderAssetFile, title);
		startActivityForResult(intent, GET_FOLDER_ASSET);
	}

	protected static Uri getSettingsUri(Context ct, String key) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ct);
		String uriString = settings.getString(key, "");
		// A missing or empty value gives null, which the release helpers treat as nothing to
		// release.
		return (StringUtils.isEmpty(uriString)) ? null : Uri.parse(uriString);
	}

	private String getTipSummary(String first, String second, int icon) {
		return StringUtils.concat(first, StringUtils.concat(StringUtils.getString(activity, icon), second));
	}

	protected static void releasePersistableUriPermission(Context ct, String key, int flags) {
		Uri contentUri = getSettingsUri(ct, key);
		releasePersistableUriPermission(ct, contentUri, flags);
	}

	protected static void releasePersistableUriPermissionDocument(Context ct, String key) {
		releasePersistableUriPermission(ct, key, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/**
	 * With finish false the result carrying the flag is set but the activity stays open.
	 */
	public static void setActivityRestart(Activity ac, boolean finish) {
		Intent intent = ac.getIntent();
		if (intent == null) intent = new Intent();
		intent.putExtra(PreferenceFragmentBase.KEY_RESTART_ACTIVITY, true);
		// return
		ac.setResult(Activity.RESULT_OK, intent);
		if (finish) ac.finish();
	}

	protected String getSummaryTip(String first, String second) {
		return getTipSummary(first, second, ResourceIds.tip);
	}

	protected String getSummaryWarning(String first, String second) {
		return getTipSummary(first, second, ResourceIds.warning);
	}

	// region Public fields

	public MainPreferencesActivity activity = null;

	// endregion

	public void removePreference(String category, Preference preference) {
		// The category key must name a PreferenceCategory.
		PreferenceCategory container = (PreferenceCategory)findPreference(category);
		container.removePreference(preference);
	}

	public boolean openPreference(int titleId, String commands) {
		String title = activity.getString(titleId);
		return activity.onPreferenceClick(title, commands, false);
	}

	protected void releasePersistableUriPermission(Uri contentUri, int flags) {
		releasePersistableUriPermission(activity, contentUri, flags);
	}

	protected static void releasePersistableUriPermission(Context ct, Uri contentUri, int flags) {
		// Nothing is done for a null URI or before KitKat. Failures, such as releasing a grant
		// that is not held, are reported instead of thrown, so callers can release without
		// checking first.
		try {
			if ((contentUri != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
				ct.getContentResolver().releasePersistableUriPermission(contentUri, flags);
		} catch (Exception e) {
			ErrorReporter.report(e, ct);
		}
	}

	/**
	 * Same removal as the static form, followed by the backup signal.
	 */
	protected void deleteSettings(String keyPreference) {
		deleteSettings(activity, keyPreference);
		backupManagerDataChanged();
	}

	/**
	 * Returns true only when something was stored. Under scoped storage the returned URI gets a
	 * read grant and is stored; otherwise the "FileName" extra is stored as a plain name.
	 */
	public boolean saveSettingsFile(Intent data, String key, String keyFile) {
		if (data == null) return false;
		boolean result = false;
		if (FileUtils.usesScopedStorage()) {
			Uri uri = data.getData();
			if (uri != null) {
				FileUtils.takeReadPermission(activity, uri);
				saveSettingsUri(key, keyFile, uri.toString());
				result = true;
			}
		} else {
			if (data.getExtras() != null) {
				saveSettingsFile(key, keyFile, data.getExtras().getString("FileName"));
				result = true;
			}
		}
		return result;
	}

	/**
	 * Unlike the string overload, numeric values are always written; zero is stored, not removed.
	 */
	protected void saveSettings(String keyPreference, int newValue) {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putInt(keyPreference, newValue);
		editor.apply();
		backupManagerDataChanged();
	}

	protected void saveSettings(String keyPreference, float newValue) {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putFloat(keyPreference, newValue);
		editor.apply();
		backupManagerDataChanged();
	}
}
