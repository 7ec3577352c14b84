package com.service.common.preferences;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

/**
 * Test helper: opens a settings screen as the menu does and taps its rows as a person would.
 */
public final class SettingsScreens {

	private SettingsScreens() {
	}

	/** The settings screen for a menu key, or the menu itself for null. */
	public static MainPreferencesActivity open(String key) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPreferencesActivity.class);
		intent.setAction(key);
		MainPreferencesActivity activity = Robolectric.buildActivity(MainPreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps the row of the preference with this key in the fragment's list. */
	public static void tap(PreferenceFragment fragment, String key) {
		Preference preference = fragment.findPreference(key);
		ListView list = fragment.getView().findViewById(android.R.id.list);
		tapItem(list, preference);
	}

	/** Taps the row whose item is this object (a preference, or a popup menu item's title). */
	public static void tapItem(ListView list, Object item) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			if (row == item || row.toString().equals(item.toString())) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + item);
	}

	/** The first view of this type in the tree under root, such as a popup menu's list. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
