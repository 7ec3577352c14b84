/*
 * Gives the PDF form classes fixed names for their message string resources. Each field copies an
 * R.string id, an int that must be resolved through a Context, for example with getString, to get
 * the text.
 */
package app.pdfform;

import com.service.reports.R;

/**
 * String resources of the PDF form classes.
 */
abstract class PdfStrings {
	static final int fontDownloadDescription = R.string.pdf_font_download_description;
	static final int invalidFileMessage = R.string.pdf_invalid_file_message;
	static final int missingFontTitle = R.string.pdf_missing_font_title;
	static final int missingFontMessage = R.string.pdf_missing_font_message;
	static final int fontDownloadHint = R.string.pdf_font_download_hint;
	static final int fileNotFoundMessage = R.string.pdf_file_not_found_message;
	static final int noFieldsMessage = R.string.pdf_no_fields_message;
	static final int reportTitle = R.string.pdf_report_title;
	static final int reportMessage = R.string.pdf_report_message;
	static final int reportPrompt = R.string.pdf_report_prompt;
}
