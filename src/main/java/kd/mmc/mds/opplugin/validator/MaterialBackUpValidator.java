/*
 * On save, checks that each contract type number listed in "conmtypenumber" exists as a
 * "conm_type" record with status "C" and enable "1". The comma-separated numbers are split and
 * matched in a single query. The error names the whole list when nothing matches, or only the
 * numbers not found otherwise.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: [物料备份-保存时校验]
 * 	【物料备份】保存时候进行合同类型校验提示[合同类型在系统中不存在。]。
 */
public class MaterialBackUpValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if ("save".equals(operate)) {
            final ExtendedDataEntity[] objs = this.getDataEntities();
            for (ExtendedDataEntity obj : objs) {
                DynamicObject dynamicObject = obj.getDataEntity();
                String conmtypeNumber = dynamicObject.getString("conmtypenumber");
                String conmtypeId = dynamicObject.getString("conmtypeid");
                // A record that already carries "conmtypeid", or has no numbers, is not checked at
                // all.
                if (StringUtils.isNotEmpty(conmtypeNumber) && StringUtils.isEmpty(conmtypeId)) {
                    // Splitting is on bare commas with no trimming. Each piece is used as is, both
                    // in the query and in the later comparison.
                    List<String> numbers = Arrays.asList(conmtypeNumber.split(","));
                    QFilter filter = new QFilter("number", "in", numbers);
                    filter.and(new QFilter("status", "=", "C"));
                    filter.and(new QFilter("enable", "=", "1"));
                    DynamicObjectCollection conmTypes = QueryServiceHelper.query("conm_type", "id,number,name", new QFilter[]{filter});
                    List<String> conmTypeList;
                    // When no type matches at all, the full requested list is formatted into the
                    // message, e.g. "[X1, X2]", and the finer comparison is skipped.
                    if (conmTypes == null || conmTypes.isEmpty()) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("合同类型%s：在系统当中不存在。", "MaterialBackUpValidator_0", "mmc-mds-opplugin", new Object[0]), numbers));
                        continue;
                    }
                    conmTypeList = conmTypes.stream().map(m -> m.getString("number")).collect(Collectors.toList());
                    // Each requested number is compared with the returned numbers by exact string
                    // match. With "A,B,C" requested and only A and C returned, the message names
                    // "[B]".
                    List<String> missingNumbers = numbers.stream().filter(f -> !conmTypeList.contains(f)).collect(Collectors.toList());
                    if(!missingNumbers.isEmpty()) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("合同类型%s：在系统当中不存在。", "MaterialBackUpValidator_0", "mmc-mds-opplugin", new Object[0]), missingNumbers));
                    }
                }

            }
        }
    }
}
