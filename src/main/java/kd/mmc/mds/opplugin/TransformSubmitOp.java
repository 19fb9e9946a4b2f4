/*
 * Loads the before and after materials of the transform entity and attaches TransformValidator to
 * check them on submit.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.TransformValidator;

/**
 * 变型操作校验
 *
 */
public class TransformSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The base class's onPreparePropertys and onAddValidators run first, so anything they add
		// is kept alongside these entries.
		super.onPreparePropertys(e);
		e.getFieldKeys().add("materielbefore");  // 变形前物料
		e.getFieldKeys().add("materielafter");  //变形后物料
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TransformValidator());
	}

}
