package kd.bos.impt;

import java.util.Map;

/**
 * Stand-in for the host platform: receives the rows of an import sheet from the ExcelReader, in
 * sheet order.
 */
public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** One row of the sheet: its 0-based index and its cells' text by column index (mutable). */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
