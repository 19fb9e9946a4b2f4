/*
 * Operation plugin for submitting a delivery query setting: it loads the same resource entry
 * fields as the run operation and checks them with DeliveryQuerySetValidator.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.DeliveryQuerySetValidator;

/**
 * @Description 发货查询设置 提交插件
 * 
 */
public class DeliveryQuerySetSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loaded so the validator can read every resource entry's resource, use, delivery type,
        // status and enable values.
        e.getFieldKeys().add("resourceentry.resource");
        e.getFieldKeys().add("resourceentry.use");
        e.getFieldKeys().add("resourceentry.deliverytype");
        e.getFieldKeys().add("resourceentry.status");
        e.getFieldKeys().add("resourceentry.enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The same validator as the run operation, so submit and run apply one set of checks.
        e.addValidator(new DeliveryQuerySetValidator());
    }
}
