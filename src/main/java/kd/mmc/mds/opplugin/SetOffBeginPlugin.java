/*
 * Hooks the operation's transaction phases. Before the transaction it gathers the distinct ids of
 * the operated entities into a local list in first-seen order, and it overrides the
 * end-of-transaction hook with an empty body.
 */
package kd.mmc.mds.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class SetOffBeginPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] ents = e.getDataEntities();
		List<Long> lstid = new ArrayList<Long>();
		if (ents.length > 0) {
			for (DynamicObject item : ents) {
				// getLong autoboxes, so contains compares by Long.equals; ids 5, 7, 5 yield [5,
				// 7].
				if(!lstid.contains(item.getLong("id")))
					lstid.add(item.getLong("id"));
			}
		}
		
	}


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
	
}
