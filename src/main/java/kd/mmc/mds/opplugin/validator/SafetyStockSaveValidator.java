/*
 * On save, checks that a safety stock record's plan scope is allowed for its creating
 * organization. The allowed set has two sources. One is the enabled scopes for the record's
 * material in msplan_matplanscop records of that organization. The other is the organization's
 * type-A scope from msplan_planscope. A positive scope id outside this set gets an error.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SafetyStockSaveValidator extends AbstractValidator{

	@Override
	public void validate() {
		//保存时的计划范围校验
		this.checkPlanScope(this.getDataEntities());
	}
	private void checkPlanScope(ExtendedDataEntity[] entitys) {
		/*计划范围校验*/
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject dataEntity = entity.getDataEntity();
			// Only a positive id here is checked against the allowed scopes at the end.
			long planscopeLong = dataEntity.getLong("planscope.id");
			DynamicObject material = dataEntity.getDynamicObject("material");
			long materialLong = material.getLong("id");
			DynamicObject createorg = dataEntity.getDynamicObject("createorg");
			long createorgLong = createorg.getLong("id");

			//可用的计划范围
			List<Long> result = new LinkedList<>();
			//查询当前物料在创建组织下已启用的计划范围
			QFilter filter = new QFilter("material", "=", materialLong);
			filter.and("createorg", "=", Long.valueOf(createorgLong));
			filter.and("enable", "=", "1");
			filter.and("status", "=", "C");
			filter.and("entrymatplanscop.start_useing", "=", "1");
			// try-with-resources closes the DataSet once its rows are read.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					this.getClass().getName(),
					"msplan_matplanscop",
					"entrymatplanscop.planscope",
					new QFilter[]{filter}, null)) {
				if (dataSet != null) {
					for (Row row : dataSet) {
						result.add(row.getLong("entrymatplanscop.planscope"));
					}
				}
			}
			QFilter defaultScopeFilter = new QFilter("createorg", "=", createorgLong);
			defaultScopeFilter.and("enable", "=", "1");
			defaultScopeFilter.and("status", "=", "C");
			defaultScopeFilter.and("type", "=", "A");
			DynamicObject planscope = QueryServiceHelper.queryOne(
					"msplan_planscope", "id", new QFilter[]{defaultScopeFilter});
			// 0 is added when no default scope exists; it never matches, because only positive
			// scope ids are tested.
			Long defaultPlanScopeId = 0L;
			if (planscope != null) {
				defaultPlanScopeId = planscope.getLong("id");
			}
			result.add(defaultPlanScopeId);
			// contains boxes planscopeLong to Long, and Long.equals then matches the Long ids
			// collected in result.
			if (planscopeLong > 0 && !result.contains(planscopeLong)) {
				String errorMsg = ResManager.loadKDString("请选择“创建组织”下已启用的“计划范围”。", "SafetyStockSaveValidator_0", "mmc-mds-opplugin");
				this.addErrorMessage(entity, errorMsg);
			}
		}
	}
}
