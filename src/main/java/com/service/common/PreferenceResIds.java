/*
 * Re-exports five preference-screen XML ids from R.xml as constants: about, language, local
 * backup, online backup and security.
 */
package com.service.common;

import com.service.reports.R;

public abstract class PreferenceResIds {
    public static final int aboutPreferences = R.xml.about_preferences;
    public static final int languagePreferences = R.xml.language_preferences;
    public static final int localBackup = R.xml.local_backup;
    public static final int onlineBackupPrefs = R.xml.online_backup_prefs;
    public static final int securityPreferences = R.xml.security_preferences;
}
