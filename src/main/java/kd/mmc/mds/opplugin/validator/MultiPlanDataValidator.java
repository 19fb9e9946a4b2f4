/*
 * Validates multi-version forecast records and, for records that pass, calls
 * FCPlanDataHelper.createPlanData to obtain the parent plan for their version. Each record with a
 * version in "fcvrnnum" is handled under a distributed lock keyed by the version id, so two
 * records on the same version are not processed here at the same time. Inside the lock the record
 * is checked in turn: merged date columns must number at most 150, the version's type and status
 * must fit, rows must be unique, materials must qualify and quantities must not be negative. Plan
 * creation runs only when the record has no recorded error. After it, the record's date nodes are
 * cleared and its org and rows are tied to the returned plan.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * @description: 多版本预测--validator
 */
public class MultiPlanDataValidator extends AbstractValidator {
    /**
     * Maps each plan-data entity key to the version type code it requires. Unmapped keys give null
     * and skip the type check.
     */
    private static final Map<String, String> vrdsRelPlan;
    /**
     * Maps version type codes to the names shown in the type mismatch message.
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
        String entityKey = this.entityKey;
        final long userId = RequestContext.get().getCurrUserId();
        BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            if (dynamicObject != null) {
                DynamicObject fcvrnnum = dynamicObject.getDynamicObject("fcvrnnum");
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

                if (fcvrnnum != null) {
                    String verType = fcvrnnum.getString("vertype");
                    String fcvrnnumNumber = fcvrnnum.getString("number");
                    String fcvrnnumEnable = fcvrnnum.getString("enable");
                    String fcvrnnumStatus = fcvrnnum.getString("status");
                    String planType = "0";

                    // The lock name combines the version's primary key with a fixed suffix.
                    // Records on different versions can proceed in parallel, while records on the
                    // same version wait for each other.
                    DLock dLock = DLock.create(fcvrnnum.getPkValue() + "_createParentPlanData");
                    dLock.lock();
                    try {
                        // This runs first so that a date overflow is already recorded as an error
                        // when the failure list is read below, which then blocks plan creation.
                        this.checkDateOverflow(rowDataEntity);

                        // An empty entity key skips both the type and the status checks. An
                        // unmapped key skips only the type check.
                        if (entityKey != null && StringUtils.isNotEmpty(entityKey)) {
                            planType = vrdsRelPlan.get(entityKey);

                            // 保存 与 版本定义 类型校验
                            if (planType != null && !planType.equals(verType)) {
                                String verTypeName = vertypeMap.get(verType);
                                String planTypeName = vertypeMap.get(planType);
                                this.addErrorMessage(rowDataEntity,
                                        String.format(ResManager.loadKDString("版本类型为'%1$s'，请使用版本类型为'%2$s'的版本定义。", "MultiPlanDataValidator_5", "mmc-mds-opplugin", new Object[0]),
                                                verTypeName, planTypeName));
                            }

                            if (!"1".equals(fcvrnnumEnable) || !"C".equals(fcvrnnumStatus)) {
                                this.addErrorMessage(rowDataEntity,
                                        String.format(ResManager.loadKDString("版本编码'%s'非审核且可用。", "MultiPlanDataValidator_1", "mmc-mds-opplugin", new Object[0]),
                                                fcvrnnumNumber));
                            }

                        }
                        if (entryentity != null) {
                            // The third argument is false here, while the single-version validator
                            // passes true. A non-empty return is reported as the error text
                            // unchanged.
                            String uniqueMsg = FCPlanDataHelper.checkUnique(fcvrnnum.getPkValue(), entryentity, false);
                            if (StringUtils.isNotEmpty(uniqueMsg)) {
                                this.addErrorMessage(rowDataEntity, uniqueMsg);
                            }

                            for (DynamicObject entry : entryentity) {
                                String materialEnable = entry.getString("material.enable");
                                String materialStatus = entry.getString("material.status");
                                String materialNumber = entry.getString("material.number");
                                if (!"C".equals(materialStatus) || !"1".equals(materialEnable)) {
                                    this.addErrorMessage(rowDataEntity,
                                            String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "MultiPlanDataValidator_2", "mmc-mds-opplugin", new Object[0]), materialNumber));
                                }

                                // Each negative value in qty1 to qty150 adds its own error showing
                                // the value's text; null and zero pass.
                                for (int i = 1; i <= 150; i++) {
                                    BigDecimal qty = entry.getBigDecimal("qty" + i);
                                    String qtyStr = entry.getString("qty" + i);
                                    if (qty != null && BigDecimal.ZERO.compareTo(qty) > 0) {
                                        this.addErrorMessage(rowDataEntity,
                                                String.format(ResManager.loadKDString("'%s'格式有误。", "MultiPlanDataValidator_3", "mmc-mds-opplugin", new Object[0]), qtyStr));
                                    }
                                }
                            }
                        }

                        // Holds the entities that have already been marked with errors, which the
                        // next step uses to decide whether to create a plan.
                        List<ExtendedDataEntity> falseData = this.getFalseDataEntities();

                        //如果之前这条数据就有错误就不需要走快照生成了,以失败的提示语为准
                        if (!falseData.contains(rowDataEntity)) {
                            final StringBuilder msg = new StringBuilder();
                            // A null return means creation failed; the text the helper wrote into
                            // msg then becomes the error.
                            Object plandataId = FCPlanDataHelper.createPlanData(dynamicObject, msg);
                            if (plandataId == null) {
                                this.addErrorMessage(rowDataEntity, msg.toString());
                            } else {
                                //清空明细日期节点
                                DynamicObjectCollection dateentity = dynamicObject.getDynamicObjectCollection("dateentity");
                                // The emptied collection is set back on the field, so from here on
                                // the record holds no date nodes.
                                dateentity.clear();
                                dynamicObject.set("dateentity", dateentity);

                                //回填父版本id与所属组织
                                DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingleFromCache(plandataId, "mds_plandata");
                                if (mds_plandata != null) {
                                    dynamicObject.set("org", mds_plandata.get("org"));
                                }
                                // Every detail row is tied to the returned plan through
                                // "parentid".
                                for (DynamicObject entry : entryentity) {
                                    entry.set("parentid", plandataId);
                                }
                            }
                        }
                    } finally {
                        // Unlocking in finally releases the version lock even when a check or plan
                        // creation throws.
                        dLock.unlock();
                    }
                }
            }
        }
    }

    /**
     * 校验版本编码时间列是否超长：
     * 存在父快照时：父快照与当前数据的日期节点去重后超过150列，需提示：版本编码'XX'时间列超长，请减少X个周期。X为去重后的总列数-150
     */
    private void checkDateOverflow(ExtendedDataEntity rowDataEntity) {
        DynamicObject dynamicObject = rowDataEntity.getDataEntity();
        // Dates are turned into day text before they enter the set, so two entries on the same day
        // count as one column.
        Set<String> allDataStr = new HashSet<>(256);
        if (dynamicObject == null) {
            return;
        }
        DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
        if (version == null) {
            return;
        }
        // Looks for an existing stored plan for this version. When there is none, the method
        // returns without checking, even if the record alone has more than 150 dates.
        QFilter filter = new QFilter("fcvrnnum", "=", version.getPkValue());
        DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[]{filter});
        if (mds_plandata == null) {
            return;
        }
        // The first query selected only "id", so the full plan is loaded by id to get its date
        // entries.
        DynamicObject mds_plandataObj = BusinessDataServiceHelper.loadSingle(mds_plandata.getPkValue(), "mds_plandata");
        DynamicObjectCollection childDateentity = dynamicObject.getDynamicObjectCollection("dateentity");
        DynamicObjectCollection parentDateentity = mds_plandataObj.getDynamicObjectCollection("dateentity");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject entity : parentDateentity) {
            Date date = entity.getDate("targetdate");
            String dateStr = sdf.format(date);
            allDataStr.add(dateStr);
        }
        for (DynamicObject entity : childDateentity) {
            Date date = entity.getDate("targetdate");
            String dateStr = sdf.format(date);
            allDataStr.add(dateStr);
        }

        // For example, 90 stored dates and 70 record dates that share 5 days give 155 distinct
        // days, so the message asks to remove 5 periods.
        if (allDataStr.size() > 150) {
            String verNum = version.getString("number");
            //版本“XX”时间列超长，请减少X个周期。
            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本编码'%s'时间列超长，请减少%d个周期。", "MultiPlanDataValidator_4", "mmc-mds-opplugin", new Object[0]), verNum, allDataStr.size() - 150));
        }

    }
}
