/*
 * Blocks the delete operation for any record that is still referenced through the rplancal field
 * of an mds_planexec row, and lists the numbers of the referencing rows in the error.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *  删除需求运算方案校验被引用
 */
public class RPlanExceDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operatekey = this.getOperateKey();
        // Other operation keys pass without any check.
        if(operatekey.equals("delete")) {
            for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
                DynamicObject rplan = rowDataEntity.getDataEntity();
                Object rplanPk = rplan.getPkValue();
                QFilter qfilter = new QFilter("rplancal", "=", rplanPk);
                QFilter[] qfilters = new QFilter[] { qfilter };

                // Runs one query per record being deleted and selects only the number of each
                // referencing row.
                DynamicObjectCollection colls = QueryServiceHelper.query("mds_planexec", "number", qfilters);

                if (colls.size()>0) {
                    //被xxx，xxx引用，不允许删除
                    StringBuilder sbStr = new StringBuilder();
                    for (DynamicObject obj :colls) {
                        sbStr.append("[").append(obj.getString("number")).append("]");
                    }
                    // The prefix is inserted at position 0 after the numbers have been appended,
                    // giving prefix + [n1][n2] + suffix, with the numbers in query order.
                    sbStr.insert(0, ResManager.loadKDString("被","RPlanExceDeleteValidator_0", "mmc-mds-opplugin"));
                    sbStr.append(ResManager.loadKDString("需求计划运算方案引用，不允许删除。", "RPlanExceDeleteValidator_1", "mmc-mds-opplugin"));

                    this.addErrorMessage(rowDataEntity, sbStr.toString());
                }
            }
        }
    }
}
