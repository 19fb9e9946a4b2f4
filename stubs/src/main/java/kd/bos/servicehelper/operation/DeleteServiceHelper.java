package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: deletes the stored entities that pass the filters.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Host.get().find(entityName, filters)) {
            if (Host.get().delete(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
