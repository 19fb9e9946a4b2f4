/*
 * Requires each data-source configuration record to have at least one row in its resourceentity
 * collection with use set; otherwise it adds an error to that record.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 功能描述：需求取源配置：是否对数据源至少有一个选中使用
 *
 */
public class ResourceRegisterValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()){
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            if(null == dynamicObject)
                continue;

            DynamicObjectCollection resourceentity = dynamicObject.getDynamicObjectCollection("resourceentity");

            boolean hasUse = false;
            // The loop does not stop at the first selected row; one true use flag is enough for
            // the whole record.
            for (DynamicObject resource:resourceentity) {
                if(resource.getBoolean("use"))
                    hasUse = true;

            }

            // An empty resourceentity collection also leaves hasUse false and fails.
            if(!hasUse){
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("【数据源配置】页签中的数据源均未启用，请至少启用一项数据源。","ResourceRegisterValidator_0", "mmc-mds-opplugin"));
            }
        }
    }
}
