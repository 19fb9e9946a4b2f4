/*
 * When plan data records are enabled, calls PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus
 * once per record with its forecast version number after the transaction ends.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/** 
 * 主计划数据表启用操作
 */

public class PlandataEnableOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PlandataEnableOp.class);

    public PlandataEnableOp() {
        super();
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            // Two records on the same version trigger the transfer twice, because versions are not
            // deduplicated.
            String version = obj.getString("fcvrnnum.number");
            PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(version);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // fcvrnnum.number must be loaded for the version lookup in endOperationTransaction.
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("enablestatus");
    }

}
