/*
 * Backs up the app's database to the hidden app-data folder of the user's Google Drive, restores
 * it from there, and pages through the user's regular Drive files for a file picker. Each Drive
 * call runs as a Task on one single-thread executor against the shared drive field, and the result
 * is handled in success and failure listeners. Public entry points first check Play services and
 * the network, then call initDriveAppData or initDriveReadOnly to rebuild drive. The remote work
 * is queued only after that. If there is no connection, an auto backup is written to a local file
 * and a WorkManager upload is scheduled instead.
 */
package drive.backup;

import app.database.DbAdapter;
import app.files.FileUtils;
import util.ErrorReporter;
import util.StringUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.api.client.http.FileContent;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.AppApplication;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.FileListFragment;
import com.service.common.Layouts;
import com.service.common.ResourceIds;
import com.service.common.StringIds;
import com.service.common.drive.UploadWorker;
import com.service.common.preferences.OnlineBDPreferenceFragment;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {
	private Drive drive;
	private DbAdapter.Callback callback;
	ProgressDialog progressDialog;
	private boolean autoSave;
	private String accountName;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	/**
	 * One thread runs every Drive task in the order it was submitted, so a trim queued after an
	 * upload never overlaps it.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Fixed at 8 by both base constructors. It caps how many backups the restore chooser lists and
	 * how many trimOldBackups keeps.
	 */
	private final int pageSize;
	Activity activity;
	Context context;
	protected static final int REQUEST_AUTO_BACKUP = 1006;
	protected static final int REQUEST_CHOOSE_BACKUP = 1007;
	protected static final int REQUEST_READ_ONLY = 1009;
	protected static final int REQUEST_GOOGLE_PLAY_SERVICES = 1010;
	static String backupTag = "Backup";
	/**
	 * Null until setMimeTypeFilter is called. While it is null or empty, buildQuery adds no MIME
	 * clause and every non-trashed child is listed.
	 */
	private List mimeTypes;

	public DriveBackupManager(Context context){
		this(context, getStoredAccountName(context));
	}

	/**
	 * No activity is kept here. The Play services error dialog, auth resolution and
	 * progress-dialog guards therefore only work through the Activity constructors.
	 */
	public DriveBackupManager(Context context, String accountName){
		pageSize = 8;
		this.context = context;
		this.activity = null;
		this.accountName = accountName;
	}

	public DriveBackupManager(Activity activity){
		this(activity, getStoredAccountName(activity));
	}

	public DriveBackupManager(Activity activity, String accountName){
		pageSize = 8;
		this.activity = activity;
		this.context = activity;
		this.accountName = accountName;
	}

	/**
	 * One page of picker entries. nextPageToken is filled only when the page was requested with
	 * loadMore.
	 */
	public class FilePage {
		public List<FileListFragment.FileEntry> files;
		public String nextPageToken;
	}

	/**
	 * Rebuilds drive with the read-only scope and reports whether the client could be built. No
	 * request is sent.
	 */
	public boolean canReadDrive() {
		// Build a new authorized API client service.
		return initDriveReadOnly(getAccount());
	}

	public boolean selectAccount(String name) {
		accountName = name;
		return canReadDrive();
	}

	/**
	 * Gives a per-account file in the app's private files directory, for example "backup@"
	 * followed by the account name.
	 */
	public java.io.File getLocalBackupFile(){
		String fileName = "backup@" + accountName;
		return new java.io.File(context.getFilesDir(), fileName);
	}

	/**
	 * Counts filled in by deleteAllBackups. total is the number of listed files, and deleted plus
	 * failed equals total.
	 */
	private class DeleteResult {
		int deleted;
		int failed;
		int total;
	}

	/**
	 * Deletes every file in the app-data folder in the background and reports the outcome as a
	 * message. Errors thrown before the task starts are reported directly.
	 */
	public void confirmDeleteAllBackups() {
		try {
			if (checkPlayServices() && AppUtils.checkNetworkConnection(context, true) && initDriveAppData(getAccount())) {

				ErrorReporter.showMessage(context, ResourceIds.deletingBackups);
				deleteAllBackups().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<DeleteResult>() {
					@Override
					public void onSuccess(DeleteResult result) {
						// Example: with 5 files and 2 failures, none of the first three cases
						// match, so the message combines the partial-failure text with the plural
						// string for 2.
						if (result.total == 0) {
							ErrorReporter.showMessage(context, ResourceIds.noBackupsFound);
						} else if (result.deleted == result.total) {
							ErrorReporter.showMessage(context, ResourceIds.backupsDeleted);
						} else if (result.failed == result.total) {
							ErrorReporter.showMessage(context, ResourceIds.backupsNotDeleted);
						} else {
							String message = StringUtils.combine(context.getString(ResourceIds.someBackupsNotDeleted),
									context.getResources().getQuantityString(StringIds.backupDeletedPlural, result.failed, result.failed));
							ErrorReporter.showMessage(context, message);
						}
					}

				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						ErrorReporter.report(e, context);
					}
				});
			}
		}
		catch (Exception ex) {
			ErrorReporter.report(ex, context);
		}
	}

	public void restoreLatest(){restoreLatestBackup(true);}

	/**
	 * Each call rebuilds the list from scratch. Every set bit adds its MIME types; bit 2 adds the
	 * common image types, and the other bits go through FileUtils.codeToMime. For example, type 6
	 * gives the six image types plus codeToMime(4).
	 */
	public void setMimeTypeFilter(int type){
		mimeTypes = new ArrayList();
		if((type & 2) == 2) {
			mimeTypes.add("image/jpeg");
			mimeTypes.add("image/png");
			mimeTypes.add("image/gif");
			mimeTypes.add("image/bmp");
			mimeTypes.add("image/jpg");
			mimeTypes.add("image/webp");
		}
		if((type & 128) == 128){
			mimeTypes.add(FileUtils.codeToMime(128));
			mimeTypes.add(FileUtils.codeToMime(4096));
			mimeTypes.add(FileUtils.codeToMime(8192));
		}
		if((type & 4) == 4)
			mimeTypes.add(FileUtils.codeToMime(4));
		if((type & 8) == 8)
			mimeTypes.add(FileUtils.codeToMime(8));
		if((type & 16) == 16)
			mimeTypes.add(FileUtils.codeToMime(16));
		if((type & 32) == 32)
			mimeTypes.add(FileUtils.codeToMime(32));
		if((type & 256) == 256)
			mimeTypes.add(FileUtils.codeToMime(256));
		if((type & 512) == 512)
			mimeTypes.add(FileUtils.codeToMime(512));
		if((type & 1024) == 1024)
			mimeTypes.add("application/octet-stream");
		// Bits 1024 and 64 both add application/octet-stream, so the list can hold it twice.
		// buildQuery only joins the entries with "or", so the repeat changes nothing.
		if((type & 64) == 64) {
			mimeTypes.add("text/dat");
			mimeTypes.add("application/octet-stream");
		}
	}

	/**
	 * saveMode true means an unattended backup. Such runs show no success message and switch the
	 * auto-backup preference off when authorization is needed.
	 */
	public void setAutoBackup(boolean saveMode) {

		if(checkPlayServices()) {

			// Set before the upload is queued, because uploadFile and findLatestBackup read it to
			// pick the reuse window and the AppProperties tag.
			autoSave = saveMode;

			// Offline runs skip Drive entirely and fall through to enableAutoBackup below.
			if(AppUtils.checkNetworkConnection(context, false)) {
				if (initDriveAppData(getAccount())) {

					backupToDrive().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<File>() {
						@Override
						public void onSuccess(File result) {
							Log.i("ContentValues", "Backup drive Success!");
							// Removes any local copy left by an earlier offline run, so the
							// scheduled upload finds nothing stale to send.
							FileUtils.deleteFile(context, getLocalBackupFile());
							if(!autoSave) {
								String message = StringUtils.combine(context.getString(ResourceIds.backupDone), getAppTitle());
								ErrorReporter.showMessage(context, message);
							}
							// Runs only after a successful upload and queues behind it on the same
							// executor.
							trimOldBackups();
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {

							// In interactive mode a com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException error launches its intent for a result.
							// In auto mode it shows a toast and turns the auto-backup preference
							// off, because no user is present to respond.
							if (!(e instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException)) {
								ErrorReporter.logException(e);
								showError(e);
							} else if(!autoSave) {
								startResolution((com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) e, REQUEST_AUTO_BACKUP);
							} else {
								String message = StringUtils.combine(context.getString(ResourceIds.autoBackupFailed), e.getMessage());
								ErrorReporter.showMessage(context, message);
								final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean(OnlineBDPreferenceFragment.KeyPrefDBOnlineBackupAuto, false);
								editor.apply();
							}
						}
					});
				}
			} else {
				enableAutoBackup();
			}
		}
	}

	/**
	 * Recoverable auth errors launch their consent intent with the given request code; every other
	 * error is reported.
	 */
	public void handleAuthError(Exception e, int request){
		if (e instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
			startResolution((com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) e, request);
		}
		else {
			ErrorReporter.report(e, context);
		}
	}

	/**
	 * Probes Drive with a one-item app-data listing. If access works, the checkbox is enabled and
	 * checked; on failure it is reset and the error is routed to auth handling.
	 */
	public void updatePreference(final CheckBoxPreference p) {
		try {

			if(checkPlayServices() && AppUtils.checkNetworkConnection(context, true)) {
				if (initDriveAppData(getAccount())) {
					listBackupIds().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<FileList>() {
						@Override
						public void onSuccess(FileList result) {
							checkAutoBackupPreference(p);
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							resetAutoBackupPreference(p);
							handleAuthError(e, REQUEST_READ_ONLY);
						}
					});
					// The listeners settle the preference later, so the reset at the end must not
					// run on this path.
					return;
				}
			}

		}
		catch (Exception ex) {
			ErrorReporter.report(ex, context);
		}

		// Reached when Play services, the network or the client build fails, or when an exception
		// was thrown.
		resetAutoBackupPreference(p);
	}

	/**
	 * singleBackup shows the progress dialog, and the downloaded data then waits for the user to
	 * confirm. Without it, restoreBackup restores as soon as the download ends, provided no
	 * earlier dialog is still referenced.
	 */
	public void restoreLatestBackup(boolean singleBackup){
		try {
			if(checkPlayServices() && AppUtils.checkNetworkConnection(context, true)) {
				if(singleBackup)
					showProgressDialog();
				if (initDriveAppData(getAccount())) {

					// The formats are loaded here because the chooser rows and the completion
					// message call formatDateTime, which needs both.
					dateFormat = DateTimeHelper.getDateFormat(context);
					timeFormat = android.text.format.DateFormat.getTimeFormat(context);

					listRecentBackups().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<FileList>() {
						@Override
						public void onSuccess(FileList result) {
							// Zero files gives a not-found message, several open the chooser, and
							// exactly one is restored without asking.
							if (result == null || result.getFiles().size() == 0) {
								String message = StringUtils.joinNonEmpty(context.getString(ResourceIds.backupNotFound), getAppTitle(), context.getString(ResourceIds.backupNotFoundEnd));
								ErrorReporter.showMessage(context, message);
								hideProgressDialog();
							} else if(result.getFiles().size() > 1) {
								showBackupChooser(result.getFiles());
							}
							else {
								restoreBackup(result.getFiles().get(0));
							}

						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							hideProgressDialog();
							handleAuthError(e, REQUEST_CHOOSE_BACKUP);
						}
					});
				}
				else // the service could not be built: no download follows
					hideProgressDialog();
			}
		}
		catch (Exception ex) {
			ErrorReporter.report(ex, context);
		}
	}

	/**
	 * Uploads the given file under the app-data scope and deletes the local copy afterwards. The
	 * Drive call runs synchronously on the caller's thread.
	 */
	public boolean backupFile(java.io.File file) {
		try  {
			if (checkPlayServices() && initDriveAppData(getAccount())) {
				if (file.exists()) {
					uploadFile(file);
					FileUtils.deleteFile(context, file);
				}
				// Returns true whenever the client was built, even if the file did not exist and
				// nothing was uploaded. Only an IOException or a failed check gives false.
				return true;
			}
		}
		catch (IOException e1) {
			ErrorReporter.logException(e1);
		}
		return false;
	}

	public static Intent getAppDataSignInIntent(Context context) {
		return buildSignInIntent(context, "https://www.googleapis.com/auth/drive.appdata");
	}

	public static Intent getReadOnlySignInIntent(Context context) {
		return buildSignInIntent(context, "https://www.googleapis.com/auth/drive.readonly");
	}

	/**
	 * Builds a Google Sign-In intent that asks for the given Drive scope plus the email address.
	 */
	private static Intent buildSignInIntent(Context context, String scope) {
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(new Scope(scope))
				.requestEmail()
				.build();
		com.google.android.gms.auth.api.signin.GoogleSignInClient mGoogleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, signInOptions);
		// Signing out first keeps the flow from silently reusing the previously signed-in account.
		mGoogleSignInClient.signOut();
		return mGoogleSignInClient.getSignInIntent();
	}

	/**
	 * Returns the signed-in account's email from the sign-in result intent, or null. A failure is
	 * logged and reported through the listener.
	 */
	public static String getSignedInAccountName(final Context context, Intent data) {
		com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(context);
		Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
		task.addOnFailureListener(new OnFailureListener(){
			@Override
			public void onFailure(Exception e) {
				Log.e("ContentValues", "Unable to sign in.", e);
				ErrorReporter.report(e, context);
			}
		});
		// The task state is read at once, so a task that has not completed successfully at this
		// point yields null.
		GoogleSignInAccount signInAccount = task.isSuccessful() ? task.getResult() : null;

		return signInAccount == null ? null : signInAccount.getEmail();
	}

	public DriveBackupManager(Activity activity, DbAdapter.Callback callback){
		this(activity);
		this.callback = callback;
	}

	/**
	 * Replaces the shared drive client on every call, so later tasks use the scope of the most
	 * recent init call. Both errors and exceptions during the build are reported and give false.
	 */
	private boolean buildDriveService(Account account, String scope){
		try {
			drive = new Drive.Builder(
					new com.google.api.services.drive.LocalDriveTransport(context, account.name),
					new com.google.api.client.json.gson.GsonFactory(),
					createCredential(account, scope))
					.setApplicationName(context.getString(context.getApplicationInfo().labelRes))
					.build();
		} catch (ExceptionInInitializerError e){
			ErrorReporter.report(e, context);
			return false;
		} catch (Exception e) {
			ErrorReporter.report(e, context);
			return false;
		}
		return true;
	}

	private boolean initDriveAppData(Account account){
		return buildDriveService(account, "https://www.googleapis.com/auth/drive.appdata");
	}

	private boolean initDriveReadOnly(Account account){
		return buildDriveService(account, "https://www.googleapis.com/auth/drive.readonly");
	}

	// keeps only the newest pageSize backups
	private Task<Integer> trimOldBackups() {
		return com.google.android.gms.tasks.Tasks.call(executor, new Callable<Integer>() {
			@Override
			public Integer call() throws IOException {

				int counter = 0;

				FileList result = listAppDataFiles();

				// listAppDataFiles orders by modifiedTime ascending, so the first entries are the
				// oldest. Example: with 11 backups and pageSize 8, indices 0 to 2 are deleted and
				// 3 is returned.
				for (int i = 0; i < result.getFiles().size() - pageSize; i++) {
					//get files in google drive, only id is asked
					File file = result.getFiles().get(i);
					drive.files().delete(file.getId()).execute();
					counter++;
				}

				return counter;
			}
		});
	}

	/**
	 * A failure while listing fails the whole task. After that, each failed delete is only logged
	 * and counted, and the loop moves on.
	 */
	private Task<DeleteResult> deleteAllBackups() {
		return com.google.android.gms.tasks.Tasks.call(executor, new Callable<DeleteResult>() {
			@Override
			public DeleteResult call() throws IOException {

				DeleteResult res = new DeleteResult();
				res.deleted = 0;
				res.failed = 0;
				res.total = 0;

				FileList result = listAppDataFiles();

				//there is any file?
				if(result != null && result.getFiles().size() > 0) {
					res.total = result.getFiles().size();
					// Each file is tried independently, so one bad delete does not stop the rest.
					for (File file : result.getFiles()) {
						try {
							drive.files().delete(file.getId()).execute();
							res.deleted++;
						}
						catch (Exception ex) {
							ErrorReporter.logException(ex);
							res.failed++;
						}
					}
				}

				return res;
			}
		});
	}

	/**
	 * Uploads the live database file taken from DbAdapter.
	 */
	private Task<File> backupToDrive() {
		return com.google.android.gms.tasks.Tasks.call(executor, new Callable<File>() {
			@Override
			public File call() throws IOException {

				java.io.File file = DbAdapter.getDatabaseFile(context);

				return uploadFile(file);
			}
		});
	}

	/**
	 * Uploads with a MIME type built from the app's short name. It either updates the newest
	 * backup inside the current reuse window or creates a new file in the app-data folder.
	 */
	private File uploadFile(java.io.File file) throws IOException {

		String mimeType = "application/" + ((AppApplication)context.getApplicationContext()).getShortName();

		FileContent mediaContent = new FileContent(mimeType, file);

		//first try to see if we need to update an old file
		File fileLast = findLatestBackup();

		// The new file keeps the local name and gets the device brand and model as its
		// description, which the restore chooser shows as the title.
		if(fileLast == null) { //file not found must be created
			File metadata = new File()
					.setParents(Collections.singletonList("appDataFolder"))
					.setName(file.getName())
			.setDescription(getDeviceName());

			// Only interactive saves are tagged AutoSave=false. Auto mode in findLatestBackup
			// excludes such files, so an auto backup never overwrites a manual one.
			if(!autoSave) {
				Map<String, String> options = new HashMap<>();
				options.put("AutoSave", String.valueOf(autoSave));
				metadata.setAppProperties(options);
			}

			return drive
					.files()
					.create(metadata, mediaContent)
					.execute();
		}
		else { //already exist, it must be updated

			// The metadata holds only the new modified time and, for interactive saves, the tag.
			// The name, description and parent of the existing file stay as they are.
			File metadata = new File();

			metadata.setModifiedTime(new com.google.api.client.util.DateTime(System.currentTimeMillis()));

			if(!autoSave) {
				Map<String, String> options = new HashMap<>();
				options.put("AutoSave", String.valueOf(autoSave));
				metadata.setAppProperties(options);
			}

			// Send the request to the API.
			return drive
					.files()
					.update(fileLast.getId(), metadata, mediaContent)
					.execute();
		}
	}

	// download chunk size, scaled to the file size
	private int getChunkSize(File f){
		// Picks a download chunk size by file size. Example: 204,800 bytes is above 104,857.6 but
		// at most 262,144, so the chunk is 204,800/2+1 = 102,401. Files up to about 100 KiB use
		// one 32 MiB chunk.
		Double fileSize = (double)f.getSize();

		if(fileSize <= 100 *1024 * 1.024)
			return 1024 * 1024 * 32;
		else if(fileSize <= 256 * 1024)
			return (int) ( f.getSize() / 2) + 1 ;
		else if(fileSize <= 512 * 1024)
			return (int) ( f.getSize() / 3) + 1 ;
		
		else if(fileSize <= 1 * 1024 * 1024)
			return (int) ( f.getSize() / 4) + 1 ;
		else if(fileSize <= 2 * 1024 * 1024)
			return (int) ( f.getSize() / 6) + 1 ;
		else return 419430;
	}

	/**
	 * Downloads the whole file into memory on the executor. The caller owns the returned stream.
	 */
	private Task<ByteArrayOutputStream> downloadMedia(final Drive.Files.Get request){
		return com.google.android.gms.tasks.Tasks.call(executor, new Callable<ByteArrayOutputStream>() {
			@Override
			public ByteArrayOutputStream call() throws IOException {

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				request.executeMediaAndDownloadTo(outputStream);

				return outputStream;
			}
		});
	}

	/**
	 * Downloads one chosen backup and then restores it, either right away or after the user
	 * confirms in the progress dialog.
	 */
	private void restoreBackup(File file){

		MediaDownloadListener downloadListener = null;

		// Progress is reported only while a dialog exists; without one the downloader runs with a
		// null listener.
		if(progressDialog != null)
			downloadListener = new MediaDownloadListener(this, file);

		try {

			if(AppUtils.checkNetworkConnection(context, true)) {
				Drive.Files.Get request = drive.files().get(file.getId());
				request.getMediaHttpDownloader().setChunkSize(getChunkSize(file)).setProgressListener(downloadListener);

				downloadMedia(request).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<ByteArrayOutputStream>() {
					@Override
					public void onSuccess(final ByteArrayOutputStream outputStream) {

						// With no dialog there is nothing to confirm, so the database is restored
						// immediately.
						if (progressDialog == null)
							saveDownloadedFile(outputStream);
						else {

							// The OK button hidden by showProgressDialog is revealed now. Its view
							// listener replaces the dialog's default handler, which is why the
							// dialog is dismissed explicitly here.
							View button = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
							button.setVisibility(View.VISIBLE);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									saveDownloadedFile(outputStream);
									hideProgressDialog();
								}
							});

							// Cancel discards the downloaded bytes without restoring them.
							progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									FileUtils.closeQuietly(outputStream);
									hideProgressDialog();
								}
							});
						}
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						if (progressDialog != null)
							hideProgressDialog();

						ErrorReporter.report(e, context);
					}
				});
			}
		}
		catch (Exception ex) {
			if(progressDialog != null)
				hideProgressDialog();

			ErrorReporter.report(ex, context);
		}

	}

	/**
	 * Passes the downloaded bytes to DbAdapter.restoreFromStream with the stored activity and
	 * callback. Any failure is reported, not thrown.
	 */
	private void saveDownloadedFile(ByteArrayOutputStream outputStream) {
		try {
			DbAdapter.restoreFromStream(activity, callback, outputStream);
			FileUtils.closeQuietly(outputStream);
		}
		catch (Exception ex) {
			ErrorReporter.report(ex, context);
		}
	}

	/**
	 * Opens a modal 0–100 progress dialog whose OK button stays hidden until the download
	 * completes.
	 */
	private void showProgressDialog() {

		// Dismisses a dialog still showing from an earlier restore before the field is
		// overwritten.
		hideProgressDialog();

		// show progress;
		progressDialog = new ProgressDialog(context);

		progressDialog.setCancelable(false);
		progressDialog.setIcon(AppUtils.getHelpIcon(context));
		progressDialog.setTitle(ResourceIds.backupTitle);
		progressDialog.setMessage(context.getString(ResourceIds.progressMessage));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);

		// A null listener here; restoreBackup attaches the real handler through getButton once the
		// data is ready.
		progressDialog.setButton(AlertDialog.BUTTON_POSITIVE , context.getString(android.R.string.ok), (DialogInterface.OnClickListener)null);
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				hideProgressDialog();
			}
		});

		progressDialog.show();
		//hide ok btn
		progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
	}

	/**
	 * Offline path: writes the database to the per-account local file, then defers the upload to
	 * WorkManager.
	 */
	private void enableAutoBackup(){
		//backup local file
		DbAdapter.backupToFile(context, true, false, getLocalBackupFile());
		scheduleUploadWork();
	}

	private void resetAutoBackupPreference(CheckBoxPreference p){
		p.setEnabled(true);
		p.setSummaryOff(ResourceIds.autoBackupSummaryOff);
	}

	private void checkAutoBackupPreference(CheckBoxPreference p){
		p.setEnabled(true);
		p.setChecked(true);
		p.setSummaryOff(ResourceIds.autoBackupSummaryOff);
	}

	/**
	 * The work is tagged with backupTag. The tag is passed to instance.cancelAllWorkByTag before a new request is
	 * enqueued under the same tag.
	 */
	private void scheduleUploadWork(){
		WorkManager instance = WorkManager.getInstance(context);
		instance.cancelAllWorkByTag(backupTag);
		// The work runs only once a network connection is available.
		androidx.work.Constraints myConstraints = new androidx.work.Constraints.Builder()
				.setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
				.build();

		OneTimeWorkRequest request= new OneTimeWorkRequest.Builder(UploadWorker.class)
					.setConstraints(myConstraints)
					.addTag(backupTag)
					.build();

		instance.enqueue(request);
	}

	/**
	 * Lists only the ids of the app-data files, oldest first. trimOldBackups and deleteAllBackups
	 * depend on this order and field set.
	 */
	private FileList listAppDataFiles() throws IOException{
		return drive.files().list().setSpaces("appDataFolder")
				.setFields("files(id)")
				.setOrderBy("modifiedTime")
				.execute();
	}

	/**
	 * Builds a standard Google account object from accountName. That name is empty when no default
	 * account is stored.
	 */
	private Account getAccount(){
		return new Account(accountName, "com.google");
	}

	/**
	 * Shows one row per backup with its description as the title and its date, time and size as
	 * the summary. Picking a row starts the download, and Cancel closes the progress dialog.
	 */
	private void showBackupChooser(final List<File> backups) {

		ArrayAdapter<File> adapter = new ArrayAdapter<File>(context, Layouts.backupItem, android.R.id.text1, backups){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View vi = super.getView(position, convertView, parent);
				TextView title = vi.findViewById(android.R.id.text1);
				TextView summary = vi.findViewById(android.R.id.text2);

				File file = backups.get(position);
				title.setText(file.getDescription());
				summary.setText(new StringBuilder(formatDateTime(file.getModifiedTime(), true))
					.append("   (").append(FileUtils.formatFileSize(file.getSize(), true)).append(")"));
				return vi;
			}
		};

		// Skipped when the activity is gone, because showing a dialog on a finished activity
		// fails.
		if(!isActivityGone())
			new AlertDialog.Builder(context)
				.setIcon(AppUtils.getHelpIcon(context))
				.setTitle(ResourceIds.backupTitle)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position of the selected item
						restoreBackup(backups.get(which));
					}
				})
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						hideProgressDialog();
					}
				}).show();
	}

	/**
	 * Asks for at most one id; it only tests whether the app-data folder can be read.
	 */
	private Task<FileList>listBackupIds() {
		return com.google.android.gms.tasks.Tasks.call(executor, new Callable<FileList>() {
			@Override
			public FileList call() throws IOException {
				return drive.files().list().setSpaces("appDataFolder")
						.setFields("files(id)")
						.setPageSize(1)
						.execute();
			}
		});

	}

	/**
	 * Returns the newest pageSize backups, with the fields the chooser and the completion message
	 * need.
	 */
	private Task<FileList> listRecentBackups() {
		return com.google.android.gms.tasks.Tasks.call(executor, new Callable<FileList>() {
			@Override
			public FileList call() throws IOException {
				return drive.files().list().setSpaces("appDataFolder")
						.setFields("files(id, description,size,modifiedTime)")
						.setPageSize(pageSize)
						.setOrderBy("modifiedTime desc")
						.execute();
			}
		});

	}

	/**
	 * Dismissing while the activity is gone would fail, so the dialog is left alone in that case.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing() && !isActivityGone()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Finds the newest backup modified since the start of the current window: one minute for
	 * interactive saves, three hours for auto saves. Returns null when there is none.
	 */
	private File findLatestBackup() throws IOException{
		String extra = "";
		int millis = 1000 * 60; //1 min
		if(autoSave) {
			millis = 1000 * 60 * 60 * 3; //3 hrs
			extra = " And Not appProperties has { key='AutoSave' and value='false' }"; //include only backups made in auto mode
		}

		// Rounds now down to a multiple of the window since the epoch. Example: in auto mode,
		// 10:47 UTC becomes 09:00 UTC; interactively, 10:47:35 becomes 10:47:00.
		long time = (System.currentTimeMillis() / millis) * millis;

		com.google.api.client.util.DateTime latestBackup = new com.google.api.client.util.DateTime(time);

		// The auto-mode clause is appended to the date filter, so manual backups are never picked
		// for reuse by an auto save.
		FileList result = drive.files().list().setSpaces("appDataFolder")
				.setFields("files(id, description,size,modifiedTime)")
				.setPageSize(1)
				.setQ("modifiedTime >= '" + latestBackup.toStringRfc3339() + "' " + extra)
				.setOrderBy("modifiedTime desc")
				.execute();

		return result.getFiles().isEmpty() ? null : result.getFiles().get(0);
	}

	public Task<FilePage> getFilePage(FileListFragment.FileEntry parent, String folderId, String nextPageToken, boolean loadMore) {
		return listFilesPage(parent, folderId, nextPageToken, loadMore);
	}

	/**
	 * Lists the non-folder and folder children of folderId in the user's Drive, folders first and
	 * then by name. Without loadMore, Drive's default page size applies and no token is kept.
	 */
	private Task<FilePage> listFilesPage( final FileListFragment.FileEntry parent, final String folderId, final String nextPageToken, final boolean loadMore) {

		return com.google.android.gms.tasks.Tasks.call(executor, new Callable<FilePage>() {
			@Override
			public FilePage call() throws IOException {

				Drive.Files.List request = drive.files().list().setSpaces("drive")
						.setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, parents)")
						.setQ(buildQuery(folderId))
						.setOrderBy("folder, name");

				// Paged mode asks for 100 items and continues from the given token when there is
				// one.
				if(loadMore){
					request.setPageSize(100);
					if(nextPageToken != null)
						request.setPageToken(nextPageToken);
				}

				FileList result = request.execute();

				FilePage filePage = new FilePage();
				filePage.files = new ArrayList<>();
				// An up entry pointing at parent is added to the first page of any folder except
				// root.
				if((!loadMore || nextPageToken == null) && !StringUtils.isSameText(folderId, "root")) //up folder entry on the first page, except at root
					filePage.files.add(new FileListFragment.FileEntry(parent));

				if(loadMore) {
					filePage.nextPageToken = result.getNextPageToken();
				}

				for (File file : result.getFiles()) {

					long s = 0L;
					if (file.getSize() != null)
						s = file.getSize();

					filePage.files.add(new FileListFragment.FileEntry(file.getId(), file.getName(), file.getModifiedTime().getValue(),
							s, StringUtils.isSameText(file.getMimeType(), "application/vnd.google-apps.folder"), parent));
				}

				// A full page of 100 may mean more items remain, so a load-more entry is appended.
				// An exactly-100 final page also gets one.
				if(loadMore && result.getFiles().size() == 100)
					filePage.files.add(new FileListFragment.FileEntry(parent, true)); //add a load  more entry

				return filePage;
			}
		});
	}

	/**
	 * Example: folder "abc" with filter [image/png] gives trashed=false and 'abc' in parents and
	 * (folder MIME or mimeType = 'image/png'). Folders are always allowed so navigation still
	 * works.
	 */
	private String buildQuery(String folderId){
		StringBuilder sb = new StringBuilder();
		sb.append(" trashed=false ")
				.append(" and '").append(folderId).append("' in parents");

		if(mimeTypes != null && !mimeTypes.isEmpty()){
			sb.append(" and (mimeType='").append("application/vnd.google-apps.folder").append("'");
			for(String mimeType : (List<String>)mimeTypes)
				sb.append(" or mimeType = '").append(mimeType).append("'");
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Requires dateFormat and timeFormat, which are set only in restoreLatestBackup. showSep picks
	 * the bullet separator used in the chooser over the comma used in the completion message.
	 */
	String formatDateTime(com.google.api.client.util.DateTime dateTime, boolean showSep){
		return formatDate(new Date(dateTime.getValue()), showSep);
	}

	private String formatDate(Date date, boolean showSep){
		if(showSep)
			return dateFormat.format(date).concat("  •  ").concat(timeFormat.format(date));
		else
		 	return dateFormat.format(date).concat(",  ").concat(timeFormat.format(date));
	}

	/**
	 * Stored as the description of new backups and shown as their title in the chooser.
	 */
	private String getDeviceName() {
		String brand = Build.BRAND;
		String model = Build.MODEL;
		return brand.concat(" - ").concat(model);
	}


	private String getAppTitle(){
		return "My App Drive (".concat(accountName).concat(")");
	}

	/**
	 * Builds the error toast from the first specific source found: a localized storage-quota hint,
	 * then the JSON error message, then the exception message.
	 */
	private void showError(Exception e) {
		String message = null;
		if(e instanceof com.google.api.client.googleapis.json.GoogleJsonResponseException){
			GoogleJsonError error = ((com.google.api.client.googleapis.json.GoogleJsonResponseException) e).getDetails();
			if(error != null) {
				List<GoogleJsonError.ErrorInfo> erros = error.getErrors();
				if(erros != null && erros.size() > 0) {
					GoogleJsonError.ErrorInfo info = erros.get(0);
					Object oReason = info.get("reason");
					if (oReason != null && oReason instanceof String) {
						String reason = (String) oReason;
						if (StringUtils.isSameText(reason, "storageQuotaExceeded")) {
							message = StringUtils.joinResources(context, ResourceIds.storageQuotaExceeded, ResourceIds.storageQuotaExceededHint);
						}
					}
				}
				// Used when no quota reason matched, or when the error carries no entries.
				if(StringUtils.isEmpty(message)){
					Object oInfo = error.get("message");
					if(oInfo instanceof String){
						message = (String)oInfo;
					}
				}
			}
		}

		if(StringUtils.isEmpty(message))
			message = e.getMessage();

		String msg = StringUtils.combine(StringUtils.getString(context, ResourceIds.errorTitle), message);
		ErrorReporter.showMessage(context, msg);
	}

	private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential createCredential(Account account, String scope){
		return buildCredential(context, account, scope);
	}

	private boolean checkPlayServices() {
		return checkPlayServicesAvailable(context, activity);
	}

	public static boolean checkPlayServicesFor(Activity activity) {
		return checkPlayServicesAvailable(activity, activity);
	}

	/**
	 * Returns true only when Play services are available. With an activity and a user-resolvable
	 * status, it shows the system fix dialog and returns false; otherwise it shows a toast.
	 */
	private static boolean checkPlayServicesAvailable(Context context, Activity activity) { //context for Toast
		int connectionStatusCode;
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		if(availability != null) {
			connectionStatusCode = availability.isGooglePlayServicesAvailable(context);
			// 0: the services are available
			if (connectionStatusCode == 0)
				return true;
			// An exception while building or showing the dialog is swallowed and falls through to
			// the toast.
			try {
				if (activity != null && availability.isUserResolvableError(connectionStatusCode)) {
					Dialog dialog = availability.getErrorDialog(activity, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
					dialog.show();
					return false;
				}
			} catch (Exception ignored) {}
		}

		ErrorReporter.showMessage(context, "Latest version of Google Play Service not found!");
		return false;
	}

	/**
	 * Uses activity directly, so this works only for managers built with an Activity. The result
	 * comes back with the given request code.
	 */
	private void startResolution(com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e, int request){
		activity.startActivityForResult(e.getIntent(), request);
	}

	private boolean isActivityGone(){
		return AppUtils.isActivityGone(activity);
	}

	/**
	 * Creates an OAuth2 credential limited to the one given scope and bound to the account.
	 */
	public static com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential buildCredential(Context context, Account account, String scope){
		// Initialize credentials and service object.
		com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(context, Collections.singleton(scope));
		credential.setSelectedAccount(account);
		return credential;
	}

	/**
	 * Returns an empty string unless the default-account switch is on. The same empty value is
	 * used when the switch is on but no name was saved.
	 */
	public static String getStoredAccountName(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String accountName = "";
		if(settings.getBoolean("prefDBOnlineAccountDefault", false))
			accountName = settings.getString("prefAccounDefault", "");
		return accountName;
	}
}
