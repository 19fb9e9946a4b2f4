/*
 * After the operation's transaction, starts a forecast calculation for each selected record. It
 * loads the forecast scheme referenced by fcalplan with the fields in SELECTPROPS and passes it to
 * ForecastCalUtil.runImediatly, together with the record's own id and calculation type 0. Unlike
 * ForecastCalExecListOp, it creates no new execution record.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.ForecastCalUtil;

public class ForecastCalOp extends AbstractOperationServicePlugIn {

    private static final String MDS_FORECASTCALPLAN = "mds_forecastcalplan";
    /**
     * Scheme fields loaded for the calculation; the scheme object passed on carries only these.
     */
    private static final String SELECTPROPS = "id, billno, predversion, stype, forecast, dtype, changeway, outlookperiod, org, calstatus, billstatus";
    private static final int calctype = 0; //预测运算

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            //带出预测方案
            //先需要带出预测方案的数据
            DynamicObject fcalplan = ((DynamicObject) obj.get("fcalplan"));
            QFilter filter = new QFilter("id", "in", fcalplan.getPkValue());
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(MDS_FORECASTCALPLAN,
                    SELECTPROPS, new QFilter[]{filter});
            for (DynamicObject dynamicObject : dynamicObjects) {
                ForecastCalUtil.runImediatly(dynamicObject, null, obj.getPkValue(), calctype);
            }
        }


    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only fcalplan is needed from the selected records; the scheme's own fields are loaded
        // separately by id.
        e.getFieldKeys().add("fcalplan");
    }
}
