/*
 * Sheet handler for the stock-up status import that blanks every header title except stockupmode
 * and id, then passes each row on to the base handler.
 */
package kd.mmc.mds.opplugin;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;

class StockUpStatusBatchImportSheetHandler extends BatchImportSheetHandler {
    /**
     * Static and shared by every handler instance; filled once in the static block and afterwards
     * only read by handleRow.
     */
    private static List<String> fields = new LinkedList<>();

    static {
        fields.add("stockupmode");
        fields.add("id");
    }

    public StockUpStatusBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, Map<String, Object> option, HeartBeat heartbeat) {
        super(ctx, mainEntityType, url, option, heartbeat);
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        // 表头行：只保留允许导入的字段
        if (row.getRowNum() == 2) {
            Map<Integer, String> data = row.getData();
            if (data != null) {
                for (Map.Entry<Integer, String> entry : data.entrySet()) {
                    if (!fields.contains(entry.getValue())) {
                        // For example, a header {0:"id", 1:"name", 2:"stockupmode"} becomes
                        // {0:"id", 1:"", 2:"stockupmode"}; setValue writes into the map returned
                        // by getData.
                        entry.setValue("");
                    }
                }
            }
        }
        // Every row, header or not, reaches the base handler after this check.
        super.handleRow(row);
    }
}
