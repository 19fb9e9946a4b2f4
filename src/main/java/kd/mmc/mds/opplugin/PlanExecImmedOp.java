/*
 * After the operation's transaction, runs the plan calculation for each selected record directly.
 * It loads the plan scheme referenced by rplancal and passes it, with the XQJH_CAL ordinal and the
 * record's own id, to CalcuColumns.runImediatlyNoView. PlanExecImmedValidator is registered to
 * check the records before the operation.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.opplugin.validator.PlanExecImmedValidator;

/**
 * 计划编制方案执行立即执行操作
 */
public class PlanExecImmedOp extends AbstractOperationServicePlugIn {

    /**
     * Scheme fields loaded before the calculation; the scheme passed on carries only these.
     */
    private String selectProps = "id,billno,billstatus,calstatus";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            //带出计划编制方案的数据
            DynamicObject scheme = (DynamicObject) obj.get("rplancal");
            // The filter is on the scheme's id, so the inner loop runs once per scheme returned,
            // which is at most that one.
            QFilter filter = new QFilter("id", "in", scheme.getPkValue());
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] objSchemes = BusinessDataServiceHelper.load("mds_rplancal",
                selectProps, filters);
            for (DynamicObject loadedScheme : objSchemes) {
                CalcuColumns.runImediatlyNoView(loadedScheme, CalcuColumns.Caltype.XQJH_CAL.ordinal(), obj.getPkValue());
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("rplancal");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PlanExecImmedValidator());
    }

}
