/*
 * Wraps either a PreferenceActivity or a PreferenceFragment, whichever the constructor received,
 * and sends lookups, screen edits and activity launches to that host. Settings are written to the
 * default SharedPreferences, and each instance-level save then notifies the backup helper when one
 * exists. It also keeps a folder-asset location: on Android R or later it is a tree Uri the user
 * picks and stores under the prefFolderAssetUri/prefFolderAssetFile keys, otherwise the downloads
 * target. Persistable Uri permissions are taken when a Uri is saved and released when it is
 * replaced or deleted. After dispose the routing methods do nothing and findPreference returns
 * null.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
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
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.files.FileUtils;
import app.files.FileUtils.FileTarget;

import com.service.common.AppApplication;
import com.service.common.BackupHelper;
import com.service.common.StringResIds;

import util.ErrorReporter;
import util.StringUtils;

/**
 * Support class for general preferences
 */
public abstract class PreferenceBase
{
/**
 * Extra set to true on the result Intent by setActivityRestart.
 */
public static final String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";
/**
 * Request code used by every entry that buildPreferenceScreen adds.
 */
public static final int REQUEST_PREFERENCE_SCREEN = 96;
/**
 * Action strings set on the explicit intents built by getIntentPreference, one for each sub-screen
 * entry.
 */
public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";
public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
/**
 * Request code used when startActivityForFolderAsset launches the folder picker.
 */
protected static final int GET_FOLDER_ASSET = 7642;
/**
 * Key holding a stored Uri string. saveSettingsUri writes this key and removes the file-name key,
 * and saveSettingsFile does the reverse, so each write leaves only one of the two set.
 */
private static final String prefFolderAssetUri = "prefFolderAssetUri";
private static final String prefFolderAssetFile = "prefFolderAssetFile";
/**
 * The constructors set exactly one of aPreference and fPreference. Every routing method checks the
 * activity first, then the fragment.
 */
public Activity mActivity = null;
public Context mContext = null;
private PreferenceActivity aPreference;
protected PreferenceFragment fPreference;
/**
 * Created only when BackupHelper.isAvailable() is true. While it is null, backupManagerDataChanged
 * does nothing.
 */
private BackupHelper backupManager = null;
/**
 * On R or later a non-empty stored folder wins. On older versions, or when nothing is stored, the
 * downloads target is returned.
 */
public static FileTarget GetFolderAsset(Context mContext)
{
    if (FileUtils.isROrLater() == true)
    {
        FileTarget prefFolder = PreferenceBase.GetPrefFolderAsset(mContext);

        if (prefFolder.isEmpty() == false)
        {
            return prefFolder;
        }
    }

    return FileUtils.downloadsTarget(mContext);
}
public static FileTarget GetFolderAssetFileResult(Context mContext, String name)
{
    // Looks up the name under the folder chosen by GetFolderAsset, passing false as the last
    // argument of findOrCreateChild.
    return GetFolderAsset(mContext).findOrCreateChild(mContext, name, false);
}
protected static FileTarget GetPrefFolderAsset(Context mContext)
{
    // Builds the target from both keys in the default preferences.
    return FileTarget.fromPreferences(mContext, PreferenceManager.getDefaultSharedPreferences(mContext), prefFolderAssetUri, prefFolderAssetFile);
}
public static boolean HasFolderAsset(Context mContext)
{
    // Checks only what is stored, whatever the Android version.
    return GetPrefFolderAsset(mContext).isEmpty() == false;
}
/**
 * Adds entries in a fixed order: languages, the application's import entries, online DB, local DB,
 * the application's general entries, security, about. Every entry shares one click listener and an
 * explicit intent to cls carrying its action.
 */
public static PreferenceScreen buildPreferenceScreen(PreferenceScreen sCategory, final Activity activity, final Class<?> cls)
{
    // Each entry opens its intent with REQUEST_PREFERENCE_SCREEN. The click is reported unhandled
    // (false) when launching throws.
    Preference.OnPreferenceClickListener onPrefClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference p)
        {
            try
            {
                activity.startActivityForResult(p.getIntent(), REQUEST_PREFERENCE_SCREEN);
                return true;
            }
            catch (Exception e)
            {
                // Both Exception and Error are caught, so a failed launch is reported instead of
                // crashing the preference screen.
                ErrorReporter.report(e, activity);
            }
            catch (Error e)
            {
                ErrorReporter.report(e, activity);
            }
            return false;
        }
    };
    
    sCategory.addPreference(getPreference(StringResIds.titleLanguages, ACTION_PREFS_LANGUAGES, activity, cls, onPrefClickListener));
    
    // Requires the application object to be an AppApplication; any other class makes this cast
    // throw ClassCastException.
    AppApplication application = (AppApplication)activity.getApplicationContext();
    
    // Application hooks get the same listener and cls, so any entries they add launch the same
    // way.
    application.addImportPreference(sCategory, activity, cls, onPrefClickListener);

    sCategory.addPreference(getPreference(StringResIds.titleOnlineDb, ACTION_PREFS_ONLINEBD, activity, cls, onPrefClickListener));
    sCategory.addPreference(getPreference(StringResIds.titleLocalDb, ACTION_PREFS_LOCALBD, activity, cls, onPrefClickListener));
    
    application.addGeneralPreferences(sCategory, activity, cls, onPrefClickListener);
    
    sCategory.addPreference(getPreference(StringResIds.titleSecurity, ACTION_PREFS_SECURITY, activity, cls, onPrefClickListener));
    sCategory.addPreference(getPreference(StringResIds.titleAbout, ACTION_PREFS_ABOUT, activity, cls, onPrefClickListener));
    return sCategory;
}
/**
 * Unlike the instance saveSettings methods, this removal does not notify the backup helper.
 */
protected static void deleteSettings(Context mContext, String key)
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(key);
    editor.apply();
}
public static Intent getIntentPreference(String action, Context context, Class<?> cls)
{
    Intent i = new Intent(context, cls);
    
    i.setAction(action);
    
    return i;
}
public static Preference getPreference(int titleId, String action, Activity activity, Class<?> cls, Preference.OnPreferenceClickListener listener)
{
    return getPreference(activity.getString(titleId), action, activity, cls, listener);
}
/**
 * Returns null when the key is missing or its value is empty; any other value is parsed as a Uri
 * without checking it.
 */
protected static Uri getSettingsUri(Context mContext, String key)
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    String value = preferences.getString(key, "");
    Uri uri = null;

    if (StringUtils.isEmpty(value) == false)
    {
        uri = Uri.parse(value);
    }

    return uri;
}
protected static boolean isFolderAssetMandatory()
{
    // The folder is mandatory exactly when running R or later.
    return FileUtils.isROrLater();
}
protected static void releasePersistableUriPermission(Context context, String key, int modeFlags)
{
    // Resolves the Uri stored under key, then releases it. A missing key gives null, which the
    // overload below skips.
    releasePersistableUriPermission(context, getSettingsUri(context, key), modeFlags);
}
/**
 * remove persistable read uri permission for key uri
 */
protected static void releasePersistableUriPermissionDocument(Context context, String key)
{
    releasePersistableUriPermission(context, key, Intent.FLAG_GRANT_READ_URI_PERMISSION);
}
protected static void releasePersistableUriPermission(Context context, Uri uri, int modeFlags)
{
    try
    {
        // A null Uri, or an SDK older than KitKat (where persistable grants are unavailable), is
        // skipped. Failures such as releasing a grant that was never held are reported, not
        // thrown.
        if ((uri != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
        {
            context.getContentResolver().releasePersistableUriPermission(uri, modeFlags);
        }
    }
    catch (Exception e)
    {
        ErrorReporter.report(e, context);
    }
}
public static void setActivityRestart(Activity activity)
{
    setActivityRestart(activity, true);
}
public static void setActivityRestart(Activity activity, boolean forceFinish)
{
    // Reuses the activity's own Intent when there is one, so its existing extras go back with
    // RESULT_OK.
    Intent i = activity.getIntent();
    
    if (i == null)
    {
        i = new Intent();
    }
    
    i.putExtra(KEY_RESTART_ACTIVITY, true);
    
    activity.setResult(android.app.Activity.RESULT_OK, i);
    if (forceFinish == true)
    {
        activity.finish();
    }
}
protected static void setSummaryListPreference(String value, ListPreference listPref)
{
    // A value not found among the entry values falls back to index 0. For example, "x" gives -1,
    // then 0, and the summary shows the first entry. The bounds check below skips an empty entries
    // array.
    int index = listPref.findIndexOfValue(value);

    if (index < 0)
    {
        index = 0;
    }

    if (index < listPref.getEntries().length)
    {
        listPref.setSummary(listPref.getEntries()[index]);
    }
}
private String getSummaryWarning(int titleId, int contentId)
{
    return getTipSummary(titleId, contentId, StringResIds.labelWarning);
}
private String getTipSummary(int titleId, int contentId, int iconId)
{
    // Resolves both resource ids and delegates to the String overload.
    return getTipSummary(mContext.getString(titleId), mContext.getString(contentId), iconId);
}
private void initialize()
{
    // Needs mContext to be set already, which is why the constructors assign it before calling
    // this.
    if (BackupHelper.isAvailable() == true)
    {
        backupManager = new BackupHelper(mContext);
    }
}
/**
 * Worked cases in scoped mode: with no stored Uri, the grant is taken and the Uri saved. With a
 * different stored Uri, the old grant is released, the new one taken and saved. With the same Uri,
 * the grant is taken again without rewriting preferences. Without scoped mode, or with a null key,
 * the "FileName" extra is saved instead. Null data, or a null Uri in scoped mode, saves nothing.
 */
private void saveSettingsFolder(Intent data, String key, String keyName, boolean usesScopedStorage, int modeFlag)
{
    if (data != null)
    {
        if ((usesScopedStorage == true) && (key != null))
        {
            Uri settingsUri = data.getData();

            if (settingsUri != null)
            {
                Uri savedSettingsUri = getSettingsUri(key);

                if (savedSettingsUri == null)
                {
                    takePersistableUriPermission(settingsUri, modeFlag);
                    saveSettingsUri(key, keyName, settingsUri.toString());
                }
                else
                {
                    if (settingsUri.equals(savedSettingsUri) == false)
                    {
                        // The old grant is dropped before the key is overwritten; once the key
                        // holds the new Uri, the old Uri can no longer be looked up from it.
                        releasePersistableUriPermission(savedSettingsUri, modeFlag);
                        takePersistableUriPermission(settingsUri, modeFlag);
                        saveSettingsUri(key, keyName, settingsUri.toString());
                    }
                    else
                    {
                        // Re-choosing the same folder keeps the stored value, so no backup
                        // notification is sent on this path.
                        takePersistableUriPermission(settingsUri, modeFlag);
                    }
                }
            }
        }
        else
        {
            Bundle localBundle = data.getExtras();

            if (localBundle != null)
            {
                saveSettingsFile(key, keyName, localBundle.getString("FileName"));
            }
        }
    }
}
private void takePersistableUriPermission(Uri uri, int modeFlags)
{
    FileUtils.takePersistableUriPermission(mContext, uri, modeFlags);
}
protected boolean DefineFolderAsset()
{
    // Returns true only when it launched the picker; the choice then arrives later under
    // GET_FOLDER_ASSET. Returns false when the folder is optional or already stored.
    if ((isFolderAssetMandatory() == true) && (HasFolderAsset(mContext) == false))
    {
        startActivityForFolderAsset();

        return true;
    }
    return false;
}
protected void DeleteFolderAsset()
{
    // Releases the read and write flags that saveFolderAsset takes. This must run before the keys
    // are removed, because the Uri is looked up from prefFolderAssetUri.
    releasePersistableUriPermission(prefFolderAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor editor = preferences.edit();

    editor.remove(prefFolderAssetUri).remove(prefFolderAssetFile);
    editor.apply();
}
/**
 * Empty by default; subclasses override it to handle results such as GET_FOLDER_ASSET.
 */
public void onActivityResult(int requestCode, int resultCode, Intent data)
{

}
/**
 * set the backup change listener on the preferences with the given keys
 * @param preferences preference keys
 */
public void addBackupChangeListener(String... preferences)
{
    // One listener instance is shared by all keys. Keys that are not found are skipped, and any
    // change listener already set on a found preference is replaced.
    Preference.OnPreferenceChangeListener listener = getPrefBackupChangeListener();
    
    for (String key: preferences)
    {
        Preference preference = findPreference(key);
        
        if (preference != null)
        {
            preference.setOnPreferenceChangeListener(listener);
        }
    }
}
public void addPreference(PreferenceCategory preferenceCategory)
{
    // Does nothing when neither host is set, for example after dispose.
    if(aPreference != null)
    {
        aPreference.getPreferenceScreen().addPreference(preferenceCategory);
    }
    else if(fPreference != null)
    {
        // Android 3.0 (Honeycomb) and later
        fPreference.getPreferenceScreen().addPreference(preferenceCategory);
    }
}
/**
 * central method to notify backup manager data change
 * call when data is saved. Notify the backup manager to process backup
 */
protected void backupManagerDataChanged()
{
    if (backupManager != null)
    {
        backupManager.notifyDataChanged();
    }
}
/**
 * close Preference usage and free up variables
 */
public void close()
{
    dispose();
}
/**
 * free up variables
 * preference access will return to null
 */
public void dispose()
{
    // Clears only host and context references; backupManager is kept.
    mActivity = null;
    mContext = null;
    aPreference = null;
    fPreference = null;
}
public Preference findPreference(CharSequence key)
{
    if(aPreference != null)
    {
        return aPreference.findPreference(key);
    }
    if(fPreference != null)
    {
        // Android 3.0 (Honeycomb) and later
        return fPreference.findPreference(key);
    }
    // Reached when no host is set.
    return null;
}
/**
 * Returns the PreferenceOnChangeListener that must be associated with every preference that will impact the backup data
 * @return Preference PreferenceOnChangeListener 
 */
public Preference.OnPreferenceChangeListener getPrefBackupChangeListener()
{
    // The listener runs before the new value is stored and returns true, so the change is always
    // accepted.
    return new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            backupManagerDataChanged();
            
            return true;
        }
    };
}
protected Uri getSettingsUri(String key)
{
    return getSettingsUri(mContext, key);
}
protected String getSummaryTip(int titleId, int contentId)
{
    // Same as getSummaryWarning but with the tip label.
    return getTipSummary(titleId, contentId, StringResIds.labelTip);
}
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
    
}
protected void onSaveInstanceState(Bundle outState)
{
    
}
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
    
}
protected void releasePersistableUriPermission(String key, int modeFlags)
{
    // Instance variants use mContext and the default preferences.
    releasePersistableUriPermission(getSettingsUri(key), modeFlags);
}
protected void releasePersistableUriPermission(Uri uri, int modeFlags)
{
    releasePersistableUriPermission(mContext, uri, modeFlags);
}
/**
 * remove persistable read uri permission for key uri
 * @param key preference key of the saved Uri
 */
protected void releasePersistableUriPermissionDocument(String key)
{
    releasePersistableUriPermission(key, Intent.FLAG_GRANT_READ_URI_PERMISSION);
}
/**
 * remove a preference category
 */
public void removePreference(PreferenceCategory preferenceCategory)
{
    if(aPreference != null)
    {
        aPreference.getPreferenceScreen().removePreference(preferenceCategory);
    }
    else if(fPreference != null)
    {
        // Android 3.0 (Honeycomb) and later
        fPreference.getPreferenceScreen().removePreference(preferenceCategory);
    }
}
/**
 * remove a preference from the category with the given key
 */
public void removePreference(String categoryKey, Preference preference)
{
    ((PreferenceCategory) findPreference(categoryKey)).removePreference(preference);
}
/**
 * Restart Activity. Can be used in preferences.
 */
public void restartActivity()
{
    // getIntent returns the same Intent object that setActivityRestart fills, so the relaunched
    // activity also receives KEY_RESTART_ACTIVITY as true.
    Intent localIntent = mActivity.getIntent();
    setActivityRestart(mActivity);
    // Launched through the host after the finish request, so the current screen is replaced.
    startActivity(localIntent);
}
protected void saveFolderAsset(Intent data)
{
    // Uses the write variant, whose scoped mode starts at Lollipop rather than R.
    saveSettingsFolderWrite(data, prefFolderAssetUri, prefFolderAssetFile);
}
protected void saveSettings(String key, float value)
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putFloat(key, value);
    editor.apply();
    // Float and int saves store the value and then notify the backup helper.
    backupManagerDataChanged();
}
protected void saveSettings(String key, int value)
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putInt(key, value);
    editor.apply();
    backupManagerDataChanged();
}
protected void saveSettings(String key, String value)
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor editor = preferences.edit();

    // An empty string removes the key instead of storing "", so getSettingsUri later sees the key
    // as absent.
    if (StringUtils.isEmpty(value) == true)
    {
        editor.remove(key);
    }
    else
    {
        editor.putString(key, value);
    }
    editor.apply();
    backupManagerDataChanged();
}
protected void saveSettingsFile(String key, String keyName, String value)
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor editor = preferences.edit();
    // Switches the entry to file-name form: the Uri key is dropped and the name stored under
    // keyName.
    editor.remove(key);
    editor.putString(keyName, value);
    editor.apply();
    backupManagerDataChanged();
}
public boolean saveSettingsFile(Intent data, String key, String keyName)
{
    if (data != null)
    {
        // Gated on usesScopedStorage, unlike the folder variants, which check the SDK level.
        boolean usesScopedStorage = FileUtils.usesScopedStorage();

        if (usesScopedStorage == true)
        {
            Uri settingsUri = data.getData();

            // Only read permission is taken, and the stored Uri is overwritten without releasing a
            // previous grant.
            FileUtils.takeReadPermission(mContext, settingsUri);

            saveSettingsUri(key, keyName, settingsUri.toString());
        }
        else
        {
            Bundle localBundle = data.getExtras();

            // Non-scoped path: stores the picker's "FileName" extra.
            saveSettingsFile(key, keyName, localBundle.getString("FileName"));
        }

        // Returns true whenever data is non-null, whichever branch ran.
        return true;
    }
    
    return false;
}
/**
 * Save the Uri of a folder which has read permission for application.
 * This does the same as saveSettingsUri, but keeps track of read uri permissions.
 * @param data Intent
 * @param key preference key for saving Uri
 * @param keyName if usesScopedStorage is false, preference key for saving file name
 */
protected void saveSettingsFolderRead(Intent data, String key, String keyName)
{
    // The read variant uses scoped mode only from R, while saveSettingsFolderWrite uses it from
    // Lollipop.
    saveSettingsFolder(data, key, keyName, FileUtils.isROrLater(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
}
/**
 * Save the Uri of a folder which has write permission for application.
 * This does the same as saveSettingsUri, but keeps track of read and write uri permissions.
 * @param data Intent
 * @param key preference key for saving Uri
 * @param keyName if usesScopedStorage is false, preference key for saving file name
 */
protected void saveSettingsFolderWrite(Intent data, String key, String keyName)
{
    saveSettingsFolder(data, key, keyName, FileUtils.isLollipopOrLater(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
}
protected void saveSettingsUri(String key, String keyName, String value)
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor editor = preferences.edit();

    // Writes the Uri and removes the file-name key in one apply.
    editor.putString(key, value);
    editor.remove(keyName);
    editor.apply();
    backupManagerDataChanged();
}
/**
 * Comes to initialize the listener as well as the value associated to the summary of a field that is of type EditTextPreference
 * @param preferences sharedpreferences
 * @param listener OnPreferenceChangeListener
 * @param key field key to be associated with a change listener
 */
public void setPreparePreference(SharedPreferences preferences, Preference.OnPreferenceChangeListener listener, String key)
{
    // The summary is set before the listener is attached, and a key that is not found skips both
    // steps.
    Preference preference = setSummaryValue(preferences, key);
                
    if (preference != null)
    {
        // Set listener for change.
        preference.setOnPreferenceChangeListener(listener);
    }
}
public Preference setSummaryValue(SharedPreferences sp, String key)
{
    Preference preference = findPreference(key);
    
    // Checkboxes are skipped because they hold booleans, and SharedPreferences.getString throws
    // ClassCastException on a boolean value.
    if ((preference != null) && (preference instanceof CheckBoxPreference == false))
    {
        String description = null;
        
        if(preference instanceof EditTextPreference)
        {
            // Some field will serve to place the requirement message.
            description = (String) ((EditTextPreference)preference).getDialogMessage();
        }
        
        // A non-empty dialog message acts as a template filled with the stored value; otherwise
        // the raw value becomes the summary.
        if(StringUtils.isEmpty(description) == true)
        {
            // Set the summary to reflect the new value.
            preference.setSummary(sp.getString(key, ""));
        }
        else
        {
            // Set the summary considering the fact that the current value is the message requirement.
            preference.setSummary(StringUtils.applyTemplate(mContext, description, sp.getString(key, "")));
        }
    }
    
    return preference;
}
public void startActivity(Intent intent)
{
    if(aPreference != null)
    {
        aPreference.startActivity(intent);
    }
    else if(fPreference != null)
    {
        // Android 3.0 (Honeycomb) and later
        fPreference.startActivity(intent);
    }
}
protected void startActivityForFolderAsset()
{
    String folderOfFile = mContext.getString(StringResIds.titleFolderAsset);

    // Builds the picker from both stored keys, so it can start from the current folder, and titles
    // it with titleFolderAsset.
    startActivityForResult(FileUtils.buildTreeIntentDefault(mContext, prefFolderAssetUri, prefFolderAssetFile, folderOfFile), GET_FOLDER_ASSET);
}
public void startActivityForResult(Intent intent, int requestCode)
{
    // Launch exceptions are reported against mActivity instead of thrown. Unlike the listener in
    // buildPreferenceScreen, Errors are not caught here.
    try
    {
        if(aPreference != null)
        {
            aPreference.startActivityForResult(intent, requestCode);
        }
        else if(fPreference != null)
        {
            // Android 3.0 (Honeycomb) and later
            fPreference.startActivityForResult(intent, requestCode);
        }
    }
    catch (Exception e)
    {
        ErrorReporter.report(e, mActivity);
    }
}
protected String getSummaryTip(String description, String id)
{
    // String overloads take the text directly instead of resource ids.
    return getTipSummary(description, id, StringResIds.labelTip);
}
protected String getSummaryWarning(String description, String id)
{
    return getTipSummary(description, id, StringResIds.labelWarning);
}
public static Preference getPreference(String description, String action, Activity activity, Class<?> cls, Preference.OnPreferenceClickListener listener)
{
    // MainPreferencesFragment builds the entry; its intent is then set to the explicit intent for
    // cls and action.
    Preference p = MainPreferencesFragment.getPreference(description, action, activity, listener);

    p.setIntent(PreferenceBase.getIntentPreference(action, activity, cls));

    return p;
}
private String getTipSummary(String description, String id, int iconId)
{
    // Nested order: description first, then the label resolved from iconId, then id.
    return StringUtils.concat(description, StringUtils.concat(StringUtils.getString(mContext, iconId), id));
}
public PreferenceBase(PreferenceActivity preferenceActivity)
{
    aPreference = preferenceActivity;
    // The activity serves as both context and activity; initialize runs afterwards because it
    // needs mContext.
    mContext = mActivity = preferenceActivity;

    initialize();
}
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public PreferenceBase(PreferenceFragment preferenceFragment)
{
    fPreference = preferenceFragment;
    // The fragment must already be attached; before attachment getActivity() returns null and
    // leaves mContext null.
    mContext = mActivity = preferenceFragment.getActivity();

    initialize();
}
}
