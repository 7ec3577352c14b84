/*
 * Settings screen for local copies of the app database: it shows when the last backup was made,
 * and lets the user pick a backup folder or file, back up, restore after confirmation, share the
 * backup and turn automatic backup on or off. Finding the backup target is slow, so it runs on a
 * new thread and hands a BackupResult back to the main thread through DataCallback. A loading
 * message appears only if that work takes more than one second. Lookup tries a persisted document
 * tree first, then MediaStore on Android R and later, and a plain File otherwise. Folder choices
 * live in default SharedPreferences under the public keys.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.service.common.AppApplication;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.PreferenceResIds;
import com.service.common.ResourceIds;

import app.database.DbAdapter;
import app.files.FileUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.io.File;

public class LocalBDPreferenceFragment extends PreferenceFragmentBase {
    /**
     * Key holding the string form of the chosen document tree Uri; getPrefBackupTreeString reads
     * it and the folder chooser result writes it.
     */
    public static final String KeyPrefDBLocalUriTree = "prefDBLocalUriTree";
    /**
     * Key holding a plain folder path; an empty value makes GetBackupFolderFile fall back to the
     * default external folder.
     */
    public static final String KeyPrefDBLocalFolder = "prefDBLocalFolder";
    public static final String KeyPrefDBLocalBackupAuto = "prefDBLocalBackupAuto";
    /**
     * MIME type used for created documents and MediaStore rows, offered in the file picker, and
     * used when sending if no type can be resolved.
     */
    private static final String defaultBackupMimeType = "application/octet-stream";
    /**
     * Folder name appended to the external storage root, to the secondary SD card path and to the
     * Documents relative path.
     */
    private static final String Backups = "backups";

    /**
     * Request codes passed to permission requests; onRequestPermissionsResult switches on them to
     * start the requested action again once access is granted.
     */
    public static final int PERMISSION_BACKUP_REQUEST = 3;
    public static final int PERMISSION_RESTORE_REQUEST = 4;
    public static final int PERMISSION_SEND_REQUEST = 5;
    public static final int PERMISSION_AUTOBACKUP_REQUEST = 6;

    /**
     * Activity result codes. GET_FILE has the same value as PERMISSION_BACKUP_REQUEST, but the two
     * arrive through different callbacks, so they never meet in one switch.
     */
    private static final int GET_FOLDER = 2;
    private static final int GET_FILE = 3;
    /**
     * Bundle key under which data survives recreation of the fragment.
     */
    public static final String Key_Data = "data";

    private PreferenceScreen prefBackupFolder;
    private PreferenceScreen prefDBLocalBackup;
    private PreferenceScreen prefDBLocalRestore;
    private CheckBoxPreference prefDBLocalBackupAuto;
    private Uri data;

    public LocalBDPreferenceFragment() {

    }

    /**
     * The Uri is stored as a string; when data is null nothing is written, so a later restore
     * finds no key and leaves data null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (data != null) {
            outState.putString(Key_Data, data.toString());
        }
    }

    /**
     * Runs from onCreate before the preference tree is built; a missing or empty string leaves
     * data unchanged.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restauramos la URL o los datos relacionados con el diálogo
        if (savedInstanceState != null) {
            String uriString = savedInstanceState.getString(Key_Data);
            if (!StringUtils.isEmpty(uriString)) {
                data = Uri.parse(uriString);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onRestoreInstanceState(savedInstanceState);

        addPreferencesFromResource(PreferenceResIds.localBackup);


        // The warning summary is made by joining three string resources.
        final PreferenceScreen prefWarning = (PreferenceScreen) findPreference("prefDBLocalWarning");
        String warning = StringUtils.joinResources(activity, ResourceIds.warningText1,
                ResourceIds.warningText2, ResourceIds.warningText3);
        prefWarning.setSummary(warning);

        prefDBLocalBackup = (PreferenceScreen) findPreference("prefDBLocalBackup");
        prefDBLocalBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BackupFile();
                return true;
            }
        });

        prefDBLocalRestore = (PreferenceScreen) findPreference("prefDBLocalRestore");
        prefDBLocalRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Restore click: the lookup runs with showInfo true so a loading message can
                // appear, and the confirmation dialog opens from the main-thread callback.
                FetchRestoreUri(activity, true, new DataCallback<BackupResult>() {
                    @Override
                    public void onComplete(BackupResult backupResult) {
                        RestoringFile(backupResult);
                    }
                });
                return true;
            }
        });
        // Must come after prefDBLocalBackup and prefDBLocalRestore are assigned, because it writes
        // summaries on both at once; called earlier it would hit null fields.
        SetSummaryBackup();

        final PreferenceScreen prefDBLocalSend = (PreferenceScreen) findPreference("prefDBLocalSend");
        prefDBLocalSend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SendBackup();
                return true;
            }
        });

        prefDBLocalBackupAuto = (CheckBoxPreference) findPreference(KeyPrefDBLocalBackupAuto);
        prefDBLocalBackupAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is a Boolean, so equals(true) compares against the autoboxed value.
                // Only enabling needs storage access. Returning false keeps the box unchecked
                // until the grant handler checks it.
                if (newValue.equals(true)) {
                    if (!AppUtils.requestStoragePermission(activity, PERMISSION_AUTOBACKUP_REQUEST)) {
                        return false; // Esperar successo de permisos
                    }
                }
                // Indicamos que debe comprobarse si hay copia de seguridad
                backupManagerDataChanged();
                return true;
            }
        });

        prefBackupFolder = (PreferenceScreen) findPreference(KeyPrefDBLocalFolder);
        // Shows the current folder before any click can change it.
        SetSummaryBackupFolder();
        prefBackupFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The chooser result comes back as GET_FOLDER in onActivityResult and is saved
                    // by saveUriBackup.
                    Intent intent = FileUtils.buildTreeIntentDefault(activity, KeyPrefDBLocalUriTree,
                            KeyPrefDBLocalFolder, activity.getString(ResourceIds.selectBackupFolder));
                    startActivityForResult(intent, GET_FOLDER);
                } catch (Exception ex) {
                    ErrorReporter.report(ex, activity);
                }
                return true;
            }
        });

        final PreferenceScreen prefDBLocalSelectFile = (PreferenceScreen) findPreference("prefDBLocalSelectFile");
        // ACTION_OPEN_DOCUMENT needs KitKat; on older versions the item is removed from its
        // category so it can't be tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            prefDBLocalSelectFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        // The wildcard type together with EXTRA_MIME_TYPES limits the picker to
                        // the two listed types.
                        intent.setType("*/*");
                        String[] mimetypes = new String[]{"text/message", defaultBackupMimeType};
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent.putExtra(DocumentsContract.EXTRA_PROMPT, activity.getString(ResourceIds.selectBackupFile));
                        }
                        // EXTRA_INITIAL_URI needs Oreo. It is set from the raw stored string,
                        // without the persisted-permission check that getPrefBackupTreeUri makes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String path = getPrefBackupTreeString(activity);
                            if (!StringUtils.isEmpty(path)) {
                                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(path));
                            }
                        }
                        startActivityForResult(intent, GET_FILE);
                    } catch (Exception ex) {
                        ErrorReporter.report(ex, activity);
                    }
                    return true;
                }
            });
        } else {
            PreferenceCategory mMainCategory = (PreferenceCategory) findPreference("prefDBLocalMain");
            mMainCategory.removePreference(prefDBLocalSelectFile);
        }
    }

    /**
     * Shows the loading text on both items at once, then replaces it once the restore lookup
     * returns. No delayed loading message is shown here.
     */
    private void SetSummaryBackup() {
        // Mostramos fechas o texto de inicializando
        int mensaje = ResourceIds.loading;
        prefDBLocalBackup.setSummary(mensaje);
        prefDBLocalRestore.setSummary(mensaje);

        FetchRestoreUri(activity, false, new DataCallback<BackupResult>() {
            @Override
            public void onComplete(BackupResult backupResult) {
                SetSummaryBackup(backupResult);
            }
        });
    }

    /**
     * The callback can arrive after the activity is gone, so this returns early then. When a
     * backup exists, the backup item shows the dated label and the restore item shows its path and
     * is enabled. Otherwise both show the not-found text and restore is disabled.
     */
    private void SetSummaryBackup(final BackupResult backupResult) {
        if (AppUtils.isActivityGone(activity)) {
            return;
        }
        String summary;
        String path;
        if (backupResult.exists()) {
            summary = StringUtils.formatLabel(activity.getString(ResourceIds.lastBackup),
                    backupResult.GetDateTime());
            path = backupResult.getPath();
            prefDBLocalRestore.setEnabled(true);
        } else {
            summary = activity.getString(ResourceIds.noBackupFound);
            prefDBLocalRestore.setEnabled(false);
            path = summary;
        }
        prefDBLocalBackup.setSummary(summary);
        prefDBLocalRestore.setSummary(path);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled pickers are ignored, and request codes other than the two chooser codes fall
        // through the switch.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case GET_FOLDER:
                        saveUriBackup(resultData);
                        break;
                    case GET_FILE:
                        RestoringFile(activity, resultData);
                        break;
                }
            } catch (Exception ex) {
                ErrorReporter.report(ex, activity);
            }
        }
    }

    /**
     * Se solicitó una acción que requería permisos y el usuario los ha aceptado
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // When AppUtils.handlePermissionResult returns true, the action that asked for the
        // permission is started again from the beginning.
        if (AppUtils.handlePermissionResult(activity, requestCode, grantResults)) {
            switch (requestCode) {
                case PERMISSION_BACKUP_REQUEST:
                    BackupFile();
                    break;
                case PERMISSION_RESTORE_REQUEST:
                    // The BackupResult from the first attempt is not kept, so restore looks up the
                    // backup again.
                    RestoreBackupFile(activity, requestCode);
                    break;
                case PERMISSION_SEND_REQUEST:
                    SendBackup();
                    break;
                case PERMISSION_AUTOBACKUP_REQUEST:
                    // Reintentamos hacer efectiva la opción
                    prefDBLocalBackupAuto.setChecked(true);
                    break;
                // Request code 24219 is answered by verifying the database rather than by a backup
                // action.
                case 24219:
                    DbAdapter.verifyDatabase(activity);
                    break;
            }
        }
    }

    /**
     * Combines the current backup location with the folder tip text into one summary.
     */
    private void SetSummaryBackupFolder() {
        String path = GetBackupPath(activity);
        path = getSummaryTip(path, activity.getString(ResourceIds.backupFolderTip));
        prefBackupFolder.setSummary(path);
    }

    /**
     * Backs up with a success toast, and refreshes both summaries from the result. CallBackupFile
     * calls back only when the backup succeeded.
     */
    private void BackupFile() {
        CallBackupFile(activity, PERMISSION_BACKUP_REQUEST, true, new DataCallback<BackupResult>() {
            @Override
            public void onComplete(BackupResult backupResult) {
                SetSummaryBackup(backupResult);
            }
        });
    }

    /**
     * Handles a file picked through GET_FILE. It returns false when the intent has no Uri or no
     * display path could be resolved for it, and true once the confirmation dialog is shown.
     */
    public static boolean RestoringFile(final Activity activity, Intent resultData) {
        if (resultData != null && resultData.getData() != null) {
            final BackupResult backupResult = new BackupResult(activity, resultData
                    .getData());
            if (backupResult.displayPath == null) {
                return false;
            }
            // Se ha retornado una llamada desde la selección de la copia de
            // seguridad a restaurar
            resultData.setData(null);
            // Avisamos y pedimos confirmación
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(AppUtils.getInfoIcon(activity));
            builder.setTitle(ResourceIds.restoreTitle);
            builder.setMessage(getMessageRestoring(activity, backupResult)).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // A picked file is restored directly, without the existence
                                    // and read-permission checks of the three-argument overload.
                                    RestoreBackupFile(activity, backupResult);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).setCancelable(false).show();
            return true;
        }
        return false;
    }

    /**
     * Handles the backup found by lookup: it reports not found, or asks for confirmation. OK goes
     * through the overload that checks again for existence and read permission under
     * PERMISSION_RESTORE_REQUEST.
     */
    private void RestoringFile(final BackupResult backupResult) {
        if (AppUtils.isActivityGone(activity)) {
            return;
        }
        if (!backupResult.exists()) {
            ErrorReporter.showMessage(activity, ResourceIds.noBackupFound);
        } else {
            // The listener captures this local copy of the activity that built the dialog.
            final Activity activity = this.activity;
            // Se ha retornado una llamada desde la selección de la copia de
            // seguridad a restaurar
            // Avisamos y pedimos confirmación
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(AppUtils.getInfoIcon(activity));
            builder.setTitle(ResourceIds.restoreTitle);
            builder.setMessage(getMessageRestoring(activity, backupResult)).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    RestoreBackupFile(activity, PERMISSION_RESTORE_REQUEST, backupResult);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).setCancelable(false).show();
        }
    }

    /**
     * The message is the start text, then the path indented by two spaces, a space, and the end
     * text.
     */
    private static String getMessageRestoring(Context context, BackupResult backupResult) {
        String indentedPath = "  ".concat(backupResult.getPath());
        return StringUtils.concat(context.getString(ResourceIds.restoreConfirmStart),
                indentedPath, " ", context.getString(ResourceIds.restoreConfirmEnd));
    }

    /**
     * Used after a restore permission is granted. It repeats the lookup with a loading message,
     * then continues with the same request code, so a still-missing permission is requested again.
     */
    private static void RestoreBackupFile(final Activity activity, final int requestCode) {
        FetchRestoreUri(activity, true, new DataCallback<BackupResult>() {
            @Override
            public void onComplete(BackupResult backupResult) {
                RestoreBackupFile(activity, requestCode, backupResult);
            }
        });
    }

    /**
     * Order matters: gone activity, then existence (showing a not-found message), then read
     * permission. When CheckPermissionRead returns false, the permission request is pending and
     * onRequestPermissionsResult resumes the restore.
     */
    private static void RestoreBackupFile(final Activity activity, final int requestCode,
                                          final BackupResult backupResult) {
        try {
            // When the activity is gone, backup, restore and the summary updates all return
            // without doing anything.
            if (AppUtils.isActivityGone(activity)) {
                return;
            }
            if (!backupResult.existsBackup(activity)) {
                return;
            }

            if (backupResult.CheckPermissionRead(activity, requestCode)) {
                RestoreBackupFile(activity, backupResult);
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, activity);
        }
    }

    /**
     * Prefers the plain File; otherwise it turns the Uri into a File through
     * FileUtils.getFileFromUri. The file is checked as a database before DbAdapter.restoreFromFile
     * runs. The activity is passed as the callback only if it implements DbAdapter.Callback;
     * otherwise null is passed.
     */
    private static boolean RestoreBackupFile(final Activity activity, BackupResult backupResult) {
        try {
            File file = backupResult.backupFile;
            if (file == null) {
                if (backupResult.backupUri == null) {
                    return false;
                }
                file = FileUtils.getFileFromUri(activity, backupResult.backupUri);
            }
            if (verifyBackup(activity, file)) {
                final DbAdapter.Callback dbAdapterCallback = activity instanceof DbAdapter.Callback ? (DbAdapter.Callback) activity : null;
                return DbAdapter.restoreFromFile(activity, dbAdapterCallback, file);
            } else {
                ErrorReporter.showMessage(activity, ResourceIds.invalidBackup);
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, activity);
        }
        return false;
    }

    /**
     * Opens the file read-only as SQLite and queries the _id column of the application's check
     * table, with a limit of 1. Any exception, such as a file that is not a database or a missing
     * table, gives false. A table with zero rows still passes, because only a non-null cursor
     * counts.
     */
    private static boolean verifyBackup(final Context context, final File file) {
        SQLiteDatabase db = null;
        final Cursor cur;
        try {
            final String tableLegacy = ((AppApplication) context.getApplicationContext()).getBackupCheckTable();
            db = SQLiteDatabase.openDatabase(file.toString(), null, SQLiteDatabase.OPEN_READONLY);
            String[] columns = {"_id"};
            cur = db.query(tableLegacy, columns, null, null, null, null, null, "1");
        } catch (final Exception ignored) {
            if (db != null) {
                db.close();
            }
            return false;
        }
        boolean succes = cur != null;
        if (cur != null) {
            cur.close();
        }
        db.close();
        return succes;
    }

    /**
     * Sends a freshly made backup: it backs up without a success toast, then shares the resulting
     * file.
     */
    private void SendBackup() {
        try {
            CallBackupFile(activity, PERMISSION_SEND_REQUEST, false,
                    new DataCallback<BackupResult>() {
                        @Override
                        public void onComplete(BackupResult backupResult) {
                            SendBackup(backupResult);
                        }
                    });
        } catch (final Exception exc) {
            ErrorReporter.report(exc, activity);
        }
    }

    /**
     * Two phases: the target is found on a background thread, then the backup runs on another
     * thread. Both phases arm the same loading message, delayed by one second, and each disarms it
     * when it finishes. The callback runs on the main thread, and only when
     * DbAdapter.performBackup reports success.
     */
    private static void CallBackupFile(final Activity activity, final int requestCode,
                                       final boolean showToastSuccess, final DataCallback<BackupResult> callback) {
        // Actualizamos el fichero de copia de seguridad
        // Excepto con respuesta rápida
        final Runnable runnable = GetRunnableLoading(activity);
        // This Handler binds to the calling thread's looper; callers here are click and permission
        // callbacks on the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(runnable, 1000);
        // This value is fixed at false and is passed straight to DbAdapter.performBackup.
        final boolean exists = false;
        final Context applicationContext = activity.getApplicationContext();
        FetchBackupUri(applicationContext, new DataCallback<BackupResult>() {
            @Override
            public void onComplete(BackupResult backupResult) {
                handler.removeCallbacks(runnable);
                final BackupResult result = backupResult;

                if (AppUtils.isActivityGone(activity)) {
                    return;
                }

                // Only a plain File target needs storage permission; tree documents and MediaStore
                // Uris skip the check. A false result stops here, and the grant handler restarts
                // the flow with requestCode.
                if (result.backupFile != null) {
                    if (!AppUtils.requestStoragePermission(activity, requestCode)) {
                        return;
                    }
                }

                // Para mostrar notificación hay que crear un handler en el hilo principal
                handler.postDelayed(runnable, 1000);
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                // Creamos un hilo separado para hacer la copia de seguridad
                final Runnable r = new Runnable() {
                    public void run() {
                        // Runs off the main thread. The result is posted to the main looper, where
                        // the loading message is cancelled and the callback fires only on success.
                        final boolean backedUp = DbAdapter.performBackup(applicationContext, exists, showToastSuccess, result);
                        mainHandler.post(new Runnable() {
                            public void run() {
                                handler.removeCallbacks(runnable);
                                if (backedUp) {
                                    callback.onComplete(result);
                                }
                            }
                        });
                    }
                };
                Thread mythread = new Thread(r);
                mythread.start();
            }
        });
    }

    /**
     * Finds or creates the place to write a backup. If lookup finds nothing and a tree is set, it
     * creates a new document with the default name. It still returns if createDocument gave null,
     * leaving backupUri null. On R and later without a tree, it inserts a MediaStore row instead.
     * Before R, the lookup has already set backupFile, the path to write to. Failures are logged
     * and the partly filled result is returned.
     */
    public static BackupResult GetBackupUri(final Context context) {
        BackupResult result = GetBackupUri(context, false);
        //No nos fue posible configurar una nueva ruta, sugerimos valor por defecto
        try {
            if (!result.exists()) {
                final String filename = GetDefaultBackupFileName(context);
                if (FileUtils.isLollipopOrLater()) {
                    Uri tree = getPrefBackupTreeUri(context);
                    if (tree != null) {
                        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                        result.backupUri = DocumentsContract.createDocument(context.getContentResolver(),
                                docUri, defaultBackupMimeType, filename);
                        if (result.backupUri != null) {
                            result.displayPath = FileUtils.getLastPathSegment(result.backupUri);
                        }
                        // A newly created target gets the current time in milliseconds, the same
                        // unit used by the date lookups.
                        result.date = System.currentTimeMillis();
                        return result;
                    }
                }
                if (FileUtils.isROrLater()) {
                    ContentValues values = FileUtils.buildMediaStoreValues(context,
                            filename, StringUtils.joinResources(context, ResourceIds.backupDescription,
                                    ResourceIds.selectBackupFile), null);
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, defaultBackupMimeType);
                    // The row is given the size of the current database file, since the backup
                    // will copy it.
                    long size = DbAdapter.getDatabaseFile(context).length();
                    values.put(MediaStore.Files.FileColumns.SIZE, size);
                    // The row goes under Documents/backups, so the lookup's MediaStore query can
                    // find it on the next run.
                    values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, getMediaStoreFolderBackup());
                    result.backupUri = context.getContentResolver().insert(FileUtils.getFilesContentUri(), values);
                    result.displayPath = getMediaStoreFolderBackup() + File.separator + filename;
                    result.date = System.currentTimeMillis();
                    result.fromMediaStore = true;
                }
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        }
        return result;
    }

    /**
     * Runs the target lookup on a new thread with the application context and posts the result to
     * the main looper, so onDataCallback can touch views.
     */
    private static void FetchBackupUri(final Context context, final DataCallback<BackupResult> onDataCallback) {
        final Context safeContext = context.getApplicationContext();
        final Runnable r = new Runnable() {
            public void run() {
                final BackupResult result = GetBackupUri(safeContext);

                // Para mostrar notificación hay que crear un handler en el hilo principal
                final Handler handler = new Handler(Looper.getMainLooper());
                final Runnable r = new Runnable() {
                    public void run() {
                        onDataCallback.onComplete(result);
                    }
                };
                handler.post(r);
            }
        };
        Thread mythread = new Thread(r);
        mythread.start();
    }

    /**
     * Lookup order: a persisted tree on Lollipop and later, then MediaStore on R and later, else a
     * plain File. The tree branch returns whether or not it finds a match. An exception there
     * falls through to the next branches. exists only affects the plain File fallback.
     */
    private static BackupResult GetBackupUri(final Context context, boolean exists) {
        BackupResult result = new BackupResult();
        // Si ya tenemos ruta de copia personalizada
        String filename = GetDefaultBackupFileName(context);
        boolean isScopedStorage = FileUtils.isLollipopOrLater();
        if (isScopedStorage) {
            Uri tree = getPrefBackupTreeUri(context);
            if (tree != null) {
                Cursor cursor = null;
                try {
                    Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                    String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ? ";
                    final String[] selArgs = {filename};
                    cursor = context.getContentResolver().query(docUri, new String[]
                            {
                                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                                    DocumentsContract.Document.COLUMN_LAST_MODIFIED
                            },
                            selection, selArgs, null);

                    // The loop compares each row's name with filename itself, so rows that don't
                    // match are skipped even if the provider ignores the selection.
                    if (cursor != null && cursor.moveToFirst()) {
                        final int idColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                        final int nameColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        final int dateColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

                        while (true) {
                            if (filename.equals(cursor.getString(nameColumn))) {
                                String id = cursor.getString(idColumn);
                                result.backupUri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                                result.displayPath = FileUtils.getLastPathSegment(result.backupUri);
                                // COLUMN_LAST_MODIFIED is already in milliseconds, so it is stored
                                // as is.
                                result.date = cursor.getLong(dateColumn);
                                return result;
                            }

                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                    // No matching document: the result carries only the tree's display name and no
                    // Uri, so exists() is false but getPath still shows the folder.
                    result.displayPath = FileUtils.getLastPathSegment(tree);
                    return result;
                } catch (SecurityException ex) {
                    ErrorReporter.logException(ex, context);
                } catch (Exception ex) {
                    ErrorReporter.logException(ex, context);
                } finally {
                    FileUtils.closeCursor(cursor);
                }
            }
        }
        if (FileUtils.isROrLater()) {
            Cursor cursor = null;
            try {
                String[] projection = new String[]{MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.RELATIVE_PATH,
                        MediaStore.Files.FileColumns.DATE_MODIFIED,
                        MediaStore.Files.FileColumns.DISPLAY_NAME};
                // Each dot becomes "%." in the LIKE pattern. For example, "Name.ext" becomes
                // "Name%.ext", which also matches "Name (1).ext". Only the first row returned is
                // used.
                String selection = "_display_name Like '" + filename.replace(".", "%.") + "'";
                cursor = context.getContentResolver().query(FileUtils.getFilesContentUri(), projection,
                        selection, null, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    result.backupUri = ContentUris.withAppendedId(FileUtils.getFilesContentUri(), cursor.getInt(0));
                    // The display path is the relative path plus the file name. DATE_MODIFIED is
                    // in seconds; times 1000 gives milliseconds.
                    result.displayPath = cursor.getString(1) + cursor.getString(3);
                    result.date = cursor.getLong(2) * 1000;
                    result.fromMediaStore = true;
                }
            } catch (Exception ex) {
                ErrorReporter.logException(ex, context);
            } finally {
                FileUtils.closeCursor(cursor);
            }
        } else {
            // Before R, the file lives in the chosen or default folder. For restore (exists true)
            // with no file there, it falls back to the default external backups folder, e.g. from
            // a custom folder to the storage root plus "backups".
            File customRoot = GetBackupFolderFile(context);
            File backup = new File(customRoot, filename);
            if (exists && !backup.exists()) {
                backup = new File(GetBackupFolderDefaultExt(), filename);
            }
            result.backupFile = backup;
        }
        return result;
    }

    /**
     * Checks that the backup exists, showing a message if not, then shares it through a chooser. A
     * File is turned into a shareable Uri by getUriFile. Subject and title are both the app label.
     */
    private void SendBackup(final BackupResult backupResult) {
        try {
            if (!backupResult.existsBackup(activity)) {
                return;
            }
            Uri uri = backupResult.getUriFile(activity);
            String subject = activity.getText(activity.getApplicationInfo().labelRes).toString();
            String message = subject;

            // Sending intent
            Intent sendMultiple = new Intent();
            sendMultiple.setAction(Intent.ACTION_SEND);
            String mimeType = FileUtils.getMimeType(activity, uri);
            if (mimeType == null) {
                mimeType = defaultBackupMimeType;
            }
            sendMultiple.setType(mimeType);
            sendMultiple.putExtra(Intent.EXTRA_STREAM, uri);
            // setFlags replaces any flags with the read grant, so the receiving app can open the
            // content Uri.
            sendMultiple.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendMultiple.putExtra(Intent.EXTRA_SUBJECT, message);
            sendMultiple.putExtra(Intent.EXTRA_TITLE, subject);
            activity.startActivity(Intent.createChooser(sendMultiple, subject));
        } catch (final Exception exc) {
            ErrorReporter.report(exc, activity);
        }
    }

    /**
     * An empty preference selects the default folder. The directory is ensured on every call,
     * including plain lookups.
     */
    private static File GetBackupFolderFile(final Context context) {
        String folder = getPrefBackupFolder(context);
        File result = StringUtils.isEmpty(folder) ? GetBackupFolderDefault() : new File(folder);
        FileUtils.ensureDirectory(result);
        return result;
    }

    /**
     * From KitKat on, this is always the external root plus "backups". Older versions try the
     * secondary storage first, and fall back when it gives null.
     */
    private static File GetBackupFolderDefault() {
        File result;
        if (AppUtils.getSdkInt() >= Build.VERSION_CODES.KITKAT) {
            result = GetBackupFolderDefaultExt();
        } else {
            result = GetBackupFolderDefaultSd();
            if (result == null) {
                result = GetBackupFolderDefaultExt();
            }
        }
        return result;
    }

    private static File GetBackupFolderDefaultExt() {
        return new File(Environment.getExternalStorageDirectory(), Backups);
    }

    private static File GetBackupFolderDefaultSd() {
        // The variable may list several paths joined by File.pathSeparator; the first is used. For
        // example, "/mnt/a:/mnt/b" gives /mnt/a/backups. A value made only of separators splits to
        // nothing, which gives null.
        final String sdcardPath = System.getenv("SECONDARY_STORAGE");
        if (sdcardPath != null) {
            final String[] parts = sdcardPath.split(File.pathSeparator);
            if (parts.length > 0) {
                return new File(parts[0], Backups);
            }
        }
        return null;
    }

    /**
     * Follows the same order as the lookup: tree display name, then the MediaStore relative folder
     * on R and later, else the absolute folder path.
     */
    private static String GetBackupPath(final Context context) {
        if (FileUtils.isLollipopOrLater()) {
            Uri tree = getPrefBackupTreeUri(context);
            if (tree != null) {
                return FileUtils.getLastPathSegment(tree);
            }
        }
        if (FileUtils.isROrLater()) {
            return getMediaStoreFolderBackup();
        } else {
            File folder = GetBackupFolderFile(context);
            return folder.getAbsolutePath();
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static String getMediaStoreFolderBackup() {
        // Relative path for MediaStore RELATIVE_PATH, e.g. Documents/backups.
        return Environment.DIRECTORY_DOCUMENTS + File.separator + Backups;
    }

    /**
     * After the chosen tree is saved, both summaries are refreshed. The backup summary starts a
     * new lookup against the new folder.
     */
    private void saveUriBackup(final Intent resultData) {
        saveSettingsFolderWrite(resultData, KeyPrefDBLocalUriTree,
                KeyPrefDBLocalFolder);
        SetSummaryBackupFolder();
        SetSummaryBackup();
    }

    private static String getPrefBackupFolder(final Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(KeyPrefDBLocalFolder, "");
    }

    /**
     * Callers skip the tree branch when this returns null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Uri getPrefBackupTreeUri(final Context context) {
        String treeString = getPrefBackupTreeString(context);
        return FileUtils.findPersistedUri(context, treeString);
    }

    private static String getPrefBackupTreeString(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives an empty string when no tree has been chosen.
        return prefs.getString(KeyPrefDBLocalUriTree, "");
    }


    /**
     * The application name and its short name joined by a dot, e.g. "Notes" and "db" give
     * "Notes.db". The same name is used for lookup and for creation.
     */
    private static String GetDefaultBackupFileName(final Context context) {
        AppApplication application = (AppApplication) context.getApplicationContext();
        return application.getAppName().concat(".")
                .concat(application.getShortName());
    }

    /**
     * With showInfo false, no loading message is armed and finalHandler stays null, so the removal
     * step is skipped. The Handler is created on the calling thread, which must have a looper.
     */
    private static void FetchRestoreUri(final Context context, boolean showInfo, final DataCallback<BackupResult> onDataCallback) {
        Runnable r = null;
        Handler handler = null;
        if (showInfo) {
            // Para mostrar notificación hay que crear un handler en el hilo principal
            r = GetRunnableLoading(context);
            handler = new Handler();
            handler.postDelayed(r, 1000);
        }

        final Handler finalHandler = handler;
        final Runnable runnableLoading = r;
        final Context safeContext = context.getApplicationContext();
        Thread mythread = new Thread(new Runnable() {
            public void run() {
                final BackupResult result = GetRestoreUri(safeContext);

                final Handler handler = new Handler(Looper.getMainLooper());
                final Runnable r = new Runnable() {
                    public void run() {
                        if (finalHandler != null) {
                            finalHandler.removeCallbacks(runnableLoading);
                        }
                        onDataCallback.onComplete(result);
                    }
                };
                handler.post(r);
            }
        });
        mythread.start();
    }

    /**
     * Differs from the backup lookup only by exists being true, which enables the default-folder
     * fallback before R.
     */
    private static BackupResult GetRestoreUri(final Context context) {
        return GetBackupUri(context, true);
    }

    /**
     * Because it is posted with a one-second delay and removed on completion, fast lookups never
     * show this message.
     */
    private static Runnable GetRunnableLoading(final Context context) {
        return new Runnable() {
            public void run() {
                ErrorReporter.showMessage(context, ResourceIds.loading);
            }
        };
    }

    /**
     * Holds either a plain File, before R, or a Uri from a tree, MediaStore or the picker. Every
     * accessor checks backupFile first. date is in milliseconds. displayPath is left
     * package-private.
     */
    public static class BackupResult {
        public File backupFile;
        public Uri backupUri;
        String displayPath;
        public long date;
        public boolean fromMediaStore;

        public BackupResult() {
        }

        /**
         * Used for a picked Uri; a null displayPath makes the static RestoringFile give up.
         */
        public BackupResult(final Context context, final Uri uri) {
            super();
            backupUri = uri;
            displayPath = FileUtils.getDisplayPath(context, uri);
        }

        /**
         * Only a plain File needs media permission; the result of that request decides whether
         * restore goes on. Uri-backed results always pass.
         */
        public boolean CheckPermissionRead(final Activity activity, final int requestCode) {
            if (backupFile != null) {
                return AppUtils.requestMediaPermission(activity, requestCode);
            }
            return true;
        }

        /**
         * A File reports its on-disk modification time; otherwise the stored date is formatted.
         */
        public String GetDateTime() {
            if (backupFile != null) {
                return DateTimeHelper.formatLocaleDateTime(backupFile.lastModified());
            }
            return DateTimeHelper.formatLocaleDateTime(date);
        }

        /**
         * A File must exist on disk, while a Uri counts as existing when it is not null, without
         * querying its provider.
         */
        public boolean exists() {
            if (backupFile != null) {
                return backupFile.exists();
            }
            return backupUri != null;
        }

        /**
         * On failure it shows the not-found text joined with the path, so the user sees where it
         * looked.
         */
        public boolean existsBackup(final Context context) {
            boolean ok = exists();
            if (!ok) {
                String mensaje = StringUtils.joinNonEmpty(context.getString(ResourceIds.backupNotFound),
                        getPath());
                ErrorReporter.showMessage(context, mensaje);
            }
            return ok;
        }

        public String getPath() {
            if (backupFile != null) {
                return backupFile.getAbsolutePath();
            }
            return displayPath;
        }

        /**
         * A File is turned into a Uri through FileUtils.getFileUri; otherwise the stored Uri is
         * returned as is.
         */
        public Uri getUriFile(final Context context) {
            if (backupFile != null) {
                return FileUtils.getFileUri(context, backupFile);
            }
            return backupUri;
        }
    }

    /**
     * The fetch helpers in this class always call onComplete on the main thread.
     */
    public interface DataCallback<T> {
        void onComplete(T data);
    }
}
