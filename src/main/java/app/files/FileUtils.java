package app.files;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.service.common.FileListActivity;
import com.service.reports.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import excel.ExcelWorkbook;
import excel.ReportColumns;
import excel.SheetRowHandler;
import notifications.NotificationBuilder;
import util.ErrorReporter;

/**
 * Files of the app: export targets (a folder picked through the storage access framework, or a
 * plain folder), reading picked files, and sharing files through the FileProvider declared in the
 * manifest.
 */
public class FileUtils {

    private static final String AUTHORITY = "com.service.reports.fileprovider";
    private static final String XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /** Export saves the file and notifies; Send and Share hand it to another app through a chooser. */
    public enum ShareAction {Export, Send, Share}

    public static boolean isROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Files and folders are picked through the storage access framework and kept as Uris. */
    public static boolean usesScopedStorage() {
        return isLollipopOrLater();
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    public static void closeDescriptor(ParcelFileDescriptor descriptor) {
        closeQuietly(descriptor);
    }

    /** si: units of 1000 (kB, MB), else of 1024 (KiB, MiB). */
    public static String formatFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), prefix);
    }

    public static String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** Removes the characters that file systems refuse in a name. */
    public static String stripIllegalChars(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "");
    }

    /** The last part of a Uri's path; for a document Uri, the path after the volume ("primary:Download"). */
    public static String getLastPathSegment(Uri uri) {
        String segment = uri.getLastPathSegment();
        return segment == null ? uri.toString() : segment;
    }

    /** The MIME type of a file type code, as the pick intent and the Drive filter use them. */
    public static String codeToMime(int code) {
        switch (code) {
            case 4: return "application/vnd.ms-excel";
            case 8: return "application/pdf";
            case 16: return "application/vnd.google-earth.kml+xml";
            case 32: return "application/vnd.google-earth.kmz";
            case 128: return XLSX_MIME;
            case 256: return "text/xml";
            case 512: return "application/epub+zip";
            case 4096: return "text/csv";
            case 8192: return "text/comma-separated-values";
            default: return "application/octet-stream";
        }
    }

    private static String mimeOfName(String name) {
        String ext = getFileExtension(name).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "xlsx": return XLSX_MIME;
            case "xls": return codeToMime(4);
            case "csv": return codeToMime(4096);
            case "kmz": return codeToMime(32);
            case "ics": return "text/calendar";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "application/octet-stream" : mime;
    }

    public static String getMimeType(Context context, Uri uri) {
        String mime = context.getContentResolver().getType(uri);
        if (mime == null && uri.getLastPathSegment() != null) {
            String ext = getFileExtension(uri.getLastPathSegment());
            mime = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        }
        return mime;
    }

    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    public static Uri getFilesContentUri() {
        return MediaStore.Files.getContentUri("external");
    }

    public static void ensureDirectory(File folder) {
        if (!folder.exists()) folder.mkdirs();
    }

    public static boolean deleteFile(Context context, File file) {
        return file != null && file.exists() && file.delete();
    }

    public static ContentValues buildMediaStoreValues(Context context, String name, String description, Object unused) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, description);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        return values;
    }

    /** The user-visible path of a Uri: the file path, or the document's name. */
    public static String getDisplayPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String name = queryName(context, uri);
        return name != null ? name : getLastPathSegment(uri);
    }

    private static String queryName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {
            // a Uri whose provider is gone has no name
        }
        return null;
    }

    /** A local copy of the Uri's content in the cache folder, for code that needs a path (SQLite). */
    public static File getFileFromUri(Activity activity, Uri uri) throws IOException {
        File copy = new File(activity.getCacheDir(), "picked.tmp");
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) return null;
        try {
            copyStream(in, new FileOutputStream(copy));
        } finally {
            closeQuietly(in);
        }
        return copy;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } finally {
            closeQuietly(out);
        }
    }

    private static boolean fail(Exception e, Context context, boolean showErrors) {
        if (showErrors) ErrorReporter.report(e, context);
        else ErrorReporter.logException(e);
        return false;
    }

    public static boolean copyFile(File source, File target, Context context, boolean showErrors) {
        try (InputStream in = new FileInputStream(source)) {
            copyStream(in, new FileOutputStream(target));
            return true;
        } catch (Exception e) {
            return fail(e, context, showErrors);
        }
    }

    public static boolean copyFileToUri(File source, Uri target, Context context, boolean showErrors) {
        try (InputStream in = new FileInputStream(source)) {
            copyStream(in, context.getContentResolver().openOutputStream(target, "wt"));
            return true;
        } catch (Exception e) {
            return fail(e, context, showErrors);
        }
    }

    public static boolean saveStreamToFile(InputStream input, File target, Activity activity, boolean showErrors) {
        try {
            copyStream(input, new FileOutputStream(target));
            return true;
        } catch (Exception e) {
            return fail(e, activity, showErrors);
        } finally {
            closeQuietly(input);
        }
    }

    public static boolean writeStreamToFile(ByteArrayOutputStream data, File target, Activity activity, boolean showErrors) {
        try (OutputStream out = new FileOutputStream(target)) {
            data.writeTo(out);
            return true;
        } catch (Exception e) {
            return fail(e, activity, showErrors);
        }
    }

    // region Uri grants and pickers

    public static void takePersistableUriPermission(Context context, Uri uri, int flags) {
        if (isLollipopOrLater()) {
            context.getContentResolver().takePersistableUriPermission(uri,
                    flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    public static void takeReadPermission(Context context, Uri uri) {
        takePersistableUriPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The persisted grant for the Uri string, or null when the app holds none. */
    public static Uri findPersistedUri(Context context, String uriString) {
        if (uriString == null || uriString.isEmpty()) return null;
        Uri uri = Uri.parse(uriString);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri)) return uri;
        }
        return null;
    }

    /** Picks a folder; the result's data is the tree Uri. */
    public static Intent buildTreeIntentDefault(Context context, String uriKey, String fileKey, String title) {
        if (!usesScopedStorage()) {
            return FileListActivity.buildIntent(context, 0, true, new FileTarget(context, uriKey, fileKey).path, title);
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        Uri current = new FileTarget(context, uriKey, fileKey).uri;
        if (current != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, current);
        }
        intent.putExtra(Intent.EXTRA_TITLE, title);
        return intent;
    }

    public static Intent buildPdfIntent(Activity activity, String uriKey, String fileKey) {
        return getPickFileIntent(activity, java.util.Collections.singletonList(8));
    }

    /** Picks one file of the given type codes (see codeToMime). */
    public static Intent getPickFileIntent(Activity activity, List<Integer> fileTypes) {
        if (!usesScopedStorage()) {
            int mask = 0;
            for (int type : fileTypes) mask |= type;
            return FileListActivity.buildIntent(activity, mask, false, null, null);
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        String[] mimes = new String[fileTypes.size()];
        for (int i = 0; i < mimes.length; i++) mimes[i] = codeToMime(fileTypes.get(i));
        intent.setType(mimes.length == 1 ? mimes[0] : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
        return intent;
    }

    /** The picked file: the document Uri, or the path that FileListActivity returns as "FileName". */
    public static FileTarget getFileTarget(Intent data) {
        return data.getData() != null ? new FileTarget(data.getData()) : new FileTarget(data.getStringExtra("FileName"));
    }

    // endregion

    // region Export targets

    public static FileTarget downloadsTarget(Context context) {
        return new FileTarget(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getPath());
    }

    /** The folder picked in the settings ("prefExportXlsUri" / "prefExportXlsFolder"), else Downloads. */
    public static FileTarget xlsExportTarget(Context context) {
        FileTarget target = new FileTarget(context, "prefExportXlsUri", "prefExportXlsFolder");
        return target.isEmpty() ? downloadsTarget(context) : target;
    }

    /** The permission request code of an action: 8501 for Export, 8502 for Send and Share. */
    public static int getNotificationId(ShareAction action) {
        return action == ShareAction.Export ? 8501 : 8502;
    }

    /** Copies an asset into the folder under the given name; null when that fails or waits for the permission. */
    public static Uri exportToUri(Activity activity, FileTarget folder, String asset, String targetName, int requestCode) {
        try {
            if (!folder.hasPermission(activity, requestCode)) return null;
            OutputStream out = folder.openOutputStream(activity, targetName);
            if (out == null) return null;
            try (InputStream in = activity.getAssets().open(asset)) {
                copyStream(in, out);
            }
            return folder.getExportUri();
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
            return null;
        }
    }

    // endregion

    // region Spreadsheet export and sharing

    /**
     * Writes the cursor through the columns into a one-sheet workbook saved as fileName.xlsx in the
     * export folder. Returns its Uri, or null when the storage permission is missing (it is then
     * requested with requestCode) or writing fails.
     */
    public static Uri exportSpreadsheet(Activity activity, int requestCode, Object logo, String fileName, String title,
                                        Cursor cursor, ReportColumns columns, SheetRowHandler handler) {
        FileTarget target = xlsExportTarget(activity);
        if (!target.hasPermission(activity, requestCode)) return null;
        ExcelWorkbook workbook = new ExcelWorkbook();
        columns.writeTo(workbook.addSheet(title), fileName, title, handler);
        return target.saveSheetAsXlsx(activity, workbook, fileName);
    }

    public static void shareCursorWithTitle(ShareAction action, Cursor cursor, ReportColumns columns, Object logo,
                                            SheetRowHandler handler, Activity activity, String title, String fileName,
                                            int notificationId, int iconRes, Bitmap largeIcon, String channelId) {
        Uri uri = exportSpreadsheet(activity, getNotificationId(action), logo, fileName, title, cursor, columns, handler);
        shareXlsx(action, uri, activity, fileName, title, notificationId, iconRes, largeIcon, channelId);
    }

    /** Shares a saved workbook, then deletes the temporary files. A null Uri shares nothing. */
    public static void shareXlsx(ShareAction action, Uri uri, Activity activity, String title, String text,
                                 int notificationId, int iconRes, Bitmap largeIcon, String channelId, String... tempToDelete) {
        if (uri != null) {
            share(action, uri, XLSX_MIME, activity, title, text, notificationId, iconRes, largeIcon, channelId);
        }
        for (String path : tempToDelete) {
            new File(path).delete();
        }
    }

    public static void shareKmz(ShareAction action, Uri uri, Activity activity, String subject, String text,
                                int notificationId, int iconRes, Bitmap largeIcon, String channelId) {
        share(action, uri, codeToMime(32), activity, subject, text, notificationId, iconRes, largeIcon, channelId);
    }

    /** A file made elsewhere (an .ics in the cache), of type ext: Export opens it in another app, Send and Share send it. */
    public static void shareFile(ShareAction action, Uri uri, Activity activity, String name, String chooserTitle,
                                 String title, int iconRes, Bitmap largeIcon, String ext, String channelId) {
        if (action == ShareAction.Export) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeOfName("." + ext))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startChooser(activity, view, chooserTitle);
        } else {
            startChooser(activity, uri, mimeOfName("." + ext), name, name, chooserTitle);
        }
    }

    public static void shareBasic(ShareAction action, Uri uri, Activity activity, String text, String subject,
                                  int notificationId, int iconRes) {
        share(action, uri, getMimeType(activity, uri), activity, subject, text, notificationId, iconRes, null,
                buildNotificationChannel(activity));
    }

    /**
     * Export: the file is already saved, so a notification tells where and opens it when tapped.
     * Send and Share: a chooser hands the file to another app with a read grant.
     */
    private static void share(ShareAction action, Uri uri, String mime, Activity activity, String title, String text,
                              int notificationId, int iconRes, Bitmap largeIcon, String channelId) {
        if (action == ShareAction.Export) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            int flags = Build.VERSION.SDK_INT >= 23 ? android.app.PendingIntent.FLAG_IMMUTABLE : 0;
            NotificationBuilder.Builder builder = new NotificationBuilder.Builder(activity, channelId)
                    .setTitle(title).setText(getDisplayPath(activity, uri)).setSmallIcon(iconRes).setAutoCancel(true)
                    .setContentIntent(android.app.PendingIntent.getActivity(activity, notificationId, view, flags));
            if (largeIcon != null) builder.setLargeIcon(largeIcon);
            builder.show(activity, notificationId);
        } else {
            startChooser(activity, uri, mime == null ? "application/octet-stream" : mime, title, text, title);
        }
    }

    private static void startChooser(Activity activity, Uri uri, String mime, String subject, String text, String chooserTitle) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setClipData(ClipData.newRawUri(subject, uri));
        startChooser(activity, send, chooserTitle);
    }

    private static void startChooser(Activity activity, Intent intent, String chooserTitle) {
        final Intent chooser = Intent.createChooser(intent, chooserTitle);
        activity.runOnUiThread(() -> activity.startActivity(chooser));
    }

    /** The channel of file notifications. */
    public static String buildNotificationChannel(Context context) {
        NotificationBuilder.createChannel(context, "Files", R.string.app_name);
        return "Files";
    }

    // endregion

    /**
     * A place to read or write: a document or folder Uri (storage access framework) or a plain
     * file or folder path. Writing into a folder remembers the new file's Uri (getExportUri).
     */
    public static class FileTarget {
        private static final String KEY_URI = "FileTargetUri";
        private static final String KEY_PATH = "FileTargetPath";

        private Uri uri;
        private String path;
        private Uri exportUri;
        private File exportFile;

        public FileTarget(Uri uri) {
            this.uri = uri;
        }

        public FileTarget(String path) {
            this.path = path;
        }

        /** From the preferences that hold either a Uri (uriKey) or a path (fileKey). */
        public FileTarget(Context context, String uriKey, String fileKey) {
            this(PreferenceManager.getDefaultSharedPreferences(context), uriKey, fileKey);
        }

        private FileTarget(SharedPreferences settings, String uriKey, String fileKey) {
            String value = settings.getString(uriKey, null);
            if (value != null && !value.isEmpty()) uri = Uri.parse(value);
            else path = settings.getString(fileKey, null);
            if ("".equals(path)) path = null;
        }

        public FileTarget(Bundle state) {
            String value = state.getString(KEY_URI);
            if (value != null) uri = Uri.parse(value);
            path = state.getString(KEY_PATH);
        }

        public static FileTarget fromPreferences(Context context, SharedPreferences settings, String uriKey, String fileKey) {
            return new FileTarget(settings, uriKey, fileKey);
        }

        public void saveInstanceState(Bundle state) {
            if (uri != null) state.putString(KEY_URI, uri.toString());
            state.putString(KEY_PATH, path);
        }

        public boolean isEmpty() {
            return uri == null && path == null;
        }

        public boolean hasUri() {
            return uri != null;
        }

        public Uri getUri() {
            return uri;
        }

        public boolean hasPath() {
            return path != null;
        }

        public File getFile() {
            return new File(path);
        }

        private boolean isTree() {
            return uri != null && isLollipopOrLater() && DocumentsContract.isTreeUri(uri);
        }

        public String getNameOrPath() {
            return uri != null ? getLastPathSegment(uri) : path;
        }

        public String getDisplayPath(Context context) {
            return uri != null ? FileUtils.getDisplayPath(context, uri) : path;
        }

        public String getDisplayNameOf(Context context) {
            if (uri != null) return FileUtils.getDisplayPath(context, uri);
            return path == null ? "" : new File(path).getName();
        }

        /** The Uri of the file last written through openOutputStream. */
        public Uri getExportUri() {
            return exportUri;
        }

        public boolean canRead(Context context) {
            if (uri == null) return path != null && new File(path).canRead();
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return in != null;
            } catch (Exception e) {
                return false;
            }
        }

        /** True when writing here needs no permission or has it; otherwise asks for it with requestCode. */
        public boolean hasPermission(Activity activity, int requestCode) {
            if (uri != null || isROrLater() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }

        public boolean hasPermissionFor(Activity activity, ShareAction action) {
            return hasPermission(activity, getNotificationId(action));
        }

        /** A file target can be written when its folder exists or can be made; shows a message when not. */
        public boolean checkWritable(Context context, boolean showMessage) {
            boolean writable;
            if (uri != null) {
                writable = true;
            } else {
                File folder = new File(path).getParentFile();
                writable = folder != null && (folder.isDirectory() || folder.mkdirs());
            }
            if (!writable && showMessage) ErrorReporter.showMessage(context, context.getString(R.string.error_check_data));
            return writable;
        }

        /** The child of this folder with that name; with create false it may not exist yet. */
        public FileTarget findOrCreateChild(Context context, String name, boolean create) {
            if (uri == null) {
                File child = new File(path, name);
                if (create) {
                    try {
                        child.createNewFile();
                    } catch (IOException e) {
                        ErrorReporter.logException(e);
                    }
                }
                return new FileTarget(child.getPath());
            }
            Uri child = findChildDocument(context, name);
            if (child == null && create) child = createChildDocument(context, name);
            return child == null ? new FileTarget(DocumentsContract.buildDocumentUriUsingTree(uri,
                    DocumentsContract.getTreeDocumentId(uri) + "/" + name)) : new FileTarget(child);
        }

        private Uri findChildDocument(Context context, String name) {
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
            try (Cursor cursor = context.getContentResolver().query(children, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    if (name.equals(cursor.getString(1))) return DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0));
                }
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
            return null;
        }

        private Uri createChildDocument(Context context, String name) {
            try {
                Uri folder = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                return DocumentsContract.createDocument(context.getContentResolver(), folder, mimeOfName(name), name);
            } catch (Exception e) {
                ErrorReporter.logException(e);
                return null;
            }
        }

        /**
         * Opens fileName in this folder for writing, replacing an older file of that name; a
         * target that is a file is written itself. Null when it cannot be opened.
         */
        public OutputStream openOutputStream(Context context, String fileName) throws IOException {
            if (uri != null) {
                exportUri = isTree() ? findChildDocument(context, fileName) : uri;
                if (exportUri == null) exportUri = createChildDocument(context, fileName);
                return exportUri == null ? null : context.getContentResolver().openOutputStream(exportUri, "wt");
            }
            File folder = new File(path);
            ensureDirectory(folder);
            exportFile = new File(folder, fileName);
            exportUri = getFileUri(context, exportFile);
            return new FileOutputStream(exportFile);
        }

        public InputStream openInputStream(Context context) throws IOException {
            return uri != null ? context.getContentResolver().openInputStream(uri) : new FileInputStream(path);
        }

        /** Removes the file last opened for writing when nothing reached it. */
        public void deleteTempFile(Context context) {
            if (exportFile != null && exportFile.length() == 0) exportFile.delete();
        }

        private String getName(Context context) {
            return uri != null ? String.valueOf(FileUtils.getDisplayPath(context, uri)) : path;
        }

        /** Whether the file is of the type code (see codeToMime); csv counts for 4096 and 8192. */
        public boolean hasFormat(Context context, int code) {
            String mime = uri != null ? getMimeType(context, uri) : null;
            String byName = mimeOfName(getName(context));
            if (code == 1024) return getName(context).toLowerCase(Locale.ROOT).endsWith(".jwpub");
            return codeToMime(code).equals(mime) || codeToMime(code).equals(byName);
        }

        /** Reads an xlsx, xls or csv file into the workbook; false (and a report) when it cannot. */
        public boolean readWorkbook(Context context, ExcelWorkbook workbook) {
            try (InputStream in = openInputStream(context)) {
                boolean csv = hasFormat(context, 4096) || hasFormat(context, 8192);
                return workbook.read(in, csv, stripExtension(new File(getName(context)).getName()));
            } catch (Exception e) {
                ErrorReporter.report(e, context);
                return false;
            }
        }

        /** Saves the workbook as baseName.xlsx in this folder; its Uri, or null when that fails. */
        public Uri saveSheetAsXlsx(Activity activity, ExcelWorkbook workbook, String baseName) {
            OutputStream out = null;
            try {
                out = openOutputStream(activity, stripIllegalChars(baseName).concat(".xlsx"));
                if (out == null) return null;
                workbook.write(out);
                return exportUri;
            } catch (Exception e) {
                ErrorReporter.report(e, activity);
                return null;
            } finally {
                closeQuietly(out);
            }
        }
    }
}
