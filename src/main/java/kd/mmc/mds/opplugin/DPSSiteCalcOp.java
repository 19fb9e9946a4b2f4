/*
 * After the operation's transaction, for each operated record that refers to a distribution
 * scheme, loads the scheme and dispatches a realtime calculation job for it. The operated record
 * itself serves as the execution record. runImediatly builds the job, locks the scheme id, and
 * only then sets the execution record to planned and running and dispatches. getTaskId supplies
 * the matching task definition id when one exists.
 */
package kd.mmc.mds.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

public class DPSSiteCalcOp extends AbstractOperationServicePlugIn{

	/**
	 * Fields loaded for each scheme; runImediatly reads "number" and "id" from them.
	 */
	private String selectProps ="id,number,billstatus,calstatus";	
	/**
	 * Both the class the job runs and the classname looked up in sch_taskdefine.
	 */
	private static String classNameTask ="kd.mmc.mds.common.dspsite.DPSSiteHandlerTask";
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads the scheme reference so it can be read from each operated record.
		e.getFieldKeys().add("dpssitescheme.id");
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		for(DynamicObject obj : objs) {
			DynamicObject scheme = (DynamicObject) obj.get("dpssitescheme");
			if(scheme!= null) {
				// Matches the single referenced scheme by primary key.
				QFilter filter = new QFilter("id", "in", scheme.getPkValue());
				QFilter[] filters = { filter};
				//获取需要进行计算的DPS分配方案
				DynamicObject[] objSchemes =BusinessDataServiceHelper.load("mds_siteschemedef", selectProps, filters);
				for(DynamicObject loadedScheme :objSchemes) {
					// The operated record's key is passed as the execution id, so that record is
					// the one marked running.
					runImediatly(loadedScheme,obj.getPkValue());
				}
			}
		}
	}
	
	/**
	 * The job is keyed by the scheme number. Only when the lock on the scheme id is taken is the
	 * execution record set to planned and running and the job dispatched.
	 */
	public static void runImediatly(DynamicObject bill,Object execId) {
        JobInfo jobInfo = new JobInfo();
        // Runs for the same scheme share this id.
        String jobId =bill.getString("number"); 
        jobInfo.setId(jobId);
        jobInfo.setName(ResManager.loadKDString("供应组织分配运算","DPSSiteCalcOp_0",
        		"mmc-mds-opplugin",new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunConcurrently(true);
        // One task definition query per dispatch; a null result leaves the definition id unset.
        String taskDefineId = getTaskId();
        if(taskDefineId!= null) {
        	jobInfo.setTaskDefineId(taskDefineId);
            }
        jobInfo.setTaskClassname(classNameTask);
        
        //为供应组织分配方案创建一把锁
        boolean isLock = CalcuColumns
        		.createLock("mds_siteschemedef", "update", String.valueOf(bill.getLong("id")));
        //加锁失败则不调度任务，执行记录状态不变
        if(!isLock) {
        	// Without the lock, neither the execution record nor the job is touched.
        	return;
        }
        
		//更新DPS分配方案 状态
		if(execId!= null) {
			// Loaded by the execution record's key in mds_dpsplanexec, then updated and saved
			// before the job is dispatched.
			DynamicObject execBill =BusinessDataServiceHelper.loadSingle(execId,
	        		"mds_dpsplanexec");
			execBill.set("status",CalcuColumns.Billstatus.PLAN.getCode());
			execBill.set("enable",CalcuColumns.CalcStatus.RUNNING.getCode());
			SaveServiceHelper.save(new DynamicObject[] { execBill });
		}
		
        Map<String,Object> params = new HashMap<String,Object>();
		// The scheme id comes from the loaded scheme, and execId is passed on unchanged.
		params.put("DPSSiteSchemeID",bill.getLong("id"));
		params.put("DPSSiteExecID",execId);
        jobInfo.setParams(params);
        
        JobClient.dispatch(jobInfo);
	}	
	
	/**
	 * Looks up sch_taskdefine by classname and returns its primary key as a string, or null when
	 * no definition matches.
	 */
	public static String getTaskId() {
		//按任务类名查询运算任务定义
		DynamicObject taskDefine = BusinessDataServiceHelper.loadSingle("sch_taskdefine",
	 		        "number", 
	 		        new QFilter[] {new QFilter("classname","=",classNameTask)});
		//如果找不到直接返回null
		if(taskDefine == null) {
			return null;
		}
		else {
			return String.valueOf(taskDefine.getPkValue());
		}
	}
}
