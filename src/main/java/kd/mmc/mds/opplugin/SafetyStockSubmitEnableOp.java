/*
 * Prepares safety stock entities for submit-and-enable. It loads the business keys (type,
 * material, validity dates, auxpty, planscope) together with status, enable, id, ctrlstrategy and
 * createorg. It then attaches two validators that both read this same loaded set.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.MdsBaseDataCtrlUniqueValidator;
import kd.mmc.mds.opplugin.validator.SafetyStockSubmitEnableValidator;

/**
 * 安全库存提交生效
 *
 */
public class SafetyStockSubmitEnableOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("saftytype");//安全库存类型
		e.getFieldKeys().add("material");//物料
		e.getFieldKeys().add("effecttime");//有效期从
		e.getFieldKeys().add("loseeffecttime");//有效期至
		e.getFieldKeys().add("status");//单据状态
		e.getFieldKeys().add("enable");//是否启用
		e.getFieldKeys().add("id");//内码
		e.getFieldKeys().add("ctrlstrategy");//控制策略
		e.getFieldKeys().add("createorg");//创建组织
		e.getFieldKeys().add("auxpty");//辅助属性
		e.getFieldKeys().add("planscope");//物料调用范围
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// MdsBaseDataCtrlUniqueValidator is registered before SafetyStockSubmitEnableValidator;
		// swapping these lines changes their registration order.
		e.addValidator(new MdsBaseDataCtrlUniqueValidator());
		e.addValidator(new SafetyStockSubmitEnableValidator());
	}
}
