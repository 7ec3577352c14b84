/*
 * Checks how the settings activity picks its fragment. The main screen's settings item starts it,
 * and its menu lists eight keyed rows in a fixed order. Tapping a row starts the activity again
 * with that key as the intent action, and the action selects the fragment. In the wide layout the
 * tapped screen replaces the fragment in the same activity and is still found in the secondary
 * pane after recreation. An action with no screen of its own falls back to the menu.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceScreen;

import com.service.reports.MainActivity;
import com.service.reports.R;
import com.service.reports.preferences.ReportsPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainPreferencesActivityTest {

	@Test
	public void theMainScreenOpensTheMenuAndAMenuRowOpensItsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(MainPreferencesActivity.class.getName(), settings.getComponent().getClassName());

		MainPreferencesActivity menu = Robolectric.buildActivity(MainPreferencesActivity.class, settings).setup().get();
		PreferenceScreen rows = menu.mPreference.getPreferenceScreen();
		// Order matters: each row is compared with the key at the same position.
		String[] keys = {"PREFS_LANGUAGES", "PREFS_IMPORT", "PREFS_ONLINEBD", "PREFS_LOCALBD", "PREFS_GENERAL",
				"PREFS_REPORTS", "PREFS_SECURITY", "PREFS_ABOUT"};
		assertEquals(keys.length, rows.getPreferenceCount());
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], rows.getPreference(i).getKey());

		// In the default configuration the row starts a new activity instead of swapping
		// fragments, and the new intent's action is the row key.
		SettingsScreens.tap(menu.mPreference, "PREFS_REPORTS");
		Intent reports = shadowOf(menu).getNextStartedActivity();
		assertEquals("PREFS_REPORTS", reports.getAction());
		MainPreferencesActivity screen = Robolectric.buildActivity(MainPreferencesActivity.class, reports).setup().get();
		assertTrue(screen.mPreference instanceof ReportsPreferenceFragment);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void inTwoPanesTheScreenOnShowTakesTheAnswers() {
		ActivityController<MainPreferencesActivity> controller = Robolectric.buildActivity(MainPreferencesActivity.class).setup();
		SettingsScreens.tap(controller.get().mPreference, "PREFS_REPORTS");
		assertTrue(controller.get().mPreference instanceof ReportsPreferenceFragment);
		// also after the screen is turned
		MainPreferencesActivity turned = controller.recreate().get();
		assertEquals(turned.mPreference, turned.getFragmentManager().findFragmentById(com.service.common.Ids.contentSec));
	}

	@Test
	public void anUnknownKeyShowsTheMenu() {
		assertTrue(SettingsScreens.open("PREFS_NONE").mPreference instanceof MainPreferencesFragment);
	}
}
