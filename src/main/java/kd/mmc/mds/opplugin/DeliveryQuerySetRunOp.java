/*
 * Operation plugin for running a delivery query setting: it loads the resource entry fields and
 * registers DeliveryQuerySetValidator to check them.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.mmc.mds.opplugin.validator.DeliveryQuerySetValidator;

/**
 * @Description 发货查询设置 执行插件
 * 
 */
public class DeliveryQuerySetRunOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These entry fields are loaded so the validator can read each resource entry's resource,
        // use, delivery type, status and enable values.
        e.getFieldKeys().add("resourceentry.resource");
        e.getFieldKeys().add("resourceentry.use");
        e.getFieldKeys().add("resourceentry.deliverytype");
        e.getFieldKeys().add("resourceentry.status");
        e.getFieldKeys().add("resourceentry.enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registered for every run of this operation.
        e.addValidator(new DeliveryQuerySetValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {


    }
}
