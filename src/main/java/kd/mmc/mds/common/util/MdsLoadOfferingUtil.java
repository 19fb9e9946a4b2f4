package kd.mmc.mds.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 物料的产品型号、产品分类及颜色扩展。
 */
public class MdsLoadOfferingUtil {

    /**
     * Product group levels the export shows: Consumers BUnit, Product Line, Product Area, Product Family, Product Series.
     */
    private static final int CATEGORY_SIZE = 5;

    /**
     * The bd_material of those numbers by number, with offeringcode (its group and name) and hihn_color.
     */
    public static Map<String, DynamicObject> loadMaterial(Set<String> numbers) {
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material",
                "number,offeringcode,offeringcode.group,offeringcode.name,hihn_color",
                new QFilter[]{new QFilter("number", "in", numbers)});
        // Keyed by material number. If a number repeats, the last loaded material wins.
        Map<String, DynamicObject> materialMap = new HashMap<>(materials.length);
        for (DynamicObject material : materials) {
            materialMap.put(material.getString("number"), material);
        }
        return materialMap;
    }

    /**
     * Per offeringcode.group id, the names of mds_productgroup from that group up its parent field, pushed so pop gives the top first.
     */
    public static Map<String, Stack<String>> loadMaterialRelProductGroup(Map<String, DynamicObject> materials) {
        Map<String, Stack<String>> groupRelNames = new HashMap<>(16);
        for (DynamicObject material : materials.values()) {
            String groupId = material.getString("offeringcode.group");
            // Materials without a group are skipped. A group shared by several materials is walked
            // only once.
            if (StringUtils.isEmpty(groupId) || groupRelNames.containsKey(groupId)) {
                continue;
            }
            Stack<String> names = new Stack<>();
            DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(groupId, "mds_productgroup");
            // Walks up until parent is 0 or the parent cannot be loaded. The child is pushed
            // first, so pop yields the top level first: Fasteners under Hardware pops Hardware,
            // then Fasteners.
            while (group != null) {
                names.push(group.getString("name"));
                long parentId = group.getLong("parent");
                group = parentId == 0 ? null : BusinessDataServiceHelper.loadSingleFromCache(parentId, "mds_productgroup");
            }
            groupRelNames.put(groupId, names);
        }
        return groupRelNames;
    }

    /**
     * The number of product group columns the export inserts (5).
     */
    public static int getCategorySize() {
        return CATEGORY_SIZE;
    }

    /**
     * Whether the colour extension is in use: some bd_material has a hihn_color.
     */
    public static boolean isExt() {
        // Both null and the empty string count as no colour.
        QFilter filter = new QFilter("hihn_color", "!=", null);
        filter.and("hihn_color", "!=", "");
        return QueryServiceHelper.exists("bd_material", new QFilter[]{filter});
    }
}
