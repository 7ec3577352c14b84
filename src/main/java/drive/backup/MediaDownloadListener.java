/*
 * Forwards each progress callback of a backup download to the UI thread of the manager's activity,
 * posting a MediaDownloadTask that holds this listener and the downloader.
 */
package drive.backup;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.services.drive.model.File;

/** Passes each download progress step of a restored backup to the UI thread. */
class MediaDownloadListener implements MediaHttpDownloaderProgressListener {
    final DriveBackupManager manager;
    final File file;

    MediaDownloadListener(DriveBackupManager manager, File file) {
        this.manager = manager;
        this.file = file;
    }

    @Override
    public void progressChanged(MediaHttpDownloader downloader) {
        manager.activity.runOnUiThread(new MediaDownloadTask(this, downloader));
    }
}
