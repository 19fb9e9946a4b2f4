/*
 * Rejects a "fastphoto" operation on a record in four cases: the record is unsaved, it has no rows
 * in "entryentity", it has no rows in "dateentity", or none of its date-node rows has a "fieldkey"
 * containing "qty". The checks run in that order for each entity. The first one that fails adds an
 * error and skips the rest, so a record gets at most one message. Other operation keys pass
 * without any check.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 快照操作校验：快照数据、需求明细及日期节点数据不能为空。
 */
public class FastPhotoValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operatekey = this.getOperateKey();
        if ("fastphoto".equals(operatekey)) {
            final ExtendedDataEntity[] extendedEntities = this.getDataEntities();
            for (ExtendedDataEntity obj : extendedEntities) {
                DynamicObject dataEntity = obj.getDataEntity();
                Object primaryKeyValue = dataEntity.getPkValue();
                // A null primary key and a key whose text is "0" both count as a record that is
                // not yet stored, so there is nothing to snapshot.
                if (primaryKeyValue == null || "0".equals(primaryKeyValue.toString())) {
                    this.addErrorMessage(
                            obj, ResManager.loadKDString("快照数据不存在，操作失败。", "FastPhotoValidator_0", "mmc-mds-opplugin", new Object[0]));
                    continue;
                }
                DynamicObjectCollection detailentry = dataEntity.getDynamicObjectCollection("entryentity");
                if (detailentry == null || detailentry.isEmpty()) {
                    this.addErrorMessage(
                            obj, ResManager.loadKDString("版本对应需求明细数据为空，操作失败。", "FastPhotoValidator_1", "mmc-mds-opplugin", new Object[0]));
                    continue;
                }
                DynamicObjectCollection dateentity = dataEntity.getDynamicObjectCollection("dateentity");
                if (dateentity == null || dateentity.isEmpty()) {
                    this.addErrorMessage(
                            obj, ResManager.loadKDString("版本对应需求明细日期节点数据为空，操作失败。", "FastPhotoValidator_2", "mmc-mds-opplugin", new Object[0]));
                    continue;
                }
                // Date rows alone are not enough; at least one must name a quantity field. For
                // example, fieldkeys "date1" and "qty1" pass, while only "date1" fails with the
                // same message key as an empty date collection.
                boolean noQtyNode = dateentity.stream().noneMatch(t -> t.getString("fieldkey").contains("qty"));
                if (noQtyNode){
                    this.addErrorMessage(
                            obj, ResManager.loadKDString("版本对应需求明细日期节点数据为空，操作失败。", "FastPhotoValidator_2", "mmc-mds-opplugin", new Object[0]));
                }
            }
        }
    }
}
