/*
 * Security settings screen: loads the security preferences and fills the timeout list labels in
 * code. It shows the PIN, reset PIN and fingerprint checkboxes to match stored state. Turning the
 * PIN on or off, enabling the fingerprint or setting a reset PIN starts AuthenticationActivity.
 * Its listener returns false, so the checkbox changes only in onActivityResult after a RESULT_OK.
 * The other security options are enabled, and the data reset category shown, only while a PIN
 * exists. Everything relies on the activity field the base onCreate sets.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.service.common.AppUtils;
import com.service.common.PreferenceResIds;
import com.service.common.ResourceIds;
import com.service.common.security.AuthenticationActivity;
import com.service.common.security.FingerprintAuthHelper;

import util.ErrorReporter;
import util.StringUtils;

/**
 * This fragment shows security preferences only.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SecurityPreferenceFragment extends PreferenceFragmentBase {

    // region Constants

    // Request codes
    private static final int DEFINE_PIN = 2;
    /**
     * Request codes are consecutive values used only to route results in onActivityResult.
     */
    private static final int REMOVE_PIN = DEFINE_PIN + 1;
    private static final int ENABLED_FINGERPRINT = REMOVE_PIN + 1;
    private static final int DEFINE_RESETPIN = ENABLED_FINGERPRINT + 1;

    // Preferences
    private static final String Key_prefSecurityFingerprint = "prefSecurityFingerprint";
    private static final String Key_prefSecurityTimeout = "prefSecurityTimeout";
    public static final String Key_prefSecurityPin = "prefSecurityPin";
    /**
     * Holds the position of the chosen timeout in the list; it is rewritten each time the timeout
     * summary is refreshed.
     */
    public static final String Key_prefSecurityTimeoutIndex = "prefSecurityTimeoutIndex";
    public static final String Key_prefDataReset = "prefDataReset";
    public static final String Key_prefDataResetPin = "prefDataResetPin";

    // endregion

    // region Override methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled flow leaves every checkbox as it was, since the listeners refused the change
        // when launching it.
        if (resultCode != Activity.RESULT_OK) return;
        try {
            switch (requestCode) {
                case DEFINE_PIN:
                    // PIN set: check it and enable the options that depend on it, which also adds
                    // the data reset category.
                    prefSecurityPin.setChecked(true);
                    setEnabledPreferenceSecurity(true);
                    backupManagerDataChanged();
                    break;
                case REMOVE_PIN:
                    // PIN removed: uncheck it, disable the dependent options and take the data
                    // reset category off the screen.
                    prefSecurityPin.setChecked(false);
                    setEnabledPreferenceSecurity(false);
                    backupManagerDataChanged();
                    break;
                case DEFINE_RESETPIN:
                    prefDataResetPin.setChecked(true);
                    backupManagerDataChanged();
                    break;
                case ENABLED_FINGERPRINT:
                    prefSecurityFingerprint.setChecked(true);
                    backupManagerDataChanged();
                    break;
            }
        } catch (Exception e) {
            // Exceptions here are logged, not rethrown, so a failed update cannot crash on return
            // from the authentication screen.
            ErrorReporter.logException(e, activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets the activity field used below.
        addPreferencesFromResource(PreferenceResIds.securityPreferences);

        prefSecurityPin = (CheckBoxPreference)findPreference(Key_prefSecurityPin);
        prefSecurityFingerprint = (CheckBoxPreference)findPreference(Key_prefSecurityFingerprint);
        prefSecurityTimeout = (ListPreference)findPreference(Key_prefSecurityTimeout);
        prefDataResetPin = (CheckBoxPreference)findPreference(Key_prefDataResetPin);
        prefDataReset = (PreferenceCategory)findPreference(Key_prefDataReset);

        // textos de la lista de tiempos //
        CharSequence[] entries = new CharSequence[11];
        entries[0] = activity.getResources().getString(ResourceIds.timeoutFormatShort, 1);
        entries[1] = activity.getResources().getString(ResourceIds.timeoutFormatShort, 15);
        entries[2] = activity.getResources().getString(ResourceIds.timeoutFormatShort, 30);
        entries[3] = activity.getResources().getString(ResourceIds.timeoutFormatShort, 60);
        entries[4] = activity.getResources().getString(ResourceIds.timeoutFormatLong, 2);
        entries[5] = activity.getResources().getString(ResourceIds.timeoutFormatLong, 3);
        entries[6] = activity.getResources().getString(ResourceIds.timeoutFormatLong, 5);
        entries[7] = activity.getResources().getString(ResourceIds.timeoutFormatLong, 10);
        entries[8] = activity.getResources().getString(ResourceIds.timeoutFormatLong, 15);
        entries[9] = activity.getResources().getString(ResourceIds.timeoutFormatLong, 30);
        entries[10] = activity.getResources().getString(ResourceIds.timeoutFormatLong, 60);

        prefSecurityTimeout.setEntries(entries);
        // Shows the stored choice and also records its index.
        setSummarySecurityTimeout();

        prefSecurityTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // Refreshes the summary and saved index for the new value; returning true lets the
                // list store that value.
                applySecurityTimeout(SecurityPreferenceFragment.this, (String)newValue);
                backupManagerDataChanged();
                return true;
            }
        });

        // estado actual del PIN //
        if (!AuthenticationActivity.isPinMissing(activity)) {
            // A stored PIN means the checkbox starts checked and the dependent options start
            // enabled.
            prefSecurityPin.setChecked(true);
            setEnabledPreferenceSecurity(true);
        } else {
            prefSecurityPin.setChecked(false);
            setEnabledPreferenceSecurity(false);
        }

        // Checked exactly when a reset PIN is stored.
        prefDataResetPin.setChecked(!AuthenticationActivity.isResetPinMissing(activity));

        // escuchar los cambios y responder //
        prefSecurityPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // analizar si coloco o quito un PIN //
                if (newValue.equals(true)) {
                    // colocar PIN //
                    Intent intent = new Intent(activity, AuthenticationActivity.class);
                    intent.putExtra("operation", AuthenticationActivity.AuthState.DefinePin.ordinal());
                    startActivityForResult(intent, DEFINE_PIN);
                } else {
                    // quitar PIN //
                    Intent intent = new Intent(activity, AuthenticationActivity.class);
                    intent.putExtra("operation", AuthenticationActivity.AuthState.RemovePin.ordinal());
                    startActivityForResult(intent, REMOVE_PIN);
                }
                // esperar //
                return false;
            }
        });

        // capturar los cambios del lector de huella //
        if (IsFingerPrintAvailable()) {
            prefSecurityFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // analizar si coloco la huella digital //
                    if (newValue.equals(true)) {
                        // tratar de colocar Huella Digital //
                        Intent intent = new Intent(activity, AuthenticationActivity.class);
                        intent.putExtra("operation", AuthenticationActivity.AuthState.ConfirmOperation.ordinal());
                        startActivityForResult(intent, ENABLED_FINGERPRINT);
                        // Hold on
                        return false;
                    }
                    // Turning the fingerprint off needs no confirmation and is accepted at once.
                    backupManagerDataChanged();
                    return true;
                }
            });
        } else {
            // retirar la opcion //
            Preference fingerprint = findPreference(Key_prefSecurityFingerprint);
            PreferenceCategory prefSecurity = (PreferenceCategory)findPreference("prefSecurity");
            prefSecurity.removePreference(fingerprint);
        }

        prefDataResetPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // analizar si es sel PIN de proteccion //
                if (newValue.equals(true)) {
                    // Warns first; only the positive button starts defining the reset PIN, and
                    // cancelling leaves the box unchecked because this listener returned false.
                    new AlertDialog.Builder(activity).setTitle(ResourceIds.warning).setIcon(AppUtils.getInfoIcon(activity)).
                            setMessage(StringUtils.joinResources(activity, ResourceIds.resetPinMessage, ResourceIds.resetPinMessageDetail))
                            // Colocar //
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // guardar el PIN //
                                    Intent intent = new Intent(activity, AuthenticationActivity.class);
                                    intent.putExtra("operation", AuthenticationActivity.AuthState.DefineResetPin.ordinal());
                                    startActivityForResult(intent, DEFINE_RESETPIN);
                                }
                                // Quitar
                            }).setNegativeButton(android.R.string.cancel, null).show();
                    return false;
                } else { // eliminarlo //
                    // eliminar el PIN que está almacenado //
                    AuthenticationActivity.clearResetData(activity);
                    backupManagerDataChanged();
                    return true;
                }
            }
        });

    }

    // endregion

    // region Static methods

    public static boolean GetFingerprintEnabled(Context context) {
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the checkbox value directly; false when it was never set.
        return app_preferences.getBoolean(Key_prefSecurityFingerprint, false);
    }

    /**
     * Lets the anonymous listener reach the private summary update through the fragment instance.
     */
    static void applySecurityTimeout(SecurityPreferenceFragment context, String newValue) {
        context.setSummarySecurityTimeout(newValue);
    }

    // endregion

    // region Private methods

    private boolean IsFingerPrintAvailable() {
        // Stays false below API 23 and when the fingerprint service or helper throws.
        boolean result = false;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                FingerprintManager fpm = activity.getSystemService(FingerprintManager.class);
                FingerprintAuthHelper auth = new FingerprintAuthHelper(fpm, null, null, null);
                result = auth.isFingerprintAvailable();
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, activity);
        }
        return result;
    }

    private void setEnabledPreferenceSecurity(boolean enabledPref) {
        prefSecurityFingerprint.setEnabled(enabledPref);
        prefSecurityTimeout.setEnabled(enabledPref);
        prefDataResetPin.setEnabled(enabledPref);
        // The data reset category is moved on and off the screen together with the enabled state
        // of the other options.
        if (enabledPref)
            addPreference(prefDataReset);
        else removePreference(prefDataReset);
    }

    private void setSummarySecurityTimeout() {
        setSummarySecurityTimeout(prefSecurityTimeout.getValue());
    }

    private void setSummarySecurityTimeout(String newValue) {
        // buscar el elemento resaltado //
        int index = prefSecurityTimeout.findIndexOfValue(newValue);
        // A value not in the list, such as no value on first run, falls back to index 2, the
        // short-format 30 entry.
        if (index == -1) index = 2;
        // save the new index //
        saveSettings(Key_prefSecurityTimeoutIndex, index);
        prefSecurityTimeout.setSummary(prefSecurityTimeout.getEntries()[index]);
    }

    // endregion

    // region Private fields

    private PreferenceCategory prefDataReset;
    private CheckBoxPreference prefDataResetPin;
    private ListPreference prefSecurityTimeout;
    private CheckBoxPreference prefSecurityFingerprint;
    private CheckBoxPreference prefSecurityPin;

    // endregion
}
