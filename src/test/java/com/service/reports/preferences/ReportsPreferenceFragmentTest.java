/*
 * Checks the S-4 template preference. iText builds one PDF with a single text form field and one
 * without any, and each is returned through the file picker the preference opens. A PDF without
 * fields must bring up the no-fields message and leave the checkbox off. A form PDF must tick the
 * checkbox and save its Uri in the default shared preferences.
 */
package com.service.reports.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.service.common.preferences.MainPreferencesActivity;
import com.service.common.preferences.SettingsScreens;
import com.service.reports.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReportsPreferenceFragmentTest {

	/**
	 * The "S-4" paragraph only gives the page content. When withField is true, a text field named
	 * "Name" is added as an annotation, so the document carries an AcroForm field.
	 */
	private static File pdf(File dir, String name, boolean withField) throws Exception {
		File file = new File(dir, name);
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph("S-4"));
		if (withField)
			writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "Name").getTextField());
		document.close();
		return file;
	}

	private static void pickPdf(MainPreferencesActivity screen, File file) {
		// The same preference key both opens the picker and holds the checked state read
		// afterwards.
		SettingsScreens.tap(screen.mPreference, ReportsPreferenceFragment.KEY_prefReportS4);
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void theS4TemplateKeepsAFormPdfAndRefusesOneWithoutFields() throws Exception {
		MainPreferencesActivity screen = SettingsScreens.open("PREFS_REPORTS");
		CheckBoxPreference s4 = (CheckBoxPreference) screen.mPreference.findPreference(ReportsPreferenceFragment.KEY_prefReportS4);

		pickPdf(screen, pdf(screen.getCacheDir(), "plain.pdf", false));
		assertEquals(screen.getString(R.string.pdf_no_fields_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused file leaves the preference unticked.
		assertFalse(s4.isChecked());

		File form = pdf(screen.getCacheDir(), "form.pdf", true);
		pickPdf(screen, form);
		assertTrue(s4.isChecked());
		// The accepted file's Uri is kept under its own key alongside the checkbox.
		assertEquals(Uri.fromFile(form).toString(), PreferenceManager.getDefaultSharedPreferences(screen)
				.getString(ReportsPreferenceFragment.KEY_prefReportS4Uri, null));
	}
}
