/*
 * Stops enabling plan-data field settings when their number appears more than once in the same
 * batch or already belongs to an enabled record. validate makes one pass to collect every number,
 * then runs one database query for those numbers among enabled mds_plandatafieldset records. A
 * second pass then attaches errors bill by bill.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlandataSetEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Numbers are collected in bill order with duplicates kept, so the later grouping can
        // count them.
        List<String> plandatasetCodes = new ArrayList<>(16);
        for(final ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject plandataset = rowDataEntity.getDataEntity();
            if(plandataset == null) continue;
            plandatasetCodes.add(plandataset.getString("number"));
        }
        // A single query with an "in" filter covers the whole batch. It does not exclude the bills
        // being validated, so a stored record already enabled under the same number also counts.
        QFilter qFilter = new QFilter("number","in", plandatasetCodes);
        qFilter.and("enable","=","1");
        List<String> hasEnablePlandatasetCodes = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PlandataSetEnableValidator", "mds_plandatafieldset", "number,enable", new QFilter[]{qFilter}, null)) {
            for(final Row row : dataSet) {
                hasEnablePlandatasetCodes.add(row.getString("number"));
            }
        }
        // Groups identical numbers. Example: numbers A, A, B give A two entries and B one, so both
        // A bills get the duplicate error.
        Map<String, List<String>> duplicatePlandatasetCodes = plandatasetCodes.stream().collect(Collectors.groupingBy(String::toString));
        for(final ExtendedDataEntity rowDataEntity : this.getDataEntities()){
            DynamicObject plandataset = rowDataEntity.getDataEntity();
            if(plandataset == null) continue;
            String code = plandataset.getString("number");
            List<String> sameCodes = duplicatePlandatasetCodes.get(code);
            if(sameCodes != null && sameCodes.size()>1){
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("该编码在操作中重复。", "PlandataSetEnableValidator_0", "mmc-mds-opplugin", new Object[0]));
            }
            // A bill can receive both messages when its number is duplicated in the batch and
            // already enabled.
            if(hasEnablePlandatasetCodes.contains(code)){
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("该编码存在已启用的数据。", "PlandataSetEnableValidator_1", "mmc-mds-opplugin", new Object[0]));
            }
        }
    }
}
