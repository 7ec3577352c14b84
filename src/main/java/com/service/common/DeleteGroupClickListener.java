/*
 * Handles a dialog button by opening a second yes/no dialog. Only the yes answer acts: it deletes
 * the group through the listener when that listener supports group actions, then tells the
 * activity to refresh.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The delete button of the group dialog: asks to confirm, then hands the group id to the
 * listener's onDeleteGroup and refreshes the activity.
 */
public class DeleteGroupClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final String groupName;
    private final AppUtils.GroupNameListener listener;
    private final long groupId;

    public DeleteGroupClickListener(Activity activity, String groupName, AppUtils.GroupNameListener listener, long groupId) {
        this.activity = activity;
        this.groupName = groupName;
        this.listener = listener;
        this.groupId = groupId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The message is the delete label formatted with the group name, plus a question mark. The
        // no button has no handler, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(StringResIds.deleteLabel, groupName) + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // A listener that only handles names gets no delete call, yet the refresh
                        // below still runs.
                        if (listener instanceof AppUtils.GroupActionListener)
                            ((AppUtils.GroupActionListener) listener).onDeleteGroup(groupId);
                        AppUtils.notifyRefreshable(activity);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
