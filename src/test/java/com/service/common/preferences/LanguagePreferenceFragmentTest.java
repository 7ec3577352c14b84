/*
 * Walks the language settings screen in one test. Choosing the 12-hour format changes how an hour
 * widget shows a time. Choosing a language starts a new copy of the screen in that language.
 * Choosing a translation export produces a spreadsheet that is reached through a notification.
 * choose() taps a list preference and one entry of its dialog, then idles the main looper so the
 * change listener has acted before the next step.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioButton;

import app.files.FileProviderPaths;

import com.service.common.Ids;
import com.service.common.widgets.EditTextHour;
import com.service.reports.R;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LanguagePreferenceFragmentTest {

	/** Taps the list preference and then the entry at this position in its dialog. */
	private static void choose(MainPreferencesActivity screen, String key, int position) {
		SettingsScreens.tap(screen.mPreference, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hourFormatLanguageAndTranslationExport() throws Exception {
		// Resets the shared FileProviderPaths state before this test exports anything.
		FileProviderPaths.reset();
		MainPreferencesActivity screen = SettingsScreens.open(MainPreferencesFragment.ACTION_PREFS_LANGUAGES);

		// Entry 1 of the hour format list selects the 12-hour mode, as the checked PM radio for
		// 13:30 below shows.
		choose(screen, "prefHourFormat", 1);
		EditTextHour visitHour = new EditTextHour(screen, null);
		visitHour.setText("13:30");
		assertTrue(((RadioButton) visitHour.findViewById(Ids.pmRadio)).isChecked());

		// Entry 2 of the language list is one whose languagesTitle reads Idioma. Choosing it
		// starts the screen again, and that intent is built into a new activity so the new locale
		// can be seen.
		choose(screen, LanguagePreferenceFragment.KeyPrefConflanguage, 2);
		Intent restart = shadowOf(screen).getNextStartedActivity();
		assertTrue(PreferenceFragmentBase.isActivityRestart(screen));
		MainPreferencesActivity restarted = Robolectric.buildActivity(MainPreferencesActivity.class, restart).setup().get();
		assertEquals("Idioma", restarted.getString(R.string.languagesTitle));

		choose(restarted, "prefLanguageTranslate", 1);
		AlertDialog target = ShadowAlertDialog.getLatestAlertDialog();
		// Checks item 1 in the multi-choice dialog before confirming. The loop then sleeps in real
		// time and idles the main looper, up to 200 × 100 ms, until the export's notification
		// appears.
		target.getListView().setItemChecked(1, true);
		target.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NotificationManager notifications = (NotificationManager) restarted.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int wait = 0; wait < 200 && shadowOf(notifications).getAllNotifications().isEmpty(); wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Notification exported = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's content intent carries the URI of the exported file as its data.
		Uri sheet = shadowOf(exported.contentIntent).getSavedIntent().getData();
		try (InputStream in = restarted.getContentResolver().openInputStream(sheet); Workbook book = new XSSFWorkbook(in)) {
			Sheet strings = book.getSheetAt(0);
			// Row 0 is a header whose first cell is Key. A row counts as translated when column 0
			// holds the string key and column 2 holds its text in the chosen language.
			assertEquals("Key", strings.getRow(0).getCell(0).getStringCellValue());
			boolean translated = false;
			for (Row row : strings)
				translated |= "pdf_no_fields_message".equals(String.valueOf(row.getCell(0)))
						&& "Este PDF não tem campos de formulário.".equals(String.valueOf(row.getCell(2)));
			assertTrue(translated);
		}
	}
}
