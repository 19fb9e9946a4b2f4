/*
 * After product family bills are saved, updates each bill's PBOM name from its bom type and
 * materielpbom reference through ProductFamilyCommons, then saves the bill again;
 * ProductFamilyValidator checks the bills beforehand.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.productfamily.ProductFamilyCommons;
import kd.mmc.mds.opplugin.validator.ProductFamilyValidator;

public class ProductFamilySaveOp extends AbstractOperationServicePlugIn {

    private final static Log log = LogFactory.getLog(ProductFamilySaveOp.class);


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProductFamilyValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        // This hook runs after the operation's transaction, so each bill gets its own extra save
        // call: n bills mean n further saves.
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs)
        {
            String bomtype = obj.getString("bomtype");
            DynamicObject materielpbom = obj.getDynamicObject("materielpbom");
            ProductFamilyCommons.updatePBOMname(obj, bomtype, materielpbom);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }
}
