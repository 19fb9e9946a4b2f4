/*
 * Validates product family bills that pair a material with a plan BOM material under a BOM type of
 * MBOM or PBOM. validate branches on whether a BOM type is chosen. With a type, it enforces the
 * same-or-different material rule, a required plan BOM, a unique plan BOM name, audited and
 * enabled materials, existing material plan data and conflicts with other bills. Without a type,
 * it clears the plan BOM fields and checks only the material. The private helpers each run one
 * query on mds_productfamily, excluding the current bill where a conflict with other bills is
 * meant.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.productfamily.ProductFamilyCommons;

public class ProductFamilyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject bill = rowDataEntity.getDataEntity();
            if (bill == null) {
                continue;
            }
            DynamicObject materielitem = bill.getDynamicObject("materielitem");
            DynamicObject materielpbom = bill.getDynamicObject("materielpbom");
            String bomtype = bill.getString("bomtype");
            String pbomnameedit = bill.getString("pbomnameedit");
            Object pkValue = bill.getPkValue();
            // Loaded for every bill but read only in the branch with a BOM type; it is null when
            // no material is selected.
            DynamicObject materialPlan = getMaterialPlan(materielitem);
            if (StringUtils.isNotEmpty(bomtype)) {
                //当BOM类型为制造BOM时，物料与计划BOM物料不能相同
                if (materielpbom != null && materielitem != null && "MBOM".equals(bomtype)) {
                    Object pbomId = materielpbom.getPkValue();
                    Object mbomId = materielitem.getPkValue();
                    if (null != pbomId && pbomId.equals(mbomId)) {
                        this.addErrorMessage(rowDataEntity, ResManager.loadKDString("当BOM类型为制造BOM时，物料编码与计划BOM物料编码不能相同。", "ProductFamilyValidator_0", "mmc-mds-opplugin", new Object[0]));
                    }
                }
                //选择了BOM类型时，计划BOM为必录项
                if (materielpbom == null) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写计划BOM。", "ProductFamilyValidator_1", "mmc-mds-opplugin", new Object[0]));
                }
                //选择PBOM时，物料编码必须和计划BOM相同
                if (materielpbom != null && materielitem != null && "PBOM".equals(bomtype)) {
                    Object pbomId = materielpbom.getPkValue();
                    Object mbomId = materielitem.getPkValue();
                    if (null != pbomId && !pbomId.equals(mbomId)) {
                        this.addErrorMessage(rowDataEntity, ResManager.loadKDString("当BOM类型为计划BOM时，物料编码与计划BOM物料编码必须相同。", "ProductFamilyValidator_2", "mmc-mds-opplugin", new Object[0]));
                    }
                }
				// 计划BOM名称必须唯一
                if (!ProductFamilyCommons.checkPbomnameEditOnly(bill, pbomnameedit)) {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("计划BOM名称'%s'不唯一。", "ProductFamilyValidator_3", "mmc-mds-opplugin", new Object[0]), pbomnameedit));
                }
                // Example: under MBOM, plan BOM material M1 must already be the material of some
                // PBOM product family, must not be the material of another MBOM family, and must
                // be audited and enabled.
                if (materielpbom != null) {
                    Object pbomId = materielpbom.getPkValue();
                    String number = materielpbom.getString("number");
                    //计划BOM物料已被其他产品族用作制造BOM物料时，不能作为计划BOM
                    if (!checkPbom(pbomId, pkValue)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'类型为制造BOM，不能作为计划BOM。", "ProductFamilyValidator_4", "mmc-mds-opplugin", new Object[0]), number));
                    }
					// 物料须为审核且可用状态
                    String enable = materielpbom.getString("enable");
                    String status = materielpbom.getString("status");
                    if (!"C".equals(status) || !"1".equals(enable)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "ProductFamilyValidator_5", "mmc-mds-opplugin", new Object[0]), number));
                    }
					// 制造BOM时，计划BOM物料须已维护为计划BOM
                    if ("MBOM".equals(bomtype) && !checkContainsPbom(pbomId)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'未维护计划BOM编码，请先维护。", "ProductFamilyValidator_6", "mmc-mds-opplugin", new Object[0]), number));
                    }
                }
                //物料已被其他产品族作为计划BOM引用时，不能作为制造BOM
                if (materielitem != null) {
                    Object mbomId = materielitem.getPkValue();
                    String number = materielitem.getString("number");
                    // The conflict check runs for every BOM type but reports only under MBOM.
                    if (!checkMbom(mbomId, pkValue) && "MBOM".equals(bomtype)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'类型为计划BOM，不能作为制造BOM。", "ProductFamilyValidator_7", "mmc-mds-opplugin", new Object[0]), number));
                    }
                    // 物料须为审核且可用状态
                    String enable = materielitem.getString("enable");
                    String status = materielitem.getString("status");
                    if (!"C".equals(status) || !"1".equals(enable)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "ProductFamilyValidator_5", "mmc-mds-opplugin", new Object[0]), number));
                    }
                }
                // 物料须已维护物料计划信息
                if (materielitem != null) {
                    String materileNumber = materielitem.getString("number");
                    // A material without a mpdm_materialplan record is reported here under any BOM
                    // type.
                    if (materialPlan == null) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'无物料计划信息，请先维护。", "ProductFamilyValidator_8", "mmc-mds-opplugin", new Object[0]), materileNumber));
                    }
                }
            } else {
                // 未选择BOM类型时，清空计划BOM与名称
                bill.set("materielpbom", null);
                bill.set("pbomnameedit", null);
                if (materielitem != null) {
                    String materielNumber = materielitem.getString("number");
                    String enable = materielitem.getString("enable");
                    String status = materielitem.getString("status");
                    Object mbomId = materielitem.getPkValue();
                    //物料须为审核且可用状态
                    if (!"C".equals(status) || !"1".equals(enable)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "ProductFamilyValidator_5", "mmc-mds-opplugin", new Object[0]), materielNumber));
                    }
                    //物料已被其他产品族作为计划BOM引用时，不允许修改
                    if (!checkMbom(mbomId, pkValue)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'该计划BOM已被引用，不能修改。", "ProductFamilyValidator_9", "mmc-mds-opplugin", new Object[0]), materielNumber));
                    }

                }

            }
        }
    }


    /**
     * True when at least one product family of type PBOM uses this material as its own material,
     * including the current bill.
     */
    private boolean checkContainsPbom(Object pbomId) {
        QFilter qFilter = new QFilter("materielitem", "=", pbomId).and("bomtype", "=", "PBOM");
        DynamicObjectCollection dyColl = QueryServiceHelper.query("mds_productfamily", "id", new QFilter[]{qFilter});
        if (dyColl == null || dyColl.isEmpty()) {
            return false;
        }
        return true;
    }


    /**
     * True when no other product family uses this material as an MBOM material; the current bill
     * is excluded by its primary key.
     */
    private boolean checkPbom(Object pbomId, Object pkValue) {
        QFilter qFilter = new QFilter("materielitem", "=", pbomId).and("bomtype", "=", "MBOM").and("id", "!=", pkValue);
        DynamicObjectCollection dyColl = QueryServiceHelper.query("mds_productfamily", "id", new QFilter[]{qFilter});
        if (dyColl == null || dyColl.isEmpty()) {
            return true;
        }
        return false;

    }


    /**
     * True when no other product family, of any BOM type, names this material as its plan BOM.
     */
    private boolean checkMbom(Object mbomId, Object pkValue) {
        QFilter qFilter = new QFilter("materielpbom", "=", mbomId).and("id", "!=", pkValue);
        DynamicObjectCollection dyColl = QueryServiceHelper.query("mds_productfamily", "id", new QFilter[]{qFilter});
        if (dyColl == null || dyColl.isEmpty()) {
            return true;
        }
        return false;
    }


    /**
     * Returns null for null or non-DynamicObject input. Otherwise it loads the mpdm_materialplan
     * record whose masterid equals the material's primary key, falling back to the id field when
     * that key is null.
     */
    public static DynamicObject getMaterialPlan(Object materialitem) {
        DynamicObject materialPlan = null;
        //获得物料ID
        if (materialitem instanceof DynamicObject) {
            Object itemId = ((DynamicObject) materialitem).getPkValue();
            if (itemId == null) {
                itemId = ((DynamicObject) materialitem).getLong("id");
            }
            QFilter qFilter = new QFilter("masterid", "=", itemId);
            materialPlan = BusinessDataServiceHelper.loadSingle("mpdm_materialplan", "id", new QFilter[]{qFilter});
        }
        return materialPlan;
    }


}
