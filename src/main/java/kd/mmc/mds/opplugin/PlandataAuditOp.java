/*
 * Audit operation for plan data records. Before the transaction, each record goes to
 * FCPlanDataHelper.clearOtherData. After the transaction ends, each record's forecast version is
 * examined. If checkSyncStatusPlanData returns false, only the status transfer runs; otherwise a
 * sync log is saved and the data transfer starts as a task tied to that log.
 */
package kd.mmc.mds.opplugin;

import java.util.Calendar;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/** 
 * 主计划数据表审核操作
 */
public class PlandataAuditOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PlandataAuditOp.class);

    public PlandataAuditOp() {
        super();
    }

    /**
     * 审核操作前清空其他数据
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject dynamicObject : objs) {
            //将MDS主生产数据表字段都值都清空
            FCPlanDataHelper.clearOtherData(dynamicObject);
        }
    }

    /**
     * 主计划数据表审请求事务提交结束后传递数据
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            String version = obj.getString("fcvrnnum.number");
            DynamicObject versionobj = obj.getDynamicObject("fcvrnnum");
            // On false, the status transfer runs and no log is written. On true, a log row is
            // created first so the task can receive its id.
            if (!PlanDataToFcDataTranUtil.checkSyncStatusPlanData(versionobj.getString("number"))) {
                PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(version);
                continue;
            } else {
                // The log is saved before the transfer call so that its primary key exists to pass
                // on.
                DynamicObject syncLog = ormCreate("mds_syncplanlog");
                syncLog.set("version", versionobj);
                syncLog.set("direction", "A");
                syncLog.set("status", "C");
                syncLog.set("enable", 1);
                syncLog.set("creator", RequestContext.get().getCurrUserId());
                syncLog.set("createtime", Calendar.getInstance().getTime());
                SaveServiceHelper.save(new DynamicObject[]{syncLog});
                PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version,
                    syncLog.getPkValue());
            }
        }
    }

    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both version paths feed the check and transfers in endOperationTransaction, so they must
        // stay loaded.
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("enablestatus");
        e.getFieldKeys().add("entryentity");
    }

}
