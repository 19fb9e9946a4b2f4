package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

/**
 * Stand-in for the host platform: the code rule gives each entity numbers from its own counter.
 */
public class CodeRuleServiceHelper {

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        int next = Host.get().numbers.merge(entityName, 1, Integer::sum);
        return String.format("%s-%05d", entityName, next);
    }
}
