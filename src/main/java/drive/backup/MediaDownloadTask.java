/*
 * Reacts to the downloader's progress callbacks for a backup restore. While the download is
 * running it posts a MediaProgressUpdate to the manager's activity UI thread. When it completes it
 * sets the manager's progress dialog to 100 and replaces its message with a summary of the file.
 */
package drive.backup;

import app.files.FileUtils;
import util.StringUtils;

import com.service.common.ResourceIds;

class MediaDownloadTask implements Runnable {
    final MediaDownloadListener listener;
    final com.google.api.client.googleapis.media.MediaHttpDownloader progress;

    MediaDownloadTask(MediaDownloadListener listener, com.google.api.client.googleapis.media.MediaHttpDownloader progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Any other state leaves the dialog unchanged.
        switch (progress.getDownloadState()) {
            case MEDIA_IN_PROGRESS: {
                listener.manager.activity.runOnUiThread(new MediaProgressUpdate(this));
                break;
            }
            case MEDIA_COMPLETE: {

                StringBuilder sb = new StringBuilder(listener.manager.context.getString(ResourceIds.downloadComplete));
                sb.append(listener.manager.context.getString(ResourceIds.downloadDetails));

                // The description line is skipped when it equals the backup tag. The date and size
                // lines always follow.
                if (!StringUtils.isSameText(listener.file.getDescription(), DriveBackupManager.backupTag))
                    sb.append("\n   • ").append(listener.file.getDescription());

                sb.append("\n   • ").append(listener.manager.formatDateTime(listener.file.getModifiedTime(), false))
                        .append("\n   • ").append(FileUtils.formatFileSize(listener.file.getSize(), true));

                listener.manager.progressDialog.setProgress(100);
                listener.manager.progressDialog.setMessage(sb.toString());
            }
        }
    }

}
