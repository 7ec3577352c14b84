package start;

import android.app.Application;

import com.service.common.preferences.LanguagePreferenceFragment;

/**
 * Runs before the application's onCreate and before any component starts.
 */
public class Bootstrapper {

    /** The theme chosen in the settings holds from the first screen on. */
    public static void init(Application application) {
        LanguagePreferenceFragment.setDefaultNightModeLegacy(application);
    }
}
