package kd.bos.form.plugin.impt;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler;

/**
 * Stand-in for the host platform: turns the rows of an import sheet into bills. Row 2 holds the
 * field keys, row 3 their names (not needed here), rows from 4 are data; rows 0 and 1 are the
 * title and a tip. A data row becomes one bill's JSON: each cell with a key and non-blank text
 * (trimmed) goes under its key, a dotted key nesting ("material.number" gives
 * {"material":{"number":...}}); a row with no such cell is skipped. The stand-in reads the sheet
 * without the entity's metadata, so the entity type, options and heartbeat are only accepted.
 */
public class BatchImportSheetHandler extends SheetHandler {

    private final ImportContext ctx;
    private final String url;
    private Map<Integer, String> keys = new TreeMap<>();

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,
            Map<String, Object> option, HeartBeat heartbeat) {
        this(ctx, mainEntityType, url);
    }

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        this.ctx = ctx;
        this.url = url;
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        if (row.getRowNum() == 2) {
            keys = new TreeMap<>(row.getData());
        }
        if (row.getRowNum() < 4) {
            return;
        }
        JSONObject bill = new JSONObject(true);
        for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
            String key = keys.get(cell.getKey());
            String value = cell.getValue();
            if (key != null && !key.trim().isEmpty() && value != null && !value.trim().isEmpty()) {
                put(bill, key.trim(), value.trim());
            }
        }
        if (!bill.isEmpty()) {
            ctx.addBillData(url, new ImportBillData(bill, row.getRowNum(), row.getRowNum()));
        }
    }

    private static void put(JSONObject json, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            json.put(key, value);
            return;
        }
        Object nested = json.get(key.substring(0, dot));
        if (!(nested instanceof JSONObject)) {
            nested = new JSONObject(true);
            json.put(key.substring(0, dot), nested);
        }
        put((JSONObject) nested, key.substring(dot + 1), value);
    }
}
