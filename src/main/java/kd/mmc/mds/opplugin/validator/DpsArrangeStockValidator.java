/*
 * Save check for stock settings: unless stockradiogroup is "4", the stockentity rows must exist
 * and each row needs a stock org and a warehouse. A row's location, when set, must be one of that
 * warehouse's locations. Messages are added per row, so one entity can receive the same message
 * several times. Null entities are skipped.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * DPS自动安排设置保存校验
 */
public class DpsArrangeStockValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            if (null != dynamicObject) {
                DynamicObjectCollection stockentity = dynamicObject.getDynamicObjectCollection("stockentity");
                String stockradiogroup = dynamicObject.getString("stockradiogroup");
                // "4" exempts the entity from every stock check; a null radio value is not "4" and
                // so is checked.
                if (!"4".equals(stockradiogroup)) {
                    if (stockentity != null && !stockentity.isEmpty()) {
                        // There is no early exit: every row is checked, and each missing field
                        // adds its own error.
                        for (int i = 0; i < stockentity.size(); i++) {
                            DynamicObject entity = stockentity.get(i);
                            DynamicObject stockorg = entity.getDynamicObject("stockorg");
                            if (stockorg == null) {
                                this.addErrorMessage(rowDataEntity,
                                    ResManager.loadKDString("请填写“库存设置”中的“库存组织”。",
                                        "DpsArrangeStockValidator_1", "mmc-mds-opplugin", new Object[0]));
                            }
                            DynamicObject stocknumber = entity.getDynamicObject("stocknumber");
                            if (stocknumber == null) {
                                this.addErrorMessage(rowDataEntity,
                                    ResManager.loadKDString("请填写“库存设置”中的“仓库编码”。",
                                        "DpsArrangeStockValidator_2", "mmc-mds-opplugin", new Object[0]));
                            }
                            DynamicObject stockindex = entity.getDynamicObject("stockindex");
                            // 检查仓位是否位于仓库下
                            if (stockindex != null && stocknumber != null) {
                                // 获取仓库的下的仓位
                                DynamicObjectCollection entryentity =
                                    stocknumber.getDynamicObjectCollection("entryentity");
                                // A warehouse with no location rows fails whenever a location is
                                // chosen.
                                if (entryentity == null || entryentity.isEmpty()) {
                                    this.addErrorMessage(rowDataEntity,
                                        ResManager.loadKDString("请填写“仓库编码”中的“仓位”。",
                                            "DpsArrangeStockValidator_3", "mmc-mds-opplugin", new Object[0]));
                                } else {
                                    Long stockindexid = stockindex.getLong("id");
                                    // 当前仓库对应的仓位信息
                                    Set<Long> flocationidSet = entryentity.stream().map(p -> p.getLong("location.id"))
                                        .collect(Collectors.toSet());
                                    if (!flocationidSet.contains(stockindexid)) {
                                        this.addErrorMessage(rowDataEntity,
                                            ResManager.loadKDString("请填写“仓库编码”中的“仓位”。",
                                                "DpsArrangeStockValidator_3", "mmc-mds-opplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when the row collection is null or empty.
                        this.addErrorMessage(rowDataEntity,
                            ResManager.loadKDString("请填写“库存设置”中的库存相关信息。",
                                "DpsArrangeStockValidator_0", "mmc-mds-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

}
