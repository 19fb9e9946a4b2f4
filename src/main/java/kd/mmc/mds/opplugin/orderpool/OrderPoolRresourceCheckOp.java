/*
 * Runs a resource check on each order pool entity after the operation's transaction, then stores
 * the results and updates the entity status fields. checkData groups the entities by production
 * org, material and configured code, and calls ResourceCheckUtil once for the whole batch. It
 * copies the returned error sets back to every order pool id that shares a combination. Entities
 * with a missing org or material get their own error instead. afterExecuteOperationTransaction
 * then builds one mds_orderpoolres record per entity that has errors, with one entry row per
 * message. It deletes the earlier results for every id in the batch, then saves the new records
 * and the entities. The orderpoolIdError map is the state the two methods share.
 */
package kd.mmc.mds.opplugin.orderpool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.orderpool.entity.OrgMaterialConfiguredcode;
import kd.mmc.mds.common.orderpool.util.ResourceCheckUtil;

/**
 * 数据整机资源检查
 */
public class OrderPoolRresourceCheckOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(OrderPoolRresourceCheckOp.class);
    private static final String _SPLIT_ = "&&";
    private static final String PROP_ID = "id";

    /**
     * Adds the fields that checkData and the result-building loop read later, including the
     * references whose ids are copied into result records.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("salbillno");
        e.getFieldKeys().add("salbillseq");
        e.getFieldKeys().add("invalidstatus");
        e.getFieldKeys().add("salbillno");
        e.getFieldKeys().add("configuredcode");
        e.getFieldKeys().add("auxpty");
        e.getFieldKeys().add("proorg");
        e.getFieldKeys().add("checkstatus");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("resourcesstatus");
        e.getFieldKeys().add("resourcesexception");
        e.getFieldKeys().add("reqqty");
        e.getFieldKeys().add("deliverydate");
        e.getFieldKeys().add("baseunit");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // Keyed by order pool id, then by material id, each holding that entity's error messages;
        // checkData fills it and the loop below reads it.
        Map<Long, Map<Long, Set<String>>> orderpoolIdError = new HashMap<>(datas.length);
        // Wraps the whole check, including the batched ResourceCheckUtil call, in a trace span
        // that try-with-resources closes.
        try (TraceSpan span = Tracer.create("kd.mmc.mds.opplugin.orderpool.OrderPoolRresourceCheckOp.checkDataBom",
                "checkDataBom")) {
            checkData(datas, orderpoolIdError);
        }
        List<DynamicObject> orderpoolreses = new ArrayList<>(datas.length);
        List<Long> orderpoolIds = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            Long id = data.getLong(PROP_ID);
            orderpoolIds.add(id);
            // Stays true unless a non-blank message is found, so the later branch resets the
            // status when every collected message is blank.
            boolean isComplete = true;
            Map<Long, Set<String>> materialErrors = orderpoolIdError.get(id);
            // checkData creates a map for every id in datas, so an empty map is the no-error case.
            if (materialErrors != null && !materialErrors.isEmpty()) {
                DynamicObject orderpoolres = BusinessDataServiceHelper.newDynamicObject("mds_orderpoolres");
                orderpoolres.set("salbillno", data.getString("salbillno"));
                orderpoolres.set("orderpoolid", id);
                orderpoolres.set("salbillseq", data.get("salbillseq"));
                orderpoolres.set("material", data.getLong("material.id"));
                orderpoolres.set("configuredcode", data.getLong("configuredcode.id"));
                orderpoolres.set("reqqty", data.getBigDecimal("reqqty"));
                orderpoolres.set("baseunit", data.getLong("baseunit.id"));
                orderpoolres.set("billtype", data.getLong("billtype.id"));
                orderpoolres.set("deliverydate", data.getDate("deliverydate"));
                // One entry row per message across all materials; the same message under two
                // materials gives two rows.
                DynamicObjectCollection orderpoolresentrys = orderpoolres.getDynamicObjectCollection("entryentity");
                List<String> errors = new ArrayList<>();
                for (Map.Entry<Long, Set<String>> entry : materialErrors.entrySet()) {
                    Set<String> errorvalues = entry.getValue();
                    for (String error : errorvalues) {
                        DynamicObject orderpoolresentry = new DynamicObject(orderpoolresentrys.getDynamicObjectType());
                        if (StringUtils.isNotBlank(error)) {
                            isComplete = false;
                        }
                        errors.add(error);
                        orderpoolresentry.set("errorinfo", error);
                        orderpoolresentrys.add(orderpoolresentry);
                    }
                }
                // Sets status B/B with the joined messages; if every message was blank, the
                // isComplete branch below overwrites this with A.
                updateResourcesInfo(data, "B", "B", errors);
                orderpoolreses.add(orderpoolres);
            } else {
                updateResourcesInfo(data, "B", "A", null);
            }
            // 资源检查无异常
            if (isComplete) {
                updateResourcesInfo(data, "B", "A", null);
            }
        }
        // 批量删除旧的资源检查结果

        if (orderpoolIds.size() > 0) {
            // Removes earlier results for every id in the batch, including ids with no errors now,
            // so each entity keeps only this run's records.
            DeleteServiceHelper.delete("mds_orderpoolres",
                    new QFilter[] {new QFilter("orderpoolid", "in", orderpoolIds)});
        }

        if (orderpoolreses.size() > 0) {
            SaveServiceHelper.save(orderpoolreses.toArray(new DynamicObject[0]));
        }
        // Writes the status fields set by updateResourcesInfo back to the order pool entities.
        SaveServiceHelper.save(datas);
    }

    /**
     * Fills orderpoolIdError in place; entities with a missing org or material get only their own
     * error under material key 0 and are not sent to the resource check.
     */
    private void checkData(DynamicObject[] datas, Map<Long, Map<Long, Set<String>>> orderpoolIdError) {
        Map<OrgMaterialConfiguredcode, Set<Long>> materialConfiguredcodeOrderpoolId = new HashMap<>(datas.length);
        Set<String> materialConfiguredcodeorgSet = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {
            // 物料ID&&配置代码ID&&生产组织ID
            Long orderPoolId = data.getLong(PROP_ID);
            // 获取物料ID，如果物料ID为空，标记错误信息,默认值为0
            Long materialId = 0L;
            Map<Long, Set<String>> materialErrors = orderpoolIdError.computeIfAbsent(orderPoolId, k -> new HashMap<>());
            DynamicObject material = data.getDynamicObject("material");
            DynamicObject proorg = data.getDynamicObject("proorg");
            // The org is checked first, so an entity missing both org and material gets only the
            // org message.
            if (proorg == null) {
                String errorInfo = ResManager.loadKDString("数据生产组织不存在。", "ProroductionPoolQueryPlugin_7",
                        "mmc-mds-formplugin", new Object[0]);
                Set<String> errors = materialErrors.computeIfAbsent(materialId, k -> new HashSet<>());
                errors.add(errorInfo);
            } else if (material == null) {
                String errorInfo = ResManager.loadKDString("数据整机标识不存在。", "ProroductionPoolQueryPlugin_8",
                        "mmc-mds-formplugin", new Object[0]);
                Set<String> errors = materialErrors.computeIfAbsent(materialId, k -> new HashSet<>());
                errors.add(errorInfo);
            } else {
                materialId = material.getLong(PROP_ID);
                // 获取proorgId
                Long proorgId = proorg.getLong(PROP_ID);
                Long configuredcodeId = 0L;// 没有配置代码时默认值为0
                // 获取配置代码
                DynamicObject configuredcode = data.getDynamicObject("configuredcode");
                if (configuredcode != null) {
                    configuredcodeId = configuredcode.getLong(PROP_ID);
                }
                // Entities sharing org, material and configured code share one id set, so one
                // check result is copied to all of them.
                OrgMaterialConfiguredcode omc = new OrgMaterialConfiguredcode(proorgId, materialId, configuredcodeId);
                Set<Long> orderPoolIds = materialConfiguredcodeOrderpoolId.computeIfAbsent(omc, k -> new HashSet<>());
                orderPoolIds.add(orderPoolId);
                StringBuilder keybulider = new StringBuilder();
                // The key order is material, configured code, org: for example 1001&&0&&2001 for
                // material 1001 with no configured code in org 2001. The set removes duplicates,
                // so each combination is sent once.
                keybulider.append(materialId).append(_SPLIT_).append(configuredcodeId).append(_SPLIT_).append(proorgId);
                materialConfiguredcodeorgSet.add(keybulider.toString());
            }
        }
        // One call for the whole batch; the result maps each combination to error sets per
        // material id.
        Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> resourceChecks =
            ResourceCheckUtil.resourceCheck(materialConfiguredcodeorgSet);
        for (Map.Entry<OrgMaterialConfiguredcode, Map<Long, Set<String>>> resourceCheck : resourceChecks.entrySet()) {
            OrgMaterialConfiguredcode omc = resourceCheck.getKey();
            Map<Long, Set<String>> value = resourceCheck.getValue();
            // Combinations not built from this batch yield an empty set and are skipped, as are
            // combinations with no errors.
            Set<Long> orderpoolIds = materialConfiguredcodeOrderpoolId.getOrDefault(omc, new HashSet<>());
            if (orderpoolIds.isEmpty() || value == null || value.isEmpty()) {
                continue;
            }
            for (Long orderpoolId : orderpoolIds) {
                // Every id here was registered by computeIfAbsent above, so the existing map is
                // returned and putAll writes into it, sharing the util's Set instances and
                // replacing any entry for the same material.
                Map<Long, Set<String>> materialErrors = orderpoolIdError.getOrDefault(orderpoolId, new HashMap<>(16));
                materialErrors.putAll(value);
            }
        }
    }

    /**
     * 更新资源检查状态对应的字段信息
     */
    private void updateResourcesInfo(DynamicObject data, String checkstatus, String resourcesStatus,
        List<String> errors) {
        // Joins the messages with CRLF and cuts the result to 254 characters: three 100-character
        // messages give 306 characters, trimmed to 254. With null errors, the exception field is
        // set to a single space.
        data.set("checkstatus", checkstatus);
        data.set("resourcesstatus", resourcesStatus);
        StringBuilder errorStr = new StringBuilder();
        if (errors != null) {
            for (String error : errors) {
                errorStr.append(error).append("\r\n");
            }
            String error = errorStr.toString();
            if (error.length() > 254) {
                error = error.substring(0, 254);
            }
            data.set("resourcesexception", error);
        } else {
            data.set("resourcesexception", " ");
        }
    }
}
