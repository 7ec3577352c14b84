/*
 * Imports a settings PDF named by an intent: under scoped storage the file comes from the intent's
 * data URI, otherwise from its FileName extra. PdfFormEditor loads it, and if its fields had to be
 * registered, the repaired file is saved back before the settings file is saved.
 */
package app.pdfform;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;

import util.ErrorReporter;

import app.files.FileUtils;
import app.files.FileUtils.FileTarget;

public abstract class PdfFormFragment extends PreferenceFragmentBase {

	/**
	 * Returns false without saving settings when the extras are missing, the file won't load or it
	 * has no fields. Reported exceptions and out-of-memory errors still fall through to saving, as
	 * does a null intent. The editor is closed in every case.
	 */
	public static boolean importFromIntent(PreferenceFragmentBase activity, Intent intent, String exportFileName, String ext) {
		if(intent != null) {
			PdfFormEditor fill = new PdfFormEditor(activity.activity);
			try {
				FileTarget importFile;
				if (FileUtils.usesScopedStorage()) {
					Uri importUri = intent.getData();
					importFile = new FileTarget(importUri);
				} else {
					Bundle bundle = intent.getExtras();
					if (bundle == null) return false;
					String importFileName = bundle.getString("FileName");
					importFile = new FileTarget(importFileName);
				}

				if (!fill.loadSource(importFile)) {
					return false;
				} else if (fill.hasFields()) {
					if (fill.fieldsAdded) fill.saveToFile(importFile);
				} else {
					fill.showNoFieldsAlert(importFile);
					return false;
				}
			} catch (Exception e) {
				ErrorReporter.report(e, activity.activity);
			} catch (OutOfMemoryError e) {
				ErrorReporter.report(e, activity.activity);
			} finally {
				fill.closeAll();
			}
		}
		return activity.saveSettingsFile(intent, exportFileName, ext);
	}

}
