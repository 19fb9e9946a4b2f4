package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform: base data control settings, read from the host's store
 * (entity bos_ctrlstrategy, one row per base data entity, field "entity").
 */
public class BaseDataServiceHelper {

    /** The entity's default control strategy row; an empty one when none is set. */
    public static DynamicObject getDefaultCtrlStrtgy(String entityName) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_ctrlstrategy", "defaultctrlstrategy",
            new QFilter[] {new QFilter("entity", "=", entityName)});
        return row != null ? row : BusinessDataServiceHelper.newDynamicObject("bos_ctrlstrategy");
    }
}
