/*
 * Starts a forecast calculation for one plan. The job is built first, then the plan's update lock
 * is taken. Only with the lock is the execution record marked running, saved and the job
 * dispatched, so a plan that is already locked is left untouched, with no status change and no
 * job.
 */
package kd.mmc.mds.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预测运算立即执行。
 */
public class ForecastCalUtil {

    /**
     * Passed by name, so the scheduler loads the task class; this module only supplies its params.
     */
    private static final String FORECAST_TASK_CLASS = "kd.mmc.mds.common.forecast.ForecastCalTask";

    /**
     * With the plan lock only: marks mds_forecastcal running and dispatches the job (id: plan billno). The second
     * argument is null at every caller and is not read.
     */
    public static void runImediatly(DynamicObject plan, Object view, Object execId, int calctype) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ForecastCalPlanID", plan.getLong("id"));
        params.put("ForecastCalID", execId);
        params.put("CalcType", calctype);
        // The job id is the plan's billno, so every run of one plan carries the same id.
        JobInfo jobInfo = CalcuColumns.newJob(plan.getString("billno"),
                ResManager.loadKDString("预测运算", "ForecastCalUtil_0", "mmc-mds-common", new Object[0]),
                FORECAST_TASK_CLASS, params);

        //加锁失败则不调度任务，执行记录状态不变
        if (!CalcuColumns.createLock("mds_forecastcalplan", "update", String.valueOf(plan.getLong("id")))) {
            return;
        }
        //更新预测运算执行记录状态
        DynamicObject execBill = BusinessDataServiceHelper.loadSingle(execId, "mds_forecastcal");
        execBill.set("calstatus", CalcuColumns.CalcStatus.RUNNING.getCode());
        // Saved before dispatch, so the record already reads running when the job is handed over.
        SaveServiceHelper.save(new DynamicObject[]{execBill});
        JobClient.dispatch(jobInfo);
    }
}
