package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

/**
 * Stand-in for the host platform: the runner's export command, a list export.
 *
 * <pre>
 * export &lt;PluginClass&gt; &lt;formId&gt; &lt;data.json&gt; &lt;out.xlsx&gt; [id,id,...|-] [exporttype]
 * </pre>
 *
 * The plug-in gets a ListView of the form whose "billlistap" list has those ids selected ("-" or
 * none: nothing selected) and, when given, the export type in its page cache under "exporttype".
 * beforeItemClick runs for "export" and then "exportdata"; a cancel stops the export with the tip
 * the plug-in showed. beforeQueryOfExport gives the select fields (when the plug-in sets none,
 * every field the bills hold); afterQueryOfExport gets the selected bills, loaded through the form.
 * The bills as they then stand are written to the platform's export file:
 * <ul>
 * <li>row 0: "&lt;formId&gt; # &lt;formId&gt;", row 1: a tip, row 2: the field keys, row 3: the names (the
 * keys: the store has no display names);</li>
 * <li>a bill's export entry is its first entry collection whose rows hold a select field;</li>
 * <li>columns: the select fields, in order, that a bill holds at header level (not an entry) or in
 * its export entry's rows; a field holding a reference gets the key "&lt;field&gt;.number" and the
 * reference's number;</li>
 * <li>one row per export entry row of each bill (one row for a bill with none); header values go
 * in the bill's first row only; numbers are numeric cells, dates yyyy-MM-dd text, other values
 * their text, empty values and multi-select values no cell.</li>
 * </ul>
 * afterExportFile then gets the file, which stays at out.xlsx.
 */
public final class ExportRunner {

    private ExportRunner() {
    }

    public static void main(String[] args) throws Exception {
        DataFile file = DataFile.load(HostRunner.read(args[3]));
        File out = new File(args[4]);
        List<Long> ids = args.length > 5 && !"-".equals(args[5]) && !args[5].isEmpty()
            ? HostRunner.ids(args[5]) : new ArrayList<>();
        String tip = run(file, args[1], args[2], out, ids, args.length > 6 ? args[6] : null);
        if (tip != null) {
            System.out.println("export cancelled: " + tip);
            return;
        }
        System.out.println("export file: " + out.getAbsolutePath());
        try (InputStream in = new FileInputStream(out); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    cells.add(ExcelReader.cellText(row.getCell(i)));
                }
                System.out.println("row " + row.getRowNum() + ": " + String.join(" | ", cells));
            }
        }
    }

    /**
     * Runs one list export of the form on the host as loaded (the file is its DataFile) with the
     * selected ids and export type (or null), writing out; returns the tip when the plug-in
     * cancelled the export (or "cancelled at &lt;item&gt;" when it showed none), else null.
     */
    public static String run(DataFile file, String pluginClass, String formId, File out, List<Long> ids,
            String exporttype) throws ReflectiveOperationException, IOException {
        AbstractListPlugin plugin =
            (AbstractListPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Long id : ids) {
            selected.add(new ListSelectedRow(id));
        }
        ListView view = new ListView(formId, new BillList(selected));
        plugin.setView(view);
        if (exporttype != null) {
            plugin.getPageCache().put("exporttype", exporttype);
        }
        for (String item : new String[] {"export", "exportdata"}) {
            BeforeItemClickEvent click = new BeforeItemClickEvent(item);
            plugin.beforeItemClick(click);
            if (click.isCancel()) {
                return view.getTip() != null ? view.getTip() : "cancelled at " + item;
            }
        }
        BeforeQueryOfExportEvent query = new BeforeQueryOfExportEvent();
        plugin.beforeQueryOfExport(query);
        DynamicObject[] bills = ids.isEmpty()
            ? new DynamicObject[0] : HostRunner.bills(file, formId, ids).toArray(new DynamicObject[0]);
        plugin.afterQueryOfExport(new AfterQueryOfExportEvent(bills));
        write(out, formId, query.getSelectFields(), bills);
        plugin.afterExportFile(new ExportFileEvent(out));
        return null;
    }

    private static void write(File out, String formId, String selectFields, DynamicObject[] bills)
            throws IOException {
        Set<String> fields = new LinkedHashSet<>();
        if (selectFields != null) {
            for (String f : selectFields.split(",")) {
                if (!f.trim().isEmpty()) {
                    fields.add(f.trim().toLowerCase());
                }
            }
        } else {
            for (DynamicObject bill : bills) {
                fields.addAll(bill.values().keySet());
                for (DynamicObject row : entry(bill, null)) {
                    fields.addAll(row.values().keySet());
                }
            }
        }
        List<String> columns = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (String f : fields) {
            boolean held = false;
            boolean ref = false;
            for (DynamicObject bill : bills) {
                List<DynamicObject> holders =
                    atHeader(bill, f) ? Collections.singletonList(bill) : entry(bill, fields);
                for (DynamicObject holder : holders) {
                    held |= holder.containsKey(f);
                    ref |= holder.values().get(f) instanceof DynamicObject;
                }
            }
            if (held) {
                columns.add(f);
                keys.add(ref ? f + ".number" : f);
            }
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream os = new FileOutputStream(out)) {
            XSSFSheet sheet = workbook.createSheet(formId);
            sheet.createRow(0).createCell(0).setCellValue(formId + " # " + formId);
            sheet.createRow(1).createCell(0).setCellValue(
                "Keep rows 1 to 4: the form, this tip, the field keys and the field names. Data starts at row 5.");
            XSSFRow keyRow = sheet.createRow(2);
            XSSFRow nameRow = sheet.createRow(3);
            for (int i = 0; i < keys.size(); i++) {
                keyRow.createCell(i).setCellValue(keys.get(i));
                nameRow.createCell(i).setCellValue(keys.get(i));
            }
            int rowNum = 4;
            for (DynamicObject bill : bills) {
                List<DynamicObject> rows = new ArrayList<>(entry(bill, fields));
                if (rows.isEmpty()) {
                    rows.add(null);
                }
                for (int r = 0; r < rows.size(); r++) {
                    XSSFRow sheetRow = sheet.createRow(rowNum++);
                    for (int i = 0; i < columns.size(); i++) {
                        String f = columns.get(i);
                        DynamicObject holder = atHeader(bill, f) ? (r == 0 ? bill : null) : rows.get(r);
                        setCell(sheetRow, i, holder == null ? null : holder.values().get(f));
                    }
                }
            }
            workbook.write(os);
        }
    }

    private static boolean atHeader(DynamicObject bill, String field) {
        return bill.containsKey(field) && !(bill.values().get(field) instanceof DynamicObjectCollection);
    }

    /** The rows of the bill's export entry: its first entry whose rows hold one of the fields (any, when null). */
    private static List<DynamicObject> entry(DynamicObject bill, Set<String> fields) {
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    for (String key : row.values().keySet()) {
                        if (fields == null || fields.contains(key)) {
                            return (DynamicObjectCollection) e.getValue();
                        }
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    private static void setCell(XSSFRow row, int col, Object v) {
        if (v == null || v instanceof DynamicObjectCollection) {
            return;
        }
        Cell cell = row.createCell(col);
        if (v instanceof DynamicObject) {
            String number = ((DynamicObject) v).getString("number");
            if (number != null) {
                cell.setCellValue(number);
            }
        } else if (v instanceof Number) {
            cell.setCellValue(((Number) v).doubleValue());
        } else if (v instanceof Date) {
            cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) v));
        } else {
            cell.setCellValue(v.toString());
        }
    }
}
