package drive.backup;

/** Shows a download's progress in the restore dialog. */
class MediaProgressUpdate implements Runnable {
    private final MediaDownloadTask task;

    MediaProgressUpdate(MediaDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.manager.progressDialog.setProgress((int) (task.progress.getProgress() * 100));
    }
}
