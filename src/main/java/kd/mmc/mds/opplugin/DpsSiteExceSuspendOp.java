/*
 * Suspends multi-version distribution executions: for each operated record it interrupts the batch
 * task recorded in "jobid", if there is one, sets "enable" to "E", and saves all records together.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.batchtask.BatchTask;

/**
 * @Description 多版本DPS分配暂停插件
 * 
 */
public class DpsSiteExceSuspendOp extends AbstractOperationServicePlugIn{

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] entitys = e.getDataEntities();
		for(DynamicObject obj :entitys) {
			// A record that never got a job id is still marked "E".
			String jobid = obj.getString("jobid");
			if (StringUtils.isNotEmpty(jobid))
				BatchTask.interrupt(jobid);
		    obj.set("enable","E");
		}
		// One update call saves every operated record with its new "enable" value.
		SaveServiceHelper.update(entitys);
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Both fields must be loaded for the read and the write above.
		e.getFieldKeys().add("jobid");
		e.getFieldKeys().add("enable");
	}
}
