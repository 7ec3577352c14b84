package review;

import android.content.Context;

/** Stand-in for Google Play's in-app review factory (see ReviewFlowManager). */
public class ReviewFlowManagerFactory {
    public static ReviewFlowManager create(Context context) {
        return new ReviewFlowManager();
    }
}
