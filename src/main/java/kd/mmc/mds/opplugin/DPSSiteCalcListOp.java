/*
 * After the operation's transaction, each record that points to a distribution scheme gets that
 * scheme loaded and a realtime calculation job dispatched for it. When the record's "enable" value
 * is anything other than empty or "A", a new mds_dpsplanexec record is built and saved first, and
 * the job is tied to that new record instead. runImediatly builds the job and takes a lock on the
 * scheme id. Only after getting the lock does it mark the execution record planned and running and
 * dispatch the job. getTaskId looks up the task definition by the task class name so the job can
 * reference it.
 */
package kd.mmc.mds.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

public class DPSSiteCalcListOp extends AbstractOperationServicePlugIn{

	/**
	 * Fields loaded for each scheme; runImediatly reads "number" for the job id and "id" for the
	 * lock key and job parameter.
	 */
	private static final String selectProps ="id,number,billstatus,calstatus";	
	/**
	 * Used twice: as the class the job runs and as the filter that finds its task definition in
	 * getTaskId.
	 */
	private final static String classNameTask ="kd.mmc.mds.common.dspsite.DPSSiteHandlerTask";
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads the scheme reference and "enable" so afterExecuteOperationTransaction can read
		// them from the operated records.
		e.getFieldKeys().add("dpssitescheme.id");
		e.getFieldKeys().add("enable");
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		for(DynamicObject obj : objs) {
			DynamicObject scheme = (DynamicObject) obj.get("dpssitescheme");
			if(scheme!= null) {
				// Filters on the one primary key of the referenced scheme, so the load returns
				// that scheme or nothing.
				QFilter filter = new QFilter("id", "in", scheme.getPkValue());
				QFilter[] filters = { filter};
				//获取需要进行计算的DPS分配方案
				DynamicObject[] objSchemes =BusinessDataServiceHelper.load("mds_siteschemedef", selectProps, filters);
				String enable = obj.getString("enable");
				//多版本 如果关闭需要生成一个新的单据
				if( !"".equals(enable)  && !"A".equals(enable))  {
					DynamicObject sourceObj =obj;
					DynamicObject targetobj = ormCreate("mds_dpsplanexec");
					targetobj.set("dpssitescheme",sourceObj.get("dpssitescheme"));
					// The number comes from the mds_dpsplanexec code rule, which is given the new
					// object after its scheme is set.
					targetobj.set("number", getUnRepeatNumber(targetobj));
					targetobj.set("creator", RequestContext.get().getCurrUserId());
					targetobj.set("createorg", RequestContext.get().getOrgId());
					targetobj.set("createtime", new Date());
					targetobj.set("modifier", RequestContext.get().getCurrUserId());
					targetobj.set("modifytime", new Date());
					// Saved before dispatch so the new record has a primary key that runImediatly
					// can load and update.
					SaveServiceHelper.save(new DynamicObject[] { targetobj });
					// From here the job gets the new record's key, and the operated record itself
					// is left untouched.
					obj =targetobj;
				}
				
				// The filter matches at most one scheme; if the scheme no longer exists, the array
				// is empty and nothing is dispatched.
				for(DynamicObject loadedScheme :objSchemes) {
					runImediatly(loadedScheme,obj.getPkValue());
				}
			}
		}
	}
	
	//根据编码规则返回单据编号
	public String getUnRepeatNumber(DynamicObject targetobj) {
		String entityNum = "mds_dpsplanexec";
		// No extra parameter is passed to the code rule lookup.
		return CodeRuleServiceHelper.getNumber(entityNum, targetobj, null );
	}
	
	//创建新的动态对象
	private DynamicObject ormCreate(String entityName) {
		// Returns a new, unsaved object of the named entity; it has no primary key until saved.
		return ORM.create().newDynamicObject(entityName);
	}
	
	/**
	 * Builds a realtime job keyed by the scheme number. Only when the lock on the scheme id is
	 * obtained does it mark the execution record as planned and running and dispatch the job.
	 */
	public static void runImediatly(DynamicObject bill,Object execId) {
		JobInfo jobInfo = new JobInfo();
        // The job id is the scheme number, so every run for the same scheme uses the same id.
        String jobId =bill.getString("number"); 
        jobInfo.setId(jobId);
        jobInfo.setName(ResManager.loadKDString("供应组织分配运算","DPSSiteCalcListOp_0",
        		"mmc-mds-opplugin",new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunConcurrently(true);
        // Queries the task definition on every call.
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
        	// Returning here leaves the execution record's status as it was and dispatches
        	// nothing.
        	return;
        }
		//更新DPS分配方案 状态
		if(execId!= null) {
			// execId is the primary key of an mds_dpsplanexec record, not of the scheme.
			DynamicObject execBill =BusinessDataServiceHelper.loadSingle(execId,
	        		"mds_dpsplanexec");
			// Status becomes planned and "enable" becomes running before dispatch, so the record
			// shows running even while the job is still queued.
			execBill.set("status",CalcuColumns.Billstatus.PLAN.getCode());
			execBill.set("enable",CalcuColumns.CalcStatus.RUNNING.getCode());
			SaveServiceHelper.save(new DynamicObject[] { execBill });
		}
		
        // These two keys are the parameters handed to the task class: the scheme's id as a long
        // and the execution record's key as given.
        Map<String,Object> params = new HashMap<String,Object>();
		params.put("DPSSiteSchemeID",bill.getLong("id"));
		params.put("DPSSiteExecID",execId);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
	}	
	
	/**
	 * Returns the primary key, as a string, of the sch_taskdefine whose classname matches the task
	 * class, or null if none exists. In that case the job carries only the class name.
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
