/*
 * Operation plugin that registers OrderPoolValidator, so its validate runs for the entities the
 * operation processes.
 */
package kd.mmc.mds.opplugin.orderpool;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 销售订单池操作插件，注册订单池校验器
 */
public class OrderPoolSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new OrderPoolValidator());
    }
}
