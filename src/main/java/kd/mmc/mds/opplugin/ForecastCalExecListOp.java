/*
 * After the operation's transaction, starts a forecast calculation for each selected record. It
 * loads the forecast scheme that the record's fcalplan refers to. When calstatus is neither empty
 * nor "A", it first creates and saves a new mds_forecastcal record and runs the calculation
 * against that record instead of the selected one. The new record gets the scheme, prediction
 * version, creating org and a cache-checked number. onPreparePropertys lists the fields read here
 * so they are loaded on the data entities.
 */
package kd.mmc.mds.opplugin;

import java.util.Calendar;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.ForecastCalUtil;

/** 
 * 预测运算执行列表执行操作
 */
public class ForecastCalExecListOp extends AbstractOperationServicePlugIn {

    /**
     * Cache shared across the cluster and keyed by generated number; getUnRepeatNumber treats any
     * number found here as taken, and this class only ever adds entries.
     */
    public static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("forecastcalnumber");
    public static final String MDS_FORECASTCAL = "mds_forecastcal";
    public static final String MDS_FORECASTCALPLAN = "mds_forecastcalplan";
    public static final String CO_NUMBER = "number";
    public static final String CO_CALSTATUS = "calstatus";
    public static final String CO_FCALPLAN = "fcalplan";
    public static final String CO_PREDVERSION = "predversion";
    public static final String CO_CREATEORG = "createorg";
    public static final String CO_CALCULATEPRO = "calculatepro";
    /**
     * Calculation type passed to ForecastCalUtil.runImediatly and stored in calculatepro on
     * created records.
     */
    public static final int calctype = 0; //预测运算
    /**
     * Fields loaded from mds_forecastcalplan before each scheme is handed to the calculation.
     */
    public static final String selectProps = "id, billno, billstatus, calstatus";

    public ForecastCalExecListOp() {
        super();
    }

    /*
            * 执行单据数据编号生成规则
            */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        DynamicObject sourceObj;

        for (DynamicObject obj : objs) {
            //带出预测方案
            //先需要带出预测方案的数据
            DynamicObject scheme = (DynamicObject) obj.get(CO_FCALPLAN);
            // The filter is on the scheme's id, so the load returns that scheme alone, or nothing
            // if it no longer exists.
            QFilter filter = new QFilter("id", "in", scheme.getPkValue());
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] objSchemes = BusinessDataServiceHelper.load(MDS_FORECASTCALPLAN,
                selectProps, filters);

            String calstatus = obj.getString(CO_CALSTATUS);

            // An empty or "A" status runs the calculation on the selected record itself. Any other
            // status, for example "B", creates and saves a new mds_forecastcal first, and the
            // calculation uses the new record's id.
            if (!("".equals(calstatus)) && !"A".equals(calstatus)) {
                sourceObj = obj;
                DynamicObject targetobj = ormCreate(MDS_FORECASTCAL);
                // Set before the number is drawn, because getUnRepeatNumber passes this record to
                // the code rule, which can read its fields.
                targetobj.set(CO_FCALPLAN, sourceObj.get(CO_FCALPLAN));

                //调用编号规则自动生成编号
                targetobj.set(CO_NUMBER, getUnRepeatNumber(targetobj));
                // The version comes from the scheme reference on the selected record, not from
                // objSchemes, whose select list has no predversion.
                targetobj.set(CO_PREDVERSION, scheme.get(CO_PREDVERSION));
                targetobj.set(CO_CREATEORG, sourceObj.get(CO_CREATEORG));

                targetobj.set(CO_CALCULATEPRO, calctype);

                //手动设置创建人、修改人及时间
                targetobj.set("creator", RequestContext.get().getCurrUserId());
                targetobj.set("createtime", Calendar.getInstance().getTime());
                targetobj.set("modifier", RequestContext.get().getCurrUserId());
                targetobj.set("modifytime", Calendar.getInstance().getTime());

                targetobj.set("ctrlstrategy", "5");
                // Saved at once so the new record has a primary key to pass to the calculation
                // below.
                SaveServiceHelper.save(new DynamicObject[]{targetobj});
                // From here obj refers to the new record; only the loop variable changes, and the
                // data entities array is untouched.
                obj = targetobj;
            }


            for (DynamicObject loadedScheme : objSchemes) {
                // Each loaded scheme is run with a null second argument and the id of whichever
                // record obj now refers to.
                ForecastCalUtil.runImediatly(loadedScheme, null, obj.getPkValue(), calctype);
            }
        }
    }

    private DynamicObject ormCreate(String entityName) {
        // Builds an empty record of the given entity in memory; nothing is stored until
        // SaveServiceHelper.save is called.
        return ORM.create().newDynamicObject(entityName);
    }

    /**
     * Keeps drawing numbers until the cache has not seen one, then caches it so later calls skip
     * it. static synchronized serialises the calls of every instance on this node; across nodes,
     * only the shared cache prevents repeats.
     */
    public static synchronized String getUnRepeatNumber(DynamicObject targetobj) {
        String entityNum = MDS_FORECASTCAL;
        DynamicObject dataInfo = targetobj;
        // The number is drawn for the org in the request context, not the record's createorg,
        // which is only set after this call returns.
        Long orgId = RequestContext.get().getOrgId();
        String newNum = CodeRuleServiceHelper.getNumber(entityNum, dataInfo, String.valueOf(orgId));
        // Each pass draws a fresh number from the rule with the same record and org; the loop ends
        // once the cache does not hold the number.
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
        // These are the fields that afterExecuteOperationTransaction reads from the data entities.
        e.getFieldKeys().add(CO_CREATEORG);
        e.getFieldKeys().add(CO_CALSTATUS);
        e.getFieldKeys().add(CO_FCALPLAN);
        e.getFieldKeys().add(CO_PREDVERSION);
        e.getFieldKeys().add(CO_CALCULATEPRO);
    }

}
