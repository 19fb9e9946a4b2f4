package kd.mmc.mds.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划数据传递到预测数据（mds_data）。
 */
public class PlanDataToFcDataTranUtil {

    private static final String TRAN_TASK_CLASS = "kd.mmc.mds.common.plandata.PlanDataToFcDataTask";

    /**
     * Copies billstatus and enablestatus of the version's first mds_plandata onto every mds_data of that version number.
     */
    public static void tranPlanDataToFcDataStatus(String version) {
        QFilter[] filters = new QFilter[]{new QFilter("fcvrnnum.number", "=", version)};
        // Only the first matching plan data is read. Other plan data of the same version are not
        // consulted.
        DynamicObject planData = QueryServiceHelper.queryOne("mds_plandata", "billstatus,enablestatus", filters);
        // The one filter fits both entities, since each carries fcvrnnum.
        DynamicObject[] fcDatas = BusinessDataServiceHelper.load("mds_data", "billstatus,enablestatus", filters);
        for (DynamicObject fcData : fcDatas) {
            fcData.set("billstatus", planData.get("billstatus"));
            fcData.set("enablestatus", planData.get("enablestatus"));
        }
        // Saved in one call. A version with no mds_data saves an empty array.
        SaveServiceHelper.save(fcDatas);
    }

    /**
     * Dispatches the transfer job (id: version number_log id) with the params "versionNumber" and "logId".
     */
    public static void tranPlanDataToFcDataByTask(String version, Object logId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("versionNumber", version);
        params.put("logId", logId);
        // The id joins version and log id, so version V1 with log 42 gives V1_42. The same version
        // can be transferred again under a new log.
        JobClient.dispatch(CalcuColumns.newJob(version + "_" + logId,
                ResManager.loadKDString("计划数据传递预测数据", "PlanDataToFcDataTranUtil_0", "mmc-mds-common", new Object[0]),
                TRAN_TASK_CLASS, params));
    }

    /**
     * True while the version's plan data is not transferred: no mds_data carries that version number.
     */
    public static boolean checkSyncStatusPlanData(String number) {
        // Any mds_data of the version counts as transferred, whatever its status.
        return !QueryServiceHelper.exists("mds_data", new QFilter[]{new QFilter("fcvrnnum.number", "=", number)});
    }
}
