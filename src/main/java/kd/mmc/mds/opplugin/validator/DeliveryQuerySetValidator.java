/*
 * Checks delivery query settings by building each one through
 * DeliveryQueryManger.createByDynamicObject; a KDBizException raised there becomes an error on
 * that entity, and null entities are skipped.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;

/**
 * 交货查询设置校验
 */
public class DeliveryQuerySetValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            if (null != dynamicObject) {
                try {
                    DeliveryQueryManger.createByDynamicObject(dynamicObject);
                } catch (KDBizException e) {
                    // Only KDBizException is caught; other exception types leave validate.
                    this.addErrorMessage(rowDataEntity, e.getMessage());
                }
            }
        }
    }

}
