/*
 * Submits plan data bills and, per bill, either runs only the status transfer or writes a sync log
 * and starts the task transfer, the choice being made by checkSyncStatusPlanData on the version
 * number. Before the transaction each bill goes through clearOtherData; no billno is set on
 * submit. onPreparePropertys loads the bill's configured entry fields, version fields,
 * edit-tracking fields and the helper's field keys, so the hooks can read fcvrnnum.number.
 */
package kd.mmc.mds.opplugin;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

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
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.opplugin.validator.PlanDataConfigValidator;
import kd.mmc.mds.opplugin.validator.PlanDataPlanScopeValidator;
import kd.mmc.mds.opplugin.validator.PlanDataValidator;

public class PlandataSubmitOp extends AbstractOperationServicePlugIn {

    private final static Log log = LogFactory.getLog(PlandataSubmitOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for(DynamicObject dynamicObject : objs){
            FCPlanDataHelper.clearOtherData(dynamicObject);
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for(DynamicObject obj : objs){
            // version is the number read by path, while versionobj is the referenced object the
            // log row links to; both come from the same fcvrnnum field.
            String version = obj.getString("fcvrnnum.number");
            DynamicObject versionobj = obj.getDynamicObject("fcvrnnum");
            // When the check returns false, only the status transfer runs and no log row is
            // written; the next bill is then handled.
            if( !PlanDataToFcDataTranUtil.checkSyncStatusPlanData(versionobj.getString("number"))){
                PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(version);
                continue;
            }
            // This path writes a log row without setting syncresult, whereas the save plugins set
            // it to C.
            DynamicObject syncLog = ormCreate("mds_syncplanlog");
            syncLog.set("version",versionobj);
            syncLog.set("direction", "A");
            syncLog.set("status", "C");
            syncLog.set("enable", 1);
            // The creator is taken from getUserId of the request context.
            syncLog.set("creator", RequestContext.get().getUserId());
            syncLog.set("createtime", Calendar.getInstance().getTime());
            // The row is saved before tranPlanDataToFcDataByTask is called, so the key passed to
            // it belongs to a stored row.
            SaveServiceHelper.save(new DynamicObject[]{syncLog});
            PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version,syncLog.getPkValue());
        }
    }

    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        // Entry field keys come from PlanDataFieldsSetter for this entity name and are prefixed,
        // so a key k is loaded as entryentity.k.
        String formId = billEntityType.getName();
        List<String> allFields = PlanDataFieldsSetter.getAllFields(formId);
        allFields = allFields.stream().map(o->"entryentity." + o).collect(Collectors.toList());
        e.getFieldKeys().addAll(allFields);
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
        e.getFieldKeys().add("entryentity.edituser");
        e.getFieldKeys().add("entryentity.editcreatedate");
        e.getFieldKeys().add("entryentity.entrymodifier");
        e.getFieldKeys().add("entryentity.editdate");
        e.getFieldKeys().add("entryentity.childid");
        e.getFieldKeys().addAll(FCPlanDataHelper.getEntryEntityFieldKeys());
        e.getFieldKeys().addAll(FCPlanDataHelper.getDateEntityFieldKeys());
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PlanDataValidator());
        e.addValidator(new PlanDataConfigValidator());
        e.addValidator(new PlanDataPlanScopeValidator());
    }
}
