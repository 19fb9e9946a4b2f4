package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataCheckRefrenceResult.RefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: scans the named entities in the host's store (header fields
 * and entry rows) for references to the given ids.
 */
public class BaseDataRefrenceHelper {

    /** The third and fifth arguments narrow the platform's scan; the stand-in scans everything. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityName, Object[] ids,
            Object scope, List<String> checkEntities, Object options) {
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        Host host = Host.get();
        for (Object id : ids) {
            for (String refEntity : checkEntities) {
                for (DynamicObject obj : host.stored(refEntity)) {
                    String col = referencingField(obj, host.entityOf(entityName), QFilter.normalize(id));
                    if (col != null && !result.containsKey(id)) {
                        result.put(id, new BaseDataCheckRefrenceResult(new RefenceKey(refEntity, refEntity, col)));
                    }
                }
            }
        }
        return result;
    }

    private static String referencingField(DynamicObject obj, String entity, String id) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (Host.get().entityOf(ref.getDynamicObjectType().getName()).equals(entity)
                        && id.equals(QFilter.normalize(ref.getPkValue()))) {
                    return e.getKey();
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    String col = referencingField(row, entity, id);
                    if (col != null) {
                        return col;
                    }
                }
            }
        }
        return null;
    }
}
