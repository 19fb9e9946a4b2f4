/*
 * Runs each plan data operation plug-in on the test host against one fixture, then checks stored
 * bills, mds_syncplanlog rows and dispatched jobs. DATA maps the forecast and MDS forms onto
 * mds_plandata. Versions V1 to V3 already have mds_data and V4 and V5 have none, so the submit and
 * audit tests expect status copied for the first group and a transfer job for the second.
 * assertTransfer checks the single log row and the single job together, because the job id joins
 * the version number and the log id.
 */
package kd.mmc.mds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner.OpResult;
import kd.bos.schedule.api.JobInfo;
import kd.mmc.mds.opplugin.FcDynamicFastPhotoPlugin;
import kd.mmc.mds.opplugin.PlandataAuditOp;
import kd.mmc.mds.opplugin.PlandataDelOp;
import kd.mmc.mds.opplugin.PlandataEnableOp;
import kd.mmc.mds.opplugin.PlandataListSubmitOp;
import kd.mmc.mds.opplugin.PlandataMdsSaveOp;
import kd.mmc.mds.opplugin.PlandataMdsSubmitOp;
import kd.mmc.mds.opplugin.PlandataMultiSaveOp;
import kd.mmc.mds.opplugin.PlandataSaveOp;
import kd.mmc.mds.opplugin.PlandataSubmitOp;

/** One test per plan data job (jobs 1-9 and 14), each through its plug-in as the host runs it. */
class PlanDataOperationsTest {

    private static final String FC = "mds_forecastplandata";
    private static final String MDS = "mds_mdsplandata";
    /**
     * Each entry fills qty1 and qty3, but only qty1 has a date node, so the tests expect qty3 to
     * be cleared.
     */
    private static final String ROWS = "'entryentity':[{'material':'@bd_material:11','prodorg':'@bos_org:100',"
        + "'edituser':'@bos_user:1','qty1':5.0,'qty3':7.0}],'dateentity':[{'fieldkey':'qty1','targetdate':'2027-01-04'}]}";
    /**
     * Bill 51 is audited and enabled and 52 is only enabled. mds_data 81 starts as A and disabled,
     * so a copied status is visible.
     */
    private static final String DATA = "{'context':{'user':1,'org':100},"
        + "'forms':{'mds_forecastplandata':'mds_plandata','mds_mdsplandata':'mds_plandata'},"
        + "'bos_org':[{'id':100,'name':'Plant 1'}],"
        + "'bd_material':[{'id':11,'number':'M1','status':'C','enable':'1'},{'id':12,'number':'M2','status':'C','enable':'1'}],"
        + "'mds_vrds':[{'id':7,'number':'V1','vertype':'0','status':'C','enable':'1'},"
        + "{'id':8,'number':'V2','vertype':'0','status':'C','enable':'1'},"
        + "{'id':9,'number':'V3','vertype':'1','status':'C','enable':'1'},"
        + "{'id':10,'number':'V4','vertype':'0','status':'C','enable':'1'},"
        + "{'id':6,'number':'V5','vertype':'0','status':'C','enable':'1'}],"
        + "'mds_plandata':[{'id':51,'fcvrnnum':'@mds_vrds:7','billstatus':'C','enablestatus':'1'," + ROWS + ","
        + "{'id':52,'fcvrnnum':'@mds_vrds:8','billstatus':'A','enablestatus':'1'," + ROWS + ","
        + "{'id':53,'fcvrnnum':'@mds_vrds:9','billstatus':'A'," + ROWS + ","
        + "{'id':54,'fcvrnnum':'@mds_vrds:10','billstatus':'A'," + ROWS + "],"
        + "'mds_data':[{'id':81,'fcvrnnum':'@mds_vrds:7','billstatus':'A','enablestatus':'0'},"
        + "{'id':82,'fcvrnnum':'@mds_vrds:8','billstatus':'A'},{'id':83,'fcvrnnum':'@mds_vrds:9'}],"
        + "'mds_mdsplandatamulti':[{'id':95,'fcvrnnum':'@mds_vrds:9','creator':1},{'id':96,'fcvrnnum':'@mds_vrds:7'},"
        + "{'id':61,'fcvrnnum':'@mds_vrds:6','entryentity':[{'material':'@bd_material:11','prodorg':'@bos_org:100','qty1':2.0},"
        + "{'material':'@bd_material:12','prodorg':'@bos_org:100','qty1':3.0}],"
        + "'dateentity':[{'fieldkey':'qty1','targetdate':'2027-01-04'}]}]}";

    private static DynamicObject row(String entity, long id, int index) {
        // The entry row at that index of a stored bill.
        return TestHost.stored(entity, id).getDynamicObjectCollection("entryentity").get(index);
    }

    /** The one transfer job dispatched, for that version and the log row stored for it. */
    private static DynamicObject assertTransfer(String version) {
        List<DynamicObject> logs = TestHost.stored("mds_syncplanlog");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals(version, log.getString("version.number"));
        assertEquals("A", log.getString("direction"));
        assertEquals(1, TestHost.jobs().size());
        JobInfo job = TestHost.jobs().get(0);
        // The job id is the version number, an underscore, then the log id.
        assertEquals(version + "_" + log.getPkValue(), job.getId());
        assertEquals("kd.mmc.mds.common.plandata.PlanDataToFcDataTask", job.getTaskClassname());
        assertEquals(version, job.getParams().get("versionNumber"));
        assertEquals(log.getPkValue(), job.getParams().get("logId"));
        return log;
    }

    private static String status(String entity, long id) {
        return TestHost.stored(entity, id).getString("billstatus");
    }

    @Test
    void saveClearsUnnamedQuantitiesSetsBillnoAndDispatchesTransfer() {
        // Saving sets billno to the version number and dispatches a transfer for V1, whose log
        // records syncresult C.
        OpResult r = TestHost.op(DATA, PlandataSaveOp.class, FC, "save", 51L);
        assertEquals(Collections.emptyList(), r.errorsOf(51));
        assertEquals("V1", TestHost.stored("mds_plandata", 51).getString("billno"));
        assertEquals(new BigDecimal("5.0"), row("mds_plandata", 51, 0).get("qty1"));
        assertNull(row("mds_plandata", 51, 0).get("qty3"));
        assertEquals("C", assertTransfer("V1").getString("syncresult"));
    }

    @Test
    void mdsSaveWritesChildSnapshotIdAndDispatchesTransfer() {
        OpResult r = TestHost.op(DATA, PlandataMdsSaveOp.class, MDS, "save", 53L);
        assertEquals(Collections.emptyList(), r.errorsOf(53));
        // The entry gets the id of V3's snapshot 95, and 95 receives the entry's material.
        assertEquals(95L, row("mds_plandata", 53, 0).getLong("childid"));
        assertEquals(11L, row("mds_mdsplandatamulti", 95, 0).getLong("material"));
        assertEquals("V3", TestHost.stored("mds_plandata", 53).getString("billno"));
        assertTransfer("V3");
    }

    @Test
    void multiSaveCreatesParentPlanDataWithNumberedRows() {
        OpResult r = TestHost.op(DATA, PlandataMultiSaveOp.class, "mds_mdsplandatamulti", "save", 61L);
        assertEquals(Collections.emptyList(), r.errorsOf(61));
        // The new parent is the fifth mds_plandata, after fixture bills 51 to 54.
        DynamicObject parent = TestHost.stored("mds_plandata").get(4);
        assertEquals("V5", parent.getString("billno"));
        // Child rows point back to the new parent, and the parent's rows are numbered from 1 in
        // child order.
        assertEquals(parent.getPkValue(), row("mds_mdsplandatamulti", 61, 1).get("parentid"));
        assertEquals(1, row("mds_plandata", (Long) parent.getPkValue(), 0).getInt("seq"));
        assertEquals(2, row("mds_plandata", (Long) parent.getPkValue(), 1).getInt("seq"));
        assertEquals(new BigDecimal("3.0"), row("mds_plandata", (Long) parent.getPkValue(), 1).get("qty1"));
        assertTransfer("V5");
    }

    /** Each synced bill gets its status transfer, not only the first. */
    @Test
    void submitTransfersStatusOfSyncedVersionsAndDispatchesTheOthers() {
        // 51 and 52 have mds_data, so 81 and 82 become B and 81 takes enablestatus 1. 54 has none
        // and gets the only transfer job, with no syncresult yet.
        OpResult r = TestHost.op(DATA, PlandataSubmitOp.class, FC, "submit", 51L, 52L, 54L);
        assertEquals(Collections.emptyList(), r.errorsOf(54));
        assertEquals("B", status("mds_data", 81));
        assertEquals("1", TestHost.stored("mds_data", 81).getString("enablestatus"));
        assertEquals("B", status("mds_data", 82));
        assertNull(assertTransfer("V4").get("syncresult"));
        assertNull(row("mds_plandata", 54, 0).get("qty3"));
    }

    @Test
    void mdsSubmitClearsQuantitiesWithoutTransfer() {
        // Submitting from the MDS form changes only the bill: no log row and no job.
        OpResult r = TestHost.op(DATA, PlandataMdsSubmitOp.class, MDS, "submit", 53L);
        assertEquals(Collections.emptyList(), r.errorsOf(53));
        assertEquals("B", status("mds_plandata", 53));
        assertNull(row("mds_plandata", 53, 0).get("qty3"));
        assertEquals(0, TestHost.jobs().size());
        assertEquals(0, TestHost.stored("mds_syncplanlog").size());
    }

    @Test
    void listSubmitTransfersStatusOfItsVersionOnly() {
        // Only mds_data 81 of V1 changes; 82 of V2 stays A.
        OpResult r = TestHost.op(DATA, PlandataListSubmitOp.class, FC, "submit", 51L);
        assertEquals(Collections.emptyList(), r.errorsOf(51));
        assertEquals("B", status("mds_data", 81));
        assertEquals("A", status("mds_data", 82));
        assertNull(row("mds_plandata", 51, 0).get("qty3"));
    }

    /** Each synced bill gets its status transfer on audit too. */
    @Test
    void auditTransfersStatusOfSyncedVersionsAndDispatchesTheOthers() {
        // Audit copies C onto the mds_data of both synced bills and sends V4 to a transfer.
        TestHost.op(DATA, PlandataAuditOp.class, FC, "audit", 51L, 52L, 54L);
        assertEquals("C", status("mds_data", 81));
        assertEquals("C", status("mds_data", 82));
        assertNull(assertTransfer("V4").get("syncresult"));
    }

    @Test
    void enableTransfersPlanDataStatus() {
        // Enable copies bill 51's C and 1 onto 81 only.
        TestHost.op(DATA, PlandataEnableOp.class, FC, "enable", 51L);
        assertEquals("C", status("mds_data", 81));
        assertEquals("1", TestHost.stored("mds_data", 81).getString("enablestatus"));
        assertEquals("A", status("mds_data", 82));
    }

    @Test
    void deleteRemovesVersionDataAndMdsSnapshots() {
        // Deleting V3's bill from the MDS form also removes its mds_data 83 and snapshot 95, while
        // V1's data 81 stays.
        TestHost.op(DATA, PlandataDelOp.class, MDS, "delete", 53L);
        assertNull(TestHost.stored("mds_plandata", 53));
        assertNull(TestHost.stored("mds_data", 83));
        assertNull(TestHost.stored("mds_mdsplandatamulti", 95));
        assertNotNull(TestHost.stored("mds_data", 81));
        // From the forecast form, V1's mds_data goes, but its snapshot 96 stays.
        TestHost.op(DATA, PlandataDelOp.class, FC, "delete", 51L);
        assertNull(TestHost.stored("mds_data", 81));
        assertNotNull(TestHost.stored("mds_mdsplandatamulti", 96));
    }

    @Test
    void fastPhotoDispatchesSnapshotJob() {
        OpResult r = TestHost.op(DATA, FcDynamicFastPhotoPlugin.class, FC, "fastphoto", 51L, 52L);
        assertEquals(Collections.emptyList(), r.errorsOf(51));
        List<?> ids = (List<?>) TestHost.jobs().get(0).getParams().get("PlanDataIDs");
        // The ids arrive as strings, and they are sorted because the set behind the job does not
        // fix their order.
        assertEquals(Arrays.asList("51", "52"), ids.stream().sorted().collect(Collectors.toList()));
        assertEquals(1, TestHost.jobs().size());
    }
}
