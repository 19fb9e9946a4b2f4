/*
 * On submit, rejects a version whose number, or whose name, is already used by another mds_vrds
 * record. The two checks are independent, so one entity can receive both errors. Other operations
 * are not checked.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 版本-提交操作校验，版本编码及版本名称不可重复
 */
public class VrdsSubmitStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 操作码
        String operate = this.getOperateKey();
        ExtendedDataEntity[] entitys = this.getDataEntities();
        if (operate.equals("submit")) {
            for (ExtendedDataEntity entity : entitys) {
                // 不包含当前单据
                QFilter filter = new QFilter("id", "!=", entity.getDataEntity().getPkValue());
                filter.and(new QFilter("number", "=", entity.getDataEntity().getString("number")));
                QFilter[] filters = new QFilter[] {filter};
                // Only the presence of a match is tested, which costs one query per field per
                // entity.
                boolean isExist = QueryServiceHelper.exists("mds_vrds", filters);
                if (isExist) {
                    // “版本编码”已存在，请修改。
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("“版本编码”已存在，请修改。", "VrdsSubmitStatusValidator_0", "mmc-mds-opplugin", new Object[0]));
                }
                // 不包含当前单据
                QFilter filterName = new QFilter("id", "!=", entity.getDataEntity().getPkValue());
                filterName.and(new QFilter("name", "=", entity.getDataEntity().getString("name")));
                QFilter[] filterNames = new QFilter[] {filterName};
                boolean isExistName = QueryServiceHelper.exists("mds_vrds", filterNames);
                if (isExistName) {
                    // “版本名称”已存在，请修改。
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("“版本名称”已存在，请修改。", "VrdsSubmitStatusValidator_1", "mmc-mds-opplugin", new Object[0]));
                }
            }
        }
    }

}
