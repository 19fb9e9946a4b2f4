/*
 * Checks material safety-stock settings against each other and against settings already in use.
 * validate first checks each entity's plan scope against the scopes its creating organisation has
 * enabled for that material, plus the organisation's default scope. It then loads every enabled
 * setting in status B or C for the batch's materials in one query and passes them to
 * analyseSafetyStockEffect. That method compares each entity with the loaded rows and with earlier
 * entities of the batch that passed, so batch order decides which of two clashing entities is
 * reported. isAuxpropEqual decides whether two auxiliary-property JSON values hold the same
 * properties.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description 物料安全库存设置提交、启用校验
 */
public class SafetyStockSubmitEnableValidator extends AbstractValidator {

    /**
     * Message for a duplicate fixed setting; the floating branch prefixes the material number to
     * it.
     */
    private String errortypeFix;

    private String errortypeDynamic;

    /**
     * Must name every column that analyseSafetyStockEffect reads from a stored row, since the
     * query returns only these fields.
     */
    private String selectField;

    public SafetyStockSubmitEnableValidator() {
        // 物料已存在安全库存设置，请检查。
        errortypeFix = ResManager.loadKDString("物料已存在安全库存设置，请检查。", "SafetyStockSubmitEnableValidator_0", "mmc-mds-opplugin",
                new Object[0]);
        // 物料设置的安全库存有效时间段重叠，请检查。
        errortypeDynamic = ResManager.loadKDString("物料设置的安全库存有效时间段重叠，请检查。", "SafetyStockSubmitEnableValidator_1",
                "mmc-mds-opplugin", new Object[0]);
        // 根据物料id查询已启用的安全库存设置(状态B或C)所需字段
        selectField = "id,saftytype,material.id,effecttime,loseeffecttime,status,enable,ctrlstrategy,createorg.id,auxpty.value,planscope.id";
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] entitys = this.getDataEntities();
        checkPlanScope(entitys);
        String operatekey = this.getOperateKey();
        // The set drops repeated material ids, so the IN filter lists each material once.
        Set<Long> materialIds = new HashSet<>(16);
        for (ExtendedDataEntity entity : entitys) {
            materialIds.add(entity.getDataEntity().getLong("material.id"));
        }
        // Only enabled settings in status B or C compete with the batch; other stored settings are
        // ignored.
        QFilter filter = new QFilter("material.id", "in", materialIds);
        filter.and("status", "in", new Object[] {"B", "C"});
        filter.and("enable", "=", "1");
        QFilter[] filters = new QFilter[] {filter};
        DynamicObjectCollection dbobjs = QueryServiceHelper.query("mds_safetystock", selectField, filters);
        // Plan-scope errors do not stop this step, so one entity can receive both kinds of
        // message.
        analyseSafetyStockEffect(operatekey, entitys, dbobjs);
    }

    /**
     * 检查计划范围是否为创建组织下已启用的计划范围
     * @param entitys
     */
    private void checkPlanScope(ExtendedDataEntity[] entitys) {
        // Runs two queries per entity: the material's scopes for the organisation and the
        // organisation's default scope.
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            long planscopeLong = dataEntity.getLong("planscope.id");
            DynamicObject material = dataEntity.getDynamicObject("material");
            long materialLong = material.getLong("id");
            DynamicObject createorg = dataEntity.getDynamicObject("createorg");
            long createorgLong = createorg.getLong("id");
            List<Long> result = new LinkedList<>();
            // 查询物料-组织下已启用的计划范围
            QFilter filter = new QFilter("material", "=", materialLong);
            filter.and("createorg", "=", createorgLong);
            filter.and("enable", "=", "1");
            filter.and("status", "=", "C");
            // Only plan-scope entries flagged as in use count as allowed.
            filter.and("entrymatplanscop.start_useing", "=", "1");

            // try-with-resources closes the DataSet even when reading a row throws.
            try (
                    DataSet dataSet = QueryServiceHelper.queryDataSet("FCPlanDataHelper:getPlanScopeIds",
                            "msplan_matplanscop", "entrymatplanscop.planscope", new QFilter[] {filter}, null);) {
                if (dataSet != null) {
                    for (Row row : dataSet) {
                        result.add(row.getLong("entrymatplanscop.planscope"));
                    }
                }
            }

            QFilter defaultScopeFilter = new QFilter("createorg", "=", createorgLong);
            defaultScopeFilter.and("enable", "=", "1");
            defaultScopeFilter.and("status", "=", "C");
            defaultScopeFilter.and("type", "=", "A");
            // The default scope is the organisation's enabled type-A scope; queryOne yields one
            // row or null.
            DynamicObject planscope = QueryServiceHelper.queryOne("msplan_planscope", "id", new QFilter[] {defaultScopeFilter});
            // With no default scope, 0 is added to the list, which can never match because the
            // check below only looks at positive ids.
            Long defaultPlanScopeId = 0L;
            if (planscope != null) {
                defaultPlanScopeId = planscope.getLong("id");
            }
            if (defaultPlanScopeId != null) {
                result.add(defaultPlanScopeId);
            }
            // An empty plan scope (0) skips the check. Example: planscope 42 with allowed ids [7,
            // 0] gives the error.
            if (planscopeLong > 0 && !result.contains(planscopeLong)) {
                // 请选择“创建组织”下已启用的“计划范围”。
                String errorMsg = ResManager.loadKDString("请选择“创建组织”下已启用的“计划范围”。", "MatPlanScopRelaValidator_0",
                        "mmc-mds-opplugin", new Object[0]);
                this.addErrorMessage(entity, errorMsg);
            }
        }

    }

    private void analyseSafetyStockEffect(String operatekey, ExtendedDataEntity[] entitys,
            DynamicObjectCollection dbobjs) {
        // 将db数据拷贝到List，后续追加本次校验通过的单据
        List<DynamicObject> allObj = new ArrayList<>();
        // Stored rows are copied into a mutable list because entities that pass are appended to it
        // below.
        for (DynamicObject obj : dbobjs) {
            allObj.add(obj);
        }

        // 遍历前端值
        for (ExtendedDataEntity entity : entitys) {
            // 将效果值置为true
            boolean isEffect = true;
            DynamicObject obj = entity.getDataEntity();
            // 物料id
            Long materialid = entity.getDataEntity().getLong("material.id");
            // 安全库存类型
            String saftytype = entity.getDataEntity().getString("saftytype");
            // 有效时间
            Date effecttime = entity.getDataEntity().getDate("effecttime");
            // 失效时间
            Date loseeffecttime = entity.getDataEntity().getDate("loseeffecttime");
            // 控制策略
            String ctrlstrategy = entity.getDataEntity().getString("ctrlstrategy");
            // 创建组织ID
            long createorg = entity.getDataEntity().getLong("createorg.id");
            // 计划范围ID
            long planscope = entity.getDataEntity().getLong("planscope.id");
            // 单据上的辅助属性
            DynamicObject auxprop = entity.getDataEntity().getDynamicObject("auxpty");
            // Stays null when the entity has no auxiliary property; isAuxpropEqual treats null and
            // empty JSON as equal.
            String newAuxpropJson = null;
            if (auxprop != null) {
                newAuxpropJson = auxprop.getString("value");
            }
            // 单据PK
            Long id = obj.getLong("id");
            // 固定安全库存
            if ("A".equals(saftytype)) {
                // A fixed setting conflicts with any other setting, fixed or floating, that has
                // the same material, auxiliary properties and plan scope, whatever its dates.
                for (DynamicObject dbobj : allObj) {
                    String dbCtrlstrategy = dbobj.getString("ctrlstrategy");
                    long dbCreateorg = dbobj.getLong("createorg.id");
                    String dbAuxpropJson = dbobj.getString("auxpty.value");
                    long dbPlanscope = dbobj.getLong("planscope.id");
                    // 当前单据与库中数据控制策略均为7且创建组织不同时，不做校验
                    if ((("7".equals(ctrlstrategy)) && ("7".equals(dbCtrlstrategy))) && dbCreateorg != createorg) {
                        // Organisations are compared only when both strategies are "7"; otherwise
                        // settings from different organisations can still conflict.
                        continue;
                    }
                    // 物料、辅助属性、计划范围均相同的其他数据时报错
                    // 物料
                    if (materialid.equals(dbobj.getLong("material.id"))) {
                        // id
                        if (id.equals(dbobj.getLong("id"))) {
                            // Skips the entity's own stored row, so resubmitting or re-enabling an
                            // existing setting does not clash with itself.
                            continue;
                        }
                        // 辅助属性
                        if (isAuxpropEqual(newAuxpropJson, dbAuxpropJson)) {
                            // Plan scopes are compared as plain ids, so two settings that both
                            // leave the scope empty (0) do conflict.
                            if (planscope != dbPlanscope) {
                                continue;
                            }
                            isEffect = false;
                            this.addErrorMessage(entity, errortypeFix);
                            // Stops at the first conflict, so each entity gets at most one message
                            // from this loop.
                            break;
                        }
                    }
                }
            } else {
                // 浮动安全库存
                for (DynamicObject dbobj : allObj) {
                    // db数据的物料id
                    Long dbmaterialid = dbobj.getLong("material.id");
                    // db数据的pk
                    Long dbpk = dbobj.getLong("id");
                    String dbCtrlstrategy = dbobj.getString("ctrlstrategy");
                    long dbCreateorg = dbobj.getLong("createorg.id");
                    String dbAuxpropJson = dbobj.getString("auxpty.value");
                    long dbPlanscope = dbobj.getLong("planscope.id");
                    // 当前单据与库中数据控制策略均为7且创建组织不同时，不做校验
                    if ((("7".equals(ctrlstrategy)) && ("7".equals(dbCtrlstrategy))) && dbCreateorg != createorg) {
                        continue;
                    }
                    // 物料、辅助属性、计划范围均相同的其他数据才继续校验
                    // 物料相同
                    if (materialid.equals(dbmaterialid)) {
                        // 主键不相同
                        if (id.compareTo(dbpk) != 0) {
                            // 辅助属性
                            if (isAuxpropEqual(newAuxpropJson, dbAuxpropJson)) {
                                // As in the fixed branch, only an identical plan scope, including
                                // two empty ones, leads to further checks.
                                if (planscope != dbPlanscope) {
                                    continue;
                                }
                                
                                // 当db数据为固定安全库存时
                                if ("A".equals(dbobj.getString("saftytype"))) {
                                    // A stored fixed setting blocks any floating one with the same
                                    // key, regardless of dates.
                                    isEffect = false;
                                    this.addErrorMessage(entity,
                                            entity.getDataEntity().getString("material.number") + errortypeFix);
                                    break;
                                }
                               
                                // 有效时间段重叠时标记不可用
                                if (effecttime.compareTo(dbobj.getDate("loseeffecttime")) <= 0
                                        && loseeffecttime.compareTo(dbobj.getDate("effecttime")) >= 0) {
                                    // 时间重叠
                                    isEffect = false;
                                    // The condition treats both periods as closed ranges. Example:
                                    // a new period 1–10 Jan and a stored 10–20 Jan give 1 Jan ≤ 20
                                    // Jan and 10 Jan ≥ 10 Jan, so sharing one boundary day counts
                                    // as an overlap.
                                    this.addErrorMessage(entity, errortypeDynamic);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // 该对象有效,且为提交或启用操作，则将单据添加到比对容器中
            if (isEffect && ("enable".equals(operatekey) || "submit".equals(operatekey))) {
                // The entity joins the comparison list only on enable or submit, so later entities
                // in the batch are checked against it as if it were stored.
                allObj.add(obj);
            }
        }
    }

    /**
     * 辅助属性是否相等
     * @param newAuxpropJson 当前单据辅助属性
     * @param dbAuxpropJson 库中数据辅助属性
     * @return 是否相等
     */
    @SuppressWarnings("unchecked")
    private boolean isAuxpropEqual(String newAuxpropJson, String dbAuxpropJson) {
        // A quick exit: the same raw JSON strings are equal; different ones are compared parsed.
        if (Objects.equals(newAuxpropJson, dbAuxpropJson)) {
            // Also returns true when both values are null.
            return true;
        }
        LinkedHashMap<String, String> dbAuxpropValueMap = null;
        if (StringUtils.isNotEmpty(dbAuxpropJson)) {
            dbAuxpropValueMap =
                    (LinkedHashMap<String, String>)SerializationUtils.fromJsonString(dbAuxpropJson, LinkedHashMap.class);
        }
        LinkedHashMap<String, String> newAuxpropValueMap = null;
        if (StringUtils.isNotEmpty(newAuxpropJson)) {
            newAuxpropValueMap =
                    (LinkedHashMap<String, String>)SerializationUtils.fromJsonString(newAuxpropJson, LinkedHashMap.class);
        }
        // Map equality ignores key order, so {"a":"1","b":"2"} equals {"b":"2","a":"1"}. Null or
        // empty JSON on both sides leaves two null maps, which are equal.
        return Objects.equals(newAuxpropValueMap, dbAuxpropValueMap);
    }

}
