package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: flat queries on the host's store. A row holds the selected
 * paths as keys (a reference gives its id); when a selected path goes through an entry
 * collection, each entry row that passes the filters gives one row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (!f.trim().isEmpty()) {
                fields.add(f.trim().toLowerCase());
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (DynamicObject obj : Host.get().stored(entityName)) {
            String entry = null;
            for (String f : fields) {
                String head = f.split("\\.")[0];
                if (entry == null && f.contains(".") && obj.values().get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            if (entry == null) {
                if (QFilter.testAll(filters, obj, null)) {
                    result.add(row(entityName, obj, fields, null));
                }
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>(obj.getDynamicObjectCollection(entry));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject r : rows) {
                Map<String, DynamicObject> bound = Collections.singletonMap(entry, r);
                if (QFilter.testAll(filters, obj, bound)) {
                    result.add(row(entityName, obj, fields, bound));
                }
            }
        }
        return result;
    }

    private static DynamicObject row(String entityName, DynamicObject obj, List<String> fields,
            Map<String, DynamicObject> bound) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
        for (String f : fields) {
            List<Object> values = QFilter.resolve(obj, f.split("\\."), 0, bound);
            Object v = values.isEmpty() ? null : values.get(0);
            row.set(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return row;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Host.get().find(entityName, filters).isEmpty();
    }

    /**
     * The algoKey and orderBys arguments are ignored here, so rows are not sorted by orderBys,
     * unlike the platform's queryDataSet, which orders the result by them.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new DataSet(query(entityName, selectFields, filters));
    }
}
