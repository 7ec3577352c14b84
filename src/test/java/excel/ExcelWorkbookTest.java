/*
 * Checks that ExcelWorkbook content survives a trip through FileTarget. One test builds a sheet
 * with a bold header, typed values, a formula and a span, saves it as .xlsx, and reads it back two
 * ways: through readWorkbook, and directly with Apache POI. The other test reads a
 * semicolon-separated CSV and an old .xls written with POI's HSSFWorkbook. All reads go through
 * the read helper, which fails the test as soon as readWorkbook reports failure.
 */
package excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.files.FileProviderPaths;
import app.files.FileUtils.FileTarget;
import excel.ExcelWorkbook.ExcelSheet;

@RunWith(RobolectricTestRunner.class)
public class ExcelWorkbookTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test so that FileProviderPaths starts from its reset state in every
        // test, whatever the previous test saved.
        FileProviderPaths.reset();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private ExcelWorkbook read(File file) {
        ExcelWorkbook workbook = new ExcelWorkbook();
        // readWorkbook fills the given workbook and returns whether it succeeded. Asserting here
        // makes a failed read fail at this point instead of at a later value check.
        assertTrue(new FileTarget(file.getPath()).readWorkbook(context, workbook));
        return workbook;
    }

    @Test
    public void savedSheetReadsBackWithCellsTypesAndFormulas() throws Exception {
        // Saving is handed an Activity that has gone through its full Robolectric setup, while
        // reading uses only the application context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExcelWorkbook workbook = new ExcelWorkbook();
        ExcelSheet sheet = workbook.addSheet("Strings");
        ExcelWorkbook.CellStyle bold = workbook.createCellStyleWithFont(workbook.createFont());
        sheet.addColumn(0, 0).autoFit = 1;
        sheet.addRow().addText(0, "Key").setStyle(bold);
        ExcelSheet.ImportRow row = sheet.addRow();
        row.addText(0, "hello");
        row.setInt(1, 7);
        row.setFloat(2, 1.5f);
        // rowIndex is the one-based spreadsheet row, so for this second row the reference is A2,
        // as the POI check below asserts.
        row.addFormula(3, "IF(EXACT(A" + row.rowIndex + ",\"hello\"), \"\", \"X\")");
        // Gives the row after the data row a span over column B that ends at the data row; in the
        // file, cell B3 then holds SUM(B2:B2).
        sheet.rowAt(row.index + 1).setSpan(1, 1, row.index);
        sheet.setNumber(3, 2, 44927);

        Uri uri = new FileTarget(activity.getCacheDir().getPath()).saveSheetAsXlsx(activity, workbook, "Strings/en");
        // The sheet name Strings/en is saved as Stringsen.xlsx in the cache folder, with the slash
        // dropped, and the returned Uri has the content scheme.
        File file = new File(activity.getCacheDir(), "Stringsen.xlsx");
        assertEquals("content", uri.getScheme());

        ExcelSheet back = read(file).getSheet(0);
        assertEquals("Strings", back.name);
        assertEquals(3, back.getRowCount());
        // getRows leaves out the header, so entry 0 is the data row and its rowNumber is 2.
        ExcelSheet.ImportRow data = back.getRows().get(0);
        assertEquals(2, data.rowNumber);
        assertEquals("hello", data.getString(0, ""));
        assertEquals(ExcelWorkbook.CellKind.Number, data.getCellType(1));
        assertEquals(7, data.getInt(1, 0));
        assertEquals(1.5, data.getDouble(2, 0), 0.001);
        // Column 9 has no cell: it reports Text and getString falls back to the given default.
        assertEquals(ExcelWorkbook.CellKind.Text, data.getCellType(9));
        assertEquals("none", data.getString(9, "none"));
        // Opens the saved file with POI itself to check the stored formula text, the span's SUM
        // and the header cell's font.
        try (InputStream in = new java.io.FileInputStream(file); Workbook poi = WorkbookFactory.create(in)) {
            Sheet s = poi.getSheetAt(0);
            assertEquals("IF(EXACT(A2,\"hello\"), \"\", \"X\")", s.getRow(1).getCell(3).getCellFormula());
            assertEquals("SUM(B2:B2)", s.getRow(2).getCell(1).getCellFormula());
            assertTrue(poi.getFontAt(s.getRow(0).getCell(0).getCellStyle().getFontIndex()) != null);
        }
    }

    @Test
    public void csvAndXlsAreRead() throws Exception {
        File csv = new File(context.getCacheDir(), "Interested.csv");
        // Fields are split on semicolons. A quoted field keeps its semicolon, and a doubled quote
        // inside quotes reads back as a single quote.
        Files.write(csv.toPath(), "Name;Notes\n\"Ann; Bo\";\"say \"\"hi\"\"\"\nCid;12\n".getBytes(StandardCharsets.UTF_8));
        ExcelSheet sheet = read(csv).getSheet(0);
        // The name is the file name without .csv, and the header line is not among the two counted
        // rows.
        assertEquals("Interested", sheet.name);
        assertEquals(2, sheet.getRowCount());
        assertEquals("Ann; Bo", sheet.getRows().get(0).getString(0, ""));
        assertEquals("say \"hi\"", sheet.getRows().get(0).getString(1, ""));
        assertEquals(12, sheet.getRows().get(1).getInt(1, 0));

        File xls = new File(context.getCacheDir(), "reports.xls");
        try (HSSFWorkbook old = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            Sheet s = old.createSheet("Reports");
            s.createRow(0).createCell(0).setCellValue("Date");
            // Written as a numeric cell, so the test checks that a whole number from .xls reads
            // back through getInt.
            s.createRow(1).createCell(0).setCellValue(20240105);
            old.write(out);
        }
        ExcelWorkbook workbook = read(xls);
        assertEquals(1, workbook.getSheetCount());
        assertEquals("Reports", workbook.getSheet(0).name);
        // Entry 0 is the sheet's second row, since the Date header row is left out.
        assertEquals(20240105, workbook.getSheet(0).getRows().get(0).getInt(0, 0));
    }
}
