/*
 * Saves MDS plan data bills and starts a task transfer for each saved bill through a new sync log
 * row. Before the transaction each bill is passed to clearOtherData and its billno is copied from
 * the linked version's number. At the end of the transaction a mds_syncplanlog row is created and
 * saved, and its primary key is passed with the version number to tranPlanDataToFcDataByTask.
 */
package kd.mmc.mds.opplugin;

import java.util.Calendar;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.opplugin.validator.MdsPlanDataValidator;
import kd.mmc.mds.opplugin.validator.PlanDataConfigValidator;
import kd.mmc.mds.opplugin.validator.PlanDataPlanScopeValidator;

public class PlandataMdsSaveOp extends AbstractOperationServicePlugIn {

    private final static Log log = LogFactory.getLog(PlandataMdsSaveOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for(DynamicObject dynamicObject : objs){
            FCPlanDataHelper.clearOtherData(dynamicObject);
            DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
            // billno mirrors the version number; when the bill has no version, billno keeps
            // whatever value it had.
            if(version != null){
                dynamicObject.set("billno", version.get("number"));
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        DynamicObject[] objs = e.getDataEntities();
        for(DynamicObject dynamicObject : objs)
        {
            DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
            // One log row is created per bill, so saving n bills writes n rows and starts n
            // transfers.
            DynamicObject syncLog = ormCreate("mds_syncplanlog");
            syncLog.set("version",version);
            // direction A, status C, enable 1 and syncresult C are fixed codes set on every log
            // row written here.
            syncLog.set("direction", "A");
            syncLog.set("status", "C");
            syncLog.set("enable", 1);
            syncLog.set("syncresult", "C");
            syncLog.set("creator", RequestContext.get().getCurrUserId());
            syncLog.set("createtime", Calendar.getInstance().getTime());
            // The row is saved on its own before the transfer call, so the key read with
            // syncLog.getPkValue() belongs to a stored row.
            SaveServiceHelper.save(new DynamicObject[]{syncLog});
            // The version number is read directly, so fcvrnnum must be set on each bill that
            // reaches this hook.
            PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version.getString("number"),syncLog.getPkValue());
        }
    }

    /**
     * Returns a new, unsaved dynamic object of the given entity type.
     */
    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
        e.getFieldKeys().add("entryentity.edituser");
        e.getFieldKeys().add("entryentity.editcreatedate");
        e.getFieldKeys().add("entryentity.entrymodifier");
        e.getFieldKeys().add("entryentity.editdate");
        e.getFieldKeys().add("entryentity.childid");
        // Unlike the submit plugins, this save also loads entryentity.planscope but not the
        // form-specific field list from PlanDataFieldsSetter.
        e.getFieldKeys().add("entryentity.planscope");
        e.getFieldKeys().addAll(FCPlanDataHelper.getEntryEntityFieldKeys());
        e.getFieldKeys().addAll(FCPlanDataHelper.getDateEntityFieldKeys());
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MdsPlanDataValidator());
        e.addValidator(new PlanDataConfigValidator());
        e.addValidator(new PlanDataPlanScopeValidator());
    }
}
