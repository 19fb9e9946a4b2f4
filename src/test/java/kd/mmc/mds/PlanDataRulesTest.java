/*
 * Runs the plan data save, submit, multi-save and fast-photo plug-ins on data sets written as JSON
 * text, then checks the errors each bill id receives and the rows stored afterwards. Every data
 * set starts with BASE, which holds one org, three materials, three plan scopes, one material plan
 * scope record and five versions. Each test then closes BASE with its own bill lists, built from
 * the row, bill and nodes helpers. TestHost.op runs a plug-in class under an entity key and
 * operation name, and its OpResult gives the errors per bill id.
 */
package kd.mmc.mds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataFile;
import kd.bos.host.HostRunner.OpResult;
import kd.mmc.mds.opplugin.FcDynamicFastPhotoPlugin;
import kd.mmc.mds.opplugin.PlandataMdsSaveOp;
import kd.mmc.mds.opplugin.PlandataMdsSubmitOp;
import kd.mmc.mds.opplugin.PlandataMultiSaveOp;
import kd.mmc.mds.opplugin.PlandataSaveOp;

/** The rules under the plan data jobs: the validators, FCPlanDataHelper and their error paths. */
class PlanDataRulesTest {

    /**
     * Entity key for the forecast runs; the 'forms' map in BASE sends both this key and
     * mds_mdsplandata to the mds_plandata records.
     */
    private static final String FC = "mds_forecastplandata";
    private static final String MULTI = "mds_mdsplandatamulti";
    /**
     * Ends with a comma inside the open top-level object, so every use must append at least one
     * more list and the closing brace. Material 12 and version 9 have status 'A' rather than 'C',
     * and the tests expect them to be reported by number. Versions 8 and 9 have vertype '1' and
     * the others '0'. Material 11 lists scope 31 as in use and scope 32 as not in use. Scopes 32
     * and 33 belong to org 100, with type 'B' and type 'A'.
     */
    private static final String BASE = "{'context':{'user':1,'org':100},"
        + "'forms':{'mds_forecastplandata':'mds_plandata','mds_mdsplandata':'mds_plandata'},"
        + "'bos_org':[{'id':100,'name':'Plant 1'}],"
        + "'bd_material':[{'id':11,'number':'M1','status':'C','enable':'1'},{'id':12,'number':'M2','status':'A','enable':'1'},"
        + "{'id':13,'number':'M3','status':'C','enable':'1'}],"
        + "'msplan_planscope':[{'id':31,'name':'S1'},{'id':32,'name':'S2','createorg':'@bos_org:100',"
        + "'enable':'1','status':'C','type':'B'},{'id':33,'name':'S3','createorg':'@bos_org:100','enable':'1','status':'C','type':'A'}],"
        + "'msplan_matplanscop':[{'id':91,'material':'@bd_material:11','createorg':'@bos_org:100','enable':'1','status':'C',"
        + "'entrymatplanscop':[{'planscope':'@msplan_planscope:31','start_useing':'1'},"
        + "{'planscope':'@msplan_planscope:32','start_useing':'0'}]}],"
        + "'mds_vrds':[{'id':7,'number':'V1','vertype':'0','status':'C','enable':'1'},"
        + "{'id':8,'number':'V2','vertype':'1','status':'C','enable':'1'},"
        + "{'id':9,'number':'V9','vertype':'1','status':'A','enable':'1'},"
        + "{'id':10,'number':'V4','vertype':'0','status':'C','enable':'1'},"
        + "{'id':6,'number':'V5','vertype':'0','status':'C','enable':'1'}],";
    /**
     * One date node mapping quantity field qty1 to 2027-01-04; bill() adds it to every bill it
     * builds.
     */
    private static final String DATES = "'dateentity':[{'fieldkey':'qty1','targetdate':'2027-01-04'}]";

    /** An entry row of material m, plan scope s (none when 0) and more fields. */
    private static String row(int m, int s, String more) {
        // A reference such as '@bd_material:11' names the record of that entity and id in the same
        // JSON. With s == 0 the planscope key is left out entirely. A non-empty more must start
        // with a comma, as in row(11, 0, ",'qty1':1.0").
        return "{'material':'@bd_material:" + m + "','prodorg':'@bos_org:100'"
            + (s == 0 ? "" : ",'planscope':'@msplan_planscope:" + s + "'") + more + "}";
    }

    /** A plan data bill of that id and version with those rows and one date node. */
    private static String bill(int id, int version, String... rows) {
        // For example, bill(51, 9, row(11, 31, "")) gives bill 51 on version V9 with one row of M1
        // in scope S1, plus the single qty1 node.
        return "{'id':" + id + ",'fcvrnnum':'@mds_vrds:" + version + "','entryentity':["
            + String.join(",", rows) + "]," + DATES + "}";
    }

    /** Date nodes qty1.. on n days from the given day of 2027. */
    private static String nodes(int from, int n) {
        // Node i gets key qty(i+1) and date 2027-01-01 plus (from + i) days. So nodes(0, 150)
        // spans qty1..qty150 over 2027-01-01..2027-05-30, and nodes(150, 1) is a single qty1 node
        // on 2027-05-31.
        StringBuilder sb = new StringBuilder("'dateentity':[");
        for (int i = 0; i < n; i++) {
            // The first node gets no leading comma, which keeps the array valid for any n ≥ 1; n
            // == 0 gives an empty list.
            sb.append(i == 0 ? "" : ",").append("{'fieldkey':'qty").append(i + 1).append("','targetdate':'")
                .append(LocalDate.of(2027, 1, 1).plusDays(from + i)).append("'}");
        }
        return sb.append("]").toString();
    }

    /**
     * Reads the stored entry rows of the bill with that entity and id, as they are after the
     * operation.
     */
    private static DynamicObjectCollection rows(String entity, long id) {
        return TestHost.stored(entity, id).getDynamicObjectCollection("entryentity");
    }

    @Test
    void eachValidatorRejectsWrongVersionMaterialDuplicatesAndNegativeQuantities() {
        // Bill 51 has one sound row, so only its version V9 (vertype '1', status 'A') is wrong.
        // Bill 52 is on V7. It has two M1/S1 rows, the first with qty1 -1.0, and an M2 row with no
        // scope.
        String json = BASE + "'mds_plandata':[" + bill(51, 9, row(11, 31, "")) + ","
            + bill(52, 7, row(11, 31, ",'qty1':-1.0"), row(11, 31, ""), row(12, 0, "")) + "]}";
        // The same data and the same expected errors apply to all three save plug-ins, each run
        // under the forecast entity.
        for (Class<?> plugin : Arrays.asList(PlandataSaveOp.class, PlandataMdsSaveOp.class, PlandataMultiSaveOp.class)) {
            OpResult r = TestHost.op(json, plugin, FC, "save");
            assertEquals(Arrays.asList("版本类型为'MDS'，请使用版本类型为'Forecast'的版本定义。", "版本编码'V9'非审核且可用。"),
                r.errorsOf(51), plugin.getName());
            // The two M1/S1 rows give one duplicate message, not one per row. The messages come in
            // the order duplicate, bad quantity, material status.
            assertEquals(Arrays.asList("物料编码'M1'、供应组织'Plant 1'、计划范围'S1'的明细重复。", "'-1.0'格式有误。",
                "物料编码'M2'非审核且可用。"), r.errorsOf(52), plugin.getName());
        }
    }

    @Test
    void mdsSubmitChecksABillWithoutVersionWithTheOtherValidators() {
        // Bill 53 has no fcvrnnum, yet only the two scope messages are expected, the same pair
        // that scope 32 gives in the planScope test. So the lack of a version adds no error under
        // submit.
        String json = BASE + "'mds_plandata':[{'id':53,'entryentity':[" + row(11, 32, "") + "]," + DATES + "}]}";
        OpResult r = TestHost.op(json, PlandataMdsSubmitOp.class, "mds_mdsplandata", "submit");
        assertEquals(Arrays.asList("物料编码'M1',供应组织'Plant 1'不存在计划范围'S2'。", "请选择“供应组织”下已启用的“计划范围”。"),
            r.errorsOf(53));
    }

    @Test
    void mdsSaveCountsOtherBillsOfTheVersionAsDuplicatesAndSaveDoesNot() {
        // All three bills are on V8 (vertype '1'). Bills 55 and 56 repeat M1/S1 across bills; bill
        // 57 has no scope.
        String json = BASE + "'mds_plandata':[" + bill(55, 8, row(11, 31, "")) + "," + bill(56, 8, row(11, 31, ""))
            + "," + bill(57, 8, row(11, 0, "")) + "]}";
        String dup = "物料编码'M1'、供应组织'Plant 1'、计划范围'S1'的明细重复。";
        // The MDS save marks both clashing bills. Bill 57 is not counted with them although it has
        // the same material, because its row has no scope.
        OpResult r = TestHost.op(json, PlandataMdsSaveOp.class, "mds_mdsplandata", "save");
        assertEquals(Collections.singletonList(dup), r.errorsOf(55));
        assertEquals(Collections.singletonList(dup), r.errorsOf(56));
        assertEquals(Collections.emptyList(), r.errorsOf(57));
        // Replacing every vertype '1' with '0' turns V8 into a vertype '0' version, so the
        // forecast save accepts it. Under PlandataSaveOp the two bills no longer clash.
        r = TestHost.op(json.replace("'vertype':'1'", "'vertype':'0'"), PlandataSaveOp.class, FC, "save");
        assertEquals(Collections.emptyList(), r.errorsOf(55));
        assertEquals(Collections.emptyList(), r.errorsOf(56));
    }

    @Test
    void planScopeMustBeInUseForMaterialOrTheOrgDefault() {
        // For M1, scope 31 is in use, 32 is listed but not in use (type 'B'), 33 is not listed
        // (type 'A'), and bill 64 has no scope.
        String json = BASE + "'mds_plandata':[" + bill(61, 7, row(11, 31, "")) + "," + bill(62, 7, row(11, 32, ""))
            + "," + bill(63, 7, row(11, 33, "")) + "," + bill(64, 7, row(11, 0, "")) + "]}";
        OpResult r = TestHost.op(json, PlandataSaveOp.class, FC, "save");
        assertEquals(Collections.emptyList(), r.errorsOf(61));
        assertEquals(Arrays.asList("物料编码'M1',供应组织'Plant 1'不存在计划范围'S2'。", "请选择“供应组织”下已启用的“计划范围”。"),
            r.errorsOf(62));
        // S3 gives only the first message; the second message, which S2 also gets, is not raised
        // for S3.
        assertEquals(Collections.singletonList("物料编码'M1',供应组织'Plant 1'不存在计划范围'S3'。"), r.errorsOf(63));
        assertEquals(Collections.emptyList(), r.errorsOf(64));
    }

    @Test
    void mdsSaveCreatesThenRefillsTheUsersChildSnapshotWithTheUsersRows() {
        // load keeps one DataFile for both runs, so the second save sees what the first stored.
        // Bill 95 belongs to creator 2; the context user is 1. The third row is user 1's but
        // already carries childid 77.
        DataFile file = TestHost.load(BASE + "'mds_mdsplandatamulti':[{'id':95,'fcvrnnum':'@mds_vrds:8','creator':2}],"
            + "'mds_plandata':[" + bill(71, 8, row(11, 0, ",'edituser':'@bos_user:1'"), row(11, 31, ",'edituser':'@bos_user:2'"),
            row(13, 0, ",'edituser':'@bos_user:1','childid':77")) + "]}");
        // Running the save twice checks that the second run refills user 1's child bill instead of
        // adding another, since the count stays 2.
        for (int run = 0; run < 2; run++) {
            assertEquals(Collections.emptyList(), TestHost.op(file, PlandataMdsSaveOp.class, "mds_mdsplandata", "save").errorsOf(71));
            List<DynamicObject> children = TestHost.stored(MULTI);
            assertEquals(2, children.size());
            // Index 1 is the child created for user 1, after the stored bill 95. It holds user 1's
            // two rows (M1 and M3) and copies the date nodes.
            DynamicObject child = children.get(1);
            assertEquals(1L, child.getLong("creator"));
            assertEquals(2, child.getDynamicObjectCollection("entryentity").size());
            assertEquals(13L, child.getDynamicObjectCollection("entryentity").get(1).getLong("material"));
            assertEquals("qty1", child.getDynamicObjectCollection("dateentity").get(0).getString("fieldkey"));
            // Only the first row takes the child's id. Row 1 belongs to user 2 and stays 0, and
            // row 2 keeps its 77.
            assertEquals(child.getPkValue(), rows("mds_plandata", 71).get(0).get("childid"));
            assertEquals(0L, rows("mds_plandata", 71).get(1).getLong("childid"));
            assertEquals(77L, rows("mds_plandata", 71).get(2).getLong("childid"));
        }
        // Bill 95 of the other user gets no rows from user 1's save.
        assertTrue(rows(MULTI, 95).isEmpty());
    }

    @Test
    void multiSaveMergesIntoParentAndLimitsDateColumnsTo150() {
        // Parent 58 on V7 has nodes qty1 (01-04) and qty3 (01-18) and one M1 row with seq 3.
        // Parent 59 on V6 already has 150 nodes. Multi bill 65 on V7 carries M1 and M3 rows on
        // qty1 and qty2 (01-11). Bill 66 has 151 nodes; bills 67 and 68 each add one node to V6.
        String json = BASE + "'mds_plandata':[{'id':58,'fcvrnnum':'@mds_vrds:7','dateentity':[{'fieldkey':'qty1',"
            + "'targetdate':'2027-01-04'},{'fieldkey':'qty3','targetdate':'2027-01-18'}],"
            + "'entryentity':[" + row(11, 0, ",'seq':3,'qty1':1.0,'qty3':1.0") + "]},"
            + "{'id':59,'fcvrnnum':'@mds_vrds:6'," + nodes(0, 150) + "}],"
            + "'mds_mdsplandatamulti':[{'id':65,'fcvrnnum':'@mds_vrds:7','entryentity':["
            + row(11, 0, ",'qty1':3.0,'qty2':4.0") + "," + row(13, 0, ",'qty1':5.0,'qty2':6.0") + "],"
            + "'dateentity':[{'fieldkey':'qty1','targetdate':'2027-01-04'},{'fieldkey':'qty2','targetdate':'2027-01-11'}]},"
            + "{'id':66,'fcvrnnum':'@mds_vrds:10'," + nodes(0, 151) + "},"
            + "{'id':67,'fcvrnnum':'@mds_vrds:6'," + nodes(150, 1) + "},"
            + "{'id':68,'fcvrnnum':'@mds_vrds:6'," + nodes(149, 1) + "}]}";
        OpResult r = TestHost.op(json, PlandataMultiSaveOp.class, MULTI, "save");
        assertEquals(Collections.emptyList(), r.errorsOf(65));
        // 151 date columns are one over the limit of 150, hence the request to drop one period.
        assertEquals(Collections.singletonList("版本编码'V4'时间列超长，请减少1个周期。"), r.errorsOf(66));
        // Bill 67 has one node, but its date, day 150, is new to parent 59's 150 nodes, so the
        // merge would reach 151.
        assertEquals(Collections.singletonList("版本编码'V5'时间列超长，请减少1个周期。"), r.errorsOf(67));
        // Bill 68's day 149 matches the date of 59's last node, so the merged count stays at 150.
        assertEquals(Collections.emptyList(), r.errorsOf(68));
        // Still two plan data bills: accepted multi bills merge into the parent of their version
        // and create no new one.
        assertEquals(2, TestHost.stored("mds_plandata").size());
        DynamicObject parent = TestHost.stored("mds_plandata", 58);
        // The new 01-11 node is appended after the existing qty1 and qty3 nodes, keeping its own
        // key qty2, rather than placed in date order.
        assertEquals("2027-01-11", DataFile.toJson(parent.getDynamicObjectCollection("dateentity").get(2)).get("targetdate"));
        assertEquals("qty2", parent.getDynamicObjectCollection("dateentity").get(2).getString("fieldkey"));
        DynamicObjectCollection rows = parent.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // The M1 row is merged: qty1 is replaced (1.0 becomes 3.0, not 4.0), qty2 is added, and
        // qty3 and seq 3 are kept.
        assertEquals(Arrays.asList(new BigDecimal("3.0"), new BigDecimal("4.0"), new BigDecimal("1.0"), 3L),
            Arrays.asList(rows.get(0).get("qty1"), rows.get(0).get("qty2"), rows.get(0).get("qty3"), rows.get(0).get("seq")));
        assertEquals(13L, rows.get(1).getLong("material"));
        assertEquals(new BigDecimal("6.0"), rows.get(1).get("qty2"));
        // The M3 row is new to the parent and gets seq 4, one past the existing highest seq of 3.
        assertEquals(4, rows.get(1).getInt("seq"));
        // The multi bill's M3 row records the parent bill it merged into.
        assertEquals(58L, rows(MULTI, 65).get(1).getLong("parentid"));
    }

    @Test
    void fastPhotoNeedsSavedBillWithRowsAndQuantityDateNodes() {
        // Bill 81 has a version and dates but no rows. Bill 82 has rows but no date list. Bill
        // 83's only date node is 'deliverycolumn', not a qty column. The forecast bill has id 0,
        // so it is unsaved.
        String json = BASE + "'mds_plandata':[{'id':81,'fcvrnnum':'@mds_vrds:7'," + DATES + "},"
            + "{'id':82,'entryentity':[" + row(11, 0, "") + "]},"
            + "{'id':83,'entryentity':[" + row(11, 0, "") + "],'dateentity':[{'fieldkey':'deliverycolumn'}]}],"
            + "'mds_forecastplandata':[{'id':0,'entryentity':[" + row(11, 0, "") + "]," + DATES + "}]}";
        OpResult r = TestHost.op(json, FcDynamicFastPhotoPlugin.class, FC, "fastphoto");
        String noDates = "版本对应需求明细日期节点数据为空，操作失败。";
        assertEquals(Collections.singletonList("版本对应需求明细数据为空，操作失败。"), r.errorsOf(81));
        assertEquals(Collections.singletonList(noDates), r.errorsOf(82));
        assertEquals(Collections.singletonList(noDates), r.errorsOf(83));
        assertEquals(Collections.singletonList("快照数据不存在，操作失败。"), r.errorsOf(0));
        // No bill passed its checks, so no job was queued.
        assertEquals(0, TestHost.jobs().size());
        // Under 'save' the same plug-in reports nothing for bill 81, even though it has no rows,
        // and still queues no job.
        r = TestHost.op(json, FcDynamicFastPhotoPlugin.class, FC, "save", 81L, 82L);
        assertEquals(Collections.emptyList(), r.errorsOf(81));
        assertEquals(0, TestHost.jobs().size());
    }
}
