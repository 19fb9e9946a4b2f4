/*
 * Loads the definition number and every entry field of the stock order and call-parameter
 * settings, then attaches StockRangeDefEditValidator to check the edited definitions. Entry
 * subfields use dotted keys under entryentity, which is also requested as a collection.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.StockRangeDefEditValidator;

/**
 *型号类|结构类|物料通库存调用规则定义|修改
 *
 */
public class StockRangeDefEditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("number");//编号
		e.getFieldKeys().add("entryentity");//库存顺序及调用参数设置
		e.getFieldKeys().add("entryentity.seq");//库存执行顺序
		e.getFieldKeys().add("entryentity.isuse");//是否启用
		e.getFieldKeys().add("entryentity.customer");//客户
		e.getFieldKeys().add("entryentity.mrtype");//物料调用范围
		e.getFieldKeys().add("entryentity.checktype");//内部核查
		e.getFieldKeys().add("entryentity.cabinconfig");//机柜配置
		e.getFieldKeys().add("entryentity.schdstatus");//排产状态
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new StockRangeDefEditValidator());
	}

}
