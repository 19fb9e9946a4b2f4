/*
 * Save check for delivery settings: each non-null entity whose deliveryradiogroup is not "1" must
 * have at least one deliveryentity row, otherwise it gets an error asking for the source bill
 * type.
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
public class DpsArrangeDeliveryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            if (null != dynamicObject) {
                DynamicObjectCollection deliveryentity = dynamicObject.getDynamicObjectCollection("deliveryentity");
                String deliveryradiogroup = dynamicObject.getString("deliveryradiogroup");
                // A null radio value differs from "1", so it also requires rows; for example,
                // value "2" with an empty collection fails.
                if (!"1".equals(deliveryradiogroup) && (deliveryentity == null || deliveryentity.isEmpty())) {
                    this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("请选择“发货设置”中的“源单据类型”。", "DpsArrangeDeliveryValidator_0",
                            "mmc-mds-opplugin", new Object[0]));
                }
            }
        }
    }

}
