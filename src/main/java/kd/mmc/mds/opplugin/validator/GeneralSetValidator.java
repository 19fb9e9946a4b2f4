/*
 * On save or submit, each record must either have "isall" set or have at least one row in
 * "materialgroup". A record with "isall" false and no group rows gets one error. Other operations
 * are not checked.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description: [通用设置-保存和提交时校验]
 * 	【通用设置】提交和保存时校验提示用户：物料分类全选和分录行至少维护一项。
 */
public class GeneralSetValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if ("save".equals(operate) || "submit".equals(operate)) {
            final ExtendedDataEntity[] objs = this.getDataEntities();
            for (ExtendedDataEntity obj : objs) {
                DynamicObject dynamicObject = obj.getDataEntity();
                boolean isAll = dynamicObject.getBoolean("isall");
                DynamicObjectCollection materialGroup = dynamicObject.getDynamicObjectCollection("materialgroup");
                // Either condition alone is enough: "isall" true with no rows passes, and so does
                // "isall" false with one row.
                if (!isAll && materialGroup.isEmpty()) {
                    this.addErrorMessage(obj, ResManager.loadKDString(
                            "物料分类全选和分录行至少维护一项。", "GeneralSetValidator_0", "mmc-mds-opplugin", new Object[0]));
                }
            }
        }
    }
}
