/*
 * Loads rplancal onto the selected records and registers PlanExecImmedValidator, the same
 * validator the plan execution operations use; it has no operation logic of its own.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mds.opplugin.validator.PlanExecImmedValidator;

public class PlanExecSetOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("rplancal");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new PlanExecImmedValidator());
    }

}
