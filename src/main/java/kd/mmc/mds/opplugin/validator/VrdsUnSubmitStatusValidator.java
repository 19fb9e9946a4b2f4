/*
 * Blocks the undo-submit operation for versions that plan data refers to. The primary keys of
 * entities loaded from the database are gathered and checked in one call against the two plan-data
 * entities. Each entity found to be referenced gets an error message naming the operation.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 版本-撤销提交操作校验，被计划数据引用时不可操作
 */

public class VrdsUnSubmitStatusValidator extends AbstractValidator {

    /**
     * Text form of a primary key that stands for "no id"; keys equal to it are not checked.
     */
    public static final String NEW_NULL_FID = "0";

    @Override
    public void validate() {

        checkFCPlanDataReferences();

    }

    /**
     * 校验版本是否被计划数据引用
     */
    private void checkFCPlanDataReferences() {
        // Only references from these two entities are checked.
        List<String> checkRefEntityIds = new ArrayList<>(2);
        checkRefEntityIds.add("mds_plandata");
        checkRefEntityIds.add("mds_mdsplandata");

        String entityNumber = "";
        Set<Object> vrdsIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Only the first entity's type name is used, so the whole batch is checked as that one
            // entity type.
            if (StringUtils.isBlank(entityNumber)) {
                entityNumber = dataEntity.getDataEntity().getDataEntityType().getName();
            }
            // Only entities loaded from the database are checked; entities not loaded from it are
            // skipped.
            if (dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) {
                Object vrdsId = dataEntity.getDataEntity().getPkValue();
                // Blank keys and keys equal to NEW_NULL_FID are skipped.
                if (!StringUtils.isBlank(vrdsId) && !NEW_NULL_FID.equals(vrdsId.toString())) {
                    vrdsIds.add(vrdsId);
                }
            }
        }
        if (vrdsIds == null || vrdsIds.isEmpty()) {
            // With no stored key, no reference query is made.
            return;
        }

        // One call covers all keys; the result is looked up by each entity's primary key.
        Map<Object, BaseDataCheckRefrenceResult> checkRefrenced =
                BaseDataRefrenceHelper.checkRefrenced(entityNumber, vrdsIds.toArray(new Object[] {}),
                        null, checkRefEntityIds, null);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object vrdsId = dataEntity.getDataEntity().getPkValue();
            // Entities that were skipped above have no entry here, so they get no message.
            BaseDataCheckRefrenceResult refrenceResult = checkRefrenced.get(vrdsId);
            if (refrenceResult != null && refrenceResult.isRefence() && refrenceResult.isRefence()) {
                MainEntityType refMainType =
                        EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());

                // Starts from the raw referencing column and replaces it with the field's display
                // name when a field of the referencing entity matches.
                String fieldName = refrenceResult.getRefenceKey().getRefCol();
                for (IDataEntityProperty property : refMainType.getAllFields().values()) {
                    // A plain field matches by alias; a multi-select base-data field matches when
                    // the column is fbasedataid and its alias equals the referencing table.
                    if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(),
                            refrenceResult.getRefenceKey().getRefCol())) {
                        fieldName = ((IFieldHandle) property).getDisplayName().toString();
                        break;
                    } else if (property instanceof MulBasedataProp
                            && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid")
                            && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(),
                                    property.getAlias())) {
                        fieldName = ((MulBasedataProp) property).getDisplayName().toString();
                        break;
                    }
                }

                // 存在引用不能进行[%s]操作。
                String msg = String.format(ResManager.loadKDString("存在引用不能进行[%s]操作。", "VrdsUnSubmitStatusValidator_0",
                        "mmc-mds-opplugin", new Object[0]), this.getOperationName());
                this.addErrorMessage(dataEntity, msg);
            }
        }

    }

}
