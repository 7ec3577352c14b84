package com.service.reports.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.service.common.preferences.MainPreferencesActivity;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.preferences.SettingsScreens;
import com.service.reports.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeneralPreferenceFragmentTest {

	@Test
	public void theCalendarYearChosenHereIsTheYearTheMainScreenReads() {
		MainPreferencesActivity screen = SettingsScreens.open("PREFS_GENERAL");
		SettingsScreens.tap(screen.mPreference, "prefYear");
		List<View> windows = shadowOf((WindowManagerImpl) screen.getSystemService(Context.WINDOW_SERVICE)).getViews();
		SettingsScreens.tapItem(SettingsScreens.popupList(windows.get(windows.size() - 1)),
				screen.getString(R.string.use_year_calendar));

		assertEquals(GeneralPreferenceFragment.YEAR_CALENDAR,
				PreferenceManager.getDefaultSharedPreferences(screen).getInt("prefYear", 0));
		assertEquals(screen.getString(R.string.use_year_calendar), screen.mPreference.findPreference("prefYear").getSummary());
		assertTrue(PreferenceFragmentBase.isActivityRestart(screen));
	}
}
