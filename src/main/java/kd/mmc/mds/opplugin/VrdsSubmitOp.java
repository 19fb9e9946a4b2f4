/*
 * Loads status, number, name and id for the substitute-material entities being submitted and
 * attaches VrdsSubmitStatusValidator. Super is called first in both hooks, so base-class additions
 * remain.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.VrdsSubmitStatusValidator;

/**
 * 可替代物料-提交
 *
 */
public class VrdsSubmitOp extends AbstractOperationServicePlugIn {

	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("id");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new VrdsSubmitStatusValidator());
	}
	 

}
