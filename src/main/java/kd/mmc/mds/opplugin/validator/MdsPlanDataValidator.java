/*
 * Validates plan data records and, as a side effect, links their detail rows to a per-user child
 * snapshot. For each record with a version in "fcvrnnum", FCPlanDataHelper.createChildPlanData is
 * called for the current user. Its returned id is written into rows that this user edited and that
 * have no child id yet. The record is then checked for several things: the version type must match
 * the plan type implied by the entity key, the version and each row's material must have enable
 * "1" and status "C", rows must be unique under the version, and fields qty1 to qty150 must not be
 * negative. Errors accumulate, so one record can get several.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * @description: 计划数据 - validator
 */
public class MdsPlanDataValidator extends AbstractValidator {
    /**
     * Maps each plan-data entity key to the version type code it requires. Any other key maps to
     * null, which skips the type check.
     */
    private static final Map<String, String> vrdsRelPlan;
    /**
     * Maps version type codes to the display names used in the mismatch message.
     */
    private static final Map<String, String> vertypeMap;

    static {
        vrdsRelPlan = new HashMap<>(4);
        vrdsRelPlan.put("mds_forecastplandata", "0");
        vrdsRelPlan.put("mds_mdsplandata", "1");
        vrdsRelPlan.put("mds_dpsplandata", "2");

        vertypeMap = new HashMap<>(4);
        vertypeMap.put("0", "Forecast");
        vertypeMap.put("1", "MDS");
        vertypeMap.put("2", "DPS");
    }

    @Override
    public void validate() {
        // The current user both owns the child snapshot and decides which rows receive its id.
        final long userId = RequestContext.get().getCurrUserId();
        String entityKey = this.entityKey;
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            if (dynamicObject != null) {
                DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

                // 创建当前用户的子快照，并回写到当前用户编辑且尚无子快照的明细行；无版本时不创建
                Object childPlandataId = version == null ? null
                    : FCPlanDataHelper.createChildPlanData(version.getPkValue(), userId, dynamicObject);
                // A row gets the child id only when its "childid" is 0 and its "edituser" is the
                // current user. Rows of other users, or rows that already have a child id, are
                // left alone. This write happens on the in-memory rows before, and regardless of,
                // the checks below.
                for (DynamicObject entry : entryentity) {
                    long childid = entry.getLong("childid");
                    if (childid == 0 && childPlandataId != null) {
                        long editUserId = entry.getLong("edituser.id");
                        if (editUserId == userId) {
                            entry.set("childid", childPlandataId);
                        }
                    }
                }

                // The same "fcvrnnum" field is read again. When it is null there is no version,
                // and none of the checks below run.
                DynamicObject fcvrnnum = dynamicObject.getDynamicObject("fcvrnnum");
                if (fcvrnnum != null) {
                    // 版本类型
                    String verType = fcvrnnum.getString("vertype");
                    String fcvrnnumNumber = fcvrnnum.getString("number");
                    String fcvrnnumEnable = fcvrnnum.getString("enable");
                    String fcvrnnumStatus = fcvrnnum.getString("status");
                    String planType = "0";
                    // With no entity key, both the type check and the version status check are
                    // skipped. An unmapped key skips only the type check, because planType becomes
                    // null.
                    if (entityKey != null && StringUtils.isNotEmpty(entityKey)) {
                        planType = vrdsRelPlan.get(entityKey);
                        // 保存 与 版本定义 类型校验
                        if (planType != null && !planType.equals(verType)) {
                            // For example, version type "2" on "mds_mdsplandata" puts "DPS" and
                            // "MDS" into the message.
                            String verTypeName = vertypeMap.get(verType);
                            String planTypeName = vertypeMap.get(planType);
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本类型为'%1$s'，请使用版本类型为'%2$s'的版本定义。", "MdsPlanDataValidator_4", "mmc-mds-opplugin", new Object[0]), verTypeName, planTypeName));
                        }
                        // The version must have enable "1" and status "C"; failing either one
                        // produces this error.
                        if (!"1".equals(fcvrnnumEnable) || !"C".equals(fcvrnnumStatus)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本编码'%s'非审核且可用。", "MdsPlanDataValidator_1", "mmc-mds-opplugin", new Object[0]), fcvrnnumNumber));
                        }
                    }
                    if(entryentity!=null) {
                        // The third argument is true here, while the multi-version validator
                        // passes false. A non-empty return is reported as the error text
                        // unchanged.
                        String uniqueMsg = FCPlanDataHelper.checkUnique(fcvrnnum.getPkValue(), entryentity, true);
                        if (StringUtils.isNotEmpty(uniqueMsg)) {
                            this.addErrorMessage(rowDataEntity, uniqueMsg);
                        }
                        for (DynamicObject entry : entryentity) {
                            String materialEnable = entry.getString("material.enable");
                            String materialStatus = entry.getString("material.status");
                            String materialNumber = entry.getString("material.number");
                            // Each row whose material lacks status "C" with enable "1" adds its
                            // own message naming that material number.
                            if (!"C".equals(materialStatus) || !"1".equals(materialEnable)) {
                                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "MdsPlanDataValidator_2", "mmc-mds-opplugin", new Object[0]), materialNumber));
                            }
                            // Every row is scanned across qty1 to qty150. Each negative value,
                            // such as -5, adds a separate error showing its text, while null and
                            // zero pass.
                            for (int i = 1; i <= 150; i++) {
                                BigDecimal qty = entry.getBigDecimal("qty" + i);
                                String qtyStr = entry.getString("qty" + i);
                                if (qty != null && BigDecimal.ZERO.compareTo(qty) > 0) {
                                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("'%s'格式有误。", "MdsPlanDataValidator_3", "mmc-mds-opplugin", new Object[0]), qtyStr));
                                }
                            }
                        }


                    }
                }

            }
        }
    }
}
