package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the host platform: one bill read from an import sheet, as JSON, with the sheet rows
 * (0-based) it came from. A bill of the stand-in is one row, so only the first row is kept.
 */
public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** Host side: the first sheet row of the bill. */
    public int getStartIndex() {
        return startIndex;
    }
}
