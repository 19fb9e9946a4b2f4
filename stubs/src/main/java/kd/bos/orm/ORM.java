package kd.bos.orm;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform: creates new data entities.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public kd.bos.dataentity.entity.DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}
