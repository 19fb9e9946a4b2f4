package kd.mmc.mds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataFile;
import kd.bos.host.Host;
import kd.bos.host.HostRunner;
import kd.bos.host.HostRunner.OpResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tests' one loader: data files as inline JSON (single quotes allowed), run through the host
 * runner as the platform runs the plug-ins.
 */
public final class TestHost {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private TestHost() {
    }

    /** A fresh host holding the data file's objects. */
    public static DataFile load(String json) {
        return DataFile.load(json);
    }

    /** Loads the data file and runs the operation on the entity's bills with those ids (all when none). */
    public static OpResult op(String json, Class<?> plugin, String entity, String opKey, Long... ids) {
        return op(load(json), plugin, entity, opKey, ids);
    }

    /** Runs the operation on the host as it stands. */
    public static OpResult op(DataFile file, Class<?> plugin, String entity, String opKey, Long... ids) {
        try {
            // An empty id list goes to the runner as null, which means every bill of the entity.
            // Reflection failures are rethrown unchecked so tests need not declare them.
            return HostRunner.op(file, plugin.getName(), entity, opKey, ids.length == 0 ? null : Arrays.asList(ids));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored object, loaded afresh (null when there is none). */
    public static DynamicObject stored(String entity, long id) {
        // Reads the store on each call, so it shows what the operation wrote, not the objects the
        // test passed in.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    public static List<DynamicObject> stored(String entity) {
        return Host.get().stored(entity);
    }

    public static List<JobInfo> jobs() {
        // Jobs in dispatch order; the tests pick them by index.
        return Host.get().jobs;
    }

    /** An .xlsx file with one row per argument, cells split by "|"; from row 4 on, numbers are numeric cells. */
    public static File sheet(String... rows) throws IOException {
        File file = File.createTempFile("sheet", ".xlsx");
        // The file is removed when the JVM exits, so tests need not clean it up.
        file.deleteOnExit();
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                // The -1 limit keeps trailing empty cells, so "a||" gives three entries and later
                // cells keep their column positions.
                String[] cells = rows[r].split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    // Rows 0 to 3 stay text even when numeric. From row 4, "-2" and "3.5" become
                    // numeric cells, while "1e3" and "3." stay text.
                    if (r >= 4 && cells[c].matches("-?\\d+(\\.\\d+)?")) {
                        row.createCell(c).setCellValue(Double.parseDouble(cells[c]));
                    } else if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }
}
