package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stand-in for the host platform: reads the first sheet of an .xlsx workbook with POI and hands
 * each row that exists to the sheet handler, in sheet order. A row's data maps the column index of
 * each cell it holds to the cell's text (see cellText); a blank cell gives "".
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException {
        try (Workbook workbook = new XSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                Map<Integer, String> data = new TreeMap<>();
                for (Cell cell : row) {
                    data.put(cell.getColumnIndex(), cellText(cell));
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
            }
        }
    }

    /**
     * Host side: a cell's text. Whole numbers have no ".0", date-formatted cells are yyyy-MM-dd, a
     * formula gives its cached result, a missing, blank or error cell "".
     */
    public static String cellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return "";
        }
    }
}
