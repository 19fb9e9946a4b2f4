/*
 * Operation plugin for the supply organization arrangement setting. It loads the header, delivery,
 * stock and work order fields that its validators read, and registers four validators for the
 * operation.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.DpsArrangeDeliveryValidator;
import kd.mmc.mds.opplugin.validator.DpsArrangeSetValidator;
import kd.mmc.mds.opplugin.validator.DpsArrangeStockValidator;
import kd.mmc.mds.opplugin.validator.DpsArrangeWorkOrderValidator;

/**
 * @Description 供应组织安排设置 执行操作
 * 
 */
public class DpsArrangeSetOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key here must be loaded or the validators cannot read that field from the operated
        // data.
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("isfault");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("deliveryentity");
        e.getFieldKeys().add("deliveryradiogroup");
        e.getFieldKeys().add("stockradiogroup");
        e.getFieldKeys().add("stockentity");
        e.getFieldKeys().add("stockorg");
        e.getFieldKeys().add("stocknumber");
        e.getFieldKeys().add("stockindex");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("workorderradiogroup");
        e.getFieldKeys().add("workorderentity");
        e.getFieldKeys().add("orderuseorg");

        e.getFieldKeys().add("transactproduct");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Added in this order: general setting checks, then stock, work order and delivery checks.
        e.addValidator(new DpsArrangeSetValidator());
        e.addValidator(new DpsArrangeStockValidator());
        e.addValidator(new DpsArrangeWorkOrderValidator());
        e.addValidator(new DpsArrangeDeliveryValidator());

    }

}
