package review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play's in-app review service, which this build cannot reach: no review flow
 * is ever offered, so a request fails and the app falls back to its own rating dialog.
 */
public class ReviewFlowManager {
    public Task<ReviewFlowInfo> requestReviewFlow() {
        return Tasks.forException(new UnsupportedOperationException("No in-app review without Google Play"));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewFlowInfo info) {
        return Tasks.forResult(null);
    }
}
