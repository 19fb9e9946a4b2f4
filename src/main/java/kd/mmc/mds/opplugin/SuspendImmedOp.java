/*
 * Requests the rplancal field for loading and attaches PlanExecImmedValidator to the suspend
 * operation. afterExecuteOperationTransaction is overridden with an empty body, so nothing extra
 * runs after the transaction.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.mmc.mds.opplugin.validator.PlanExecImmedValidator;

/**
 *  挂起按钮 
 *
 */
public class SuspendImmedOp extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("rplancal");
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PlanExecImmedValidator());
	}
	

}
