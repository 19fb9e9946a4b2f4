/*
 * Runs the field set enable operation and several import plug-ins on the test host, then checks
 * stored records and import log lines. Import sheets use four header rows: title, tip, field keys
 * in row 2 and display names in row 3, with data from row 4. importPlan builds such a sheet for
 * the plan data import, with date headings among the row 3 names and no key above them. The
 * remaining tests check override fields, which decide which existing record an import row updates,
 * and which import mode controls are locked.
 */
package kd.mmc.mds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.HostRunner.OpResult;
import kd.bos.host.ImportRunner;
import kd.mmc.mds.opplugin.FCPlanDataImportPlugin;
import kd.mmc.mds.opplugin.PlandataSetEnableOp;
import kd.mmc.mds.opplugin.PurQuotaDataImportPlugin;
import kd.mmc.mds.opplugin.SafetyStockImportPlugin;
import kd.mmc.mds.opplugin.StockUpStatusImportPlugin;
import kd.mmc.mds.opplugin.orderpool.OrderPoolImportOp;

/** Jobs 10, 11 and 41-44: enabling a plan data field set, and the import plug-ins as the host runs them. */
class FieldSetImportTest {

    private static final String SET = "mds_plandatafieldset";
    private static final String PLAN = "mds_plandata";

    /** Imports into mds_plandata a sheet with these date headings (blank cells where empty) and data rows. */
    private static List<String> importPlan(String dates, String... data) throws Exception {
        // Version V1 must exist so the fcvrnnum.number column resolves to id 7.
        TestHost.load("{'mds_vrds':[{'id':7,'number':'V1'}]}");
        String[] rows = new String[4 + data.length];
        rows[0] = "T";
        rows[1] = "tip";
        rows[2] = "billno|fcvrnnum.number";
        // The first two names cover billno and fcvrnnum; every name after them is a date heading.
        rows[3] = "No|Version|" + dates;
        System.arraycopy(data, 0, rows, 4, data.length);
        File file = TestHost.sheet(rows);
        try (InputStream in = new FileInputStream(file); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Row names = wb.getSheetAt(0).getRow(3);
            // Missing cells in the names row are created blank, so an empty heading is a present
            // but empty cell. The bad heading test relies on this for column 4.
            for (int c = 0; c < names.getLastCellNum(); c++) {
                if (names.getCell(c) == null) {
                    names.createCell(c);
                }
            }
            try (OutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        }
        return ImportRunner.run(FCPlanDataImportPlugin.class.getName(), PLAN, file.getPath());
    }

    private static List<String> importInto(Class<?> plugin, String entity, String... rows) throws Exception {
        return ImportRunner.run(plugin.getName(), entity, TestHost.sheet(rows).getPath());
    }

    private static String overrideFields(BatchImportPlugin plugin, String entity) {
        // A context with no urls and no params is enough to read the override fields config.
        plugin.setContext(new ImportContext(entity, Collections.<String>emptyList(), new HashMap<String, Object>()));
        return plugin.getOverrideFieldsConfig().toString();
    }

    @Test
    void enableRefusesCodesRepeatedInTheBatchOrAlreadyEnabled() {
        // Ids 1 and 2 repeat code F1 within one batch, id 3 meets the already enabled id 4 under
        // F2, and id 5 stands alone.
        OpResult r = TestHost.op("{'" + SET + "':[{'id':1,'number':'F1','enable':'0'},{'id':2,'number':'F1','enable':'0'},"
            + "{'id':3,'number':'F2','enable':'0'},{'id':4,'number':'F2','enable':'1'},{'id':5,'number':'F3','enable':'0'}]}",
            PlandataSetEnableOp.class, SET, "enable", 1L, 2L, 3L, 5L);
        List<String> repeated = Collections.singletonList("该编码在操作中重复。");
        assertEquals(repeated, r.errorsOf(1));
        assertEquals(repeated, r.errorsOf(2));
        assertEquals(Collections.singletonList("该编码存在已启用的数据。"), r.errorsOf(3));
        assertEquals(Collections.emptyList(), r.errorsOf(5));
        // Refused bills keep enable 0; only id 5 becomes enabled.
        assertEquals("0", TestHost.stored(SET, 1).getString("enable"));
        assertEquals("0", TestHost.stored(SET, 3).getString("enable"));
        assertEquals("1", TestHost.stored(SET, 5).getString("enable"));
    }

    @Test
    void planImportNumbersDateColumnsInColumnOrder() throws Exception {
        // Headings are not in date order, yet bills must number qty1 to qty3 by column position.
        List<String> log = importPlan("2027-01-11|2027-01-04|2027-01-18", "P1|V1|10|20|30", "P2|V1|1|2|3");
        List<DynamicObject> bills = TestHost.stored(PLAN);
        assertEquals(2, bills.size(), log.toString());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (int b = 0; b < 2; b++) {
            DynamicObject bill = bills.get(b);
            assertEquals("P" + (b + 1), bill.getString("billno"));
            assertEquals(7L, bill.getLong("fcvrnnum"));
            StringBuilder found = new StringBuilder();
            for (DynamicObject node : bill.getDynamicObjectCollection("dateentity")) {
                String key = node.getString("fieldkey");
                found.append(key).append('=').append(day.format(node.getDate("targetdate"))).append(':')
                    .append(bill.getBigDecimal(key).intValue()).append(' ');
            }
            // P1's quantities are 10, 20, 30 and P2's are 1, 2, 3; each node pairs its column's
            // date with its quantity.
            int f = b == 0 ? 10 : 1;
            assertEquals("qty1=2027-01-11:" + f + " qty2=2027-01-04:" + 2 * f + " qty3=2027-01-18:" + 3 * f + " ",
                found.toString());
        }
    }

    @Test
    void planImportWithBadDateHeadingsSavesNothing() throws Exception {
        // Columns count from 1, with the two named columns first, so heading k is column k+2: 1700
        // is column 3, the blank is 4, abc is 6 and 10000 is 8. 1753 and 9999 pass, and both
        // columns of the repeated date, 5 and 7, are listed. Every fault goes into one log line.
        assertEquals(Collections.singletonList("row 0: 第3列年份超出范围，第6列[abc]时间格式有误，第8列年份超出范围，"
            + "第[4]列为空，第[5, 7]列重复日期为'2027-01-04'"),
            importPlan("1700-01-01||2027-01-04|abc|2027-01-04|10000-01-01|1753-01-01|9999-12-31", "P1|V1|1|2|3"));
        StringBuilder many = new StringBuilder("2027-01-01");
        // 151 distinct headings in all: d/28+1 gives the month and d%28+1 the day, one more than
        // the 150 limit.
        for (int d = 1; d <= 150; d++) {
            many.append(String.format("|2027-%02d-%02d", d / 28 + 1, d % 28 + 1));
        }
        assertEquals(Collections.singletonList("row 0: 时间列超长，请控制在150个时间周期内"),
            importPlan(many.toString(), "P1|V1|1"));
        // No date headings at all.
        assertEquals(Collections.singletonList("row 0: 时间列为空"), importPlan("", "P1|V1"));
    }

    @Test
    void safetyStockImportTakesTheUnitFromTheMaterial() throws Exception {
        TestHost.load("{'bd_measureunits':[{'id':12,'number':'PCS'},{'id':13,'number':'KG'}],'bd_material':["
            + "{'id':11,'number':'M1','baseunit':'@bd_measureunits:12'},{'id':21,'number':'M2','baseunit':'@bd_measureunits:13'}],"
            + "'mds_safetystock':[{'id':5,'material':'@bd_material:11','unit':'@bd_measureunits:12','saftytype':'A',"
            + "'effecttime':'2026-01-01','loseeffecttime':'2027-01-01','qty':1}]}");
        // Record 5 stays first and the three rows are stored as new records, so indices 1 to 3
        // follow the sheet. The M1 row asks for KG but gets 12, M1's base unit; the row with no
        // material gets 0.
        List<String> log = importInto(SafetyStockImportPlugin.class, "mds_safetystock", "T", "tip",
            "material.number|unit.number|qty", "n|n|n", "M1|KG|3", "M2|PCS|4", "|PCS|5");
        List<DynamicObject> stored = TestHost.stored("mds_safetystock");
        assertEquals(4, stored.size(), log.toString());
        assertEquals(12L, stored.get(1).getLong("unit"));
        assertEquals(13L, stored.get(2).getLong("unit"));
        assertEquals(0L, stored.get(3).getLong("unit"));
        assertEquals("[material, saftytype, effecttime, loseeffecttime]",
            overrideFields(new SafetyStockImportPlugin(), "mds_safetystock"));
    }

    @Test
    void stockUpStatusImportOverridesOnlyTheModeById() throws Exception {
        TestHost.load("{'mds_stockupstatus':[{'id':5,'name':'Old','stockupmode':'A'}]}");
        // The row matches id 5 because id is the only override field; only stockupmode changes,
        // and name keeps its stored value.
        assertEquals(Collections.singletonList("row 4: updated id 5"), importInto(StockUpStatusImportPlugin.class,
            "mds_stockupstatus", "T", "tip", "name|stockupmode|id", "n|n|n", "New|B|5"));
        assertEquals("Old", TestHost.stored("mds_stockupstatus", 5).getString("name"));
        assertEquals("B", TestHost.stored("mds_stockupstatus", 5).getString("stockupmode"));
        assertEquals("[id]", overrideFields(new StockUpStatusImportPlugin(), "mds_stockupstatus"));
    }

    @Test
    void purQuotaImportLocksTheImportModeControls() {
        // getDefaultLockUIs names the controls locked on the import form.
        assertEquals(Arrays.asList("radiofield1", "radiofield2"), new PurQuotaDataImportPlugin().getDefaultLockUIs());
    }

    @Test
    void orderPoolImportOverridesById() throws Exception {
        TestHost.load("{'mds_orderpool':[{'id':5,'qty':1},{'id':6,'qty':2}]}");
        // The row carries id 6, so only record 6 takes qty 9 and record 5 keeps its value.
        assertEquals(Collections.singletonList("row 4: updated id 6"),
            importInto(OrderPoolImportOp.class, "mds_orderpool", "T", "tip", "id|qty", "n|n", "6|9"));
        assertEquals(9L, TestHost.stored("mds_orderpool", 6).getLong("qty"));
        assertEquals(1L, TestHost.stored("mds_orderpool", 5).getLong("qty"));
        assertEquals(Arrays.asList("radiofield", "radiofield1", "radiofield2", "keyfields"),
            new OrderPoolImportOp().getDefaultLockUIs());
    }
}
