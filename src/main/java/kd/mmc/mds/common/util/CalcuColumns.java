package kd.mmc.mds.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 运算公共类：执行记录的状态编码、计划编制方案的立即运算及运算锁。
 */
public class CalcuColumns {

    /**
     * This class name both runs the job and finds its sch_taskdefine, so it must follow any rename
     * of the task class.
     */
    private static final String RPLAN_TASK_CLASS = "kd.mmc.mds.common.rplan.RPlanCalcTask";

    /**
     * 执行记录的单据状态。
     */
    public enum Billstatus {
        /** B: the run is planned (A is a saved record). */
        PLAN("B");

        private final String code;

        Billstatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 运算状态：A 未运算，E 暂停。
     */
    public enum CalcStatus {
        /** B: the run has started, the letter after A (not yet run). */
        RUNNING("B");

        private final String code;

        CalcStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 运算类型：调用方传的是序号，常量的顺序不能变。
     */
    public enum Caltype {
        /** Requirement plan calculation, ordinal 0. */
        XQJH_CAL
    }

    /**
     * With the plan lock only: marks the mds_planexec record planned and running and dispatches the job (id: plan billno).
     */
    public static void runImediatlyNoView(DynamicObject plan, int calType, Object execId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("RPlanCalID", plan.getLong("id"));
        params.put("PlanExecID", execId);
        params.put("CalType", calType);
        // The job is built before locking and is dispatched only if the lock is taken.
        JobInfo jobInfo = newJob(plan.getString("billno"),
                ResManager.loadKDString("需求计划运算", "CalcuColumns_0", "mmc-mds-common", new Object[0]),
                RPLAN_TASK_CLASS, params);

        //加锁失败则不调度任务，执行记录状态不变
        if (!createLock("mds_rplancal", "update", String.valueOf(plan.getLong("id")))) {
            return;
        }
        //更新执行记录状态
        DynamicObject execBill = BusinessDataServiceHelper.loadSingle(execId, "mds_planexec");
        // Both values are letter codes, not booleans; enable carries the run state here.
        execBill.set("status", Billstatus.PLAN.getCode());
        execBill.set("enable", CalcStatus.RUNNING.getCode());
        SaveServiceHelper.save(new DynamicObject[]{execBill});
        // Dispatched after the save, so the record already shows running when the job starts.
        JobClient.dispatch(jobInfo);
    }

    /**
     * Tries the DLock keyed "entity/op/id" and says whether it got it; the run releases it.
     */
    public static boolean createLock(String entity, String op, String id) {
        // E.g. key "mds_rplancal/update/1001"; tryLock returns at once and gives false when the
        // lock is already held.
        return DLock.create(entity + "/" + op + "/" + id).tryLock();
    }

    /**
     * A realtime concurrent job of the current user, org and language, bound to the task's sch_taskdefine if any.
     */
    static JobInfo newJob(String id, String name, String taskClassName, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        // The job id is the plan billno, so all runs of one plan share an id.
        jobInfo.setId(id);
        jobInfo.setName(name);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        // Concurrent runs are allowed; the per-plan lock keeps one run per plan.
        jobInfo.setRunConcurrently(true);
        //按任务类名查询运算任务定义
        DynamicObject taskDefine = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "id",
                new QFilter[]{new QFilter("classname", "=", taskClassName)});
        if (taskDefine != null) {
            // Without a task definition, only the class name identifies the task.
            jobInfo.setTaskDefineId(String.valueOf(taskDefine.getPkValue()));
        }
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        return jobInfo;
    }
}
