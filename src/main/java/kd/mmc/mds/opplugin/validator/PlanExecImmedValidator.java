/*
 * Blocks the calculating, calculation-setting and suspend operations on a scheme bill that has not
 * been saved yet; any other operation key passes without checks.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PlanExecImmedValidator extends AbstractValidator {

    //运算、运算设置、暂停前校验方案已保存
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (operateKey.equals("calculating") || operateKey.equals("calculatesetting") || operateKey.equals("suspend")) {
            for (ExtendedDataEntity data : this.getDataEntities()) {
                DynamicObject fcbill = data.getDataEntity();
                // An unsaved bill is recognised either by a null primary key or by an id of 0, so
                // both states of a new object are caught.
                if (fcbill.getPkValue() == null || fcbill.getLong("id") == 0) {
                    this.addErrorMessage(data, ResManager.loadKDString("运算方案没有保存，请保存后再操作。",
                            "PlanExecImmedValidator_0", "mmc-mds-opplugin", new Object[0]));
                }
            }
        }
    }
}
