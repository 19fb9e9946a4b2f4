package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform: runs a standard operation on stored entities, with no plug-ins.
 */
public class OperationServiceHelper {

    public static void executeOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entityName);
            if (bill != null) {
                bills.add(bill);
            }
        }
        Host.get().standardOperation(operationKey, entityName, bills.toArray(new DynamicObject[0]));
    }
}
