/*
 * Builds the top-level settings menu in code and forwards its clicks to the hosting
 * MainPreferencesActivity. Each entry's key is one of the action constants, which the activity's
 * getFragment maps to a screen, or which the application resolves for its own entries. Entries go
 * in a fixed order: the application inserts its import entries after languages and its general
 * entries after local backup.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.service.common.AppApplication;
import com.service.common.ResourceIds;

import util.ErrorReporter;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesFragment extends PreferenceFragmentBase {

    public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
    public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
    public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
    public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";
    public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
	/**
	 * Request code for child settings activities; MainPreferencesActivity matches it in
	 * onActivityResult.
	 */
	public static final int REQUEST_PREFERENCE_SCREEN = 96;

	@SuppressWarnings("deprecation")
	public static Preference getPreference(String title, String key, Activity context, OnPreferenceClickListener listener) {
		Preference p = new Preference(context);
		p.setKey(key);
		p.setTitle(title);
        // From API 26 the title may wrap instead of being cut to one line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        	p.setSingleLineTitle(false);
		p.setOnPreferenceClickListener(listener);
		return p;
	}

	/**
	 * Resolves the string resource, then delegates.
	 */
	public static Preference getPreference(int titleRes, String key, Activity context, OnPreferenceClickListener listener) {
		return getPreference(context.getString(titleRes), key, context, listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OnPreferenceClickListener listener = new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A failure anywhere in the click path is reported, and the click then counts as
				// not handled.
				try {
					return activity.onPreferenceClick(preference);
				} catch (Exception e) {
					ErrorReporter.report(e, activity);
				} catch (Error r) {
					ErrorReporter.report(r, activity);
				}
                return false;
			}

		};

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				activity);

		{
			Preference languagesPref = getPreference(ResourceIds.languagesTitle, ACTION_PREFS_LANGUAGES,
                    activity, listener);
			root.addPreference(languagesPref);
		}
		
		// The application object must be an AppApplication; it supplies the entries that vary by
		// application.
		AppApplication app = ((AppApplication)activity.getApplicationContext());

		app.addImportPreference(root, activity, MainPreferencesActivity.class, listener);
		
        {
			Preference onlineBD = getPreference(ResourceIds.onlineBDTitle, ACTION_PREFS_ONLINEBD,
                    activity, listener);
			root.addPreference(onlineBD);
		}
		
		{
			Preference localBDPref = getPreference(ResourceIds.localBDTitle, ACTION_PREFS_LOCALBD,
                    activity, listener);
			root.addPreference(localBDPref);
		}
		
		app.addGeneralPreferences(root, activity, MainPreferencesActivity.class, listener);

		{
	        Preference securityPref = getPreference(ResourceIds.securityTitle, ACTION_PREFS_SECURITY,
                    activity, listener);
	        root.addPreference(securityPref);
        }

        {
			Preference aboutPref = getPreference(ResourceIds.aboutTitle, ACTION_PREFS_ABOUT,
                    activity, listener);
			root.addPreference(aboutPref);
		}
		
		// Built in onCreate, so the menu exists before its list view is created.
		setPreferenceScreen(root);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = view.findViewById(android.R.id.list);
        // In two panes, single-choice mode keeps the chosen entry marked beside the detail pane.
        if (activity.useTwoPanes) lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

}
