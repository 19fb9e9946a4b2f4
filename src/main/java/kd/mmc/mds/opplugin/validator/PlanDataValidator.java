/*
 * Checks plan-data bills against their version definition, their materials and their quantity
 * columns. The form's entity key picks the expected version type through vrdsRelPlan, and
 * vertypeMap turns type codes into display names for the mismatch message. Each bill is then
 * checked for unique detail rows via FCPlanDataHelper, for audited and enabled materials, and for
 * non-negative quantities in columns qty1 to qty150.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * 校验计划数据的版本定义、物料及数量
 */
public class PlanDataValidator extends AbstractValidator {

    /**
     * Maps a plan-data entity key to the version type code its version definition must carry.
     */
    private final static Map<String, String> vrdsRelPlan = new HashMap<>(4);
    /**
     * Maps a version type code to the label used in the mismatch message; an unknown code puts
     * null into the text.
     */
    private final static Map<String, String> vertypeMap = new HashMap<>(4);

    static {
        vrdsRelPlan.put("mds_forecastplandata", "0");
        vrdsRelPlan.put("mds_mdsplandata", "1");
        vrdsRelPlan.put("mds_dpsplandata", "2");

        vertypeMap.put("0", "Forecast");
        vertypeMap.put("1", "MDS");
        vertypeMap.put("2", "DPS");
    }

    @Override
    public void validate() {
        // An entity key not in the map leaves planType null, which skips the type match but still
        // checks the version is enabled and audited.
        String entityKey = this.entityKey;
        for (final ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject dataObj = rowDataEntity.getDataEntity();
            if (dataObj == null) {
                continue;
            }
            // Bills without a version definition are skipped entirely, including the uniqueness,
            // material and quantity checks.
            DynamicObject fcvrnnum = dataObj.getDynamicObject("fcvrnnum");
            DynamicObjectCollection entryentitys = dataObj.getDynamicObjectCollection("entryentity");
            if (fcvrnnum == null) {
                continue;
            }
            String vertype = fcvrnnum.getString("vertype");
            String fcvrnnumNumber = fcvrnnum.getString("number");// 版本编码
            String fcvrnnumEnable = fcvrnnum.getString("enable");//版本定义是否可用
            String fcvrnnumStatus = fcvrnnum.getString("status");//版本定义是否审核
            // Stays "0" only when the entity key is null or empty, and in that case neither the
            // version-type check nor the enabled-and-audited check runs.
            String planType = "0";// 计划类型
            if (null != entityKey && StringUtils.isNotEmpty(entityKey)) {
                planType = vrdsRelPlan.get(entityKey);
                // 是否与版本类型匹配
                if (null != planType && !planType.equals(vertype)) {
                    // Example: entity key mds_mdsplandata gives plan type "1"; a version with
                    // vertype "0" then produces the message with Forecast and MDS.
                    String vertypeName = vertypeMap.get(vertype);
                    String planTypeName = vertypeMap.get(planType);
                    this.addErrorMessage(rowDataEntity,
                            String.format(ResManager.loadKDString("版本类型为'%1$s'，请使用版本类型为'%2$s'的版本定义。",
                                    "PlanDataValidator_4", "mmc-mds-opplugin", new Object[0]), vertypeName, planTypeName));
                }
                //版本定义不为审核可用状态
                if (!"1".equals(fcvrnnumEnable) || !"C".equals(fcvrnnumStatus)) {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本编码'%s'非审核且可用。", "PlanDataValidator_1", "mmc-mds-opplugin", new Object[0]), fcvrnnumNumber));
                }
            }
            if (entryentitys != null) {
                //明细唯一性校验
                String errorMsg = FCPlanDataHelper.checkUnique(fcvrnnum.getPkValue(),
                        entryentitys, false);
                // checkUnique receives the version's primary key and all detail rows; any
                // non-empty text it returns is added as one error for the bill.
                if (StringUtils.isNotEmpty(errorMsg)) {
                    this.addErrorMessage(rowDataEntity, errorMsg);
                }
                //遍历明细
                for (DynamicObject entity : entryentitys) {
                    String enable = entity.getString("material.enable");
                    String status = entity.getString("material.status");
                    String number = entity.getString("material.number");
                    // Each detail row whose material is not both audited ("C") and enabled ("1")
                    // adds its own error, so a repeated material repeats the message.
                    if (!"C".equals(status) || !"1".equals(enable)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "PlanDataValidator_2", "mmc-mds-opplugin", new Object[0]), number));
                    }
                    //遍历数量列
                    for (int i = 1; i <= 150; i++) {
                        // Columns are read by the names qty1 to qty150. Null and zero pass, only
                        // values below zero are reported, and the message quotes the value as
                        // text.
                        BigDecimal qtyValue = entity.getBigDecimal("qty" + i);
                        String qty = entity.getString("qty" + i);
                        //数量小于0
                        if (qtyValue != null && BigDecimal.ZERO.compareTo(qtyValue) > 0) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("'%s'格式有误。", "PlanDataValidator_3", "mmc-mds-opplugin", new Object[0]), qty));
                        }
                    }
                }
            }
        }
    }

}
