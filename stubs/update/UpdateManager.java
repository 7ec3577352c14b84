package update;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play's in-app update service, which this build cannot reach: it always
 * answers that no update is available, so no update flow starts.
 */
public class UpdateManager {
    public Task<UpdateInfo> getUpdateInfo() {
        return Tasks.forResult(new UpdateInfo());
    }

    public boolean startUpdateFlowForResult(UpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }

    public Task<Void> completeUpdate() {
        return Tasks.forResult(null);
    }
}
