package update;

import android.content.Context;

/** Stand-in for Google Play's in-app update factory (see UpdateManager). */
public class UpdateManagerFactory {
    public static UpdateManager create(Context context) {
        return new UpdateManager();
    }
}
