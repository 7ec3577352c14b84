/*
 * Builds an HTML report in memory. The constructor opens the document, and the add and append
 * methods write bold headers, small bullets and labeled lines. toString closes the tags on a copy,
 * so more content can still be added afterwards. The result is shared through
 * ErrorReporter.sendMail, or turned into a Spanned or plain text with Html.fromHtml. Text is
 * inserted as given, except that some methods turn newlines into breaks.
 */
package com.service.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import app.files.FileUtils;
import util.ErrorReporter;
import util.StringUtils;

public class HtmlReportBuilder
{
	private Context context;
	private StringBuilder html = new StringBuilder();
	/**
	 * Headers written so far; each header after the first gets a line break before it.
	 */
	private int sectionCount;
	
	public HtmlReportBuilder(Context aContext)
	{
		this.context = aContext;
		html
			.append("<!DOCTYPE html>")
			.append("<html>")
			.append("<body>");
	}
	
	private String toHtmlLineBreaks(String text)
	{
		return text.replace("\n", "<br></br>");
	}
	
	/**
	 * Hidden views or views with empty text count as having no text.
	 */
	private boolean hasText(TextView view)
	{
		return (view.getVisibility() == View.VISIBLE) && (!StringUtils.isEmpty(view.getText().toString()));
	}
	
	private boolean anyHasText(TextView... aViews)
	{
		for (TextView view: aViews)
			if (hasText(view))
				return true;
		return false;
	}
	
	/**
	 * Only ShareAction.Send passes true to sendMail; the body is the closed HTML from toString.
	 */
	public void send(FileUtils.ShareAction action, String aTitle, Uri aAttachment, String... aAttachments)
	{
		ErrorReporter.sendMail(this.context, action == FileUtils.ShareAction.Send, aTitle, toString(), aAttachment, aAttachments);
	}
	
	public void sendText(FileUtils.ShareAction action, String aTitle, String... aAttachments)
	{
		send(action, aTitle, null, aAttachments);
	}
	
	public void addBundle(Bundle aState)
	{
		addBundleWithTitle(aState, "");
	}
	
	/**
	 * The date comes from the bundle under the given title; an unset date adds nothing.
	 */
	public void addBundleWithTitle(Bundle aState, String aTitle)
	{
		DateTimeHelper.CalendarDate detail = new DateTimeHelper.CalendarDate(aState, aTitle);
		addDetail(detail);
	}

	/**
	 * The bullet holds the date label, separator, localized date and short weekday name in
	 * parentheses.
	 */
	public void addDetail(DateTimeHelper.CalendarDate aDetail)
	{
		if (!aDetail.isUnset())
			addBullet(context.getString(ResourceIds.date) + context.getString(ResourceIds.labelSeparator) + " " + aDetail.getLocalizedDate(this.context) + " (" + aDetail.getShortWeekdayName(this.context) + ")");
	}
	
	public void addHeader(int header)
	{
		addHeaderText(header, true);
	}
	
	public void addHeaderText(int header, boolean addLineBreak)
	{
		String s = context.getResources().getString(header);
		appendBoldHeader(s, addLineBreak);
	}
	
	/**
	 * The header is written only if at least one view is visible with text; the others are
	 * skipped.
	 */
	public void addLabeledViews(int header, TextView... aViews)
	{
		if (anyHasText(aViews))
		{
			addHeader(header);
			for (TextView c: aViews)
				if (hasText(c))
					addBullet(c.getText().toString());
		}
	}
	
	public void addLabeledStrings(int header, String... aValues)
	{
		if (hasNonEmpty(aValues))
		{
			addHeader(header);
			for (String value: aValues)
				if (!StringUtils.isEmpty(value))
					addBullet(value);
		}
	}
	
	/**
	 * The label separator goes inside the bold tags, after the text.
	 */
	public void appendBoldHeader(String aText, boolean addLineBreak)
	{
		if (sectionCount > 0)
			appendLineBreak();
		html
			.append("<b>")
			.append(aText)
			.append(context.getResources().getString(ResourceIds.labelSeparator))
			.append("</b>");
		if (addLineBreak)
			appendLineBreak();
		sectionCount++;
	}
	
	public void addWarning(String aText)
	{
		addLabeledStrings(ResourceIds.warning, aText);
	}
	
	public void addErrorLine(String aText)
	{
		if (!StringUtils.isEmpty(aText))
			addBullet(context.getString(ResourceIds.error) + context.getString(ResourceIds.labelSeparator) + " " + aText);
	}
	
	/**
	 * Returns whether a bullet was written; empty text writes nothing.
	 */
	public boolean addBullet(String aText)
	{
		if (!StringUtils.isEmpty(aText))
		{
			html
				.append("<small>\u2022 ")
				.append(toHtmlLineBreaks(aText))
				.append("</small><br></br>");
			return true;
		}
		return false;
	}
	
	public HtmlReportBuilder appendText(String aText)
	{
		html.append(toHtmlLineBreaks(aText));
		return this;
	}
	
	public HtmlReportBuilder appendBold(String aText)
	{
		if (!StringUtils.isEmpty(aText))
		{
			html
				.append("<b>")
				.append(toHtmlLineBreaks(aText))
				.append("</b> ")
				.append("<br></br>");
		}
		return this;
	}
	
	/**
	 * Unlike appendText, name and value are written without newline conversion.
	 */
	public HtmlReportBuilder appendLabeledValue(String aName, String aValue)
	{
		html
			.append("<b>")
			.append(aName)
			.append(context.getResources().getString(ResourceIds.labelSeparator))
			.append("</b> ")
			.append(aValue)
			.append("<br></br>");
		return this;
	}
	
	public HtmlReportBuilder appendLineBreak()
	{
		html.append("<br></br>");
		return this;
	}
	
	/**
	 * Text is written without newline conversion; empty text adds no break.
	 */
	public HtmlReportBuilder appendLine(String aText)
	{
		if (!StringUtils.isEmpty(aText))
		{
			html
				.append(aText);
			appendLineBreak();
		}
		return this;
	}
	
	/**
	 * The closing tags are added to a copy, so each call gives the same text; send, toSpanned and
	 * toPlainText all go through here.
	 */
	public String toString()
	{
		return new StringBuilder(html)
			.append("</body>")
			.append("</html>").toString();
	}
	
	public boolean hasNonEmpty(String... aValues)
	{
		for (String value: aValues)
			if (!StringUtils.isEmpty(value))
				return true;
		return false;
	}

	/**
	 * True while nothing has been written after the opening body tag.
	 */
	public boolean isEmpty()
	{
		return html.length() == html.indexOf("<body>") + "<body>".length();
	}
	
	public Spanned toSpanned()
	{
		return Html.fromHtml(this.toString());
	}

	public String toPlainText()
	{
		return toSpanned().toString();
	}
	
}
