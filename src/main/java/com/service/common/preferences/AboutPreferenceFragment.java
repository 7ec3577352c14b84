/*
 * Builds the About settings screen from PreferenceResIds.aboutPreferences and attaches an action
 * to each entry. Two entries call ErrorReporter.sendEmail, one opens a help video link, and others
 * call AppUtils.startReviewActivityForResult, the application's recommendApp or the changelog
 * dialog. One entry shows the version and one opens the privacy policy in a browser. The
 * application object must be an AppApplication, since it supplies the URLs and the recommend and
 * About-category hooks.
 */
package com.service.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.service.common.AppApplication;
import com.service.common.AppUtils;
import com.service.common.BoolResIds;
import com.service.common.PreferenceResIds;
import com.service.common.ResourceIds;

import util.ErrorReporter;
import util.StringUtils;

public class AboutPreferenceFragment extends PreferenceFragmentBase {

  private static String getAppName(Context context) {
    // labelRes is 0 when the manifest label is a literal string rather than a resource, and
    // getString(0) then throws Resources.NotFoundException.
    final int resAppNameId = context.getApplicationInfo().labelRes;
    return context.getString(resAppNameId);
  }

  /**
   * Static, so it works from any Context; the private overload below passes the fragment's
   * activity.
   */
  public static String getAppNameVersion(Context context) {
    return getAppName(context).concat(ErrorReporter.getVersionSuffix(context));
  }

  private String getAppNameVersion() {
    return getAppNameVersion(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(PreferenceResIds.aboutPreferences);
    PreferenceScreen pref;

    // Each key looked up here must exist in the XML as a PreferenceScreen, otherwise the cast or
    // the listener call fails while the screen is built.
    pref = (PreferenceScreen) findPreference("PrefSupportDeveloper");
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        // The two email entries differ only in the last argument: this one adds the
        // supportDeveloperBody text, and the other passes null.
        ErrorReporter.sendEmail(activity, "developer@example.com", getAppNameVersion(), activity.getString(ResourceIds.supportDeveloperBody));
        return true;
      }
    });
    
    pref = (PreferenceScreen) findPreference("PrefAboutDeveloper");
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        ErrorReporter.sendEmail(activity, "developer@example.com", getAppNameVersion(), null);
        return true;
      }
    });

    // Throws ClassCastException unless the application context is an AppApplication.
    AppApplication appApplication = (AppApplication)activity.getApplicationContext();
    String videoUrl = appApplication.getHelpUrl();
    // An empty help URL from the application falls back to the built-in video channel link.
    if (StringUtils.isEmpty(videoUrl))
      videoUrl = "https://www.videos.example/@AppChannel";

    PreferenceScreen prefVideos = (PreferenceScreen) findPreference("PrefAboutVideos");
    Intent vidIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
    // NO_HISTORY means the launched viewer is not kept once the user leaves it.
    vidIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    // With an intent set and no click listener, tapping the preference starts the intent directly.
    prefVideos.setIntent(vidIntent);
    prefVideos.setSummary(getSummaryTip(ResourceIds.videosSummary, ResourceIds.videosTip));

    pref = (PreferenceScreen) findPreference("PrefAboutRate");
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        AppUtils.startReviewActivityForResult(activity, 207);
        return true;
      }
    });    
    
    pref = (PreferenceScreen) findPreference("PrefAboutRecommend");
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        AppApplication appApplication = (AppApplication)activity.getApplicationContext();
        appApplication.recommendApp(activity);
        return true;
      }
    });

    pref = (PreferenceScreen) findPreference("PrefAboutVersion");
    pref.setSummary(ErrorReporter.getVersionSummary(activity));

      pref = (PreferenceScreen) findPreference("PrefAboutVersionWhatsNew");
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          public boolean onPreferenceClick(Preference preference) {
              AppUtils.showChangelogDialog(activity);
              return true;
          }
      });

    pref = (PreferenceScreen) findPreference("PrefAboutPrivacyPolicy");
    // Boolean resources can differ by resource configuration, so the shorter title is chosen per
    // configuration.
    final boolean useShortPrivacyTitle = activity.getResources().getBoolean(BoolResIds.useShortPrivacyTitle);
    if (useShortPrivacyTitle) {
      pref.setTitle(ResourceIds.privacyPolicyShortTitle);
    }
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
          
          // Any failure building or starting the browser intent, such as no app to handle it, is
          // reported instead of crashing; the click is consumed either way.
          try {
            AppApplication appApplication = (AppApplication)activity.getApplicationContext();
            String privacyPolicyUrl = appApplication.getPrivacyPolicyUrl(activity);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(browserIntent);                     
          } catch (Exception ex) {
            ErrorReporter.report(ex, activity);
          }
          return true;
        }
    });

    // At this point pref still refers to the privacy policy entry, so that is what
    // configureAboutCategory receives; reordering the blocks above would change it.
    final boolean showAboutCategory = activity.getResources().getBoolean(BoolResIds.showAboutCategory);
    if (showAboutCategory) {
        PreferenceCategory prefCategory = (PreferenceCategory) findPreference("PrefAbout");
        appApplication.configureAboutCategory(activity, prefCategory, pref);
    }
  }
}
