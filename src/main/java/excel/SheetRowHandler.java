package excel;

import android.database.Cursor;

import excel.ExcelWorkbook.ExcelSheet;

/**
 * Lets an export change how ReportColumns writes a cursor into a sheet. columnIndex is the cursor
 * column, cellIndex the sheet column.
 */
public interface SheetRowHandler {

    /** True when the handler wrote the cell itself (or wants it empty): the value is not written. */
    default boolean shouldSkip(ExcelSheet sheet, Cursor cursor, int columnIndex, int cellIndex, ExcelSheet.ImportRow row) {
        return false;
    }

    /** For each cell of the first data row, before shouldSkip. */
    default void onFirstRow(ExcelSheet sheet, Cursor cursor, int columnIndex, ExcelSheet.Cell cell, ExcelSheet.ImportRow row) {
    }

    /** For each cell of every data row, before shouldSkip. */
    default void onRowStart(ExcelSheet sheet, Cursor cursor, int columnIndex, ExcelSheet.ExcelRow row, ExcelSheet.ImportRow newRow) {
    }

    /** For each cell of the row after the data (the totals row). */
    default void writeRow(ExcelSheet sheet, Cursor cursor, int columnIndex, int cellIndex, ExcelSheet.ImportRow row) {
    }
}
