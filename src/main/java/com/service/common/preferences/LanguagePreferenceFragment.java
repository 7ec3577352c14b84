/*
 * Builds a settings screen for app language, night theme, date format, first day of the week and
 * hour format, and exposes static readers that other code uses to turn those stored choices into
 * formats. Every setting lives in the default shared preferences as a string: "0" selects the
 * system default and the other digits select a fixed choice. onCreate loads the preference XML,
 * fills the list entries, removes the display items the resource flags hide, and wires change
 * listeners that refresh summaries and call backupManagerDataChanged. A separate list starts a
 * translation export: a dialog picks the target language, the choice is kept in two fields, and a
 * background thread builds an .xlsx workbook of source text, target text and check formulas, then
 * shares it. If the export needs a storage permission, onRequestPermissionsResult restarts it
 * using the same two fields.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.AbsListView;

import com.service.common.AppApplication;
import com.service.common.AppUtils;
import com.service.common.ArrayResIds;
import com.service.common.BoolResIds;
import com.service.common.Drawables;
import com.service.common.PreferenceResIds;
import com.service.common.ResourceIds;

import util.ErrorReporter;
import util.StringUtils;

import app.files.FileUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import excel.ExcelWorkbook;

public class LanguagePreferenceFragment extends PreferenceFragmentBase {

    /**
     * The key is public so other code can read or write the stored language code under it, as
     * SaveLanguageCode does.
     */
    public final static String KeyPrefConflanguage = "prefConflanguage";
    private final static String KeyPrefCategoryDisplay = "prefDisplay";
    private final static String KeyPrefHourFormat = "prefHourFormat";
    private final static String KeyPrefDateFormat = "prefDateFormat";
    private final static String KeyPrefDateFirstDay = "prefDateFirstDay";
    private final static String KEY_prefConfTheme = "prefConfTheme";
    private final static String KEY_TranslateFrom = "TranslateFrom";
    private final static String KEY_TranslateTo = "TranslateTo";
    /**
     * These are the stored values of the date format list; LoadPrefDateFormatEntries sets them in
     * the same order as the dialog entries, so each value is also an index into getEntriesPattern.
     */
    private final static String DateFormatSystem = "0";
    private final static String DateFormatDDMMYYYY = "1";
    private final static String DateFormatYYYYMMDD = "2";
    private final static String DateFormatMMDDYYYY = "3";
    /**
     * These are the stored values of the hour format list; UseFormat12H parses them and compares
     * them with the entry constants below, so "1" matches entry12H and "2" matches entry24H.
     */
    private final static String HourFormatSystem = "0";
    private final static String HourFormat12H = "1";
    private final static String HourFormat24H = "2";
    /**
     * This label replaces the last item of the translation-target dialog. isOtherLanguage treats
     * that last index as "no known target language".
     */
    private final String Other_ISO = "Other (ISO 639-1)";
    private final String Other = "Other";
    private final static int entry12H = 1;
    private final static int entry24H = 2;
    private final static int entryDefaultSystem = 0;
    /**
     * These four are looked up in onCreate; the summary helpers use them only after that
     * assignment.
     */
    private ListPreference prefDateFormat;
    private ListPreference prefDateFirstDay;
    private ListPreference prefHourFormat;
    private ListPreference prefConfTheme;
    /**
     * This is the export's source language code and the dialog index of its target. They are kept
     * in fields and in the saved state so a later permission result can rerun the same export.
     */
    private String exportTranslationFrom;
    private int exportTranslationTo;

    /**
     * Builds the date-format dialog labels from localized day/month/year words, in the same order
     * as getEntriesPattern; index 0 is the localized "system default".
     */
    private static CharSequence[] getEntriesDialog(Context context) {
        final CharSequence[] entries = new CharSequence[4];
        entries[0] = context.getString(ResourceIds.systemDefault);
        String d = context.getString(ResourceIds.day).toUpperCase();
        String m = context.getString(ResourceIds.month).toUpperCase();
        String y = context.getString(ResourceIds.year).toUpperCase();
        entries[1] = d + "/" + m + "/" + y;
        entries[2] = y + "/" + m + "/" + d;
        entries[3] = m + "/" + d + "/" + y;
        return entries;
    }

    /**
     * Uses the same order as getEntriesDialog, but with fixed Latin letters, so
     * getDateFormatPattern can turn an entry into a date pattern.
     */
    private static CharSequence[] getEntriesPattern(Context context) {
        final CharSequence[] entries = new CharSequence[4];
        entries[0] = context.getString(ResourceIds.systemDefault);
        entries[1] = "DD/MM/YYYY";
        entries[2] = "YYYY/MM/DD";
        entries[3] = "MM/DD/YYYY";
        return entries;
    }

    private static CharSequence[] getEntriesHourDialog(Context context) {
        return new CharSequence[]{
                context.getString(ResourceIds.systemDefault),
                "12H",
                "24H"
        };
    }

    private static CharSequence[] getEntriesFirstDay(Context context) {
        return new CharSequence[]{
                context.getString(ResourceIds.sunday),
                context.getString(ResourceIds.monday)
        };
    }

    /**
     * The first-day-of-week setting is shown only on API 21 and later; otherwise onCreate removes
     * it.
     */
    public static boolean FirstDayOfWeekAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP/*21*/;
    }

    /**
     * From API 31 on, the theme is applied through UiModeManager.setApplicationNightMode instead
     * of AppCompatDelegate.
     */
    public static boolean HasApplicationNightMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S/*31*/;
    }

    /**
     * The legacy AppCompat night mode path covers only API 29 and 30. Below 29 neither path
     * applies, and onCreate disables the theme setting.
     */
    public static boolean IsNightModeLegacyEnabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q/*29*/ && !HasApplicationNightMode();
    }

    /**
     * This reads the current configuration's night bit, so it reflects whatever theme is in
     * effect, not the stored preference.
     */
    public static boolean isDarkModeActive(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Returns null for the system choice or an empty value, so the caller must fall back to the
     * platform format. For example, a stored "2" selects "YYYY/MM/DD", which becomes "yyyy/MM/dd";
     * "MM" stays uppercase because that means month in date patterns.
     */
    public static String getDateFormatPattern(Context context) {
        final String sel = PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDateFormat, DateFormatSystem);
        if (!StringUtils.isEmpty(sel) && !sel.equals(DateFormatSystem)) {
            final CharSequence[] entries = getEntriesPattern(context);
            final int i = AppUtils.parseIntSafe(sel);
            // This bound keeps a stored index past the four entries from reading outside the
            // array; such a value falls through to null.
            if (i < entries.length)
                return entries[i].toString().replaceAll("Y{4}", "yyyy").replaceAll("D{2}", "dd");
        }
        return null;
    }

    /**
     * Gives the order of day, month and year as the chars 'd', 'M' and 'y'. The system choice, an
     * empty value and any unknown value all defer to the platform order for the current locale.
     */
    public static char[] getDateFormatOrder(Context context) {
        final String sel = PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDateFormat, DateFormatSystem);
        if (StringUtils.isEmpty(sel) || sel.equals(DateFormatSystem))
            return android.text.format.DateFormat.getDateFormatOrder(context);
        switch (sel) {
            case DateFormatDDMMYYYY:
                return new char[]{'d', 'M', 'y'};
            case DateFormatMMDDYYYY:
                return new char[]{'M', 'd', 'y'};
            case DateFormatYYYYMMDD:
                return new char[]{'y', 'M', 'd'};
        }
        return android.text.format.DateFormat.getDateFormatOrder(context);
    }

    /**
     * Calendar numbers days from SUNDAY=1 to SATURDAY=7. An unset value defaults to Monday (2),
     * and a stored number outside 1..7 also falls back to Monday.
     */
    public static int getFirstDayOfWeek(Context context) {
        final int day = AppUtils.parseIntOr(PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDateFirstDay, ""), Calendar.MONDAY);
        return day >= Calendar.SUNDAY && day <= Calendar.SATURDAY ? day : Calendar.MONDAY;
    }

    /**
     * "0" follows the device's 24-hour setting, "1" forces 12-hour, and "2" or any other value
     * gives 24-hour.
     */
    public static boolean UseFormat12H(Context context) {
        final int sel = AppUtils.parseIntSafe(PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefHourFormat, HourFormatSystem));
        switch (sel) {
            case entryDefaultSystem:
                return !android.text.format.DateFormat.is24HourFormat(context);
            case entry12H:
                return true;
            default:
                return false;
        }
    }

    public static void SaveLanguageCode(Context context, String lang) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KeyPrefConflanguage, lang).apply();
    }

    /**
     * Does nothing outside API 29–30. The theme value is read with "0" as its default, which maps
     * to follow-system below.
     */
    public static void setDefaultNightModeLegacy(Context context) {
        if (IsNightModeLegacyEnabled(context))
            setDefaultNightModeLegacy(AppUtils.parseIntSafe(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefConfTheme, HourFormatSystem)));
    }

    /**
     * Maps the stored theme value to AppCompat: 1 is always day, 2 is always night, and 0 or any
     * other value follows the system.
     */
    public static void setDefaultNightModeLegacy(int mode) {
        int dayNightModeId;
        switch (mode) {
            case 1:
                dayNightModeId = androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case 2:
                dayNightModeId = androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;
                break;
            default:
                dayNightModeId = androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
        }
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(dayNightModeId);
    }

    /**
     * The dialog index is one less than the array index, because the dialog drops the first entry
     * of languageNames; index 0 in the dialog reads array slot 1. The last dialog index maps to
     * "Other" instead of an array slot.
     */
    private String getLanguage(int selectedIndex) {
        if (isOtherLanguage(selectedIndex))
            return Other;
        else {
            final String[] values = activity.getResources().getStringArray(ArrayResIds.languageCodes);
            return values[selectedIndex + 1];
        }
    }

    private String getLanguageName(int selectedIndex) {
        if (isOtherLanguage(selectedIndex))
            return Other;
        else {
            final String[] values = activity.getResources().getStringArray(ArrayResIds.languageNames);
            return values[selectedIndex + 1];
        }
    }

    /**
     * The dialog has the same length as the language arrays, with its last slot replaced by the
     * "Other (ISO 639-1)" label, so the last index means no known target.
     */
    private boolean isOtherLanguage(int selectedIndex) {
        return selectedIndex == activity.getResources().getStringArray(ArrayResIds.languageCodes).length - 1;
    }

    /**
     * Only string resources whose names start with these prefixes go into the export; every other
     * string field is skipped.
     */
    private boolean translateResource(String key) {
        return key.startsWith("com_") || key.startsWith("loc_") || key.startsWith("pdf_") || key.startsWith("gps_") || key.startsWith("scan_") || key.startsWith("scan_com_") || key.startsWith("pub_") || key.startsWith("rpt_");
    }

    /**
     * The export does file and resource work on a new thread so the preference screen is not
     * blocked while the workbook is built.
     */
    private void ExportExcelTranslation() {
        new Thread(GetRunnableExport(activity, exportTranslationFrom, exportTranslationTo)).start();
    }

    /**
     * Holds one row of the export. Quantity is the marker that chooses how the target text is
     * read: -1 means an entry of a string array at Index, 0 means a plain string, and any other
     * value means a plural form for that count.
     */
    private static class ResourceItem {
        public int Id;
        public String Key;
        public String ValueFrom;
        public String ValueTo;
        public int Quantity;
        public int Index;
        public String Obs;

        /**
         * For plain strings, translator notes come from the key suffix and from escapes or format
         * specifiers in the source text. Only one suffix note can apply, but the content notes can
         * add up.
         */
        public ResourceItem(int id, String key, String from) {
            // String
            Id = id;
            Key = key;
            ValueFrom = GetStringRes(from);
            Quantity = 0;
            Index = -1;
            final StringBuilder Obs = new StringBuilder();
            if (key.endsWith("_plural"))
                Obs.append("plural; ");
            else if (key.endsWith("_short"))
                Obs.append("if too long, use shorter word; ");
            else if (key.endsWith("_abrev"))
                Obs.append("abbreviated; ");
            else if (key.endsWith("_feminine"))
                Obs.append("feminine; ");
            else if (key.equals("com_alphabet"))
                Obs.append("The alphabet, for indexing purpose; ");
            // GetStringRes has already turned real newlines into the two characters backslash and
            // n, so this checks for that escaped form.
            if (ValueFrom.contains("\\n"))
                Obs.append("\\n is a break line; ");
            if (ValueFrom.contains("%d"))
                Obs.append("%d is a numeric parameter; ");
            if (ValueFrom.contains("%s"))
                Obs.append("%s is a parameter; ");
            if (Obs.length() > 0)
                this.Obs = Obs.insert(0, "(").substring(0, Obs.length() - 2).concat(")");
        }

        /**
         * Escapes line breaks so each value fits in one cell and matches how the strings are
         * written in resource files.
         */
        private String GetStringRes(String value) {
            return value.replace("\n", "\\n");
        }

        /**
         * The note marks which plural form the row holds: "=1" for a count of one, ">1" for any
         * other count.
         */
        public ResourceItem(int id, String key, String from, int quantity) {
            // Quantity
            Id = id;
            Key = key;
            ValueFrom = GetStringRes(from);
            Quantity = quantity;
            Index = -1;
            if (quantity == 1)
                Obs = "=1";
            else
                Obs = ">1";
        }

        /**
         * Rows made this way have no note, so Obs stays null.
         */
        public ResourceItem(int id, String key, String[] from, int index) {
            // String Array
            Id = id;
            Key = key;
            ValueFrom = GetStringRes(from[index]);
            Quantity = -1;
            Index = index;
        }

        /**
         * A locale with no translation of its own falls back to the source text, so identical text
         * is stored as empty. The sheet then treats the row as untranslated: the check formula,
         * the key-string formula and the changes column all see an empty cell.
         */
        public void setValueTo(String value) {
            ValueTo = GetStringRes(value);
            if (ValueTo.equals(ValueFrom))
                ValueTo = "";
        }
    }

    /**
     * Returns the shared file's Uri, or null after reporting the error. key and id are declared
     * outside the try so the catch can log which resource field failed.
     */
    private Uri ExportResourcesToXLSX(Activity activity, String ln, int selectedIndex, final FileUtils.FileTarget fileTarget) {
        Resources r = activity.getResources();
        String key = null;
        int id = 0;
        try {
            // Collect String values
            final AppApplication app = (AppApplication) activity.getApplicationContext();
            final Configuration conf = new Configuration();
            conf.locale = AppUtils.localeFromTag(ln);
            // This reads through separate Resources in the source locale so getString returns
            // source-language text, while the app's shared Resources keep the app locale.
            r = activity.createConfigurationContext(conf).getResources();
            final List<ResourceItem> list = new ArrayList<>();
            // Each field is a static int resource id read by reflection. For a static field the
            // object argument is ignored, so passing the class works.
            for (final Field field : app.getStringFields()) {
                key = field.getName();
                if (translateResource(key)) {
                    id = field.getInt(ResourceIds.class);
                    list.add(new ResourceItem(id, key, r.getString(id)));
                }
            }
            // Collect translated values
            final String lnkey = getLanguage(selectedIndex);
            // For the "Other" target no locale is loaded and every target value stays null, so the
            // target column is empty.
            if (!isOtherLanguage(selectedIndex)) {
                conf.locale = AppUtils.localeFromTag(lnkey);
                r = activity.createConfigurationContext(conf).getResources();
                for (final ResourceItem item : list) {
                    if (item.Quantity == -1)
                        item.setValueTo(r.getStringArray(item.Id)[item.Index]);
                    else if (item.Quantity == 0)
                        item.setValueTo(r.getString(item.Id));
                    else
                        item.setValueTo(r.getQuantityString(item.Id, item.Quantity));
                }
            }
            // Create the workbook and the sheet
            final ExcelWorkbook workbook = new ExcelWorkbook();
            final ExcelWorkbook.ExcelSheet sheet = workbook.addSheet("Strings");
            // Border
            final ExcelWorkbook.Border bord = workbook.createBorder();
            bord.outline.lineStyle = ExcelWorkbook.BorderStyle.LineStyle.thin;
            // Header style
            final ExcelWorkbook.FontStyle font1 = workbook.createFont();
            font1.bold = true;
            final ExcelWorkbook.CellStyle style1 = workbook.createCellStyleWithFont(font1);
            style1.border = bord;
            // String style
            final ExcelWorkbook.CellStyle style2 = workbook.createCellStyle();
            style2.alignment = new ExcelWorkbook.HorizontalAlignment(ExcelWorkbook.HorizontalAlignment.HorizontalType.Automatic);
            style2.alignment.wrapText = 1;
            // Warning style
            final ExcelWorkbook.FontStyle font2 = workbook.createFont();
            font2.bold = true;
            font2.color = new ExcelWorkbook.FontColor(ExcelWorkbook.FontColor.ColorValue.Red);
            final ExcelWorkbook.CellStyle style3 = workbook.createCellStyleWithFont(font2);
            style3.alignment = new ExcelWorkbook.HorizontalAlignment(ExcelWorkbook.HorizontalAlignment.HorizontalType.Center);
            // Columns settings
            sheet.addColumn(0, 0).autoFit = 1;
            sheet.addColumn(1, 32).setStyle(style2);
            sheet.addColumn(2, 32).setStyle(style2);
            sheet.addColumn(3, 32).setStyle(style2);
            sheet.addColumn(4, 16).setStyle(style3);
            sheet.addColumn(5, 0).autoFit = 1; // Original content
            final ExcelWorkbook.ExcelSheet.Column changesColumn = sheet.addColumn(6, 0); // Did some change
            changesColumn.autoFit = 1;
            changesColumn.setStyle(style3);
            sheet.addColumn(7, 0).autoFit = 1; // Build a full key string to insert into the language file
            // Headers
            final ExcelWorkbook.ExcelSheet.ImportRow header = sheet.addRow();
            header.addText(0, "Key").setStyle(style1);
            // The two language headers are the source code and the target code ("Other" when there
            // is no target). The notes and check headers come from the target-locale resources
            // when a target locale was loaded.
            header.addText(1, ln).setStyle(style1);
            header.addText(2, lnkey).setStyle(style1);
            header.addText(3, r.getString(ResourceIds.headerNotes)).setStyle(style1);
            header.addText(4, r.getString(ResourceIds.headerCheck)).setStyle(style1);
            header.addText(5, "Original String").setStyle(style1);
            header.addText(6, "Changes").setStyle(style1);
            header.addText(7, "Key String").setStyle(style1);
            header.addText(8, "to submit, please send to translations@app.example");
            // Content
            for (final ResourceItem item : list) {
                final ExcelWorkbook.ExcelSheet.ImportRow ir = sheet.addRow();
                ir.addText(0, item.Key);
                ir.addText(1, item.ValueFrom).setStyle(style2);
                ir.addText(2, item.ValueTo).setStyle(style2);
                ir.addText(3, item.Obs).setStyle(style2);
                // The row number the sheet gives this row builds the cell references for its
                // formulas; row "2" gives B2, C2 and F2.
                final String row = String.valueOf(ir.rowIndex);
                ir.addFormula(4, GetFormulaValidation(row, r)).setStyle(style3);
                // Column F keeps a copy of the exported target text. Column G then shows "X" once
                // the translator's text in C no longer exactly matches that copy.
                ir.addText(5, item.ValueTo);
                ir.addFormula(6, "IF(EXACT(C".concat(row).concat(",F").concat(row).concat("), \"\", \"X\")")).setStyle(style3);
                // This produces a complete resource line such as <string name="key">text</string>,
                // built from the key in A and the edited text in C. It stays blank while C is
                // empty.
                ir.addFormula(7, "IF(C".concat(row).concat("=\"\", \"\", CONCATENATE(\"<string name=\"\"\", A".concat(row).concat(", \"\"\">\", C").concat(row).concat(", \"</string>\"))")));
            }
            // Footer
            final ExcelWorkbook.ExcelSheet.ImportRow footer = sheet.addRow();
            footer.addText(8, "to submit, please send to translations@app.example");
            // Save the workbook
            sheet.setRowCount(footer.rowIndex + 5);
            // The file name carries both language codes, for example Strings_from_en_to_fr.
            return fileTarget.saveSheetAsXlsx(activity, workbook, "Strings_from_".concat(ln).concat("_").concat("to_").concat(lnkey));
        } catch (final Exception e) {
            Log.e("Error", "Key=" + key);
            Log.e("Error", "Id=" + id);
            ErrorReporter.report(e, activity);
            return null;
        }
    }

    /**
     * Wraps the check chain so it yields "" when the target is empty or the source text is at most
     * one character, since punctuation and case checks mean little there.
     */
    private String GetFormulaValidation(String row, Resources r) {
        // IF(OR(C2="", LEN(B2)<=1), "", ...)
        final String checks = GetFormulaSearch(row, "?", r.getString(ResourceIds.questionMark), GetFormulaSearch(row, "!", r.getString(ResourceIds.exclamationMark), GetFormulaSearch(row, ":", r.getString(ResourceIds.colon), GetFormulaSearch(row, "\u2026", GetFormulaCheckLast(row, r.getString(ResourceIds.trailingPunctuation), GetFormulaCheckLast(row, ".", r.getString(ResourceIds.fullStop), GetFormulaCheckCase(row, r, GetFormulaSearch(row, "%s", GetFormulaSearch(row, "%d", "\"\"")))))))));
        return "IF(OR(C".concat(row).concat("=\"\", LEN(B".concat(row).concat(")<=1), \"\", ").concat(checks).concat(")"));
    }

    private String GetFormulaCheckCase(String row, Resources r, String original) {
        // A resource flag turns on the case check. It gives "x" when the first character of the
        // source and of the target differ in being lowercase; a character that LOWER leaves
        // unchanged counts as lowercase.
        if (r.getBoolean(BoolResIds.checkCase))
            return "IF(EXACT(LEFT(B" + row + ",1), lower(LEFT(B" + row + ",1)))<>EXACT(LEFT(C" + row + ",1), lower(LEFT(C" + row + ",1))), \"x\", " + original + ")";
        else
            return original;
    }

    private String GetFormulaSearch(String row, String item, String content) {
        return GetFormulaSearch(row, item, item, content);
    }

    /**
     * Gives "x" when the source (B) contains item but the target (C) lacks accentedItem, or the
     * other way round. SEARCH fails on a missing text, and IFERROR turns that failure into -1, so
     * each side becomes 1 or -1.
     */
    private String GetFormulaSearch(String row, String item, String accentedItem, String content) {
        if (StringUtils.isEmpty(accentedItem))
            return content;
        return "IF(IFError(IF(SEARCH(\"" + GetValidPunctuation(item) + "\", B" + row + ")>0,1,-1),-1)<>IFError(IF(SEARCH(\"" + GetValidPunctuation(accentedItem) + "\", C" + row + ")>0,1,-1),-1), \"x\", " + content + ")";
    }

    /**
     * In spreadsheet SEARCH, "?" is a wildcard; prefixing it with "~" makes it match a literal
     * question mark.
     */
    private String GetValidPunctuation(String value) {
        return value.equals("?") ? "~".concat(value) : value;
    }

    /**
     * Compares only the last character: "x" when the source ends with item and the target does not
     * end with accentedItem, or the reverse. Because RIGHT takes a single character, a longer mark
     * never matches.
     */
    private String GetFormulaCheckLast(String row, String item, String accentedItem, String content) {
        if (StringUtils.isEmpty(accentedItem))
            return content;
        return "IF(EXACT(RIGHT(B" + row + ",1), \"" + GetValidPunctuation(item) + "\") <> EXACT(RIGHT(C" + row + ",1), \"" + GetValidPunctuation(accentedItem) + "\"), \"x\", " + content + ")";
    }

    private String GetFormulaCheckLast(String row, String itemAccented, String content) {
        return GetFormulaCheckLast(row, itemAccented, itemAccented, content);
    }

    /**
     * Runs on the export thread. If hasPermission returns false, nothing is exported here; the
     * request code 8501 is matched in onRequestPermissionsResult, which starts the export again.
     * Both Error and Exception are reported so a failure on this thread goes to ErrorReporter.
     */
    private Runnable GetRunnableExport(final Activity activity, final String ln, final int selectedIndex) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    final FileUtils.FileTarget FileTarget = FileUtils.xlsExportTarget(activity);
                    // The check-and-request uses code 8501, which onRequestPermissionsResult
                    // treats as a reason to retry the export.
                    if (FileTarget.hasPermission(activity, 8501)) {
                        ErrorReporter.showMessage(activity, ResourceIds.exportStarted);
                        final String message = activity.getString(ResourceIds.exportMessage);
                        final Uri uri = ExportResourcesToXLSX(activity, ln, selectedIndex, FileTarget);
                        if (uri != null)
                            FileUtils.shareBasic(FileUtils.ShareAction.Export, uri, activity, message, getLanguageName(selectedIndex), 0, Drawables.exportIcon);
                    }
                } catch (final Error e) {
                    ErrorReporter.report(e, activity);
                } catch (final Exception e) {
                    ErrorReporter.report(e, activity);
                }
            }
        };
    }

    /**
     * The no-argument forms read the preference's current value, while the one-argument forms take
     * the new value from a change listener before it is stored.
     */
    private void setSummaryPrefConfTheme() {
        setSummaryPrefConfTheme(prefConfTheme.getValue());
    }

    private void setSummaryPrefDateFormat() {
        setSummaryPrefDateFormat(prefDateFormat.getValue());
    }

    private void setSummaryPrefDateFirstDay() {
        setSummaryPrefDateFirstDay(prefDateFirstDay.getValue());
    }

    private void setSummaryPrefHourFormat() {
        setSummaryPrefHourFormat(prefHourFormat.getValue());
    }

    private void setSummaryPrefConfTheme(String sel) {
        setSummaryListPreference(sel, prefConfTheme);
    }

    private void setSummaryPrefDateFormat(String sel) {
        setSummaryListPreference(sel, prefDateFormat);
    }

    private void setSummaryPrefDateFirstDay(String sel) {
        setSummaryListPreference(sel, prefDateFirstDay);
    }

    private void setSummaryPrefHourFormat(String sel) {
        setSummaryListPreference(sel, prefHourFormat);
    }

    /**
     * The entry values are the stored digits, in the same order as the dialog labels, so the
     * stored value is the index that getDateFormatPattern reads.
     */
    private void LoadPrefDateFormatEntries() {
        prefDateFormat.setEntries(getEntriesDialog(activity));
        final CharSequence[] entryValues = new CharSequence[]{DateFormatSystem, DateFormatDDMMYYYY,
                DateFormatYYYYMMDD, DateFormatMMDDYYYY};
        prefDateFormat.setEntryValues(entryValues);
    }

    private void LoadPrefDateFirstDayEntries() {
        prefDateFirstDay.setEntries(getEntriesFirstDay(activity));
        // Values are Calendar day numbers as strings ("1" and "2"), which is what
        // getFirstDayOfWeek parses.
        final CharSequence[] entryValues = new CharSequence[]{String.valueOf(Calendar.SUNDAY),
                String.valueOf(Calendar.MONDAY)};
        prefDateFirstDay.setEntryValues(entryValues);
    }

    private void LoadPrefHourFormatEntries() {
        prefHourFormat.setEntries(getEntriesHourDialog(activity));
        final CharSequence[] entryValues = new CharSequence[]{HourFormatSystem, HourFormat12H,
                HourFormat24H};
        prefHourFormat.setEntryValues(entryValues);
    }

    /**
     * This restores the pending export's languages after the fragment is recreated, so a
     * permission result arriving later reruns the same export.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            exportTranslationFrom = savedInstanceState.getString(KEY_TranslateFrom);
            exportTranslationTo = savedInstanceState.getInt(KEY_TranslateTo);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored before the preferences load so the export fields are set before any
        // listener can run.
        onRestoreInstanceState(savedInstanceState);
        addPreferencesFromResource(PreferenceResIds.languagePreferences);
        final AppApplication app = (AppApplication) activity.getApplicationContext();
        final ListPreference prefConflanguage = (ListPreference) findPreference(KeyPrefConflanguage);
        prefConflanguage.setEntries(app.getLanguageNamesArrayRes());
        prefConflanguage.setEntryValues(app.getLanguageCodesArrayRes());
        // An unset or unknown stored code has no matching entry, so the first listed language is
        // selected.
        if (prefConflanguage.getEntry() == null)
            prefConflanguage.setValueIndex(0);
        prefConflanguage.setSummary(prefConflanguage.getEntry());
        prefConflanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                backupManagerDataChanged();
                // A new language takes effect only after the activity is recreated. Returning true
                // lets the new code be stored.
                restartActivity();
                return true;
            }
        });
        prefConfTheme = (ListPreference) findPreference(KEY_prefConfTheme);
        if (HasApplicationNightMode() || IsNightModeLegacyEnabled(activity)) {
            setSummaryPrefConfTheme();
            prefConfTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    backupManagerDataChanged();
                    final String value = (String) (newValue);
                    final int mode = AppUtils.parseIntSafe(value);
                    if (HasApplicationNightMode()) {
                        final UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
                        // The stored value is passed straight to setApplicationNightMode, whose
                        // constants use the same numbers: 0 automatic, 1 no, 2 yes.
                        uiModeManager.setApplicationNightMode(mode);
                        setSummaryPrefConfTheme(value);
                    } else {
                        setDefaultNightModeLegacy(mode);
                        setSummaryPrefConfTheme(value);
                    }
                    return true;
                }
            });
        } else {
            // With no supported night-mode path, the summary is fixed to the entry that matches
            // the device's behaviour, and the setting is disabled.
            setSummaryPrefConfTheme(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "1" : "0");
            prefConfTheme.setEnabled(false);
        }
        // Display
        PreferenceGroup category = (PreferenceCategory) findPreference(KeyPrefCategoryDisplay);
        prefDateFormat = (ListPreference) findPreference(KeyPrefDateFormat);
        prefDateFirstDay = (ListPreference) findPreference(KeyPrefDateFirstDay);
        if (activity.getResources().getBoolean(BoolResIds.showDateFormat)) {
            LoadPrefDateFormatEntries();
            setSummaryPrefDateFormat();
            prefDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setSummaryPrefDateFormat((String) newValue);
                    backupManagerDataChanged();
                    return true;
                }
            });
            if (FirstDayOfWeekAvailable()) {
                LoadPrefDateFirstDayEntries();
                setSummaryPrefDateFirstDay();
                prefDateFirstDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        setSummaryPrefDateFirstDay((String) newValue);
                        backupManagerDataChanged();
                        return true;
                    }
                });
            } else
                category.removePreference(prefDateFirstDay);
        } else {
            category.removePreference(prefDateFormat);
            category.removePreference(prefDateFirstDay);
        }
        prefHourFormat = (ListPreference) findPreference(KeyPrefHourFormat);
        if (activity.getResources().getBoolean(BoolResIds.showHourFormat)) {
            LoadPrefHourFormatEntries();
            setSummaryPrefHourFormat();
            prefHourFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setSummaryPrefHourFormat((String) newValue);
                    backupManagerDataChanged();
                    return true;
                }
            });
        } else
            category.removePreference(prefHourFormat);
        final ListPreference prefLanguageTranslate = (ListPreference) findPreference("prefLanguageTranslate");
        prefLanguageTranslate.setEntries(ArrayResIds.languageNames);
        prefLanguageTranslate.setEntryValues(ArrayResIds.languageCodes);
        // The value is cleared each time the screen is built, so picking any language, even the
        // same one again, counts as a change and opens the dialog.
        prefLanguageTranslate.setValue(null);
        prefLanguageTranslate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Ask for the target language, then export
                final String from = (String) newValue;
                final String[] availableLanguages = activity.getResources().getStringArray(ArrayResIds.languageNames);
                // Shifts the names left by one, dropping the first entry, and puts the "Other"
                // label in the freed last slot. Dialog index i therefore matches array index i +
                // 1, which is what getLanguage and getLanguageName expect.
                for (int i = 0; i < availableLanguages.length - 1; i++)
                    availableLanguages[i] = availableLanguages[i + 1];
                availableLanguages[availableLanguages.length - 1] = Other_ISO;
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(ResourceIds.translateToTitle, prefLanguageTranslate.getEntries()[prefLanguageTranslate.findIndexOfValue(from)]))
                        .setSingleChoiceItems(availableLanguages, availableLanguages.length - 1, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AbsListView listView = ((AlertDialog) dialog).getListView();
                                exportTranslationFrom = from;
                                // The choice is stored in fields rather than passed along, so
                                // onRequestPermissionsResult can start the same export again after
                                // a permission prompt.
                                exportTranslationTo = listView.getCheckedItemPosition();
                                ExportExcelTranslation();
                            }
                        })
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A handled result for 8501 or 8502 reruns the export. For 8502 the export also runs when
        // the handler returns false.
        if (AppUtils.handlePermissionResult(activity, requestCode, grantResults)) {
            if (requestCode == 8501 || requestCode == 8502)
                ExportExcelTranslation();
        } else if (requestCode == 8502)
            ExportExcelTranslation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These values must stay under the same keys that onRestoreInstanceState reads.
        outState.putString(KEY_TranslateFrom, exportTranslationFrom);
        outState.putInt(KEY_TranslateTo, exportTranslationTo);
    }
}
