/*
 * Save check for work order settings: unless workorderradiogroup is "7", the workorderentity rows
 * must exist, and each row needs a using org and a production transaction type. Each missing field
 * on each row adds its own message to the entity. Null entities are skipped.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * DPS自动安排设置保存校验
 */
public class DpsArrangeWorkOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            if (null != dynamicObject) {
                DynamicObjectCollection workorderentity = dynamicObject.getDynamicObjectCollection("workorderentity");
                String workorderradiogroup = dynamicObject.getString("workorderradiogroup");
                // "7" exempts the entity; any other value, null included, requires rows.
                if (!"7".equals(workorderradiogroup)) {
                    if (workorderentity != null && !workorderentity.isEmpty()) {
                        // Checks every row without stopping, so two rows each missing both fields
                        // give four messages.
                        for (int i = 0; i < workorderentity.size(); i++) {
                            DynamicObject entity = workorderentity.get(i);
                            DynamicObject orderuseorg = entity.getDynamicObject("orderuseorg");
                            if (orderuseorg == null) {
                                this.addErrorMessage(rowDataEntity,
                                    ResManager.loadKDString("请填写“工单设置”中的“使用组织”。",
                                        "DpsArrangeWorkOrderValidator_1", "mmc-mds-opplugin", new Object[0]));
                            }
                            // Checked independently of orderuseorg, so one row can produce both
                            // messages.
                            DynamicObject transactproduct = entity.getDynamicObject("transactproduct");
                            if (transactproduct == null) {
                                this.addErrorMessage(rowDataEntity,
                                    ResManager.loadKDString("请填写“工单设置”中的“生产事务类型”。",
                                        "DpsArrangeWorkOrderValidator_2", "mmc-mds-opplugin", new Object[0]));
                            }
                        }
                    } else {
                        // Added when the row collection is null or empty.
                        this.addErrorMessage(rowDataEntity,
                            ResManager.loadKDString("请填写“工单设置”中的生产事务相关信息。",
                                "DpsArrangeWorkOrderValidator_0", "mmc-mds-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

}
