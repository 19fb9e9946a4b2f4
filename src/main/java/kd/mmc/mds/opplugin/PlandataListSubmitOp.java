/*
 * Runs the submit operation for plan data bills without writing a sync log. The framework first
 * asks onPreparePropertys which fields to load, then runs the two validators, passes each bill to
 * FCPlanDataHelper.clearOtherData before the transaction, and at the end of the transaction hands
 * each bill's version number to tranPlanDataToFcDataStatus.
 */
package kd.mmc.mds.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.opplugin.validator.PlanDataConfigValidator;
import kd.mmc.mds.opplugin.validator.PlanDataValidator;

public class PlandataListSubmitOp extends AbstractOperationServicePlugIn {

    private final static Log log = LogFactory.getLog(PlandataListSubmitOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This runs before the save transaction, so whatever clearOtherData changes on a bill is
        // already in place when the bill is written.
        DynamicObject[] objs = e.getDataEntities();
        for(DynamicObject dynamicObject : objs){
            FCPlanDataHelper.clearOtherData(dynamicObject);
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for(DynamicObject obj : objs){
            // The number is read by path through the fcvrnnum reference, which is available
            // because onPreparePropertys requests fcvrnnum.number.
            String version = obj.getString("fcvrnnum.number");
            PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(version);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        // The field list depends on the bill's entity name, so each form using this plugin loads
        // its own configured fields; each key is prefixed because the fields belong to the entry
        // rows, so a key k is loaded as entryentity.k.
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
        e.getFieldKeys().add("entryentity.childid");
        e.getFieldKeys().addAll(FCPlanDataHelper.getEntryEntityFieldKeys());
        e.getFieldKeys().addAll(FCPlanDataHelper.getDateEntityFieldKeys());

    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PlanDataValidator());
        e.addValidator(new PlanDataConfigValidator());
    }
}
