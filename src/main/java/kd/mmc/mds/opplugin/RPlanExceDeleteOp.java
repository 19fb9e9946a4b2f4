/*
 * Attaches RPlanExceDeleteValidator to the operation; there is no onPreparePropertys override, so
 * no extra field keys are requested for loading.
 */
package kd.mmc.mds.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mmc.mds.opplugin.validator.RPlanExceDeleteValidator;

public class RPlanExceDeleteOp extends AbstractOperationServicePlugIn {
	
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	e.addValidator(new RPlanExceDeleteValidator());
    }
    
}
