/*
 * Drives the general settings screen with Robolectric. It picks the calendar-year option in the
 * year preference's popup list, then checks three results: the preference summary changes, the
 * screen is flagged for an activity restart, and a freshly built main screen offers that period as
 * its spinner's last entry.
 */
package com.service.reports.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.service.common.AppUtils;
import com.service.common.preferences.MainPreferencesActivity;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.preferences.SettingsScreens;
import com.service.reports.MainActivity;
import com.service.reports.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeneralPreferenceFragmentTest {

	@Test
	public void theCalendarYearChosenHereIsTheYearTheMainScreenReads() {
		MainPreferencesActivity screen = SettingsScreens.open("PREFS_GENERAL");
		SettingsScreens.tap(screen.mPreference, "prefYear");
		// The popup opened by the tap is the most recently added window, so the last view the
		// shadow window manager holds is the one searched for the list.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE))).getViews();
		SettingsScreens.tapItem(SettingsScreens.find(windows.get(windows.size() - 1), ListView.class),
				screen.getString(R.string.use_year_calendar));

		assertEquals(screen.getString(R.string.use_year_calendar), screen.mPreference.findPreference("prefYear").getSummary());
		// Changing this preference must request an activity restart, not just a summary refresh.
		assertTrue(PreferenceFragmentBase.isActivityRestart(screen));

		// the main screen now offers the calendar year (period 5) beside the month
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first Spinner found under the decor view is taken as the period selector.
		Spinner periods = SettingsScreens.find(main.getWindow().getDecorView(), Spinner.class);
		Adapter items = periods.getAdapter();
		// The new period sits at the end of the adapter, so only the last item's GroupFilter id is
		// checked.
		assertEquals(5, ((AppUtils.GroupFilter) items.getItem(items.getCount() - 1)).id);
	}
}
