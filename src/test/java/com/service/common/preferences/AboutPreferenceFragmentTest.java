/*
 * Opens the About settings screen as the menu does, checks that the version summary contains 1.0,
 * and taps the support row to see that a chooser intent is started.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutPreferenceFragmentTest {

	@Test
	public void aboutShowsTheVersionAndWritesToSupport() {
		MainPreferencesActivity screen = SettingsScreens.open(MainPreferencesFragment.ACTION_PREFS_ABOUT);
		assertTrue(screen.mPreference.findPreference("PrefAboutVersion").getSummary().toString().contains("1.0"));

		SettingsScreens.tap(screen.mPreference, "PrefSupportDeveloper");
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
	}
}
