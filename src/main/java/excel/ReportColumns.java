/*
 * Collects cursor columns with titles and widths, then writeTo lays out one sheet from them: a
 * bold title row and a header row, a bordered row of column titles, one sheet row per cursor row,
 * and, when a SheetRowHandler is given, a totals row. Columns must all be added before writeTo,
 * and the order of the add calls is the left-to-right order of the sheet columns. The optional
 * handler is called for each cell and can write or skip it, so exports change the output without
 * changing this loop.
 */
package excel;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;

import excel.ExcelWorkbook.CellStyle;
import excel.ExcelWorkbook.ExcelSheet;

/**
 * The columns of a cursor export, left to right: the cursor column, its title and its width (in
 * inches, about 12 characters each).
 */
public class ReportColumns {
    /** Title in row 0, header in row 1, column titles in row 5, data from row 6 on. */
    public static final int FIRST_DATA_ROW = 6;

    private final Context context;
    private final Cursor cursor;
    /**
     * Parallel lists: entry i of columns, titles and widths describes sheet column i, so they only
     * grow together, through addColumnTitled.
     */
    private final List<Integer> columns = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<Float> widths = new ArrayList<>();

    public ReportColumns(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public void addColumn(String column, int titleRes, float width) {
        addColumnTitled(column, context.getString(titleRes), width);
    }

    public void addColumnTitled(String column, String title, float width) {
        // getColumnIndexOrThrow throws for an unknown column name before any list is changed, so a
        // failed add leaves the three lists aligned.
        columns.add(cursor.getColumnIndexOrThrow(column));
        titles.add(title);
        widths.add(width);
    }

    public void addUntitledColumn(String column, float width) {
        addColumnTitled(column, "", width);
    }

    /** Writes the titles and every cursor row; with a handler, a totals row follows the data. */
    public void writeTo(ExcelSheet sheet, String title, String header, SheetRowHandler handler) {
        CellStyle bold = new CellStyle();
        bold.font = new ExcelWorkbook.FontStyle();
        bold.font.bold = true;
        sheet.rowAt(0).setValue(0, title).applyStyle(bold);
        sheet.rowAt(1).setValue(0, header);
        // The copy keeps the bold font and adds a thin outline; the same style is reused for the
        // totals row below.
        CellStyle titleStyle = bold.copy();
        titleStyle.border = new ExcelWorkbook.Border();
        titleStyle.border.outline.lineStyle = ExcelWorkbook.BorderStyle.LineStyle.thin;
        ExcelSheet.ImportRow titleRow = sheet.rowAt(FIRST_DATA_ROW - 1);
        for (int i = 0; i < columns.size(); i++) {
            titleRow.setValue(i, titles.get(i)).applyStyle(titleStyle);
            // Width in inches times 12 characters, rounded: 1.5 becomes 18, 0.8 becomes 10 (9.6
            // rounded).
            sheet.addColumn(i, Math.round(widths.get(i) * 12));
        }
        // Data rows get a fresh default style; only the totals row later gets titleStyle.
        sheet.rowStyle = new CellStyle();
        int index = FIRST_DATA_ROW;
        // With an empty cursor no data row is written and index stays at FIRST_DATA_ROW, so a
        // totals row lands on row 6.
        if (cursor.moveToFirst()) {
            do {
                ExcelSheet.ImportRow row = sheet.rowAt(index);
                for (int i = 0; i < columns.size(); i++) {
                    int column = columns.get(i);
                    // The position is set before the handler calls so a handler can read which
                    // sheet column it is on.
                    sheet.currentColumn = i;
                    row.colIndex = i;
                    if (handler != null) {
                        // setBlank creates the cell that onFirstRow receives, on the first data
                        // row only.
                        if (index == FIRST_DATA_ROW) handler.onFirstRow(sheet, cursor, column, row.setBlank(i), row);
                        handler.onRowStart(sheet, cursor, column, sheet.getRow(index), row);
                        // Skipping also skips the Year date formatting, so a handler can take over
                        // any column.
                        if (handler.shouldSkip(sheet, cursor, column, i, row)) continue;
                    }
                    String name = cursor.getColumnName(column);
                    if (name.startsWith("Year") && !cursor.isNull(column)) {
                        // the date the row stands for (Year, Month, Day with the column's suffix); a month header has no Day
                        String suffix = name.substring(4);
                        CalendarDate date = new CalendarDate(cursor, suffix);
                        row.setValue(i, cursor.isNull(cursor.getColumnIndex("Day" + suffix))
                                ? DateTimeHelper.formatMonthYear(context, date.month, date.year).toString() : date.getLocalizedDate(context));
                        continue;
                    }
                    // Integers are written as doubles; null and blob values match no case and
                    // leave the cell unwritten.
                    switch (cursor.getType(column)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.setDouble(i, cursor.getDouble(column));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.setValue(i, cursor.getString(column));
                            break;
                    }
                }
                index++;
            } while (cursor.moveToNext());
        }
        if (handler != null) {
            sheet.rowStyle = titleStyle;
            // The totals row follows the last data row: with 3 cursor rows the data fills rows 6
            // to 8 and the totals go to row 9.
            ExcelSheet.ImportRow totals = sheet.rowAt(index);
            for (int i = 0; i < columns.size(); i++) {
                sheet.currentColumn = i;
                totals.colIndex = i;
                handler.writeRow(sheet, cursor, columns.get(i), i, totals);
            }
        }
    }
}
