/*
 * Wraps an Apache POI Workbook with an ExcelSheet for each of its sheets, in order. Writers add
 * sheets and rows and record styles against POI cells or columns; only write, or save, runs
 * applyLayout, which turns each recorded style into a POI style through toPoi and sets column
 * widths. toPoi caches one POI style per style object, by identity. Reading replaces the workbook:
 * read parses csv into a fresh xlsx sheet or lets WorkbookFactory open xlsx or xls, and ImportRow
 * reads cells back as text, numbers or dates.
 */
package excel;

import android.content.Context;
import android.net.Uri;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A spreadsheet on Apache POI: written as xlsx, read from xlsx, xls or csv. Styles are plain
 * objects that may change until the workbook is written; they become POI styles then.
 */
public class ExcelWorkbook {

    /**
     * Starts as an empty xlsx; read replaces it.
     */
    private Workbook book = new XSSFWorkbook();
    /**
     * Kept in the order added, so an index here equals the sheet's sheetId.
     */
    private final List<ExcelSheet> sheets = new ArrayList<>();
    /**
     * Keyed by object identity: two style objects with equal fields get separate POI styles, while
     * one object shared by many cells is converted once.
     */
    private final Map<CellStyle, org.apache.poi.ss.usermodel.CellStyle> poiStyles = new IdentityHashMap<>();

    public ExcelWorkbook() {
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public ExcelSheet getSheet(int index) {
        return sheets.get(index);
    }

    public ExcelSheet addSheet(String name) {
        // WorkbookUtil.createSafeSheetName changes the name into one Excel accepts before the
        // sheet is made.
        return add(book.createSheet(WorkbookUtil.createSafeSheetName(name)));
    }

    private ExcelSheet add(Sheet sheet) {
        // The sheet's position in the list becomes its id.
        ExcelSheet result = new ExcelSheet(this, sheet, sheets.size());
        sheets.add(result);
        return result;
    }

    /** Replaces the content by that of an xlsx or xls stream, or a csv one as a sheet named sheetName. */
    public boolean read(InputStream in, boolean csv, String sheetName) throws IOException {
        // Cleared before parsing, so after an exception the object holds no sheets.
        sheets.clear();
        // Cached POI styles belong to the old workbook and cannot be used in the new one.
        poiStyles.clear();
        if (csv) {
            book = new XSSFWorkbook();
            ExcelSheet sheet = addSheet(sheetName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            // 0 means no separator chosen yet.
            char separator = 0;
            while ((line = reader.readLine()) != null) {
                // Chosen from the first line only, by which split gives more fields: "Name;Age"
                // gives 2 against 1, so ';', while "a;b,c" gives 2 against 2, so ','; the -1 limit
                // keeps trailing empty fields in the count.
                if (separator == 0) separator = line.split(";", -1).length > line.split(",", -1).length ? ';' : ',';
                // Each line becomes the next row, so the first line lands in row 0, the titles
                // row.
                ExcelSheet.ImportRow row = sheet.addRow();
                List<String> values = splitCsv(line, separator);
                // Every value is stored as text; numbers are not converted.
                for (int i = 0; i < values.size(); i++) row.setValue(i, values.get(i));
            }
        } else {
            // WorkbookFactory tells xlsx from xls by the stream's content.
            book = WorkbookFactory.create(in);
            for (int i = 0; i < book.getNumberOfSheets(); i++) add(book.getSheetAt(i));
        }
        // Always true; a failure arrives as an exception.
        return true;
    }

    /** One csv line; a quoted value may hold the separator and doubled quotes. */
    private static List<String> splitCsv(String line, char separator) {
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        // Traced on the line "a""b",c: the first quote opens, the doubled quote adds one '"', the
        // next quote closes, the comma ends the value, giving a"b and c.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                value.append('"');
                i++;
            } else if (c == '"') {
                // A quote in the middle of a value also toggles and is not kept.
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        // The last value is always added, so an empty line gives one empty value and "a," gives
        // two.
        values.add(value.toString());
        return values;
    }

    public boolean load(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream reads as false; the content is always parsed as a workbook, never as
            // csv.
            return in != null && read(in, false, null);
        }
    }

    public boolean save(Context context, Uri uri) throws IOException {
        // Mode "wt" truncates, so a shorter file leaves none of the old bytes behind.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            write(out);
            return true;
        }
    }

    public void write(OutputStream out) throws IOException {
        // POI does not compute formulas such as the SUMs from setSpan; this makes the spreadsheet
        // program recompute them on open.
        book.setForceFormulaRecalculation(true);
        // Styles and widths reach POI only here; writing again reapplies them through the cached
        // POI styles.
        for (ExcelSheet sheet : sheets) sheet.applyLayout();
        book.write(out);
    }

    public Border createBorder() {
        return new Border();
    }

    public FontStyle createFont() {
        return new FontStyle();
    }

    public CellStyle createCellStyle() {
        return new CellStyle();
    }

    public CellStyle createCellStyleWithFont(FontStyle font) {
        CellStyle style = new CellStyle();
        // The font object is shared, not copied.
        style.font = font;
        return style;
    }

    org.apache.poi.ss.usermodel.CellStyle toPoi(CellStyle style) {
        org.apache.poi.ss.usermodel.CellStyle result = poiStyles.get(style);
        // A style converted once is not converted again, so field changes after the first write do
        // not reach POI.
        if (result != null) return result;
        result = book.createCellStyle();
        // 0 when never set, which POI treats as the General format.
        result.setDataFormat(style.format);
        if (style.alignment != null) {
            // Maps by position: Automatic, Left, Center, Right become GENERAL, LEFT, CENTER,
            // RIGHT, the first four values of POI's enum.
            result.setAlignment(org.apache.poi.ss.usermodel.HorizontalAlignment.values()[style.alignment.type.ordinal()]);
            result.setWrapText(style.alignment.wrapText != 0);
        }
        // Any line style set gives a thin line on all four sides.
        if (style.border != null && style.border.outline.lineStyle != null) {
            org.apache.poi.ss.usermodel.BorderStyle line = org.apache.poi.ss.usermodel.BorderStyle.THIN;
            result.setBorderTop(line);
            result.setBorderBottom(line);
            result.setBorderLeft(line);
            result.setBorderRight(line);
        }
        // Each converted style gets its own POI font.
        if (style.font != null) {
            Font font = book.createFont();
            font.setBold(style.font.bold);
            // Any color set gives red, the single value ColorValue has.
            if (style.font.color != null) font.setColor(IndexedColors.RED.getIndex());
            result.setFont(font);
        }
        poiStyles.put(style, result);
        return result;
    }

    /** How a cell is shown; fields may change until the workbook is written. */
    public static class CellStyle {
        public short format;
        public HorizontalAlignment alignment;
        public Border border;
        public FontStyle font;

        public CellStyle() {
        }

        /**
         * A shallow copy: alignment, border and font stay shared, so changing copy.font.bold
         * changes it in the original too.
         */
        CellStyle copy() {
            CellStyle copy = new CellStyle();
            copy.format = format;
            copy.alignment = alignment;
            copy.border = border;
            copy.font = font;
            return copy;
        }
    }

    /** The order of HorizontalType follows POI's HorizontalAlignment. */
    public static class HorizontalAlignment {
        public enum HorizontalType {Automatic, Left, Center, Right}

        public HorizontalType type;
        /**
         * Used as a flag: any nonzero value turns on wrapping.
         */
        public int wrapText;

        public HorizontalAlignment(HorizontalType type) {
            this.type = type;
        }
    }

    public static class FontStyle {
        public boolean bold;
        public FontColor color;
    }

    public static class FontColor {
        public enum ColorValue {Red}

        public ColorValue value;

        public FontColor(ColorValue value) {
            this.value = value;
        }
    }

    public static class BorderStyle {
        public enum LineStyle {thin}

        public LineStyle lineStyle;
    }

    public static class Border {
        /**
         * Made at once but with no line style, so a Border whose lineStyle is never set draws
         * nothing.
         */
        public BorderStyle outline = new BorderStyle();
    }

    /** What a cell holds, as import code reads it; a blank cell counts as Text. */
    public enum CellKind {Text, Number, Date, Boolean}

    /** A cell not yet in a row: ExcelRow.addCell gives its style to the cell being written. */
    public static class ExcelCell {
        public CellStyle style;
    }

    public static class ExcelSheet {
        public final String name;
        private final ExcelWorkbook workbook;
        private final Sheet sheet;
        private final int sheetId;
        /**
         * Keyed by column index; insertion order decides the order in which applyLayout handles
         * them.
         */
        private final Map<Integer, Column> columns = new LinkedHashMap<>();
        /**
         * Keyed by POI cell, so a second style recorded for the same cell replaces the first.
         */
        private final Map<org.apache.poi.ss.usermodel.Cell, CellStyle> styled = new LinkedHashMap<>();
        /** The style of the rows being written (titles, data, totals); ReportColumns sets it. */
        CellStyle rowStyle = new CellStyle();
        /** The column being written, where ExcelRow.addCell puts its cell. */
        int currentColumn;

        ExcelSheet(ExcelWorkbook workbook, Sheet sheet, int sheetId) {
            this.workbook = workbook;
            this.sheet = sheet;
            this.sheetId = sheetId;
            this.name = sheet.getSheetName();
        }

        public int getSheetId() {
            return sheetId;
        }

        /** The rows under the first one, which holds the column titles. */
        public int getRowCount() {
            // getLastRowNum is the 0-based index of the last row, so rows 0 to 5 give 5; max keeps
            // an empty sheet at 0.
            return Math.max(0, sheet.getLastRowNum());
        }

        public List<ImportRow> getRows() {
            List<ImportRow> rows = new ArrayList<>();
            // Starts at 1 to skip the titles; a missing row in between still gets an ImportRow,
            // whose reads return the defaults.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) rows.add(rowAt(i));
            return rows;
        }

        public ImportRow addRow() {
            // An empty sheet gets row 0; otherwise the row after the last one, even when rows
            // above it are missing.
            int index = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
            sheet.createRow(index);
            return rowAt(index);
        }

        /** The row at a 0-based index, made when missing. */
        public ImportRow rowAt(int index) {
            // No POI row is made here; writing a cell creates it through cellAt, and reading a
            // missing one gives defaults.
            return new ImportRow(index);
        }

        /** Makes sure rows up to count exist, empty ones included. */
        public void setRowCount(int count) {
            // Covers rows 0 to count - 1.
            for (int i = 0; i < count; i++) if (sheet.getRow(i) == null) sheet.createRow(i);
        }

        public void setText(int row, int column, String value) {
            rowAt(row).setValue(column, value);
        }

        public void setCell(int row, int column, String value) {
            setText(row, column, value);
        }

        public void setNumber(int row, int column, int value) {
            rowAt(row).setInt(column, value);
        }

        /** Width in characters; autoFit 1 fits it to the longest text when the workbook is written. */
        public Column addColumn(int index, int width) {
            Column column = getColumn(index);
            column.width = width;
            return column;
        }

        public Column getColumn(int index) {
            Column column = columns.get(index);
            if (column == null) {
                // POI measures width in 1/256 of a character, so 2048 becomes 8.
                column = new Column(index, sheet.getColumnWidth(index) / 256);
                columns.put(index, column);
            }
            return column;
        }

        public CellStyle createStyle(CellStyle base) {
            // Shares the nested alignment, border and font objects with base.
            return base.copy();
        }

        public short createFormat(String format) {
            // Returns the index of an existing format with that pattern, or adds it.
            return workbook.book.createDataFormat().getFormat(format);
        }

        public CellStyle createDefaultStyle() {
            return new CellStyle();
        }

        public CellStyle currentRow() {
            return rowStyle;
        }

        public ExcelCell newCell() {
            return new ExcelCell();
        }

        public ExcelRow getRow(int rowIndex) {
            return new ExcelRow(rowIndex);
        }

        public void mergeRegion(int firstRow, int firstColumn, int lastRow, int lastColumn) {
            // addMergedRegionUnsafe skips POI's overlap checks, so an overlapping region is not
            // rejected here.
            sheet.addMergedRegionUnsafe(new CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn));
        }

        private org.apache.poi.ss.usermodel.Cell cellAt(int row, int column) {
            Row r = sheet.getRow(row);
            // Creates the row and the cell as needed, so writing to a missing cell works.
            if (r == null) r = sheet.createRow(row);
            org.apache.poi.ss.usermodel.Cell cell = r.getCell(column);
            return cell == null ? r.createCell(column) : cell;
        }

        void applyLayout() {
            for (Map.Entry<org.apache.poi.ss.usermodel.Cell, CellStyle> entry : styled.entrySet()) {
                entry.getKey().setCellStyle(workbook.toPoi(entry.getValue()));
            }
            for (Column column : columns.values()) {
                int width = column.width;
                // Only string cells count, each as its length plus 1: a width of 10 with a
                // 14-character longest text becomes 15.
                if (column.autoFit != 0) {
                    for (Row row : sheet) {
                        org.apache.poi.ss.usermodel.Cell cell = row.getCell(column.index);
                        if (cell != null && cell.getCellType() == CellType.STRING) {
                            width = Math.max(width, cell.getStringCellValue().length() + 1);
                        }
                    }
                }
                // A width of 0 keeps POI's default; anything above 255 characters is capped at
                // 255.
                if (width > 0) sheet.setColumnWidth(column.index, Math.min(width, 255) * 256);
                // The column style applies to cells in that column that have no style of their
                // own.
                if (column.style != null) sheet.setDefaultColumnStyle(column.index, workbook.toPoi(column.style));
            }
        }

        public class Column {
            final int index;
            public int width;
            public int autoFit;
            CellStyle style;

            Column(int index, int width) {
                this.index = index;
                this.width = width;
            }

            public void setStyle(CellStyle style) {
                this.style = style;
            }
        }

        /** A written cell. */
        public class Cell {
            public final int index;
            final org.apache.poi.ss.usermodel.Cell cell;

            Cell(org.apache.poi.ss.usermodel.Cell cell) {
                this.cell = cell;
                this.index = cell.getColumnIndex();
            }

            public Cell applyStyle(CellStyle style) {
                // Only recorded here; the POI style is set by applyLayout.
                styled.put(cell, style);
                return this;
            }

            public Cell setStyle(CellStyle style) {
                return applyStyle(style);
            }

            /** Gives this cell the style of the shared cell. */
            public void applyTo(ExcelCell shared) {
                if (shared.style != null) applyStyle(shared.style);
            }
        }

        public class ExcelRow {
            public final int rowIndex;

            ExcelRow(int rowIndex) {
                this.rowIndex = rowIndex;
            }

            /** Puts the cell's style on this row's cell in the column being written. */
            public void addCell(ExcelCell cell) {
                // Uses currentColumn as it is at call time, so the caller sets it first; a null
                // style creates no cell.
                if (cell.style != null) styled.put(cellAt(rowIndex, currentColumn), cell.style);
            }
        }

        /**
         * One row. index is 0-based; rowIndex and rowNumber are the 1-based number that Excel
         * shows and formulas use. colIndex is the column being written.
         */
        public class ImportRow {
            public final int index;
            public final int rowIndex;
            public final int rowNumber;
            public int colIndex;

            ImportRow(int index) {
                this.index = index;
                this.rowIndex = index + 1;
                this.rowNumber = index + 1;
            }

            private Cell cell(int column) {
                // Each call wraps the POI cell anew, creating row and cell if missing.
                return new Cell(cellAt(index, column));
            }

            public Cell setValue(int column, String value) {
                Cell cell = cell(column);
                cell.cell.setCellValue(value);
                return cell;
            }

            public Cell addText(int column, String value) {
                return setValue(column, value);
            }

            public Cell setCell(int column, String value) {
                return setValue(column, value);
            }

            public Cell setInt(int column, int value) {
                // Stored as a double, since POI numeric cells hold doubles.
                return setDouble(column, value);
            }

            public Cell setFloat(int column, float value) {
                return setDouble(column, value);
            }

            Cell setDouble(int column, double value) {
                Cell cell = cell(column);
                cell.cell.setCellValue(value);
                return cell;
            }

            public Cell setBlank(int column) {
                Cell cell = cell(column);
                cell.cell.setBlank();
                return cell;
            }

            public Cell addFormula(int column, String formula) {
                Cell cell = cell(column);
                // The formula is given without a leading '='.
                cell.cell.setCellFormula(formula);
                return cell;
            }

            /** The sum of the column from row firstRow to lastRow (0-based, inclusive). */
            public Cell setSpan(int column, int firstRow, int lastRow) {
                // Column 2 with rows 1 to 4 gives "SUM(C2:C5)".
                String letter = CellReference.convertNumToColString(column);
                return addFormula(column, "SUM(" + letter + (firstRow + 1) + ":" + letter + (lastRow + 1) + ")");
            }

            private org.apache.poi.ss.usermodel.Cell get(int column) {
                Row row = sheet.getRow(index);
                return row == null ? null : row.getCell(column);
            }

            private CellType typeOf(org.apache.poi.ss.usermodel.Cell cell) {
                CellType type = cell.getCellType();
                // A formula cell is read by the type of its cached result.
                return type == CellType.FORMULA ? cell.getCachedFormulaResultType() : type;
            }

            public CellKind getCellType(int column) {
                org.apache.poi.ss.usermodel.Cell cell = get(column);
                if (cell == null) return CellKind.Text;
                switch (typeOf(cell)) {
                    case NUMERIC:
                        // A number in a date format counts as a Date.
                        return DateUtil.isCellDateFormatted(cell) ? CellKind.Date : CellKind.Number;
                    case BOOLEAN:
                        return CellKind.Boolean;
                    default:
                        return CellKind.Text;
                }
            }

            public double getDouble(int column, double defaultValue) {
                org.apache.poi.ss.usermodel.Cell cell = get(column);
                if (cell == null) return defaultValue;
                if (typeOf(cell) == CellType.NUMERIC) return cell.getNumericCellValue();
                try {
                    // Text falls back to parsing, trimmed and with a decimal comma, so "3,5" reads
                    // 3.5; blank, boolean or other text gives defaultValue.
                    return Double.parseDouble(getString(column, "").trim().replace(',', '.'));
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }

            public int getInt(int column, int defaultValue) {
                // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
                return (int) getDouble(column, defaultValue);
            }

            public Date getDate(int column) {
                org.apache.poi.ss.usermodel.Cell cell = get(column);
                // Anything that is not numeric, or a missing cell, gives new Date(0).
                return cell == null || typeOf(cell) != CellType.NUMERIC ? new Date(0) : cell.getDateCellValue();
            }

            public String getString(int column, String defaultValue) {
                org.apache.poi.ss.usermodel.Cell cell = get(column);
                if (cell == null) return defaultValue;
                switch (typeOf(cell)) {
                    case STRING:
                        return cell.getStringCellValue();
                    case NUMERIC:
                        double value = cell.getNumericCellValue();
                        // Whole numbers lose the ".0": 12.0 gives "12", 12.5 gives "12.5".
                        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
                    case BOOLEAN:
                        return String.valueOf(cell.getBooleanCellValue());
                    default:
                        // Blank and error cells give defaultValue.
                        return defaultValue;
                }
            }
        }
    }
}
