/*
 * After plan data records are deleted, removes the mds_data rows that share each record's forecast
 * version number. For mds_mdsplandata records, it also removes the mds_mdsplandatamulti rows with
 * that version.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** 
 * 主计划数据表删除操作
 */
public class PlandataDelOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PlandataDelOp.class);

    public PlandataDelOp() {
        super();
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            String version = obj.getString("fcvrnnum.number");

            // Matching is by version number, so every row with that number is removed, not only
            // rows tied to this record.
            QFilter filter = new QFilter("fcvrnnum.number", "=", version);
            QFilter[] filters = new QFilter[]{filter};
            //删除预测数据表数据
            DeleteServiceHelper.delete("mds_data", filters);

            // The record's entity name decides whether the multi-version table is cleared; other
            // entity types clear only mds_data.
            String formId = obj.getDynamicObjectType().getName();
            if ("mds_mdsplandata".equals(formId)) {
                //删除预测数据表多版本数据表数据
                DeleteServiceHelper.delete("mds_mdsplandatamulti", filters);
            }

        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
    }
    
}
