/*
 * Checks, for a batch of order pool keys, whether each key's material is usable. Material ids are
 * parsed from every key first so that bd_material and mpdm_materialplan are each read by one IN
 * query. Each key then becomes an OrgMaterialConfiguredcode mapped to the error messages of its
 * material.
 */
package kd.mmc.mds.common.orderpool.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.orderpool.entity.OrgMaterialConfiguredcode;

/**
 * 订单池整机资源检查。
 */
public class ResourceCheckUtil {

    private static final String SPLIT = "&&";

    /**
     * Per "materialId&&codeId&&orgId", errors by material id: not audited and enabled, no mpdm_materialplan (empty when sound).
     */
    public static Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> resourceCheck(Set<String> keys) {
        Set<Long> materialIds = new HashSet<Long>(keys.size());
        for (String key : keys) {
            // The first &&-separated part of a key is the material id; a non-numeric part throws
            // NumberFormatException.
            materialIds.add(Long.valueOf(key.split(SPLIT)[0]));
        }
        Map<Long, DynamicObject> materials = new HashMap<Long, DynamicObject>(materialIds.size());
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,number,status,enable",
                new QFilter[]{new QFilter("id", "in", materialIds)})) {
            materials.put(material.getLong("id"), material);
        }
        // Ids of materials with at least one mpdm_materialplan row; a material not in this set
        // gets the second error.
        Set<Long> plannedIds = new HashSet<Long>(materialIds.size());
        for (DynamicObject materialPlan : QueryServiceHelper.query("mpdm_materialplan", "masterid",
                new QFilter[]{new QFilter("masterid", "in", materialIds)})) {
            plannedIds.add(materialPlan.getLong("masterid"));
        }

        Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> result =
                new HashMap<OrgMaterialConfiguredcode, Map<Long, Set<String>>>(keys.size());
        for (String key : keys) {
            String[] ids = key.split(SPLIT);
            Long materialId = Long.valueOf(ids[0]);
            DynamicObject material = materials.get(materialId);
            String number = material.getString("number");
            // LinkedHashSet keeps the status message ahead of the plan message.
            Set<String> errors = new LinkedHashSet<String>();
            // 物料须为审核且可用状态
            if (!"C".equals(material.getString("status")) || !"1".equals(material.getString("enable"))) {
                errors.add(String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。",
                        "ResourceCheckUtil_0", "mmc-mds-common", new Object[0]), number));
            }
            // 物料须已维护物料计划信息
            if (!plannedIds.contains(materialId)) {
                errors.add(String.format(ResManager.loadKDString("物料编码'%s'无物料计划信息，请先维护。",
                        "ResourceCheckUtil_1", "mmc-mds-common", new Object[0]), number));
            }
            // A sound material maps to an empty map rather than being left out, so every key has
            // an entry in the result.
            Map<Long, Set<String>> materialErrors = new HashMap<Long, Set<String>>();
            if (!errors.isEmpty()) {
                materialErrors.put(materialId, errors);
            }
            // The key holds material, configured code and org in that order, while the constructor
            // takes org, material, configured code: for "11&&22&&33" this builds org 33, material
            // 11, configured code 22.
            OrgMaterialConfiguredcode omc = new OrgMaterialConfiguredcode(Long.valueOf(ids[2]), materialId,
                    Long.valueOf(ids[1]));
            result.put(omc, materialErrors);
        }
        return result;
    }
}
