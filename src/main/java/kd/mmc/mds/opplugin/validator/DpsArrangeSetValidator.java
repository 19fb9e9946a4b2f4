/*
 * Guards the default flag of DPS calculation settings. On submit, audit or enable, it looks up an
 * enabled, status C setting marked as default. It rejects any entity in the batch that is flagged
 * as default but is not that stored record. Other operations pass unchecked.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * DPS计算表设置校验
 */
public class DpsArrangeSetValidator extends AbstractValidator {
    /**
     * Operation keys that trigger the check.
     */
    private static final String CO_AUDIT = "audit";
    private static final String CO_SUBMIT = "submit";
    private static final String CO_ENABLE = "enable";

    public static final String MDS_DPSARRANGESET = "mds_dpsarrangeset";
    public static final String KEY_BILLLISTAP = "billlistap";
    /**
     * 是否默认
     */
    public static final String KEY_ISFAULT = "isfault";
    /**
     * 启用
     */
    public static final String KEY_ENABLE = "enable";

    @Override
    public void validate() {
        String operatekey = getOperateKey();
        if (CO_SUBMIT.equals(operatekey)
            || CO_AUDIT.equals(operatekey) || CO_ENABLE.equals(operatekey)) {
            ExtendedDataEntity[] extendedDataEntitys = getDataEntities();
            // 查询已启用、已审核的默认设置
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(new QFilter(KEY_ISFAULT, "=", "1"));
            qFilters.add(new QFilter(KEY_ENABLE, "=", "1"));
            qFilters.add(new QFilter("status", "=", "C"));

            // 当前默认DPS计算表Id
            String isFaultId = null;
            String number = null;
            // Loads only id, number and isfault; only the first match is used, and its number goes
            // into the message.
            DynamicObject[] cols = BusinessDataServiceHelper.load(MDS_DPSARRANGESET, "id,number,isfault",
                qFilters.toArray(new QFilter[0]));
            if (cols.length > 0) {
                isFaultId = cols[0].getPkValue().toString();
                number = cols[0].getString("number");
            }
            for (ExtendedDataEntity obj : extendedDataEntitys) {
                DynamicObject dataEntity = obj.getDataEntity();
                // 当前单据id
                Object primaryKeyValue = dataEntity.getPkValue();
                // 如果当前单据设置为默认设置
                if (dataEntity.getBoolean(KEY_ISFAULT)) {
                    // 默认设置单据已存在，并且不是当前单据
                    if (isFaultId != null && !StringUtils.isEmpty(isFaultId)) {
                        // Compares string forms, so a Long key 100 matches the stored "100" and
                        // re-submitting the stored default itself passes. With no stored default,
                        // isFaultId stays null and every entity passes.
                        if (!isFaultId.equals(String.valueOf(primaryKeyValue))) {
                            // The %s placeholder takes the stored default's number.
                            addErrorMessage(obj, String.format(ResManager.loadKDString("DPS计算表设置\"%s\"已设置为默认，操作失败。",
                                "DpsArrangeSetValidator_2", "mmc-mds-opplugin", new Object[0]), number));
                        }
                    }
                }
            }
        }
    }
}
