/*
 * Runs the two plan data export plug-ins through ExportRunner on a test host loaded from a JSON
 * fixture, then reads the written workbook back with POI. export keys each data cell by the field
 * key in row 2, or by the display name in row 3, so a check names a column, not a position, and
 * the "*" entry pins the full column order. DATA holds bill 51, with three entries and date
 * columns out of qty order, and bill 52, whose dates fall in recent months to feed the forecast
 * history. The last test calls the history date helper directly.
 */
package kd.mmc.mds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.ExportRunner;
import kd.bos.impt.ExcelReader;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.opplugin.FCPlanDataColumnentryExportPlugin;
import kd.mmc.mds.opplugin.FCPlanDataColumnentryForecastExportPlugin;

/** Jobs 12 and 13: the cells the plan data export plug-ins write, and the rules they rest on. */
class ExportTest {

    private static final Class<?> PLAIN = FCPlanDataColumnentryExportPlugin.class;
    private static final Class<?> FORECAST = FCPlanDataColumnentryForecastExportPlugin.class;
    /**
     * Shared entry prefix: material M1, base unit PCS, production org ORG1. Entries with the same
     * three values share a row key in the history checks.
     */
    private static final String M1 = "'material':'@bd_material:11','baseunit':'@bd_measureunits:12','prodorg':'@bos_org:100',";
    /**
     * Bill 51 dates qty2 earlier than qty1, so the export must sort date columns by date. Bill
     * 52's DAYn markers become recent month starts so the history finds them. Bills 53-55 differ
     * only in the cycle type and weekday of their versions, for the selection checks.
     */
    private static final String DATA = days("{'context':{'user':1,'org':100},"
        + "'bos_user':[{'id':1,'name':'Ann'},{'id':2,'name':'Bob'}],"
        + "'bos_org':[{'id':100,'number':'ORG1'},{'id':101,'number':'ORG2'}],"
        + "'bd_measureunits':[{'id':12,'number':'PCS','name':'Piece','precision':0}],"
        + "'mds_productgroup':[{'id':71,'name':'Hardware'},{'id':72,'name':'Fasteners','parent':'@mds_productgroup:71'}],"
        + "'mds_offering':[{'id':61,'name':'Bolt kit','group':'@mds_productgroup:72'}],"
        + "'bd_material':[{'id':11,'number':'M1','name':'Bolt','offeringcode':'@mds_offering:61','hihn_color':'Red'},"
        + "{'id':21,'number':'M2','hihn_color':'Blue'}],"
        + "'mds_plandatafieldset':[{'id':1,'number':'mds_plandata','enable':'0','entryentity':[{'fieldkey':'billno'}]},"
        + "{'id':2,'number':'mds_plandata','enable':'1','entryentity':[{'fieldkey':'fcvrnnum'}]}],"
        + "'mds_vrds':[{'id':7,'number':'V1','vertype':'0','cytype':'2','dayofweek':'1'},"
        + "{'id':8,'number':'V2','cytype':'2','dayofweek':'2'},{'id':9,'number':'V3','cytype':'1','dayofweek':'1'},"
        + "{'id':10,'number':'V4','cytype':'1','dayofweek':'2'}],"
        + "'mds_plandata':[{'id':51,'billno':'B51','fcvrnnum':'@mds_vrds:7','entryentity':["
        + "{" + M1 + "'edituser':'@bos_user:2','qty1':1,'qty2':2},"
        + "{" + M1 + "'edituser':'@bos_user:1','qty1':10.0,'qty2':20,'qty3':30},"
        + "{'material':'@bd_material:21','edituser':'@bos_user:1','qty1':40}],"
        + "'dateentity':[{'fieldkey':'qty1','targetdate':'2027-01-11'},{'fieldkey':'qty2','targetdate':'2027-01-04'},"
        + "{'fieldkey':'qty3','targetdate':'2027-01-18','deliverycolumn':true}]},"
        + "{'id':52,'fcvrnnum':'@mds_vrds:7','entryentity':[{" + M1 + "'qty1':5,'qty2':7,'qty3':1000},"
        + "{'material':'@bd_material:11','prodorg':'@bos_org:101','qty1':100}],'dateentity':["
        + "{'fieldkey':'qty1','targetdate':'DAY1'},{'fieldkey':'qty2','targetdate':'DAY3'},"
        + "{'fieldkey':'qty3','targetdate':'DAY2','deliverycolumn':true}]},"
        + "{'id':53,'fcvrnnum':'@mds_vrds:8'},{'id':54,'fcvrnnum':'@mds_vrds:9'},{'id':55,'fcvrnnum':'@mds_vrds:10'}]}");

    /**
     * nanoTime makes the name unique per test instance, so tests never share an output file.
     */
    private final File out = new File(System.getProperty("java.io.tmpdir"), "export-" + System.nanoTime() + ".xlsx");

    /** The data with DAYn as the n-th month start before today. */
    private static String days(String data) {
        for (int n = 1; n <= 3; n++) {
            data = data.replace("DAY" + n, day(n));
        }
        return data;
    }

    private static String day(int n) {
        Calendar c = Calendar.getInstance();
        // Going back one day before setting the first means that on the 1st of a month day(1) is
        // the previous month's start, never today.
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Then n-1 more months back. For example, if today is the 1st, day(1) is the first of last
        // month and day(2) the first of the month before.
        c.add(Calendar.MONTH, 1 - n);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private String run(Class<?> plugin, String data, String exporttype, Long... ids) throws Exception {
        out.deleteOnExit();
        return ExportRunner.run(TestHost.load(data), plugin.getName(), "mds_plandata", out, Arrays.asList(ids), exporttype);
    }

    /** The out file's rows by column: rows 0-1 by "#index", others by row 2's key, else row 3's name; "*": keys in order. */
    private List<Map<String, String>> export(Class<?> plugin, String data, String exporttype, Long... ids)
            throws Exception {
        // run returns null on success and the cancel message otherwise.
        assertNull(run(plugin, data, exporttype, ids));
        List<Map<String, String>> rows = new ArrayList<>();
        try (InputStream in = new FileInputStream(out); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Map<String, String> cells = new HashMap<>();
                List<String> keys = new ArrayList<>();
                Row row = sheet.getRow(r);
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    // Rows 0 and 1 are title rows without keys, so their cells are keyed by
                    // position, as "#0", "#1" and so on.
                    String key = r < 2 ? "#" + c : ExcelReader.cellText(sheet.getRow(2).getCell(c));
                    // Columns with no field key, such as the date, name and show columns, fall
                    // back to their row 3 display name.
                    key = key.isEmpty() ? ExcelReader.cellText(sheet.getRow(3).getCell(c)) : key;
                    String text = ExcelReader.cellText(row.getCell(c));
                    // Blank cells are not stored, so get returns null for them.
                    if (!text.isEmpty()) {
                        cells.put(key, text);
                        keys.add(key);
                    }
                }
                cells.put("*", String.join("|", keys));
                rows.add(cells);
            }
        }
        return rows;
    }

    private static void assertCells(Map<String, String> row, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            // Pairs of key and expected text; an expected null means the cell is blank.
            assertEquals(keyValues[i + 1], row.get(keyValues[i]), keyValues[i] + " in " + row);
        }
    }

    @Test
    void exportInsertsMaterialAndGroupColumnsAndOneColumnPerDate() throws Exception {
        // 7 rows: four header rows, then one row per entry of bill 51.
        List<Map<String, String>> rows = export(PLAIN, DATA, null, 51L);
        assertEquals(7, rows.size());
        // Date columns come last and in date order, not qty order. The five group levels follow
        // offering, and color is present because some material has hihn_color.
        assertEquals("fcvrnnum.number|baseunit.number|billno|material.number|material name|baseunit name|offering|"
            + "Consumers BUnit|Product Line|Product Area|Product Family|Product Series|color|prodorg.number|qty1|qty2|qty3|"
            + "edituser show|editcreatedate show|entrymodifier show|editdate show|2027-01-04|2027-01-11", rows.get(3).get("*"));
        // The first entry's qty2 lands under the earlier date column and its qty1 under the later
        // one.
        assertCells(rows.get(4), "edituser show", "Bob", "2027-01-04", "2", "2027-01-11", "1");
        // The offering's group chain fills from the top: the root group in the first level, its
        // child in the second, and the deeper levels stay blank.
        assertCells(rows.get(5), "edituser show", "Ann", "2027-01-04", "20", "2027-01-11", "10",
            "material name", "Bolt", "baseunit name", "Piece", "offering", "Bolt kit", "Consumers BUnit", "Hardware",
            "Product Line", "Fasteners", "Product Area", null, "color", "Red", "prodorg.number", "ORG1");
        // M2 has no offering, so every group column is blank, and its missing qty2 leaves that
        // date empty.
        assertCells(rows.get(6), "offering", null, "Consumers BUnit", null, "Product Series", null, "color", "Blue",
            "2027-01-11", "40", "2027-01-04", null);
    }

    @Test
    void forecastExportWritesHistoryOfTheVersionPerRowKey() throws Exception {
        List<Map<String, String>> rows = export(FORECAST, DATA, null, 51L);
        // History headings run from day(9) at hisdate1 up to day(1) at hisdate9, newest last.
        assertCells(rows.get(3), "hisdate9", day(1), "hisdate1", day(9));
        for (int r = 4; r <= 5; r++) {
            // Both M1 entries share a row key with bill 52's first entry: qty1 (DAY1) gives 5,
            // qty2 (DAY3) gives 7. qty3 is a delivery column, so its 1000 leaves hisdate8 at 0.
            // The ORG2 entry's 100 reaches neither row.
            assertCells(rows.get(r), "hisdate9", "5", "hisdate8", "0", "hisdate7", "7", "hisdate1", "0");
        }
        assertCells(rows.get(5), "2027-01-04", "20", "2027-01-11", "10", "color", "Red", "prodorg.number", "ORG1");
        // M2 has nothing in bill 52, so its history cells are 0.
        assertCells(rows.get(6), "hisdate9", "0", "hisdate7", "0", "2027-01-11", "40");
    }

    @Test
    void exportAfterAFailedOneHoldsOnlyItsOwnBills() throws Exception {
        // Adds bill 56, which has no version. Exporting it alone throws, and the export after it
        // must still hold only bill 51's rows.
        String data = DATA.replace("{'id':53,", "{'id':56},{'id':53,");
        for (Class<?> plugin : Arrays.asList(PLAIN, FORECAST)) {
            assertThrows(NullPointerException.class, () -> run(plugin, data, null, 56L));
            assertEquals(7, export(plugin, data, null, 51L).size());
        }
    }

    @Test
    void entryUserTemplateKeepsOnlyTheCurrentUsersRows() throws Exception {
        // With every colour blanked, no material has hihn_color, so the color column is left out.
        String plain = DATA.replaceAll("Red|Blue", "");
        for (Class<?> plugin : Arrays.asList(PLAIN, FORECAST)) {
            // With the entry user template, only entries whose edituser is the context user
            // remain, so the other user's entry is dropped and 6 rows are left.
            List<Map<String, String>> rows = export(plugin, plain, "mds_mdsplandatamulti", 51L);
            // The plain plug-in writes the template title in the first cell; the forecast plug-in
            // keeps the plan data title.
            assertEquals(plugin == PLAIN ? "需求计划处理录入人模板 # mds_mdsplandatamulti" : "mds_plandata # mds_plandata",
                rows.get(0).get("#0"));
            assertEquals(6, rows.size());
            assertFalse(rows.get(2).containsKey("color"));
            assertCells(rows.get(4), "2027-01-04", "20", "2027-01-11", "10", "Product Line", "Fasteners");
            assertCells(rows.get(5), "2027-01-11", "40");
        }
    }

    @Test
    void forecastExportCancelsMixedSelections() throws Exception {
        assertEquals("请至少勾选一条记录。", run(FORECAST, DATA, null));
        assertEquals("请选择同一周期类型的单据进行引出操作。", run(FORECAST, DATA, null, 51L, 54L));
        // V3 and V4 share cycle type 1 but not weekday and are refused. Bills 51 and 53 (V1 and
        // V2) differ in weekday under cycle type 2 yet pass.
        assertEquals("请选择同一时间点的单据进行引出操作。", run(FORECAST, DATA, null, 54L, 55L));
        assertNull(run(FORECAST, DATA, null, 51L, 53L));
    }

    @Test
    void historyDatesStepBackByCycleType() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // Each case lists cycle type, period, base date, then the expected first and last of nine
        // dates. Type 0 gives 1 to 9 days before the base, and type 2 gives 1 to 9 months before
        // it.
        String[][] cases = {{"0", null, "2026-12-12", "2026-12-11", "2026-12-03"},
            {"1", "3", "2026-12-12", "2026-12-09", "2026-10-14"}, {"1", "7", "2026-12-12", "2026-12-06", "2026-10-11"},
            {"2", null, "2026-12-01", "2026-11-01", "2026-03-01"}};
        for (String[] c : cases) {
            List<Date> dates = MDSHistoryDataHelper.getHistoryDateByCytype(c[0], f.parse(c[2]), c[1]);
            assertEquals(9, dates.size());
            assertEquals(c[3] + " " + c[4], f.format(dates.get(0)) + " " + f.format(dates.get(8)), c[0] + "/" + c[1]);
        }
    }
}
