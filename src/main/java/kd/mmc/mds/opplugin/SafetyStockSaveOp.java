/*
 * Loads status, enable, createorg, planscope and material for the safety stock entities being
 * saved. It then attaches SafetyStockSaveValidator, which runs against those loaded values; no
 * other hooks are overridden.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.SafetyStockSaveValidator;

/**
 * 安全库存保存
 *
 */
public class SafetyStockSaveOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		e.getFieldKeys().add("status");//状态
		e.getFieldKeys().add("enable");//是否启用
		e.getFieldKeys().add("createorg");//创建组织
		e.getFieldKeys().add("planscope");//物料调用范围
		e.getFieldKeys().add("material");//物料
	}
	

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SafetyStockSaveValidator());
	}

}
