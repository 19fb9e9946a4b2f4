package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划数据字段设置：各计划数据表单启用的明细字段。
 */
public class PlanDataFieldsSetter {

    /**
     * Maps a version type code to the plan data form of that type.
     */
    private static final Map<String, String> vertypeRelForm = new HashMap<>(4);

    static {
        vertypeRelForm.put("0", "mds_forecastplandata");
        vertypeRelForm.put("1", "mds_mdsplandata");
        vertypeRelForm.put("2", "mds_dpsplandata");
    }

    /**
     * The fieldkey of each entryentity row of the enabled mds_plandatafieldset numbered formId, in row order; empty when none.
     */
    public static List<String> getAllFields(String formId) {
        List<String> fields = new ArrayList<>(16);
        QFilter filter = new QFilter("number", "=", formId);
        // A disabled field set counts as absent.
        filter.and("enable", "=", "1");
        DynamicObject fieldSet = BusinessDataServiceHelper.loadSingle("mds_plandatafieldset",
                "number,enable,entryentity.fieldkey", new QFilter[]{filter});
        if (fieldSet == null) {
            // Returns a new list, so callers may add to it.
            return fields;
        }
        for (DynamicObject entry : fieldSet.getDynamicObjectCollection("entryentity")) {
            fields.add(entry.getString("fieldkey"));
        }
        return fields;
    }

    /**
     * Material, prodorg and planscope, then the fields set for the version type's form (0 forecast, 1 MDS, 2 DPS).
     */
    public static List<String> getHisDataKey(String vertype) {
        List<String> keys = new ArrayList<>(16);
        // The first three keys are fixed; history keys join the values in this order.
        keys.add("material");
        keys.add("prodorg");
        keys.add("planscope");
        // An unmapped vertype passes null as formId.
        keys.addAll(getAllFields(vertypeRelForm.get(vertype)));
        return keys;
    }
}
