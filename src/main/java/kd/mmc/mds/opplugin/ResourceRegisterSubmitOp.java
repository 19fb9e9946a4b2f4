/*
 * Requests the resource and use fields of the resourceentity rows for loading, then attaches
 * ResourceRegisterValidator to check the submitted entities.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.ResourceRegisterValidator;

/**
 * 资源注册提交
 *
 */
public class ResourceRegisterSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Dotted keys load subfields of each resourceentity row rather than header fields.
		e.getFieldKeys().add("resourceentity.resource");//资源
		e.getFieldKeys().add("resourceentity.use");//使用说明
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ResourceRegisterValidator());
	}

}
