/*
 * Declares which header and allocation-entry fields the platform must load for the quota
 * allocation submit. It then attaches PurQuotaAllocateListValidator, which checks the loaded
 * entities.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.PurQuotaAllocateListValidator;

/**
 * 指标下达
 *
 */
public class PurQuotaAllocateListSubmitOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("createorg");//创建组织
		e.getFieldKeys().add("quotatype");//指标类型
		e.getFieldKeys().add("material");//物料
		e.getFieldKeys().add("effectdate");//有效期从
		e.getFieldKeys().add("losedate");//至		
		// The entry collection is requested together with its quotamod and allocateorg subfields,
		// so each allocation row carries both values for the validator.
		e.getFieldKeys().add("entryentity");//指标下达明细
		e.getFieldKeys().add("entryentity.quotamod");//下达方式
		e.getFieldKeys().add("entryentity.allocateorg");//下达组织		
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PurQuotaAllocateListValidator());
	}

}
