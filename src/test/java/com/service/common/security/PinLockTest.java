/*
 * Exercises the PIN lock from start to finish. The security settings screen starts the PIN pad for
 * a result; type() presses the pad's digit buttons, found by their text; and the result code or
 * result intent tells what the pad decided. Steps share state through preferences: the encrypted
 * PIN and its salt sit in the security preferences, and validateLastTime in the default
 * preferences decides whether opening settings asks for the PIN. The tests set, confirm, refuse
 * and remove a PIN, unlock with a fingerprint, wipe data with the data-reset PIN, and press back
 * at the lock.
 */
package com.service.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.service.common.Ids;
import com.service.common.preferences.MainPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    /**
     * Builds the settings activity with the PREFS_SECURITY action, the same route the menu row
     * takes, and does not idle the looper afterwards.
     */
    private static MainPreferencesActivity openSecurityScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPreferencesActivity.class)
                .setAction("PREFS_SECURITY");
        return Robolectric.buildActivity(MainPreferencesActivity.class, intent).setup().get();
    }

    private static AuthenticationActivity pinPad(Intent intent) {
        return Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
    }

    /**
     * The list is never cleared, so each digit's matches are appended at the end and the last
     * element is taken. The digit's button must be the last view in the tree that holds that text.
     */
    private static void type(Activity pad, String pin) {
        ArrayList<View> digits = new ArrayList<>();
        for (char c : pin.toCharArray()) {
            pad.getWindow().getDecorView().findViewsWithText(digits, String.valueOf(c), View.FIND_VIEWS_WITH_TEXT);
            ((Button) digits.get(digits.size() - 1)).performClick();
        }
        // A single idle after all the digits lets the pad act on the complete PIN.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Flattens the text of every TextView under a view into one string, with | after each text and
     * | before each group. A whole label can then be searched as |label|.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder("|");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * Polls up to 100 times, 100 ms each, while the latest dialog is still showing. The delay
     * after a refused PIN passes in real time, so the looper is idled between the sleeps.
     */
    private static void waitOutTheDelay() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pinIsSetLocksAfterTheTimeoutAndIsRemoved() throws Exception {
        MainPreferencesActivity settings = openSecurityScreen();
        // a fresh install opens without a lock
        assertTrue(AuthenticationActivity.isPinMissing(settings));
        assertEquals(null, shadowOf(settings).peekNextStartedActivity());

        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(Ids.contentMain);
        CheckBoxPreference pin = (CheckBoxPreference) screen.findPreference("prefSecurityPin");
        assertNull(screen.findPreference("prefSecurityFingerprint"));   // no fingerprint hardware here
        // Calls the change listener directly with true instead of clicking the checkbox. The
        // listener starts the pad to define a PIN, and the box is checked once the OK result is
        // delivered by receiveResult below.
        pin.getOnPreferenceChangeListener().onPreferenceChange(pin, true);
        ShadowActivity.IntentForResult define = shadowOf(settings).getNextStartedActivityForResult();
        AuthenticationActivity pad = pinPad(define.intent);

        type(pad, "1234");
        type(pad, "5678");   // a different confirmation is refused: define again
        // After the refusal delay the pad is still open and starts the definition over, so 1234 is
        // typed twice.
        waitOutTheDelay();
        assertFalse(pad.isFinishing());
        type(pad, "1234");
        type(pad, "1234");
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The pad stores the PIN itself, before the settings activity receives any result.
        assertFalse(AuthenticationActivity.isPinMissing(settings));
        shadowOf(settings).receiveResult(define.intent, Activity.RESULT_OK, null);
        assertTrue(pin.isChecked());

        // coming back past the timeout shows the PIN pad
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putLong("validateLastTime", 0).commit();
        // With the last validation time at 0 the timeout has passed, so opening settings starts
        // the pad for a result; the request code is checked as 7667.
        MainPreferencesActivity again = openSecurityScreen();
        ShadowActivity.IntentForResult lock = shadowOf(again).getNextStartedActivityForResult();
        assertNotNull(lock);
        assertEquals(7667, lock.requestCode);
        AuthenticationActivity lockPad = pinPad(lock.intent);
        // A wrong PIN shows a dialog that holds off input for a while. The pad stays open after
        // it, and the right PIN then finishes it with RESULT_OK.
        type(lockPad, "1111");
        Dialog delay = ShadowDialog.getLatestDialog();
        assertTrue(delay.isShowing());
        waitOutTheDelay();
        assertFalse(lockPad.isFinishing());
        type(lockPad, "1234");
        assertTrue(lockPad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lockPad).getResultCode());

        // remove it
        pin.getOnPreferenceChangeListener().onPreferenceChange(pin, false);
        // Removing the PIN asks for the current PIN first; once it is typed, no PIN is stored.
        AuthenticationActivity remove = pinPad(shadowOf(settings).getNextStartedActivityForResult().intent);
        type(remove, "1234");
        assertTrue(remove.isFinishing());
        assertTrue(AuthenticationActivity.isPinMissing(settings));
    }

    @Test
    public void anEnrolledFingerOpensTheLock() throws Exception {
        // The shadow reports fingerprint hardware and one enrolled finger, and with that the
        // settings screen keeps the fingerprint preference.
        FingerprintManager fingerprints = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager finger = Shadow.extract(fingerprints);
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        MainPreferencesActivity settings = openSecurityScreen();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(Ids.contentMain);
        assertNotNull(screen.findPreference("prefSecurityFingerprint"));

        // The fingerprint preference and a stored PIN are written directly: salt s, with 1234
        // encrypted under it.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("prefSecurityFingerprint", true).commit();
        AuthenticationActivity.getSecurityPrefs(settings).edit()
                .putString("salt", "s").putString("password", AesCryptoUtil.encrypt("s", "1234")).commit();
        // The Authenticate operation ordinal asks the pad to check the PIN. With the fingerprint
        // preference on, the fingerprint icon is visible.
        AuthenticationActivity pad = pinPad(new Intent(settings, AuthenticationActivity.class)
                .putExtra("operation", AuthenticationActivity.AuthState.Authenticate.ordinal()));
        assertEquals(View.VISIBLE, pad.findViewById(Ids.fingerprintIcon).getVisibility());
        // A successful scan from the shadow ends authentication without any typing. One second of
        // virtual time lets work posted to the main looper run.
        finger.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
    }

    @Test
    public void theDataResetPinWipesTheData() throws Exception {
        // A publisher is inserted first, so there is data for the reset to remove.
        com.service.reports.ReportDatabase db = new com.service.reports.ReportDatabase(RuntimeEnvironment.getApplication(), false);
        db.prepare();
        db.insertPublisher(db.publisherValues("Ann", "Lee", null, null, 0, ""));
        db.closeHelper();
        // the data-reset PIN is offered once a PIN is set
        AuthenticationActivity.getSecurityPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("salt", "s").putString("password", AesCryptoUtil.encrypt("s", "1234")).commit();
        // A recent validation time, in seconds, keeps the security screen from asking for the PIN
        // when it opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("validateLastTime", System.currentTimeMillis() / 1000).commit();
        MainPreferencesActivity settings = openSecurityScreen();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(Ids.contentMain);
        CheckBoxPreference reset = (CheckBoxPreference) screen.findPreference("prefDataResetPin");
        // Turning the reset PIN on shows a confirmation dialog; its positive button leads to the
        // pad that defines the reset PIN.
        reset.getOnPreferenceChangeListener().onPreferenceChange(reset, true);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AuthenticationActivity define = pinPad(shadowOf(settings).getNextStartedActivityForResult().intent);
        type(define, "9999");
        type(define, "9999");
        assertTrue(define.isFinishing());
        assertFalse(AuthenticationActivity.isResetPinMissing(settings));

        AuthenticationActivity lock = pinPad(new Intent(settings, AuthenticationActivity.class)
                .putExtra("operation", AuthenticationActivity.AuthState.Authenticate.ordinal()));
        // The reset PIN typed at the lock finishes the pad like a PIN would, but with DataReset
        // true in the result, and the inserted publisher is no longer found afterwards.
        type(lock, "9999");
        assertTrue(lock.isFinishing());
        assertTrue(shadowOf(lock).getResultIntent().getBooleanExtra("DataReset", false));
        db = new com.service.reports.ReportDatabase(RuntimeEnvironment.getApplication(), true);
        db.prepare();
        android.database.Cursor publishers = db.getPublishersByFilter("FullName", "Ann", new com.service.common.AppUtils.GroupFilter(-2));
        assertEquals(0, publishers.getCount());
        publishers.close();
        db.closeHelper();
        // as on a fresh install: the drawer lists the default publisher, the main screen has one chosen
        com.service.reports.MainActivity main = Robolectric.buildActivity(com.service.reports.MainActivity.class).setup().get();
        // Fifty rounds of idling and sleeping, about one second in all, give the main screen time
        // to load before its text is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // texts() wraps each label in |, so this matches the default publisher label as a whole
        // text and not as part of a longer one.
        assertTrue(texts(main.getWindow().getDecorView()).contains("|" + main.getString(com.service.reports.R.string.defaultPublisher) + "|"));
        assertFalse(texts(main.getWindow().getDecorView()).contains(main.getString(com.service.reports.R.string.warning_publisher_empty)));
    }

    @Test
    public void backAtTheLockLeavesToTheHomeScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticationActivity.class)
                .putExtra("operation", AuthenticationActivity.AuthState.Authenticate.ordinal());
        AuthenticationActivity pad = pinPad(intent);
        // Back starts the home screen, and the pad is not finishing afterwards.
        pad.onBackPressed();
        Intent home = shadowOf(pad).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(pad.isFinishing());
    }
}
