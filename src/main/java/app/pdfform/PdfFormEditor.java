/*
 * Opens a PDF form with a PdfReader, makes sure its AcroForm lists its fields, and fills or saves
 * those fields through a PdfStamper. A caller either loads a source with loadSource, loadFile or
 * loadPath to inspect fields, or calls openOutput, which checks the source, opens the target
 * stream and then runs openStamper. The setters write into the shared acroFields, and closeAll
 * releases the stamper, reader and streams. Because reader, stamper, acroFields, output and buffer
 * are shared instance state, the setters and hasFields need one of the open calls to have
 * succeeded first.
 */
package app.pdfform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.service.common.AppUtils;

import util.ErrorReporter;
import util.StringUtils;

import app.files.FileUtils;
import app.files.FileUtils.FileTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class PdfFormEditor {

	private PdfReader reader = null;
	private PdfStamper stamper = null;
	private OutputStream output = null;
	private ByteArrayOutputStream buffer = null;

	private FileUtils.FileTarget sourceFile;
	private FileUtils.FileTarget targetFile;
	/**
	 * Set by ensureFieldsLoaded when page annotations had to be copied into the form's field list;
	 * callers use it to decide whether the repaired document must be saved back.
	 */
	boolean fieldsAdded;

	public Context context;
	private AcroFields acroFields;

	public PdfFormEditor(Activity context) {
		this.context = context;
	}

	/**
	 * Queues the named font with the system download manager into the app's external Downloads
	 * folder, which is where findFontFile looks; nothing is queued when the service is
	 * unavailable.
	 */
	private void downloadFont(String fontFileName) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse("https://downloads.example/cjk-fonts-ttf/releases/download/v0.1.0/" + fontFileName);
		DownloadManager.Request req = new DownloadManager.Request(uri);
		req.setTitle(fontFileName);
		req.setDescription( context.getString ( PdfStrings.fontDownloadDescription ) );
		req.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE );
		req.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED );
		req.setDestinationInExternalFilesDir( context, Environment.DIRECTORY_DOWNLOADS, fontFileName );
		if(downloadManager != null) downloadManager.enqueue( req );
	}

	/**
	 * An empty target is rejected with a message; otherwise the result is the target's own
	 * writability check, called with true.
	 */
	public static boolean prepareFile(Context context, FileUtils.FileTarget file) {
		if (file.isEmpty()) {
			ErrorReporter.showMessage(context, PdfStrings.invalidFileMessage);
			return false;
		} else {
			return file.checkWritable(context, true);
		}
	}

	/**
	 * Stores the source only after prepareFile accepts it, so sourceFile stays unchanged on
	 * failure.
	 */
	private boolean setSourceIfOk(FileTarget source) {
		if(prepareFile(context, source)) {
			sourceFile = source;
			return true;
		}
		return false;
	}

	/**
	 * Chooses the substitution font by app language. Gujarati and every other language not listed
	 * use fonts bundled as assets, while Chinese, Japanese and Korean need a downloaded font and
	 * may yield null, which makes openStamper return false.
	 */
	private String getFontPath() {
		Locale locale = AppUtils.getAppLocale(context);
		String lang = locale.getLanguage();

		if (lang.equals("gu")) {
			return "assets/NotoSansGujarati-Regular.ttf";
		} else if (lang.equals("zh")) {
			return findFontFile("NotoSansCJKsc-Regular.ttf");
		} else if (lang.equals("ja")) {
			return findFontFile("NotoSansCJKjp-Regular.ttf");
		} else if (lang.equals("ko")) {
			return findFontFile("NotoSansCJKkr-Regular.ttf");
		} else {
			return "assets/Kelvinch-Roman.otf";
		}
	}

	/**
	 * Whatever name is given, the result is the cleaned name with .pdf appended.
	 */
	private static String toPdfFileName(String name) {
		return FileUtils.stripIllegalChars(name).concat(".pdf");
	}

	/**
	 * Handles a checkbox whose normal appearance dictionary has no states. Off and Yes are both
	 * pointed at one shared empty stream added to the output, and the field is then set to Yes
	 * with appearances regenerated. Only the first widget is changed. Returns false when the
	 * field, its appearance or its normal dictionary is absent, or when that dictionary already
	 * has states. It writes through the stamper's writer, so a stamper must be open.
	 */
	private boolean addOffYesStates(String fieldName) throws DocumentException, IOException {
		AcroFields.Item item = acroFields.getAllFields().get(fieldName);

		if (item != null) {
			PdfDictionary widget = item.getWidget(0); // in case it's multiwidget
			PdfDictionary ap = widget.getAsDict(PdfName.AP);

			if (ap != null) {
				PdfDictionary n = ap.getAsDict(PdfName.N);

				if (n != null && n.getKeys().isEmpty()) {
					PdfStream emptyStream = new PdfStream(new byte[0]);
					PdfIndirectReference ref = this.stamper.getWriter().addToBody(emptyStream).getIndirectReference();
					n.put(new PdfName("Off"), ref);
					n.put(new PdfName("Yes"), ref);
					acroFields.setGenerateAppearances(true);
					acroFields.setField(fieldName, "Yes", null);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Decides whether the document has form fields. If the catalog has an AcroForm whose field
	 * registry is empty, every annotation reference on every page is appended to its Fields array,
	 * which is created if missing. A non-empty registry counts as having fields. With no AcroForm,
	 * or no annotations at all, the no-fields alert is shown and false is returned.
	 */
	private boolean ensureFieldsLoaded(FileTarget source) {
		boolean hasFields = false;
		this.fieldsAdded = false;
		PdfDictionary acroForm = reader.getCatalog().getAsDict(PdfName.ACROFORM);
		
		if(acroForm!=null) {
			AcroFields acroFields = reader.getAcroFields();

			if (acroFields.getAllFields().isEmpty()) {
				// No fields registered: add the page annotations to the form's field list
				PdfArray fields = acroForm.getAsArray(PdfName.FIELDS);
				if (fields == null) {
					fields = new PdfArray();
					acroForm.put(PdfName.FIELDS, fields);
				}

				// PdfReader numbers pages from 1, hence the inclusive bound.
				for (int i = 1; i <= reader.getNumberOfPages(); i++) {
					PdfDictionary page = reader.getPageN(i);
					if (page == null)
						continue;
					PdfArray annots = page.getAsArray(PdfName.ANNOTS);
					if (annots != null) {
						for (int j = 0; j < annots.size(); j++) {
							PdfIndirectReference annot = annots.getAsIndirectObject(j);
							fields.add(annot);
							hasFields = true;
						}
					}
				}
				// This is set even when no annotation was found; hasFields then stays false and
				// the method still returns false.
				this.fieldsAdded = true;
			} else {
				hasFields = true;
			}
		}
		if(!hasFields) showNoFieldsAlert(source);
		return hasFields;
	}

	/**
	 * Returns the font's absolute path when it is present in the app's external Downloads folder.
	 * Otherwise it shows a missing-font dialog, queues the download and returns null, so the
	 * caller gives up this time and a later attempt can find the file.
	 */
	private String findFontFile(String fontFileName) {
		File externalFilesDir = context.getExternalFilesDir(null);
		if (externalFilesDir != null) {
			File downloads = new File(externalFilesDir, Environment.DIRECTORY_DOWNLOADS);
			if (downloads.exists() && downloads.isDirectory()) {
				File fontFile = new File(downloads, fontFileName);
				if (fontFile.exists() && fontFile.isFile()) {
					return fontFile.getAbsolutePath();
				}
			}
		}
		ErrorReporter.showDialog(PdfStrings.missingFontTitle, context.getString(PdfStrings.missingFontMessage) + "\n" + context.getString(PdfStrings.fontDownloadHint),
			context, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The button only runs the network check; the download is queued whatever the
					// user does.
					AppUtils.hasNetworkConnection(context);
				}
			});
		downloadFont(fontFileName);

		return null;
	}

	/**
	 * Closing the stamper finishes writing the document to its stream. The field is nulled only
	 * after a successful close, and errors are reported rather than thrown.
	 */
	private void closeStamper(){
		try {
			if (stamper != null) {
				stamper.close();
				stamper = null;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
	}

	/**
	 * Reads the source, makes sure fields exist, then binds a stamper that writes into output and
	 * takes its AcroFields for the setters. With embedFont, the locale font is added as an
	 * embedded Identity-H substitution font for glyphs the form's own fonts lack. Returns true
	 * only when the stamper is ready; a missing file shows a message and other errors are
	 * reported.
	 */
	private boolean openStamper(FileTarget source, boolean embedFont, OutputStream output){
		try {
			reader = new PdfReader(source.openInputStream(context));
			if (!ensureFieldsLoaded(source)) return false;

			stamper = new PdfStamper(reader, output);
			acroFields = stamper.getAcroFields();
			if (hasFields()) {
				// Appearances are regenerated so that filled values are drawn on the page and not
				// just stored.
				acroFields.setGenerateAppearances(true);

				if (embedFont) {
					String FONT = getFontPath();
					if (FONT == null)
						return false;
					BaseFont bf = BaseFont.createFont(FONT, "Identity-H", true);
					acroFields.addSubstitutionFont(bf);
				}
				return true;
			} else showNoFieldsAlert(source);
		} catch (FileNotFoundException e) {
			ErrorReporter.showMessage(context, PdfStrings.fileNotFoundMessage);
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
		return false;
	}

	/**
	 * Posts a non-cancelable info dialog, titled with the file's display name, onto the UI thread
	 * so it can be called from a worker thread; nothing is shown when no activity is found.
	 */
	void showNoFieldsAlert(FileTarget target) {
		Activity activity = ErrorReporter.getActivity(context, false);
		if (activity != null) activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(target.getDisplayNameOf(context))
						.setIcon(AppUtils.getInfoIcon(context))
						.setMessage(PdfStrings.noFieldsMessage)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	/**
	 * Does nothing unless a stamper is open. Every text field is filled with its own name. When no
	 * target was chosen, the buffer is written to the export location with a NotRecognized_
	 * prefix. Everything is closed before the dialog offers to email the report with statsMessage
	 * and the target's export URI.
	 */
	public void showReportDialog(final String statsMessage) {
		if(stamper==null) return;
		normalizeFields();

		if(targetFile==null) {
			flushBufferTo(FileUtils.xlsExportTarget(context),"NotRecognized_".concat(sourceFile.getDisplayNameOf(context)));
		}
		closeAll();
		Activity activity = ErrorReporter.getActivity(context, false);
		if (activity != null) activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context)
					.setTitle( PdfStrings.reportTitle )
					.setMessage( StringUtils.joinResources(context, PdfStrings.reportMessage, PdfStrings.reportPrompt) )
					.setCancelable( false )
					.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								ErrorReporter.sendEmail( context, PdfStrings.reportTitle,
									StringUtils.concat( context.getString(PdfStrings.reportTitle), " (".concat(ErrorReporter.getAppInfo(context)).concat(")")),
									context.getString(PdfStrings.reportMessage) + " (" + statsMessage + ")",
									getTargetUri(), "support@app.example");
							} catch (Exception e) {
								ErrorReporter.report(e, context);
							}
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
			}
		});
	}
	
	/**
	 * The stamper is closed before the reader because closing it still copies objects from the
	 * reader.
	 */
	public void closeAll() {
		try {
			closeStamper();
			if (reader != null) {
				reader.close();
				reader = null;
			}
			if (output!=null) {
				FileUtils.closeQuietly(output);
				output = null;
				// targetFile is set wherever output is set, in openOutput and flushBufferTo, so it
				// is non-null here.
				targetFile.deleteTempFile(context);
			}
			if(buffer !=null) {
				FileUtils.closeQuietly(buffer);
				buffer = null;
			}
		} catch(Exception e){
			ErrorReporter.report(e, context);
		}
	}

	public boolean hasField(Object fieldName) {
		return acroFields.getAllFields().containsKey(fieldName);
	}

	/**
	 * A checkable field takes its value from its appearance states. A single state is used as is.
	 * With two or more, the first is used unless it is Off or the second is Yes, in which case the
	 * second is used. Example: {Off, Yes} gives Yes, {On, Off} gives On and {Off, On} gives On. A
	 * field with no states gets Off and Yes added. A field that is not checkable is cleared to an
	 * empty string.
	 */
	public boolean setFieldValue(String fieldName, boolean checkable) throws DocumentException, IOException {
		if(StringUtils.isEmpty(fieldName)) return false;

		if(checkable){
			String[] states = getFieldStates(fieldName);
			if(states != null && states.length > 0){
				String value;
				if (states.length == 1) {
					value = states[0];
				} else
					if (!StringUtils.isSameText(states[0], "Off") && !StringUtils.isSameText(states[1], "Yes")) {
					value = states[0];
				} else value = states[1];

				acroFields.setField(fieldName, value);
				return true;
			} else return addOffYesStates(fieldName);
		} else {
			acroFields.setField(fieldName, "");
			return true;
		}
	}

	/**
	 * May return null or an empty array; setFieldValue treats both as a field that needs states
	 * added.
	 */
	public String[] getFieldStates(String fieldName) {
		return acroFields.getAppearanceStates(fieldName);
	}

	public Uri getTargetUri(){
		return targetFile.getExportUri();
	}

	public boolean hasFields() {
		return !acroFields.getAllFields().isEmpty();
	}

	/**
	 * Validates the input, records the output as the target, opens the named .pdf stream there and
	 * hands it to openStamper. Returns false if any step fails; the opened stream stays in output
	 * so that closeAll releases it.
	 */
	public boolean openOutput(FileUtils.FileTarget input, boolean embedFont, FileUtils.FileTarget output, String fileName) {
		try {
			if(setSourceIfOk(input)) {
				targetFile = output;
				this.output = output.openOutputStream(context, toPdfFileName(fileName));
				if (this.output != null) {
					return openStamper(input, embedFont, this.output);
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
		return false;
	}

	/**
	 * A URI source is read through a read-only file descriptor, and a plain file goes through
	 * loadPath. The descriptor and stream are closed in finally, after PdfReader has read the
	 * document. acroFields then comes from the reader, not from a stamper.
	 */
	public boolean loadSource(FileUtils.FileTarget source) {
		if (source.hasUri()) {
			ParcelFileDescriptor pfd = null;
			FileInputStream fis = null;
			try {
				pfd = context.getContentResolver().openFileDescriptor(source.getUri(), "r");
				if (pfd != null) {
					fis = new FileInputStream(pfd.getFileDescriptor());
					reader = new PdfReader(fis);
					if(!ensureFieldsLoaded(source)) return false;
					acroFields = reader.getAcroFields();
					return true;
				}
			} catch (Exception e) {
				ErrorReporter.report(e, context);
			} finally {
				FileUtils.closeQuietly(fis);
				FileUtils.closeDescriptor(pfd);
			}
		} else {
			return loadFile(source.getFile());
		}
		return false;
	}

	public boolean loadFile(File file) {
		return loadPath(file.getAbsolutePath());
	}

	/**
	 * A throwaway FileTarget wraps the path only so that the no-fields alert has a title.
	 */
	public boolean loadPath(String filePath) {
		try {
			reader = new PdfReader(filePath);
			if(ensureFieldsLoaded(new FileTarget(filePath))) {
				acroFields = reader.getAcroFields();
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
		return false;
	}

	/**
	 * Combo and checkbox fields are only read and left unchanged, and other field types are
	 * skipped by the switch. Each name is printed to standard output. An error stops the loop and
	 * is reported.
	 */
	public void normalizeFields() {
		// Marks every text field with its own field name
		try {
			for (String fieldName : acroFields.getAllFields().keySet()) {
				System.out.println(fieldName);
				switch (acroFields.getFieldType(fieldName)) {
					case AcroFields.FIELD_TYPE_COMBO:
						acroFields.getField(fieldName);
						break;
					case AcroFields.FIELD_TYPE_CHECKBOX:
						acroFields.getField(fieldName);
						break;
					case AcroFields.FIELD_TYPE_TEXT:
						acroFields.setField(fieldName, fieldName);
						break;
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
	}

	/**
	 * Closes the stamper first so the buffer holds the finished document, then copies it into the
	 * named .pdf at output, which becomes the target. The buffer is released in every case.
	 * Returns false when there is no buffer or writing fails.
	 */
	public boolean flushBufferTo(FileUtils.FileTarget output, String fileName) {
		try {
			closeStamper();
			if (buffer == null) return false;
			this.targetFile = output;
			this.output = output.openOutputStream(context, toPdfFileName(fileName));
			buffer.writeTo(this.output);
		} catch (FileNotFoundException e) {
			ErrorReporter.report(e, context);
			return false;
		} catch (IOException e) {
			ErrorReporter.report(e, context);
			return false;
		} finally {
			FileUtils.closeQuietly(buffer);
			buffer = null;
		}
		return true;
	}

	/**
	 * Runs only for a target with a path when storage permission is granted. A new stamper over
	 * the reader writes the document into memory, including any field entries added by
	 * ensureFieldsLoaded. Closing the stamper completes the bytes, which are then written over the
	 * target file. Exceptions and Errors such as running out of memory are reported and give
	 * false.
	 */
	public boolean saveToFile(FileTarget target) {
		if (target.hasPath() && AppUtils.hasStoragePermission(context)) {
			FileOutputStream fos = null;
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				this.stamper = new PdfStamper(reader, baos);
				closeStamper();
				fos = new FileOutputStream(target.getFile());
				baos.writeTo(fos);
				return true;
			} catch (Error e) {
				ErrorReporter.report(e, context);
			} catch (Exception e) {
				ErrorReporter.report(e, context);
			} finally {
				FileUtils.closeQuietly(fos);
				FileUtils.closeQuietly(baos);
			}
		}
		return false;
	}

	public void setIntValue(String fieldName, int value) throws DocumentException, IOException {
		setIntValueWithSize(fieldName, value, null);
	}

	/**
	 * A null fontSize keeps the field's text size. Otherwise textsize is set before the value, so
	 * the regenerated appearance uses it. Example: value 42 is written as "42".
	 */
	public void setIntValueWithSize(String fieldName, int value, Float fontSize) throws DocumentException, IOException {
		if(StringUtils.isEmpty(fieldName)) return;

		if(fontSize!=null)
			acroFields.setFieldProperty(fieldName, "textsize", fontSize, null);
		acroFields.setField(fieldName, String.valueOf(value));
	}

	public void setTextValue(String fieldName, String value) throws DocumentException, IOException {
		setTextValueWithSize(fieldName, value, null);
	}

	/**
	 * An empty value is skipped rather than clearing the field.
	 */
	public void setTextValueWithSize(String fieldName, String value, Float fontSize) throws DocumentException, IOException {
		if (StringUtils.isEmpty(value) || StringUtils.isEmpty(fieldName)) return;

		if(fontSize!=null)
			acroFields.setFieldProperty(fieldName, "textsize", fontSize,	null);

		acroFields.setField(fieldName, value);
	}

}
