/*
 * Checks quota allocation records before the enable, submit and save operations, and adds an error
 * message to each failing record. For enable and submit, each record's entry percentages must
 * total exactly 100. Records that are not yet enabled, or that are still in status A, must also
 * not overlap an enabled quota in status B or C for the same material and creating organization,
 * whether that quota is in the database or earlier in the same batch. For submit and save, it
 * rejects missing records, records with no material and entries that repeat a supply organization.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功能描述：配额分配列表逻辑校验器
 * 
 */
public class PurQuotaAllocateListValidator extends AbstractValidator {
	// 表单字段
	private static final String CO_CREATEORG = "createorg";
	private static final String BILL_ENTRY = "entryentity";
	private static final String CO_QUOTAMOD = "quotamod";
	private static final String CO_MATERIAL = "material";
	private static final String CO_STATUS = "status";
	private static final String CO_ENABLE = "enable";
	private static final String CO_EFFECTDATE = "effectdate";
	private static final String CO_LOSEDATE = "losedate";
	// 子单据体字段
	private static final String CO_ALLOCATEORG = "allocateorg";

	private static final String CO_KEY_QUOTADATA = "mds_quotadata";
	private static final String CO_SAVE = "save";
	private static final String CO_SUBMIT = "submit";

	/**
	 * Shared by both date-formatting error paths; SimpleDateFormat is not thread-safe, so every
	 * use below is wrapped in synchronized (sdf).
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@SuppressWarnings("deprecation")
	@Override
	public void validate() {
		// 判断是否是分配时间范围内定义唯一配额
		String operatekey = this.getOperateKey();
		// The percentage check runs for every record here; the skips below bypass only the overlap
		// checks.
		if ("enable".equals(operatekey) || CO_SUBMIT.equals(operatekey)) {
			ExtendedDataEntity[] extendedEntities = this.getDataEntities();
			// Holds records that passed the database overlap check, so valRepeat can compare later
			// records of the same batch against them.
			List<DynamicObject> valList = new ArrayList<>(extendedEntities.length);
			for (ExtendedDataEntity obj : extendedEntities) {
				// 校验百分比值
				if (!allEntiesCorrect(obj)) {
					this.addErrorMessage(obj,
							ResManager.loadKDString("该物料定额的分配比例之和不为100，请检查。", "PurQuotaAllocateListValidator_0",
									"mmc-mds-opplugin", new Object[0]));
				}
				/* 已经启用的启用操作、非暂存状态的提交操作不需要验证唯一性 */
				DynamicObject dobj = obj.getDataEntity();
				if ("enable".equals(operatekey)
						&& "1".equals(dobj.getString(CO_ENABLE))) {
					continue;
				}
				if (CO_SUBMIT.equals(operatekey) && !"A".equals(dobj.getString(CO_STATUS))) {
					continue;
				}
				DynamicObject useorg = dobj.getDynamicObject(CO_CREATEORG);
				DynamicObject material = dobj.getDynamicObject(CO_MATERIAL);
				Date effectDate = dobj.getDate(CO_EFFECTDATE);
				Date loseDate = dobj.getDate(CO_LOSEDATE);
				// A null material or organization is queried as id 0; a record without a material
				// that passes is never added to the batch comparison.
				if (!uniqueOrgMaterial(useorg, material, effectDate, loseDate)) {
					synchronized (sdf) {
						String effectDateStr = sdf.format(effectDate);
						String loseDateStr = sdf.format(loseDate);
						this.addErrorMessage(obj, String.format(
								ResManager.loadKDString("物料\"%1$s\"在生效日期%2$s和失效日期%3$s之间，已经定义了配额。\n", "PurQuotaAllocateListValidator_5", "mmc-mds-opplugin" ),
							material.getString("name"),
							effectDateStr,
							loseDateStr
							)
						);
					}
				} else if (material != null) {
					// 检查当前是否在这次选择中重复（无物料的配额不参与比较）
					valRepeat(valList, obj);
				}
			}
		}
		// Submit also reaches this branch, so one submitted record can collect percentage, overlap
		// and duplicate-organization errors together.
		if (CO_SUBMIT.equals(operatekey) || CO_SAVE.equals(operatekey)) {
			ExtendedDataEntity[] extendedEntities = this.getDataEntities();
			for (ExtendedDataEntity obj : extendedEntities) {
				DynamicObject dynamicObject = obj.getDataEntity();
				if (dynamicObject == null) {
					this.addErrorMessage(obj, ResManager.loadKDString("该配额数据已删除。", "PurQuotaAllocateListValidator_2",
							"mmc-mds-opplugin", new Object[0]));
					continue;
				}
				DynamicObject material = dynamicObject.getDynamicObject(CO_MATERIAL);
				// Entries are examined only when a material exists, since the duplicate message
				// below reads its name.
				if (material == null) {
					this.addErrorMessage(obj, ResManager.loadKDString("该配额数据物料未找到。", "PurQuotaAllocateListValidator_3",
							"mmc-mds-opplugin", new Object[0]));
					continue;
				}
				DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(BILL_ENTRY);
				/* 检查分配单据中重复组织 */
				Map<Object, Object> orgMap = new HashMap<>();
				// Organizations are keyed by primary key; entries with no organization are
				// ignored, so several empty rows never count as duplicates.
				for (DynamicObject o : entryEntity) {
					DynamicObject org = o.getDynamicObject(CO_ALLOCATEORG);
					if (org != null) {
						if (orgMap.containsKey(org.getPkValue())) {
							this.addErrorMessage(obj, String.format(
									ResManager.loadKDString("物料\"%1$s\"在分录中供应组织\"%2$s\"设置重复。\n", "PurQuotaAllocateListValidator_6", "mmc-mds-opplugin" ),
								material.getString("name"),
								org.getString("name")
								)
							);
							// Stops at the first duplicate of this entity; later entities are
							// still checked.
							break;
						} else {
							orgMap.put(org.getPkValue(), org.getPkValue());
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * 函数介绍 : <b>判断该物料在一段时间内是否配额唯一。</b> 参数说明 :
	 * 
	 * @param useorg     使用组织
	 * @param material   物料
	 * @param effectDate 生效日期
	 * @param loseDate   失效日期
	 * @return 是否唯一配额。
	 */
	private boolean uniqueOrgMaterial(DynamicObject useorg, DynamicObject material, Date effectDate, Date loseDate) {
		List<QFilter> filters = new ArrayList<>();
		// Material and organization fall back to id 0 when absent, so the query then matches only
		// rows stored with that id.
		filters.add(new QFilter(CO_MATERIAL, "=",
				material == null ? Integer.valueOf(0) : material.getPkValue()));
		// 同一使用组织下的配额
		filters.add(new QFilter(CO_CREATEORG, "=",
				useorg == null ? Integer.valueOf(0) : useorg.getPkValue()));
		// The B-or-C pair is ANDed with the other filters, so only enabled quotas in one of those
		// two statuses are compared.
		filters.add(new QFilter(CO_STATUS, "=", "C")
				.or(new QFilter(CO_STATUS, "=", "B")));
		filters.add(new QFilter(CO_ENABLE, "=", "1"));
		// 查询该物料定额，且此时间段交叉
		DynamicObjectCollection query = QueryServiceHelper.query(CO_KEY_QUOTADATA, "effectDate,loseDate",
				filters.toArray(new QFilter[0]));
		if (query != null && !query.isEmpty()) {
			for (DynamicObject obj : query) {
				Date dbEffectDate = obj.getDate(CO_EFFECTDATE);
				Date dbLoseDate = obj.getDate(CO_LOSEDATE);
				// An inclusive overlap test: a new range ending on the very day an existing one
				// starts gives loseDate >= dbEffectDate and effectDate <= dbLoseDate, so it
				// conflicts.
				if (effectDate.compareTo(dbLoseDate) <= 0
						&& loseDate.compareTo(dbEffectDate) >= 0) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * 函数介绍 : <b>对当前做重复校验。</b> 参数说明 :
	 * 
	 * @param valList 本次已校验通过的数据
	 * @param edata   当前校验的数据
	 */
	private void valRepeat(List<DynamicObject> valList, ExtendedDataEntity edata) {
		DynamicObject dobj = edata.getDataEntity();
		DynamicObject material = dobj.getDynamicObject(CO_MATERIAL);
		Date effectDate = dobj.getDate(CO_EFFECTDATE);
		Date loseDate = dobj.getDate(CO_LOSEDATE);
		// Compares only records already accepted into valList; the first overlap reports the
		// earlier record's dates and returns without adding this one.
		for (DynamicObject obj : valList) {
			DynamicObject valMaterial = obj.getDynamicObject(CO_MATERIAL);
			if (valMaterial.getPkValue().equals(material.getPkValue())) {
				Date valEffectDate = obj.getDate("effectDate");
				Date valLoseDate = obj.getDate("loseDate");
				if (effectDate.compareTo(valLoseDate) <= 0
						&& loseDate.compareTo(valEffectDate) >= 0) {
					synchronized (sdf) {
						String edate = sdf.format(valEffectDate);
						String ldate = sdf.format(valLoseDate);
						this.addErrorMessage(edata, String.format(
							ResManager.loadKDString("物料\"%1$s\"在生效日期%2$s和失效日期%3$s之间，已经定义了配额。\n", "PurQuotaAllocateListValidator_5", "mmc-mds-opplugin" ),
							material.getString("name"),
							edate,
							ldate
							)
						);
					}
					return;
				}
			}
		}
		// Reached only when no accepted record overlaps, so this record becomes a comparison
		// target for later ones.
		valList.add(dobj);
	}

	/**
	 * 
	 * 函数介绍 : <b>校验分录数据。</b> 参数说明 :
	 * 
	 * @param entity 校验的数据
	 * @return 分配比例之和是否为100
	 */
	private boolean allEntiesCorrect(ExtendedDataEntity entity) {
		DynamicObject dynamicObject = entity.getDataEntity();
		if (null == dynamicObject)
			return true;

		DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(BILL_ENTRY);

		// Null percentages count as zero; an empty entry collection sums to 0 and fails.
		BigDecimal sum = new BigDecimal("0.00");
		BigDecimal zero = new BigDecimal("0.00");

		for (DynamicObject child : dynamicObjects) {
			BigDecimal d = child.getBigDecimal(CO_QUOTAMOD) == null ? zero : child.getBigDecimal(CO_QUOTAMOD);
			sum = sum.add(d);
		}

		// Any sum above 100 fails before truncation could hide it, e.g. 60 + 40.5 = 100.5 is
		// rejected.
		if (sum.subtract(new BigDecimal("100.00")).compareTo(zero) > 0) {
			return false;
		} else {
			// With the sum at most 100, truncation equals 100 only for exactly 100: 60 + 39.9 =
			// 99.9 truncates to 99 and fails, while 60 + 40 passes.
			return sum.toBigInteger().intValue() == 100 ? Boolean.TRUE : Boolean.FALSE;
		}
	}
}
