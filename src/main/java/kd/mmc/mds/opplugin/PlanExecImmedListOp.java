/*
 * After the operation's transaction, starts a plan calculation for each selected record. It loads
 * the plan scheme referenced by rplancal. When the record's enable value is neither empty nor "A",
 * it first creates and saves a new mds_planexec record for that scheme with a cache-checked
 * number, and the calculation then runs against that new record. PlanExecImmedValidator runs
 * before any of this.
 */
package kd.mmc.mds.opplugin;

import java.util.Calendar;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.opplugin.validator.PlanExecImmedValidator;

/** 
 * 计划编制执行列表操作
 */
public class PlanExecImmedListOp extends AbstractOperationServicePlugIn {

    private static final String selectProps = "id,billno,billstatus,calstatus";
    /**
     * Cache shared across the cluster that holds numbers already handed out for mds_planexec; it
     * is separate from the forecast cache, and getUnRepeatNumber only adds to it.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("planexecnumber");

    /*
     * 执行单据数据编号生成规则
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        DynamicObject sourceObj;

        for (DynamicObject obj : objs) {
            //带出计划编制方案的数据
            DynamicObject scheme = (DynamicObject) obj.get("rplancal");
            // The filter is on the scheme's id, so the load returns that scheme or nothing.
            QFilter filter = new QFilter("id", "in", scheme.getPkValue());
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] objSchemes = BusinessDataServiceHelper.load("mds_rplancal",
                "id,billno,billstatus,calstatus", filters);

            String enable = obj.getString("enable");

            // For example, enable "B" creates a new mds_planexec and the calculation uses its id,
            // while an empty value or "A" runs on the selected record.
            if (!("".equals(enable)) && !"A".equals(enable)) {
                sourceObj = obj;
                DynamicObject targetobj = ormCreate("mds_planexec");

                // Set before the number is drawn, because the code rule receives this record.
                targetobj.set("rplancal", sourceObj.get("rplancal"));

                //调用编号规则自动生成编号
                targetobj.set("number", getUnRepeatNumber(targetobj));

                //手动设置创建人、修改人及时间
                targetobj.set("creator", RequestContext.get().getCurrUserId());
                targetobj.set("createtime", Calendar.getInstance().getTime());
                targetobj.set("modifier", RequestContext.get().getCurrUserId());
                targetobj.set("modifytime", Calendar.getInstance().getTime());
                // The creating org comes from the request context, the same org the number was
                // drawn for.
                targetobj.set("createorg", RequestContext.get().getOrgId());

                targetobj.set("ctrlstrategy", "5");
                // Saved immediately so obj below has a primary key.
                SaveServiceHelper.save(new DynamicObject[]{targetobj});
                // Only the loop variable is redirected; the operation's data entities still hold
                // the selected records.
                obj = targetobj;
            }


            for (DynamicObject loadedScheme : objSchemes) {
                // The calculation type sent is the ordinal of XQJH_CAL, so reordering that enum
                // changes the value.
                CalcuColumns.runImediatlyNoView(loadedScheme, CalcuColumns.Caltype.XQJH_CAL.ordinal(), obj.getPkValue());

            }
        }
    }

    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    /**
     * Draws numbers until the cache has not seen one, then caches it. static synchronized guards
     * every instance on this node; across nodes, only the shared cache prevents repeats.
     */
    public static synchronized String getUnRepeatNumber(DynamicObject targetobj) {
        String entityNum = "mds_planexec";
        DynamicObject dataInfo = targetobj;
        Long orgId = RequestContext.get().getOrgId();
        String newNum = CodeRuleServiceHelper.getNumber(entityNum, dataInfo, String.valueOf(orgId));
        // Redraws with the same record and org for as long as the cache already holds the number.
        while (getCache(newNum) != null) {
            newNum = CodeRuleServiceHelper.getNumber(entityNum, dataInfo, String.valueOf(orgId));
        }
        cache.put(newNum, newNum);
        return newNum;
    }

    private static Object getCache(String newNum) {
        return cache.get(newNum);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // rplancal and enable are the two fields that afterExecuteOperationTransaction reads.
        e.getFieldKeys().add("rplancal");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PlanExecImmedValidator());
    }
}
