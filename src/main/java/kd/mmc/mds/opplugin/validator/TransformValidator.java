/*
 * Blocks enable or submit of a material transformation that would chain with another one, such as
 * A to B alongside B to C. Each entity is first matched against enabled stored transformations in
 * status B or C. When none is found and the batch has more than one entity, its after-material is
 * also compared with the before-materials of every entity in the batch.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @decription 物料转换关系校验器，连续转换校验(如 A转B,B转C)，禁止启用及提交动作
 *
 */
public class TransformValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if ("enable".equals(operate) || "submit".equals(operate)) {
            ExtendedDataEntity[] objs = this.getDataEntities();
            // Built before the loop from every entity in the batch, including the one being
            // checked.
            Set<Object> beforeId = Arrays.stream(objs).map(ExtendedDataEntity::getDataEntity)
                    .map(m -> m.getDynamicObject("materielbefore").getPkValue()).collect(Collectors.toSet());
            for (ExtendedDataEntity obj : objs) {
                DynamicObject objDataEntity = obj.getDataEntity();
                DynamicObject materielBefore = objDataEntity.getDynamicObject("materielbefore");
                DynamicObject materielAfter = objDataEntity.getDynamicObject("materielafter");
                QFilter commonFilter = new QFilter("status", "in", Arrays.asList("B", "C"));
                commonFilter.and("enable", "=", "1");
                // A chain exists in either direction: a stored transformation ending in this
                // before-material, or one starting from this after-material.
                QFilter qFilter = new QFilter("materielafter", "=", materielBefore.getPkValue());
                qFilter.or("materielbefore", "=", materielAfter.getPkValue());
                // Only one matching row is read, so the message names one linking material even
                // when several transformations match.
                DynamicObject transform = QueryServiceHelper.queryOne("mds_transform",
                    "id,materielbefore.id,materielbefore.number,materielbefore.name,"
                            + "materielafter.id,materielafter.number,materielafter.name",
                    new QFilter[] {commonFilter, qFilter});
                // When no stored row matches, the else branch reports the after-material if
                // another entity in the batch starts from it.
                if (transform != null) {
                    // Stays empty when neither id comparison below matches.
                    String name = "";
                    // Picks the material shared by the two links: the stored before-material when
                    // it is this after-material, otherwise the stored after-material when it is
                    // this before-material.
                    if (Objects.equals(transform.getLong("materielbefore.id"), materielAfter.getPkValue())) {
                        name = transform.getString("materielbefore.name");
                    } else if (Objects.equals(transform.getLong("materielafter.id"), materielBefore.getPkValue())) {
                        name = transform.getString("materielafter.name");
                    }
                    // 物料%s存在连续转换，若要继续维护，请先修改或禁用原数据。
                    this.addErrorMessage(obj, String.format(
                        ResManager.loadKDString("物料%s存在连续转换，若要继续维护，请先修改或禁用原数据。", "TransformValidator_0", "mmc-mds-opplugin", new Object[0]),
                        name));

                } else if (beforeId.contains(materielAfter.getPkValue()) && objs.length > 1) {
                    // 如(A转B,B转C)同时处理时, 此处校验转换后物料是否为其他单据的转换前物料
                    // 物料%s存在连续转换，若要继续维护，请先修改或禁用原数据。
                    this.addErrorMessage(obj, String.format(
                        ResManager.loadKDString("物料%s存在连续转换，若要继续维护，请先修改或禁用原数据。", "TransformValidator_0", "mmc-mds-opplugin", new Object[0]),
                        materielAfter.getString("name")));
                }
            }
        }
    }

}
