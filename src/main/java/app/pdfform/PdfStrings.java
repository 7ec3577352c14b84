package app.pdfform;

import com.service.reports.R;

/**
 * String resources of the PDF form classes.
 */
abstract class PdfStrings {
	static final int fontDownloadDescription = R.string.pdfFontDownloadDescription;
	static final int invalidFileMessage = R.string.pdfInvalidFileMessage;
	static final int missingFontTitle = R.string.pdfMissingFontTitle;
	static final int missingFontMessage = R.string.pdfMissingFontMessage;
	static final int fontDownloadHint = R.string.pdfFontDownloadHint;
	static final int fileNotFoundMessage = R.string.pdfFileNotFoundMessage;
	static final int noFieldsMessage = R.string.pdfNoFieldsMessage;
	static final int reportTitle = R.string.pdfReportTitle;
	static final int reportMessage = R.string.pdfReportMessage;
	static final int reportPrompt = R.string.pdfReportPrompt;
}
