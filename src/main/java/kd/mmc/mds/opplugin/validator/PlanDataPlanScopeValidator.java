/*
 * Rejects plan-data bills whose detail rows carry a plan scope that is not valid for the row's
 * material and supply organization. validate makes two passes over the same entities. The first
 * asks FCPlanDataHelper for the allowed scope ids of each material and organization pair. The
 * second builds its own list from enabled, audited material plan-scope records plus the
 * organization's enabled type A scope. Errors are attached to the owning bill, so one detail row
 * can raise a message from each pass.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * 校验计划数据明细的计划范围
 */
public class PlanDataPlanScopeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // In the first pass, bills or entry collections that are null are skipped.
        for (final ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject dataObj = rowDataEntity.getDataEntity();
            if (dataObj == null) {
                continue;
            }
            DynamicObjectCollection entryentitys = dataObj.getDynamicObjectCollection("entryentity");
            if (entryentitys == null) {
                continue;
            }
            //遍历明细
            for (DynamicObject entryentity : entryentitys) {
                long materialid = entryentity.getLong("material.id");
                long prodorgid = entryentity.getLong("prodorg.id");
                long planscopeid = entryentity.getLong("planscope.id");
                // A row is checked only when all three references hold positive ids; a blank
                // material, organization or scope passes this pass silently.
                if (planscopeid <= 0 || materialid <= 0 || prodorgid <= 0) {
                    continue;
                }
                // The helper is called once per row, so a bill with many rows makes one lookup per
                // row. A scope id missing from the returned list yields a message naming the
                // material number, organization name and scope name.
                List<Long> planscopeidList = FCPlanDataHelper.getPlanScopeIds(prodorgid, materialid);
                if (!planscopeidList.contains(planscopeid)) {
                    String matNum = entryentity.getString("material.number");
                    String orgName = entryentity.getString("prodorg.name");
                    String planscopeName = entryentity.getString("planscope.name");
                    addErrorMessage(rowDataEntity,
                            String.format(ResManager.loadKDString("物料编码'%1$s',供应组织'%2$s'不存在计划范围'%3$s'。", "PlanDataPlanScopeValidator_0", "mmc-mds-opplugin", new Object[0]) , matNum , orgName , planscopeName));
                }
            }
        }
        // 计划数据明细不能输入已禁用的“计划范围”，只能是供应组织下启用的“计划范围”
        checkPlanScope(this.getDataEntities());
    }

    /**
     * Second pass: for each detail row, collects the plan scopes that count as enabled for the
     * row's supply organization and rejects a positive scope id that is not among them.
     */
    private void checkPlanScope(ExtendedDataEntity[] entitys) {
        for (ExtendedDataEntity dataEntity : entitys) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            DynamicObjectCollection entryentitys = dataObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject obj : entryentitys) {
                long planscopeLong = obj.getLong("planscope.id");
                long materialLong = obj.getLong("material.id");
                long prodorgLong = obj.getLong("prodorg.id");
                // Rebuilt for every row, since the allowed set depends on that row's material and
                // organization.
                List<Long> result = new LinkedList<>();
                // Matches material plan-scope records for this material, created by this
                // organization, that are enabled ("1") and audited ("C"), and whose entry has the
                // start-use flag set.
                QFilter qFilter = new QFilter("material", "=", materialLong);
                qFilter.and("createorg", "=", prodorgLong);
                qFilter.and("enable", "=", "1");
                qFilter.and("status", "=", "C");
                qFilter.and("entrymatplanscop.start_useing", "=", "1");// 所选供应组织启用的计划范围
                // The data set is closed by try-with-resources even if reading a row fails.
                try (final DataSet dataSet = QueryServiceHelper
                        .queryDataSet("FCPlanDataHelper:getPlanScopeIds", "msplan_matplanscop", "entrymatplanscop.planscope"
                                , new QFilter[]{qFilter}, null)) {
                    if (dataSet != null) {
                        for (final Row row : dataSet) {
                            result.add(row.getLong("entrymatplanscop.planscope"));
                        }
                    }
                }
                // The organization's enabled, audited plan scope of type A is also allowed,
                // whatever the material.
                QFilter defaultQfilter = new QFilter("createorg", "=", prodorgLong);
                defaultQfilter.and("enable", "=", "1");
                defaultQfilter.and("status", "=", "C");
                defaultQfilter.and("type", "=", "A");
                DynamicObject plscope = QueryServiceHelper.queryOne("msplan_planscope", "id", new QFilter[]{defaultQfilter});
                // When no such scope exists, id stays 0 and 0 is added; that never matches,
                // because only positive scope ids are checked below.
                Long id = 0L;
                if (plscope != null) {
                    id = plscope.getLong("id");
                }
                if (id != null) {
                    result.add(id);
                }
                // Example: scopes 11 and 12 found plus default 20 give [11, 12, 20, …]; a row with
                // scope 15 gets the error, and a row with scope 0 is left alone.
                if (planscopeLong > 0 && !result.contains(planscopeLong)) {
                    String errorMsg = ResManager.loadKDString("请选择“供应组织”下已启用的“计划范围”。", "PlanDataPlanScopeValidator_1", "mmc-mds-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}
