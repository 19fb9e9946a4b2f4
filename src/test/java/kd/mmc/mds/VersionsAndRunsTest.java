/*
 * Runs the version, scheme and run-dispatch operation plug-ins against the shared DATA fixture
 * through TestHost, then checks each bill's errors, the stored rows and the jobs left on the host.
 * Each test passes DATA as a string, so every operation loads its own data file. Each test expects
 * the job list to hold only the jobs its own operations dispatched, so `jobs().get(0)` is the
 * first dispatch. "B" is the value every run test expects for a running row, and "E" the value the
 * suspend test expects.
 */
package kd.mmc.mds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.DataFile;
import kd.bos.host.Host;
import kd.bos.host.HostRunner;
import kd.bos.host.HostRunner.OpResult;
import kd.bos.schedule.api.JobInfo;
import kd.mmc.mds.opplugin.DPSSiteCalcListOp;
import kd.mmc.mds.opplugin.DPSSiteCalcOp;
import kd.mmc.mds.opplugin.DpsSiteExceSuspendOp;
import kd.mmc.mds.opplugin.ForecastCalExecListOp;
import kd.mmc.mds.opplugin.ForecastCalOp;
import kd.mmc.mds.opplugin.PlanExecImmedListOp;
import kd.mmc.mds.opplugin.PlanExecImmedOp;
import kd.mmc.mds.opplugin.PlanExecSetOp;
import kd.mmc.mds.opplugin.RPlanExceDeleteOp;
import kd.mmc.mds.opplugin.SuspendImmedOp;
import kd.mmc.mds.opplugin.VrdsSubmitOp;
import kd.mmc.mds.opplugin.VrdsUnsubmitOp;

/** Versions and runs (jobs 15-26): version submit and unsubmit, scheme delete, and the run dispatches. */
class VersionsAndRunsTest {

    private static final String DATA = "{'context':{'user':1,'org':100},"
        + "'mds_vrds':[{'id':7,'number':'V1','name':'W1','status':'C'},{'id':8,'number':'V2','name':'W2','status':'C'},"
        + "{'id':9,'number':'V3','name':'W3','status':'C'},{'id':10,'number':'V1','name':'W10','status':'A'},"
        + "{'id':11,'number':'V11','name':'W2','status':'A'},{'id':12,'number':'V1','name':'W2','status':'A'},"
        + "{'id':13,'number':'V13','name':'W13','status':'A'}],"
        + "'mds_plandata':[{'id':71,'fcvrnnum':'@mds_vrds:7'}],'mds_mdsplandata':[{'id':72,'fcvrnnum':'@mds_vrds:8'}],"
        + "'sch_taskdefine':[{'id':41,'classname':'kd.mmc.mds.common.dspsite.DPSSiteHandlerTask'},"
        + "{'id':42,'classname':'kd.mmc.mds.common.rplan.RPlanCalcTask'}],"
        + "'mds_rplancal':[{'id':21,'billno':'R1'},{'id':22,'billno':'R2'},{'id':23,'billno':'R3'}],"
        + "'mds_planexec':[{'id':31,'number':'PE1','rplancal':'@mds_rplancal:21','enable':'A'},"
        + "{'id':32,'number':'PE2','rplancal':'@mds_rplancal:23','enable':'E'},"
        + "{'id':33,'number':'PE3','rplancal':'@mds_rplancal:21','enable':''},{'id':0,'rplancal':'@mds_rplancal:22'}],"
        + "'mds_forecastcalplan':[{'id':61,'billno':'F1'},{'id':62,'billno':'F2','predversion':'@mds_vrds:7'}],"
        + "'mds_forecastcal':[{'id':51,'fcalplan':'@mds_forecastcalplan:61','calstatus':'A'},"
        + "{'id':52,'fcalplan':'@mds_forecastcalplan:62','calstatus':'E','createorg':'@bos_org:5'}],"
        + "'mds_siteschemedef':[{'id':81,'number':'S1'},{'id':82,'number':'S2'}],"
        + "'mds_dpsplanexec':[{'id':91,'dpssitescheme':'@mds_siteschemedef:81','enable':'A'},"
        + "{'id':92,'dpssitescheme':'@mds_siteschemedef:82','enable':'E','jobid':'S2'},{'id':93,'enable':'A'}]}";
    /**
     * The error every plug-in in these tests is expected to raise for a bill whose id is 0.
     */
    private static final String UNSAVED = "运算方案没有保存，请保存后再操作。";

    /** The stored status of version 9 when the plug-ins after VrdsUnsubmitOp begin their transaction. */
    static String statusInTransaction;

    /** Runs after VrdsUnsubmitOp in the same operation, before the standard unsubmit writes. */
    public static class StatusProbe extends AbstractOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            // This reads the stored row, not the bill in the operation, so it records what
            // VrdsUnsubmitOp had already written when this later plug-in's transaction began.
            statusInTransaction = TestHost.stored("mds_vrds", 9).getString("status");
        }
    }

    private static Map<String, Object> params(int job) {
        // The index follows dispatch order, so 0 is the first job the operation created.
        return TestHost.jobs().get(job).getParams();
    }

    private static DynamicObject last(String entity) {
        List<DynamicObject> all = TestHost.stored(entity);
        // This assumes the stored list keeps insertion order, so the row an operation made is
        // last. It throws on an empty list.
        return all.get(all.size() - 1);
    }

    private static void assertRunning(String entity, long id, String statusField) {
        assertEquals("B", TestHost.stored(entity, id).getString(statusField));
    }

    @Test
    void submitRefusesDuplicateNumberAndNameAndSubmitsTheRest() {
        // 10 reuses number V1 of submitted 7, 11 reuses name W2 of submitted 8, 12 clashes on
        // both, and 13 clashes on neither.
        OpResult r = TestHost.op(DATA, VrdsSubmitOp.class, "mds_vrds", "submit", 10L, 11L, 12L, 13L);
        String number = "“版本编码”已存在，请修改。";
        String name = "“版本名称”已存在，请修改。";
        assertEquals(Collections.singletonList(number), r.errorsOf(10));
        assertEquals(Collections.singletonList(name), r.errorsOf(11));
        // When both clash, the number message comes before the name message.
        assertEquals(Arrays.asList(number, name), r.errorsOf(12));
        assertTrue(r.errorsOf(13).isEmpty());
        // A refused version keeps status A, while 13 moves to B.
        assertEquals("A", TestHost.stored("mds_vrds", 10).getString("status"));
        assertEquals("B", TestHost.stored("mds_vrds", 13).getString("status"));
    }

    @Test
    void unsubmitUnauditsFreeVersionAndRefusesReferencedOnes() throws ReflectiveOperationException {
        // Two plug-ins are passed as one comma-joined class list, and the order puts StatusProbe
        // after VrdsUnsubmitOp in the same operation.
        OpResult r = HostRunner.op(TestHost.load(DATA), VrdsUnsubmitOp.class.getName() + "," + StatusProbe.class.getName(),
            "mds_vrds", "unsubmit", Arrays.asList(7L, 8L, 9L));
        String refused = "存在引用不能进行[unsubmit]操作。";
        // 7 is referenced by mds_plandata 71 and 8 by mds_mdsplandata 72. Only 9 is free.
        assertEquals(Collections.singletonList(refused), r.errorsOf(7));
        assertEquals(Collections.singletonList(refused), r.errorsOf(8));
        assertTrue(r.errorsOf(9).isEmpty());
        // "A" here shows that version 9 was already stored as unaudited before later plug-ins ran.
        assertEquals("A", statusInTransaction);
        assertEquals("A", TestHost.stored("mds_vrds", 9).getString("status"));
        assertEquals("C", TestHost.stored("mds_vrds", 7).getString("status"));
    }

    @Test
    void deleteRefusesSchemeInUseNamingItsExecutionsAndDeletesFreeOne() {
        // 21 is used by PE1 (31) and PE3 (33). 22 is used only by the unsaved id-0 row, which the
        // test expects not to block the delete.
        OpResult r = TestHost.op(DATA, RPlanExceDeleteOp.class, "mds_rplancal", "delete", 21L, 22L);
        assertEquals(Collections.singletonList("被[PE1][PE3]需求计划运算方案引用，不允许删除。"), r.errorsOf(21));
        assertNotNull(TestHost.stored("mds_rplancal", 21));
        assertNull(TestHost.stored("mds_rplancal", 22));
    }

    @Test
    void runNowDispatchesThePlanAndMarksTheExecutionRunning() {
        // Execution 32 points at scheme 23, so the job takes R3 from its billno, and task define
        // 42 from the sch_taskdefine row whose classname matches.
        TestHost.op(DATA, PlanExecImmedOp.class, "mds_planexec", "calculating", 32L);
        JobInfo job = TestHost.jobs().get(0);
        assertEquals(1, TestHost.jobs().size());
        assertEquals("R3", job.getId());
        assertEquals("需求计划运算", job.getName());
        assertEquals("kd.mmc.mds.common.rplan.RPlanCalcTask", job.getTaskClassname());
        assertEquals("42", job.getTaskDefineId());
        assertEquals(23L, job.getParams().get("RPlanCalID"));
        assertEquals(32L, job.getParams().get("PlanExecID"));
        // CalType is the Integer 0, so comparing it with 0L would fail.
        assertEquals(0, job.getParams().get("CalType"));
        // A direct run is expected to set both status and enable to "B".
        assertEquals("B", TestHost.stored("mds_planexec", 32).getString("status"));
        assertRunning("mds_planexec", 32, "enable");
    }

    @Test
    void secondRunOfALockedPlanOrSchemeDispatchesNothingAndLeavesItsRecord() {
        // After these replaces, forecast 52 shares plan 61 with 51, and DPS execution 92 shares
        // scheme 81 with 91. Executions 31 and 33 already share scheme 21 in DATA.
        String data = DATA.replace("'fcalplan':'@mds_forecastcalplan:62'", "'fcalplan':'@mds_forecastcalplan:61'")
            .replace("'dpssitescheme':'@mds_siteschemedef:82'", "'dpssitescheme':'@mds_siteschemedef:81'");
        Object[][] runs = {{PlanExecImmedOp.class, "mds_planexec", "enable", 31L, 33L},
            {ForecastCalOp.class, "mds_forecastcal", "calstatus", 51L, 52L},
            {DPSSiteCalcOp.class, "mds_dpsplanexec", "enable", 91L, 92L},
            {DPSSiteCalcListOp.class, "mds_dpsplanexec", "enable", 91L, 92L}};
        for (Object[] run : runs) {
            // Each pass runs both ids on the same plan or scheme: the first dispatches it and the
            // second must find it locked.
            TestHost.op(data, (Class<?>) run[0], (String) run[1], "calculating", (Long) run[3], (Long) run[4]);
            assertEquals(1, TestHost.jobs().size(), run[0].toString());
            // Exactly one row per entity may carry "B", so the refused row keeps its prior value.
            assertEquals(1, TestHost.stored((String) run[1]).stream()
                .filter(o -> "B".equals(o.getString((String) run[2]))).count(), run[0].toString());
        }
    }

    @Test
    void runFromListMakesNumberedExecutionUnlessEnableIsEmptyOrA() {
        DataFile file = TestHost.load(DATA);
        // Occupying the first number in the number cache forces the new execution to take -00002.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("planexecnumber")
            .put("mds_planexec-00001", "taken");
        // 31 (enable A) is dispatched as it is, 32 (enable E) gets a new execution copied from it,
        // and 33 (enable empty) is left untouched.
        TestHost.op(file, PlanExecImmedListOp.class, "mds_planexec", "calculating", 31L, 32L, 33L);
        DynamicObject made = last("mds_planexec");
        // Only one row is made, which brings the stored count to four.
        assertEquals(4, TestHost.stored("mds_planexec").size());
        assertEquals("mds_planexec-00002", made.getString("number"));
        // The new row points at the same scheme, 23, as 32.
        assertEquals("23", made.getString("rplancal"));
        assertEquals(1L, made.getLong("creator"));
        assertEquals(100L, made.getLong("createorg"));
        // The test asserts this control strategy value as a literal, without deriving it from
        // fixture data.
        assertEquals("5", made.getString("ctrlstrategy"));
        assertRunning("mds_planexec", made.getLong("id"), "enable");
        assertEquals(31L, params(0).get("PlanExecID"));
        // The new execution, not 32, is the second job dispatched.
        assertEquals(made.getPkValue(), params(1).get("PlanExecID"));
        assertEquals("", TestHost.stored("mds_planexec", 33).getString("enable"));
    }

    @Test
    void setRefusesAnUnsavedPlan() {
        // Only the unsaved id 0 is refused, so saved 31 passes the same call.
        OpResult r = TestHost.op(DATA, PlanExecSetOp.class, "mds_planexec", "calculatesetting", 0L, 31L);
        assertEquals(Collections.singletonList(UNSAVED), r.errorsOf(0));
        assertTrue(r.errorsOf(31).isEmpty());
    }

    @Test
    void suspendRefusesAnUnsavedPlan() {
        OpResult r = TestHost.op(DATA, SuspendImmedOp.class, "mds_planexec", "suspend", 0L);
        assertEquals(Collections.singletonList(UNSAVED), r.errorsOf(0));
    }

    @Test
    void unsavedPlanIsRefusedForCalculatingAndPassesOtherKeys() {
        OpResult run = TestHost.op(DATA, PlanExecImmedOp.class, "mds_planexec", "calculating", 0L);
        assertEquals(Collections.singletonList(UNSAVED), run.errorsOf(0));
        assertTrue(TestHost.jobs().isEmpty());
        // Under key "save", PlanExecSetOp lets the unsaved bill through to the result.
        assertEquals(1, TestHost.op(DATA, PlanExecSetOp.class, "mds_planexec", "save", 0L).bills.length);
    }

    @Test
    void forecastRunDispatchesThePlanAndMarksTheRecordRunning() {
        TestHost.op(DATA, ForecastCalOp.class, "mds_forecastcal", "calculating", 51L);
        JobInfo job = TestHost.jobs().get(0);
        assertEquals(1, TestHost.jobs().size());
        assertEquals("F1", job.getId());
        assertEquals("预测运算", job.getName());
        assertEquals("kd.mmc.mds.common.forecast.ForecastCalTask", job.getTaskClassname());
        // No sch_taskdefine row names ForecastCalTask, so the job is expected to carry no task
        // define id.
        assertNull(job.getTaskDefineId());
        assertEquals(61L, job.getParams().get("ForecastCalPlanID"));
        assertEquals(51L, job.getParams().get("ForecastCalID"));
        // The forecast run uses the param key CalcType, while the plan run uses CalType.
        assertEquals(0, job.getParams().get("CalcType"));
        assertRunning("mds_forecastcal", 51, "calstatus");
    }

    @Test
    void forecastRunFromListMakesNumberedRecordUnlessStatusIsA() {
        // 51 has calstatus A and is dispatched as it is. 52 has calstatus E and yields a new
        // record.
        TestHost.op(DATA, ForecastCalExecListOp.class, "mds_forecastcal", "calculating", 51L, 52L);
        DynamicObject made = last("mds_forecastcal");
        assertEquals(3, TestHost.stored("mds_forecastcal").size());
        assertEquals("mds_forecastcal-00001", made.getString("number"));
        // The new record keeps 52's plan 62 and takes predversion 7 from that plan. It takes
        // createorg 5 from row 52 itself, not from the context org 100.
        assertEquals("62", made.getString("fcalplan"));
        assertEquals("7", made.getString("predversion"));
        assertEquals("5", made.getString("createorg"));
        // No number was occupied in the cache for this entity, so the first number, -00001, is
        // used.
        assertEquals(0, made.getInt("calculatepro"));
        assertEquals(1L, made.getLong("creator"));
        assertRunning("mds_forecastcal", made.getLong("id"), "calstatus");
        assertEquals(51L, params(0).get("ForecastCalID"));
        assertEquals(made.getPkValue(), params(1).get("ForecastCalID"));
    }

    @Test
    void dpsRunDispatchesTheSchemeAndSkipsRowsWithoutOne() {
        // Row 93 has no scheme, so only 91 yields a job, and it is named after scheme 81's number
        // S1.
        TestHost.op(DATA, DPSSiteCalcOp.class, "mds_dpsplanexec", "calculating", 91L, 93L);
        JobInfo job = TestHost.jobs().get(0);
        assertEquals(1, TestHost.jobs().size());
        assertEquals("S1", job.getId());
        assertEquals("供应组织分配运算", job.getName());
        assertEquals("kd.mmc.mds.common.dspsite.DPSSiteHandlerTask", job.getTaskClassname());
        assertEquals("41", job.getTaskDefineId());
        assertEquals(81L, job.getParams().get("DPSSiteSchemeID"));
        assertEquals(91L, job.getParams().get("DPSSiteExecID"));
        assertRunning("mds_dpsplanexec", 91, "status");
        assertRunning("mds_dpsplanexec", 91, "enable");
    }

    @Test
    void dpsRunFromListMakesNumberedExecutionUnlessEnableIsA() {
        // 91 (enable A) is dispatched directly and 92 (enable E) yields a new execution on scheme
        // 82. 93 has enable A but no scheme, so it adds no job, which leaves two jobs in all.
        TestHost.op(DATA, DPSSiteCalcListOp.class, "mds_dpsplanexec", "calculating", 91L, 92L, 93L);
        DynamicObject made = last("mds_dpsplanexec");
        assertEquals(4, TestHost.stored("mds_dpsplanexec").size());
        assertEquals("mds_dpsplanexec-00001", made.getString("number"));
        assertEquals("82", made.getString("dpssitescheme"));
        // Unlike the forecast run, createorg here comes from the context org 100.
        assertEquals(100L, made.getLong("createorg"));
        assertEquals(1L, made.getLong("creator"));
        assertRunning("mds_dpsplanexec", made.getLong("id"), "enable");
        assertEquals(2, TestHost.jobs().size());
        assertEquals(91L, params(0).get("DPSSiteExecID"));
        assertEquals(made.getPkValue(), params(1).get("DPSSiteExecID"));
        assertEquals(82L, params(1).get("DPSSiteSchemeID"));
    }

    @Test
    void dpsSuspendInterruptsRecordedJobAndMarksEveryRowSuspended() {
        // Only 92 recorded a jobid (S2), so only S2 is interrupted, yet both rows are expected to
        // end with enable "E".
        TestHost.op(DATA, DpsSiteExceSuspendOp.class, "mds_dpsplanexec", "suspend", 91L, 92L);
        assertEquals(Collections.singleton("S2"), Host.get().interruptedJobs);
        assertEquals("E", TestHost.stored("mds_dpsplanexec", 91).getString("enable"));
        assertEquals("E", TestHost.stored("mds_dpsplanexec", 92).getString("enable"));
    }
}
