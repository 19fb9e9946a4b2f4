/*
 * Enable operation for plan data field sets. It loads number and enable onto the bills and
 * registers PlandataSetEnableValidator, which checks those codes before enabling.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.PlandataSetEnableValidator;

/**
 * 计划数据字段设置启用操作
 */
public class PlandataSetEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PlandataSetEnableValidator());
    }
}
