/*
 * Validator registered by OrderPoolSaveOp; validate adds no error messages.
 */
package kd.mmc.mds.opplugin.orderpool;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 销售订单池<br>
 */
public class OrderPoolValidator extends AbstractValidator {

    @Override
    public void validate() {
    }

}
