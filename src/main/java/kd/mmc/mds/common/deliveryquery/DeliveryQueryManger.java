/*
 * Validates the data source rows of a delivery query setting and keeps the in-use ones.
 * createByDynamicObject is the only way to build an instance, so each built one holds at least one
 * in-use row with both resource and deliverytype filled.
 */
package kd.mmc.mds.common.deliveryquery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 发货查询：由发货查询设置中启用的数据源分录构建。
 */
public class DeliveryQueryManger {

    private final List<DynamicObject> resourceEntries;

    private DeliveryQueryManger(List<DynamicObject> resourceEntries) {
        this.resourceEntries = resourceEntries;
    }

    /**
     * Builds from the rows in use; KDBizException at the first one lacking resource or deliverytype, or when none is in use.
     */
    public static DeliveryQueryManger createByDynamicObject(DynamicObject settings) {
        List<DynamicObject> entries = new ArrayList<DynamicObject>();
        for (DynamicObject row : settings.getDynamicObjectCollection("resourceentry")) {
            // Rows not in use are skipped before any check, so they may stay incomplete.
            if (!row.getBoolean("use")) {
                continue;
            }
            // Rows are checked in collection order, and the message carries the failing row's seq,
            // so only the first incomplete in-use row is reported.
            if (StringUtils.isEmpty(row.getString("resource"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据源第%s行已启用，请填写数据源。",
                        "DeliveryQueryManger_0", "mmc-mds-common", new Object[0]), row.getString("seq")));
            }
            if (StringUtils.isEmpty(row.getString("deliverytype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据源第%s行已启用，请填写发货类型。",
                        "DeliveryQueryManger_1", "mmc-mds-common", new Object[0]), row.getString("seq")));
            }
            entries.add(row);
        }
        // Reached when every row was skipped, which includes an empty resourceentry collection.
        if (entries.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("数据源均未启用，请至少启用一项数据源。",
                    "DeliveryQueryManger_2", "mmc-mds-common", new Object[0]));
        }
        return new DeliveryQueryManger(entries);
    }
}
