/*
 * Fills each imported safety stock row's unit with the base unit of its material, and narrows the
 * fields offered for override imports. beforeSave first collects every row's material number and
 * resolves them to base unit ids with one bd_material query. It then writes a unit object into
 * each row before handing the batch to the base save. getOverrideFieldsConfig keeps four of the
 * base class's field choices.
 */
package kd.mmc.mds.opplugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 安全库存导入插件
 *
 */
public class SafetyStockImportPlugin extends BatchImportPlugin {
	
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		List<String> materialList = new ArrayList<>(16);
		for (ImportBillData data : billdatas) {
			JSONObject billdata = data.getData();
			// JSONPath yields null when the row has no material.number, and that null still goes
			// into the list.
			String materialnum = (String) JSONPath.eval(billdata, "$.material.number");
			materialList.add(materialnum);
		}
		// One query covers every row. A number not found in bd_material, or a row without
		// material, gives that row a unit object whose id is null.
		QFilter qfilter = new QFilter("number","in",materialList);
		DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "number,baseunit.id", new QFilter[] {qfilter});
		Map<String,Long> materialToBaseUnitMap = new HashMap<>();
		for(DynamicObject obj : materials){
			String materialnum = obj.getString("number");
			Long baseUnitid = obj.getLong("baseunit.id");
			// If two bd_material rows share a number, put keeps the one read last.
			materialToBaseUnitMap.put(materialnum, baseUnitid);
		}
		for (ImportBillData data : billdatas) {
			JSONObject billdata = data.getData();
			String materialnum = (String) JSONPath.eval(billdata, "$.material.number");
			JSONObject baseUnitJson = new JSONObject();
			baseUnitJson.put("id", materialToBaseUnitMap.get(materialnum));
			// Any unit the file supplied is replaced here, so an imported unit column has no
			// effect on the saved value.
			billdata.put("unit", baseUnitJson);
		}
		// The base save runs after the unit objects are written, so it sees the filled rows.
		super.beforeSave(billdatas, logger);
	}
	

	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		List<ComboItem> list = super.getOverrideFieldsConfig();
		List<ComboItem> newlist = new ArrayList<>();
		for (ComboItem comboItem : list) {
			// For example, base items material, unit and saftytype leave material and saftytype,
			// kept in base-list order.
			if("material".equals(comboItem.getValue()) || "saftytype".equals(comboItem.getValue())
					|| "effecttime".equals(comboItem.getValue()) || "loseeffecttime".equals(comboItem.getValue())) {
				newlist.add(comboItem);
			}
		} 
		return newlist;
	}
}
