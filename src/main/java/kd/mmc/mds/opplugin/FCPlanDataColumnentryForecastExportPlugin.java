/*
 * Replaces the platform's Excel export of rolling plan forecast bills with a rebuilt sheet.
 * beforeItemClick checks the selection when export is clicked and caches the cycle type and day of
 * week in the page cache. beforeQueryOfExport fixes the queried fields, and afterQueryOfExport
 * records each exported bill's primary key and entity type in thread-local storage.
 * afterExportFile reloads those bills, reopens the written file and rebuilds it with added
 * material, product hierarchy, history and date columns. The export hooks must run on one thread
 * in that order, and the attrRelName and attrRelIndex fields are refilled during each rebuild and
 * read by the sheet-writing helpers.
 */
package kd.mmc.mds.opplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.MdsLoadOfferingUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 滚动计划预测版导出插件
 */
public class FCPlanDataColumnentryForecastExportPlugin extends AbstractListPlugin {

	private static Log log = LogFactory.getLog(FCPlanDataColumnentryForecastExportPlugin.class);

	/**
	 * 物料名称
	 */
	private static final String MATERIAL_NAME_SHOW = "material name";
	/**
	 * 物料单位
	 */
	private static final String BASEUNIT_NAME_SHOW = "baseunit name";
	/**
	 * 物料名称
	 */
	private static final String MATERIAL_NAME = "material.name";
	/**
	 * 物料单位
	 */
	private static final String BASEUNIT_NAME = "baseunit.name";
	/**
	 * 属性编码 关联 属性名称
	 */
	private Map<String, String> attrRelName = new HashMap<>();
	/**
	 * 属性编码 关联 列索引
	 */
	private Map<String, Integer> attrRelIndex = new HashMap<>();
	/**
	 * 导出数据主键的 本地线程存储
	 */
	private static final ThreadLocal<List<Object>> threadLocalData = new ThreadLocal<>();
	/**
	 * 导出数据的实体类型
	 */
	private static final ThreadLocal<DynamicObjectType> threadLocalDataType = new ThreadLocal<>();


	/**
	 * Selects the fields that PlanDataFieldsSetter returns for the list's form id, followed by a
	 * fixed list. The fixed list holds header fields, qty1 to qty150 and receive1 to receive10,
	 * and it starts with a comma because it is appended after the joined list.
	 */
	@Override
	public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
		StringBuilder sb = new StringBuilder();

		List<String> fixColumns = PlanDataFieldsSetter.getAllFields(((ListView) this.getView()).getBillFormId());
		sb.append(String.join(",", fixColumns));
		sb.append(
				",auditdate,auditor,baseunit,billno,billstatus,createtime,creator,enablestatus,fcvrnnum,level0,level1,level2,level3,level4,material,org,plangp,prodorg,qty1,qty2,qty3,qty4,qty5,qty6,qty7,qty8,qty9,qty10,qty11,qty12,qty13,qty14,qty15,qty16,qty17,qty18,qty19,qty20,qty21,qty22,qty23,qty24,qty25,qty26,qty27,qty28,qty29,qty30,qty31,qty32,qty33,qty34,qty35,qty36,qty37,qty38,qty39,qty40,qty41,qty42,qty43,qty44,qty45,qty46,qty47,qty48,qty49,qty50,qty51,qty52,qty53,qty54,qty55,qty56,qty57,qty58,qty59,qty60,qty61,qty62,qty63,qty64,qty65,qty66,qty67,qty68,qty69,qty70,qty71,qty72,qty73,qty74,qty75,qty76,qty77,qty78,qty79,qty80,qty81,qty82,qty83,qty84,qty85,qty86,qty87,qty88,qty89,qty90,qty91,qty92,qty93,qty94,qty95,qty96,qty97,qty98,qty99,qty100,qty101,qty102,qty103,qty104,qty105,qty106,qty107,qty108,qty109,qty110,qty111,qty112,qty113,qty114,qty115,qty116,qty117,qty118,qty119,qty120,qty121,qty122,qty123,qty124,qty125,qty126,qty127,qty128,qty129,qty130,qty131,qty132,qty133,qty134,qty135,qty136,qty137,qty138,qty139,qty140,qty141,qty142,qty143,qty144,qty145,qty146,qty147,qty148,qty149,qty150,receive1,receive2,receive3,receive4,receive5,receive6,receive7,receive8,receive9,receive10");
		e.setSelectFields(sb.toString());

	}

	/**
	 * Runs for each query result batch of an export. The primary-key list is created on the first
	 * call in this thread and appended to afterwards, so every batch of one export ends up in the
	 * same list, and only the first bill's entity type is kept.
	 */
	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		DynamicObject[] queryValues = e.getQueryValues();
		List<Object> list = threadLocalData.get();
		if(list == null){
			list = new LinkedList<>();
			threadLocalData.set(list);
		}
		for (DynamicObject d : queryValues) {
			//导出只导出自己录入的数据。
			DynamicObjectCollection entryentity = d.getDynamicObjectCollection("entryentity");
			// Filters each bill's entry rows in place through removeNotCurUser, which only removes
			// anything when the page cache's exporttype is mds_mdsplandatamulti.
			removeNotCurUser(entryentity);
			list.add(d.getPkValue());
			DynamicObjectType dynamicObjectType = threadLocalDataType.get();
			if(dynamicObjectType == null){
				threadLocalDataType.set(d.getDynamicObjectType());
			}

		}
	}
	/**
	 * Only the export item is checked here; an empty item key or an event that is already
	 * cancelled is left alone.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if (evt == null) {
			return;
		}
		String itemKey = evt.getItemKey();
		if (StringUtils.isEmpty(itemKey)) {
			return;
		}
		if (evt.isCancel()) {
			return;
		}

		if ("export".equals(itemKey)) {
			BillList list = this.getView().getControl("billlistap");
			ListSelectedRowCollection srows = list.getSelectedRows();
			// With no selected rows the export is cancelled and a tip is shown.
			if (srows == null || srows.isEmpty()) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("\u8bf7\u81f3\u5c11\u52fe\u9009\u4e00\u6761\u8bb0\u5f55\u3002", "FCPlanDataColumnentryForecastExportPlugin_13", "mmc-mds-opplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			Set<Object> pkSet = new HashSet<>(16);
			for (ListSelectedRow row : srows) {
				pkSet.add(row.getPrimaryKeyValue());
			}
			Set<String> cytypeSet = new HashSet<>(16);
			Set<String> dayOfWeekSet = new HashSet<>(16);
			// Reads the cycle type and day of week of the selected bills' forecast versions so the
			// whole export works with one cycle type.
			QFilter filter = new QFilter("id", "in", pkSet);
			DynamicObjectCollection dy =
					QueryServiceHelper.query("mds_plandata", "id,fcvrnnum.cytype,fcvrnnum.dayofweek", new QFilter[] {filter});
			for (DynamicObject obj : dy) {
				String cytype = obj.getString("fcvrnnum.cytype");
				String dayofweek = obj.getString("fcvrnnum.dayofweek");
				cytypeSet.add(cytype);
				dayOfWeekSet.add(dayofweek);
			}

			// Bills of different cycle types cannot be exported together, so the click is
			// cancelled.
			if (cytypeSet.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u9009\u62e9\u540c\u4e00\u5468\u671f\u7c7b\u578b\u7684\u5355\u636e\u8fdb\u884c\u5f15\u51fa\u64cd\u4f5c\u3002", "FCPlanDataColumnentryForecastExportPlugin_14", "mmc-mds-opplugin", new Object[0]));
				evt.setCancel(true);
			} else {
				// Different days of week are rejected only when the single cycle type is "1"; for
				// other cycle types the export goes on.
				if (dayOfWeekSet.size() > 1) {
					String cytype = "0";

					// cytypeSet holds exactly one element in this branch, because dayOfWeekSet can
					// only have several entries when the query returned rows, so the loop just
					// takes that element.
					for (String item : cytypeSet) {
						cytype = item;
					}
					if ("1".equalsIgnoreCase(cytype)) {
						this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u540c\u4e00\u65f6\u95f4\u70b9\u7684\u5355\u636e\u8fdb\u884c\u5f15\u51fa\u64cd\u4f5c\u3002",
								"FCPlanDataColumnentryForecastExportPlugin_15", "mmc-mds-opplugin", new Object[0]));
						evt.setCancel(true);
						return;
					}
				}
				// 页面缓存住 周期类型 和 滚动计划提报时间
				for (String cytype : cytypeSet) {
					// Each put overwrites the same key, so when several days of week are allowed
					// the cached one is whichever the HashSet yields last. appendField2Sheet reads
					// both keys during the rebuild, and writeSheet reads exportcytype.
					this.getPageCache().put("exportcytype", cytype);
				}
				for (String dayofweek : dayOfWeekSet) {
					this.getPageCache().put("dayofweek", dayofweek);
				}
			}
		}
	}

	@Override
	public void afterExportFile(ExportFileEvent e) {
		File file = e.getFile();
		String formid = ((ListView) this.getView()).getBillFormId();
		List<Object> pkValues = threadLocalData.get();
		DynamicObjectType dynamicObjectType = threadLocalDataType.get();
		//清空 ThreadLocal，失败或无文件的导出也不留给下一次
		threadLocalData.remove();
		threadLocalDataType.remove();
		// Without a file nothing is rebuilt; the stored keys are already cleared either way.
		if (file != null) {

			// No query batch ran on this thread, so there is nothing to rebuild and the platform's
			// file stays as written.
			if(pkValues == null){
				return;
			}
			//预测版本+物料+生产组织 对应 数据
			Map<String, List<DynamicObject>> dataMap = new HashMap<>();

			//预测版本 要求时间 与 日期字段的对应关系
			Map<String, Map<String, Date>> dateRelFieldMap = new HashMap<>(256);
			//物料编码集合
			Set<String> materialSet = new HashSet<>();
			// TreeSet keeps the distinct target dates in ascending order, and that order becomes
			// the left-to-right order of the date columns.
			Set<Date> dateNode = new TreeSet<>();
			// Each bill is loaded again from the database, so entries removed in
			// afterQueryOfExport are back and must be filtered again by removeNotCurUser.
			for (Object pkValue : pkValues) {
				DynamicObject obj = BusinessDataServiceHelper.loadSingle( pkValue, dynamicObjectType);
				DynamicObject fcvrnnum = obj.getDynamicObject("fcvrnnum");
				String vNumber = fcvrnnum.getString("number");
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				removeNotCurUser(entryentity);
				for (DynamicObject entry : entryentity) {
					String materialNumber = entry.getString("material.number");
					String prodorgNumber = entry.getString("prodorg.number");
					if (prodorgNumber == null) {
						prodorgNumber = "";
					}
					// Groups entries by version number, material number and production
					// organization number, the same key writeSheet builds from each sheet row. For
					// example, version V1 with material M1 and no production organization gives
					// "V1#M1#". Several entries with one key are kept in load order.
					String key = vNumber + "#" + materialNumber + "#" + prodorgNumber;
					List<DynamicObject> entryList = dataMap.computeIfAbsent(key, k -> new LinkedList<>());
					entryList.add(entry);
					materialSet.add(materialNumber);
				}

				// 获取 日期字段 与 日期的映射关系
				QFilter qFilter = new QFilter("id", "=", obj.getPkValue());
				// For this form id the date columns come from every plan data bill of the same
				// forecast version, not only from this bill.
				if("mds_mdsplandatamulti".equals(formid)){
					qFilter = new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue());
				}
				DynamicObjectCollection dateentity = QueryServiceHelper.query("mds_plandata", "dateentity.fieldkey,dateentity.targetdate,dateentity.deliverycolumn",new QFilter[] { qFilter});
				Map<String, Date> dateRelField = new HashMap<>();
				// The map is keyed by version number, so a later bill of the same version replaces
				// the earlier bill's field-to-date mapping.
				dateRelFieldMap.put(vNumber, dateRelField);
				for (DynamicObject entry : dateentity) {
					// Delivery columns are left out, so they get no date column in the rebuilt
					// sheet.
					if(entry.getBoolean("dateentity.deliverycolumn")){
						continue;
					}
					Date date = entry.getDate("dateentity.targetdate");
					String fieldkey = entry.getString("dateentity.fieldkey");
					if (date != null) {
						dateNode.add(date);
						dateRelField.put(fieldkey, date);
					}
				}
			}

			// The exported file is read back as an in-memory workbook, rebuilt into a streaming
			// workbook and written over the same file, so the platform's own export is fully
			// replaced by the sheet built here.
			// The streaming workbook keeps at most 1000 rows in memory and flushes older rows
			// to disk, so rows already written cannot be revisited after that window.
			try(final FileInputStream fis = new FileInputStream(file);
					XSSFWorkbook oldWb = new XSSFWorkbook(fis);
					SXSSFWorkbook newWb = new SXSSFWorkbook(1000)) {
				// Only the first sheet of the platform export is read. Its rows 2 and 3 hold
				// attribute codes and names, and data starts at row 4.
				XSSFSheet oldSheet = oldWb.getSheetAt(0);

				Sheet newSheet = newWb.createSheet();
				// 列编码与 列名称映射
				attrRelName = initAttrRelName(oldSheet);
				// 列编码与 列索引映射
				attrRelIndex = initAttrRelIndex(oldSheet);
				// 导出excel 第3行 属性编码
				List<String> attrList = loadExcelAttr(oldSheet);
				// Loads material data for every material number found in the entries. writeSheet
				// looks up each row's material here for its offering, product group and color
				// values.
				Map<String, DynamicObject> materialMap = MdsLoadOfferingUtil.loadMaterial(materialSet);
				Map<String, Stack<String>> materialGroupRelProductGroup =
						MdsLoadOfferingUtil.loadMaterialRelProductGroup(materialMap);
				// 将物料名称、物料单位、产品型号等 的列 添加到 sheet中
				attrList = appendField2Sheet(newSheet, oldSheet, attrList, newWb);
				// Date columns are placed after the last named header column that
				// appendField2Sheet wrote, so that call must come first.
				Map<Date, Integer> dateNodeMap = appendDateNode2Sheet(newSheet, dateNode);
				writeSheet(oldSheet, newSheet, dataMap, dateRelFieldMap, attrList, dateNodeMap, materialMap,
						materialGroupRelProductGroup, newWb);
				// The rebuilt workbook is written over the same file the platform produced.
				try (FileOutputStream out = new FileOutputStream(file)) {
					newWb.write(out);
				}
				// 删除流式工作簿的临时文件
				newWb.dispose();

			} catch (Exception ex) {
				// Any failure while reading, rebuilding or writing is rethrown as a KDException
				// whose error code carries the stack trace text.
				throw new KDException(ex,
						new ErrorCode(FCPlanDataColumnentryForecastExportPlugin.class.getSimpleName(),
								ExceptionUtils.getExceptionStackTraceMessage(ex)),
						new Object[0]);
			}

		}
	}

	/**
	 * 移除不是当前用户录入的分录数据
	 * @param entryentity
	 */
	private void removeNotCurUser(DynamicObjectCollection entryentity) {
		// Filtering applies only when the page cache key exporttype equals mds_mdsplandatamulti;
		// otherwise the collection is left untouched. Entries whose edituser id differs from the
		// current user id are removed through the iterator, so the collection is not modified
		// behind the loop.
		String exporttype = this.getPageCache().get("exporttype");
		if("mds_mdsplandatamulti".equals(exporttype)){
			long userId = RequestContext.get().getCurrUserId();
			if(entryentity !=null && !entryentity.isEmpty()){
				for (Iterator<DynamicObject> it = entryentity.iterator(); it.hasNext(); ) {
					DynamicObject entry = it.next();
					long edituserId = entry.getLong("edituser.id");
					if(userId != edituserId){
						it.remove();
					}
				}

			}
		}

	}

	/**
	 * 写入 行数据到 excel
	 * 
	 * @param oldSheet oldSheet
	 * @param newSheet newSheet
	 * @param dataMap dataMap
	 * @param dateRelFieldMap dateRelFieldMap
	 * @param attrList attrList
	 * @param dateNodeMap dateNodeMap
	 * @param materialMap materialMap
	 * @param materialGroupRelProductGroup materialGroupRelProductGroup
	 */
	private void writeSheet(XSSFSheet oldSheet, Sheet newSheet, Map<String, List<DynamicObject>> dataMap,
							Map<String, Map<String, Date>> dateRelFieldMap, List<String> attrList, Map<Date, Integer> dateNodeMap,
							Map<String, DynamicObject> materialMap, Map<String, Stack<String>> materialGroupRelProductGroup, Workbook wb) {
		// 单元格样式只能创建有限个，所以复用起来
		int rowIndex = 4;
		// Copies rows from index 4 to the last physical row of the old sheet. Rows 0 to 3 are tip
		// and header rows, which appendField2Sheet rebuilds.
		int rowCount = oldSheet.getPhysicalNumberOfRows();
		// 上一行的 预测版本编码
		String curFcvrnnum = "";
		// Entry create and edit times are written as text in this pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		DataFormat dataFormat = wb.createDataFormat();
		// 存储数量的样式
		Map<String, CellStyle> dataFormatMap = new HashMap<>();

		// 存储历史数据的样式
		Map<String, CellStyle> hisDataFormatMap = new HashMap<>();

		// 存储导出的周期类型
		String exportcytype = this.getPageCache().get("exportcytype");
		// Without a cached cycle type, cycle type "0" is used for loading history.
		if(StringUtils.isEmpty(exportcytype)){
			exportcytype = "0";
		}
		// 文本格式
		CellStyle textStyle = wb.createCellStyle();
		// The "@" format marks cells as text, so codes such as version and material numbers are
		// not reinterpreted as numbers.
		textStyle.setDataFormat(dataFormat.getFormat("@"));

		// key-预测vrn编码；value-预测版id
		Map<String,String> vrnNumberRelIdMap =new HashMap<>(16);
		Map<String, Map<String, List<BigDecimal>>> historyDataRelVrnMap = new HashMap<>(16);
		// First pass over the data rows, reading the version number from column 0. The version is
		// stored with null before the id lookup so an unknown version is queried only once, and
		// history is loaded only when an id is found.
		for (int i = rowIndex; i < rowCount; i++) {
			XSSFRow oldRow = oldSheet.getRow(i);
			XSSFCell cell0 = oldRow.getCell(0);
			String fcvrnnum = getCellString(cell0);
			// 提前按版本加载历史数据，每个版本只查询一次
			if (StringUtils.isNotEmpty(fcvrnnum) && !vrnNumberRelIdMap.containsKey(fcvrnnum)){
				Object pk = MDSHistoryDataHelper.getVersionIdByNumber(fcvrnnum);
				String dayOfWeek = MDSHistoryDataHelper.getVersionDayOfWeekByNumber(fcvrnnum);
				vrnNumberRelIdMap.put(fcvrnnum,null);
				if (pk != null){
					vrnNumberRelIdMap.put(fcvrnnum,pk.toString());
					// 历史数据唯一标识 关联 历史数据列表
					Map<String, List<BigDecimal>> valueMap =
							MDSHistoryDataHelper.getHistoryDataByVersionId(pk, exportcytype,dayOfWeek);
					// 预测版本编码与 历史数据映射
					historyDataRelVrnMap.put(fcvrnnum,valueMap);
				}
			}
		}

		// Second pass writes each data row at the same row index in the new sheet. The row is
		// created even when it is skipped later, so it stays blank.
		for (int i = rowIndex; i < rowCount; i++) {
			XSSFRow oldRow = oldSheet.getRow(i);
			Row newRow = newSheet.createRow(i);
			// 列索引取自原表属性编码行
			int fcvrnnumIndex = MapUtils.getInteger(attrRelIndex, "fcvrnnum.number", -1);
			int materialIndex = MapUtils.getInteger(attrRelIndex, "material.number", -1);
			int prodorgIndex = MapUtils.getInteger(attrRelIndex, "prodorg.number", -1);
			String fcvrnnum = "";
			if (fcvrnnumIndex >= 0) {
				fcvrnnum = getCellString(oldRow.getCell(fcvrnnumIndex));
			}
			String material = "";
			if (materialIndex >= 0) {
				material = getCellString(oldRow.getCell(materialIndex));
			}
			String prodorg = "";
			if (prodorgIndex >= 0) {
				prodorg = getCellString(oldRow.getCell(prodorgIndex));
			}
			// A blank version cell takes the version of the nearest row above that had one, so
			// later rows of the same bill still build the right key.
			if (StringUtils.isEmpty(fcvrnnum)) {
				// 滚动计划的编码
				fcvrnnum = curFcvrnnum;
			} else {
				// 滚动计划的编码
				curFcvrnnum = fcvrnnum;
			}
			String key = fcvrnnum + "#" + material + "#" + prodorg;
			DynamicObject data = null;
			// The first entry of the matching list is taken and removed. Repeated rows with one
			// key therefore use the entries one by one in the order they were loaded.
			List<DynamicObject> dataList = dataMap.get(key);
			if (dataList != null && !dataList.isEmpty()) {
				Iterator<DynamicObject> it = dataList.iterator();
				if (it.hasNext()) {
					data = it.next();
					it.remove();
				}
			}
			Map<String, Date> datRelField = dateRelFieldMap.get(fcvrnnum);
			// Rows with no remaining entry, or with no date mapping for their version, are left
			// empty.
			if (data == null || datRelField == null) {
				continue;
			}

			// The decimal part of the format follows the base unit precision. Precision 3 turns
			// ".00" into ".000", giving "#,##0.000"; precision 0 drops it, giving "#,##0"; with no
			// base unit, two decimals stay.
			String format = "#,##0.00";
			DynamicObject baseUnit = data.getDynamicObject("baseunit");
			if (baseUnit != null) {
				int precision = baseUnit.getInt("precision");
				format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
			}
			// 历史数据格式
			CellStyle style4His = hisDataFormatMap.get(format);
			// Styles are cached per format string, so rows with the same precision share one grey
			// history style and one plain quantity style.
			if (style4His == null) {
				style4His = wb.createCellStyle();
				style4His.setDataFormat(dataFormat.getFormat(format));
				style4His.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
				style4His.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				hisDataFormatMap.put(format, style4His);
			}
			// 数量格式
			CellStyle style = dataFormatMap.get(format);
			if (style == null) {
				style = wb.createCellStyle();
				style.setDataFormat(dataFormat.getFormat(format));
				dataFormatMap.put(format, style);
			}

			// 按属性列写入单元格
			for (int j = 0; j < attrList.size(); j++) {
				String attr = attrList.get(j);
				if ("fcvrnnum.number".equals(attr)) {
					Cell cell = newRow.createCell(j);
					cell.setCellStyle(textStyle);
					cell.setCellValue(fcvrnnum);
				} else if (MATERIAL_NAME_SHOW.equals(attr)) {
					Cell cell = newRow.createCell(j);
					cell.setCellStyle(textStyle);
					cell.setCellValue(data.getString(MATERIAL_NAME));
				} else if (BASEUNIT_NAME_SHOW.equals(attr)) {
					Cell cell = newRow.createCell(j);
					cell.setCellStyle(textStyle);
					cell.setCellValue(data.getString(BASEUNIT_NAME));
				} else if ("edituser show".equals(attr)) {
					Cell cell = newRow.createCell(j);
					cell.setCellStyle(textStyle);
					cell.setCellValue(data.getString("edituser.name"));
				} else if ("editcreatedate show".equals(attr)) {
					// Dates are written as formatted strings without a style, and as an empty
					// string when unset.
					Date editcreatedate = data.getDate("editcreatedate");
					String editcreatedateStr = "";
					if (editcreatedate != null) {
						editcreatedateStr = sdf.format(editcreatedate);
					}
					newRow.createCell(j).setCellValue(editcreatedateStr);
				} else if ("entrymodifier show".equals(attr)) {
					Cell cell = newRow.createCell(j);
					cell.setCellStyle(textStyle);
					cell.setCellValue(data.getString("entrymodifier.name"));
				} else if ("editdate show".equals(attr)) {
					Date editdate = data.getDate("editdate");
					String editdateStr = "";
					if (editdate != null) {
						editdateStr = sdf.format(editdate);
					}
					newRow.createCell(j).setCellValue(editdateStr);
				} else if ("offering".equals(attr)) {
					// 产品型号
					String materialNumber = data.getString("material.number");
					DynamicObject materialObj = materialMap.get(materialNumber);

					// 产品名称取自产品型号
					String group = materialObj.getString("offeringcode.group");
					String offeringName = materialObj.getString("offeringcode.name");
					Cell offeringCell = newRow.createCell(j);
					offeringCell.setCellStyle(textStyle);
					offeringCell.setCellValue(offeringName);
					// When the material's offering group is set and not "0", names are popped from
					// a copy of that group's stack into the next getCategorySize columns. Once the
					// copy is empty, the remaining columns get no cell, but j still advances over
					// them.
					if (StringUtils.isNotEmpty(group) && !"0".equals(group)) {
						int size = MdsLoadOfferingUtil.getCategorySize();
						Stack<String> productGroup = materialGroupRelProductGroup.get(group);
						// 防止stack被消费掉
						Stack<String> newProductGroup = MDSUtils.deepClone(productGroup);
						for (int k = 0; k < size; k++) {
							// 每循环一次 多写一个单元格
							j++;
							if (newProductGroup == null || newProductGroup.empty()) {
								continue;
							}
							String productName = newProductGroup.pop();
							Cell cell = newRow.createCell(j);
							cell.setCellStyle(textStyle);
							cell.setCellValue(productName);
						}
					} else {
						// 不带出的数据，留白
						j = j + MdsLoadOfferingUtil.getCategorySize();
					}

					// With the extension enabled, one more column after the product group columns
					// receives the material's hihn_color value.
					if (MdsLoadOfferingUtil.isExt()) {
						// 多写一个单元格
						j++;
						String color = materialObj.getString("hihn_color");
						newRow.createCell(j).setCellValue(color);
					}
				} else if ("hisdate1".equals(attr)) {
					Map<String, List<BigDecimal>> valueMap = historyDataRelVrnMap.get(fcvrnnum);
					// 填入历史数据
					String vrnId = vrnNumberRelIdMap.get(fcvrnnum);
					String vartype = MDSHistoryDataHelper.getVersionTypeByNumber(fcvrnnum);
					//从平台获取当前id唯一定义
					List<String> uniqueKeyList = PlanDataFieldsSetter.getHisDataKey(vartype);
					// 历史数据唯一表识
					String historyKey = MDSHistoryDataHelper.buildHistoryKey(uniqueKeyList, data);
					// A version without a saved id or without loaded history gets nine zero cells
					// in the grey history style; continue then skips the rest of this branch.
					if (valueMap == null || vrnId == null){
						// 如果里面没有(或者预测单没有保存)，直接用0填充
						for (int index = 0; index < 9; index++) {
							double vald = 0;
							Cell cell = newRow.createCell(j);
							cell.setCellStyle(style4His);
							cell.setCellValue(vald);
							j++;
						}
						continue;
					}
					// History values are looked up by a key built from the version type's unique
					// fields and this entry's values.
					List<BigDecimal> valList = valueMap.get(historyKey);
					if (valList == null) {
						// 如果里面没有，直接用0填充
						for (int index = 0; index < 9; index++) {
							double vald = 0;
							Cell cell = newRow.createCell(j);
							cell.setCellStyle(style4His);
							cell.setCellValue(vald);
							j++;
						}
					} else {
						// 历史数据倒序写入
						for (int index = valList.size() - 1; index >= 0; index--) {
							BigDecimal val = valList.get(index);
							double vald = 0.0;
							if (val != null) {
								vald = val.doubleValue();
							}
							Cell cell = newRow.createCell(j);
							cell.setCellStyle(style4His);
							cell.setCellValue(vald);
							j++;
						}
					}
				} else {
					// Any other attribute is copied as the entry's field value in text style.
					Cell cell = newRow.createCell(j);
					cell.setCellStyle(textStyle);
					cell.setCellValue(data.getString(attr));
				}
			}
			// Quantity cells go to the date columns. Each field key of this row's version is
			// mapped through its target date to the column index from appendDateNode2Sheet, and
			// dates without a column are skipped.
			for (Map.Entry<String, Date> entry : datRelField.entrySet()) {
				String field = entry.getKey();
				String value = data.getString(field);
				Integer index = dateNodeMap.get(entry.getValue());
				if (index == null) {
					continue;
				}
				// A zero BigDecimal with scale 10 prints as "0E-10", so that value and an empty
				// value are written as 0.
				if ("0E-10".equals(value) || "".equals(value)) {
					value = "0";
				}
				Cell cell = newRow.createCell(index.intValue());
				cell.setCellStyle(style);
				// Digits with or without decimals are written as numbers, other values as text in
				// the number style.
				if (value != null && value.matches("\\d+(\\.\\d+)?")) {
					// For example, "12.5000000000" becomes the number 12.5, while "-3" does not
					// match the pattern and stays text.
					cell.setCellValue(Double.parseDouble(value));
				} else {
					cell.setCellValue(value);
				}
			}
		}
	}

	/**
	 * 将物料名称、物料单位、产品型号等 的列 添加到 sheet中，并返回 属性列表
	 * 
	 * @param newSheet
	 * @param oldSheet
	 * @param attrList
	 */
	private List<String> appendField2Sheet(Sheet newSheet, Sheet oldSheet, List<String> attrList, SXSSFWorkbook wb) {

		// Works on a copy of the old attribute list. After material.number it inserts the name,
		// unit, offering and five product-level columns, plus color when the extension is on, and
		// at the end it appends hisdate1 to hisdate9. i is left on the last inserted item, so the
		// loop resumes after the inserted columns without seeing them again.
		List<String> newAttrList = new ArrayList<>(attrList);
		for (int i = 0; i < newAttrList.size(); i++) {
			String attr = newAttrList.get(i);
			if ("material.number".equals(attr)) {
				i++;
				newAttrList.add(i, MATERIAL_NAME_SHOW);
				i++;
				newAttrList.add(i, BASEUNIT_NAME_SHOW);

				i++;
				newAttrList.add(i, "offering");
				i++;
				newAttrList.add(i, "Consumers BUnit");
				i++;
				newAttrList.add(i, "Product Line");
				i++;
				newAttrList.add(i, "Product Area");
				i++;
				newAttrList.add(i, "Product Family");
				i++;
				newAttrList.add(i, "Product Series");
				if (MdsLoadOfferingUtil.isExt()) {
					// The color column follows Product Series, where writeSheet writes the color.
					i++;
					newAttrList.add(i, "color");
				}

			}
		}

		// 导出的周期类型
		String exportcytype = this.getPageCache().get("exportcytype");
		// 滚动计划提报时间
		String dayofweek = this.getPageCache().get("dayofweek");
		if(StringUtils.isEmpty(exportcytype)){
			exportcytype = "0";
		}
		// History dates for the cached cycle type and day of week, counted from now, label the
		// history columns in reverse order. With nine dates, dateList.get(0) names hisdate9 and
		// dateList.get(8) names hisdate1. These labels go into the shared attrRelName map.
		List<Date> dateList = MDSHistoryDataHelper.getHistoryDateByCytype(exportcytype, new Date(), dayofweek);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (int index = 1; index <= 9; index++) {
			String field = "hisdate" + index;
			newAttrList.add(field);
		}
		for (int index = 0; index < dateList.size(); index++) {
			Date date = dateList.get(index);
			String field = "hisdate" + (9 - index);
			String dateStr = sdf.format(date);
			attrRelName.put(field, dateStr);
		}

		// Three header styles are built: grey fill for names, grey fill with red font for names
		// starting with *, and red font alone for the tip in row 1.
		CellStyle style = wb.createCellStyle();
		Font font = wb.createFont();
		//设置字体
		font.setColor(Font.COLOR_RED);
		//设置样式
		CellStyle styleRed = wb.createCellStyle();
		style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		styleRed.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		styleRed.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleRed.setFont(font);

		CellStyle styleFontRed = wb.createCellStyle();
		styleFontRed.setFont(font);

		// 提示行
		Row row0 = newSheet.createRow(0);
		Row row1 = newSheet.createRow(1);
		// Rows 0 and 1 copy the tip text of the old sheet: two cells from row 0, and the first
		// cell of row 1 shown in red.
		row0.createCell(0).setCellValue(getCellString(oldSheet.getRow(0).getCell(0)));
		row0.createCell(1).setCellValue(getCellString(oldSheet.getRow(0).getCell(1)));
		Cell row1Cell = row1.createCell(0);
		row1Cell.setCellValue(getCellString(oldSheet.getRow(1).getCell(0)));
		row1Cell.setCellStyle(styleFontRed);

		// 属性编码行
		Row attrRow = newSheet.createRow(2);
		// 属性名称行
		Row nameRow = newSheet.createRow(3);
		// Every column gets cells in rows 2 and 3, but code and name are written only where
		// attrRelName has a name, so columns without one keep blank headers.
		for (int i = 0; i < newAttrList.size(); i++) {
			Cell attrCell = attrRow.createCell(i);
			Cell nameCell = nameRow.createCell(i);
			String attr = newAttrList.get(i);
			String name = attrRelName.get(newAttrList.get(i));
			// 只写有名称的列，名称以*开头的标红
			if (StringUtils.isNotEmpty(name)) {
				attrCell.setCellValue(attr);
				nameCell.setCellComment(null);
				nameCell.setCellValue(name);
				if (name.startsWith("*")) {
					nameCell.setCellStyle(styleRed);
				} else {
					nameCell.setCellStyle(style);
				}
			}
			// Column width is at least 6096 in units of 1/256 character, about 23 characters.
			int width = newSheet.getColumnWidth(i) > 6096 ? newSheet.getColumnWidth(i) : 6096;

			newSheet.setColumnWidth(i, width);
		}
		return newAttrList;
	}

	/**
	 * 将日期节点 按顺序写入到sheet中
	 * 
	 * @param sheet
	 * @param dateNode
	 */
	private Map<Date, Integer> appendDateNode2Sheet(Sheet sheet, Set<Date> dateNode) {
		// 针对日期键 返回它对应的列索引
		Map<Date, Integer> dateNodeMap = new HashMap<>(256);
		// Date headers are formatted with the platform's date format.
		DateFormat sdf = KDDateFormatUtils.getDateFormat();
		Row attrNameRow = sheet.getRow(3);
		// Starts from the cell count of the name row and walks back until a cell with text is
		// found, so the first date column follows the last named column. With 40 cells and the
		// last name at index 37, dates start at index 38 and may take over blank cells created
		// earlier.
		int cellIndex = attrNameRow.getPhysicalNumberOfCells();
		boolean flag = true;
		while (flag) {
			cellIndex--;
			Cell cell = attrNameRow.getCell(cellIndex);
			flag = StringUtils.isEmpty(getCellString(cell));
		}
		// Date headers take the style of that last named cell.
		CellStyle style = attrNameRow.getCell(cellIndex).getCellStyle();
		attrNameRow.getCell(cellIndex).setCellStyle(style);
		// Dates come in the set's iteration order, which for the TreeSet built in afterExportFile
		// is ascending. Each date column gets width 4096, and its index is returned for
		// writeSheet.
		for (Date date : dateNode) {
			cellIndex++;
			String dateStr = sdf.format(date);
			Cell cell = attrNameRow.createCell(cellIndex, CellType.STRING);
			cell.setCellValue(dateStr);
			cell.setCellStyle(style);
			sheet.setColumnWidth(cellIndex, 4096);
			dateNodeMap.put(date, cellIndex);
		}
		return dateNodeMap;
	}

	/**
	 * 初始化列索引
	 * 
	 * @param sheet
	 */
	private Map<String, Integer> initAttrRelIndex(XSSFSheet sheet) {

		// Maps each non-empty attribute code in row 2 to its column index; writeSheet uses this to
		// find the version, material and production organization columns of the old sheet. A
		// duplicate code keeps its last column.
		Map<String, Integer> attrRelIndex = new HashMap<>();
		XSSFRow attrCodeRow = sheet.getRow(2);
		int attrSize = attrCodeRow.getPhysicalNumberOfCells();
		for (int i = 0; i < attrSize; i++) {
			XSSFCell attrCodeCell = attrCodeRow.getCell(i);
			if (attrCodeCell != null) {
				String attrCode = getCellString(attrCodeCell);
				if (StringUtils.isNotEmpty(attrCode)) {
					attrRelIndex.put(attrCode, i);
				}
			}
		}
		return attrRelIndex;
	}

	/**
	 * 初始化属性编码 与属性名称的 关系
	 * 
	 * @param sheet
	 */
	private Map<String, String> initAttrRelName(XSSFSheet sheet) {
		// Pairs row 2 codes with the row 3 names in the same column. It then adds fixed localized
		// names for the columns this plugin inserts or shows under its own codes, replacing any
		// name read from the sheet for the same code.
		Map<String, String> attrRelName = new HashMap<>(16);
		XSSFRow attrCodeRow = sheet.getRow(2);
		XSSFRow attrNameRow = sheet.getRow(3);
		int attrSize = attrCodeRow.getPhysicalNumberOfCells();
		for (int i = 0; i < attrSize; i++) {
			XSSFCell attrCodeCell = attrCodeRow.getCell(i);
			XSSFCell attrNameCell = attrNameRow.getCell(i);
			if (attrCodeCell != null) {
				String attrCode = getCellString(attrCodeCell);
				String attrName = getCellString(attrNameCell);
				if (StringUtils.isNotEmpty(attrCode)) {
					attrRelName.put(attrCode, attrName);
				}
			}
		}
		attrRelName.put(MATERIAL_NAME_SHOW,
				ResManager.loadKDString("\u7269\u6599\u7f16\u7801.\u540d\u79f0", "FCPlanDataColumnentryMDSExportPlugin_2", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put(BASEUNIT_NAME_SHOW,
				ResManager.loadKDString("\u8ba1\u91cf\u5355\u4f4d.\u540d\u79f0", "FCPlanDataColumnentryMDSExportPlugin_3", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("offering",
				ResManager.loadKDString("\u4ea7\u54c1\u578b\u53f7", "FCPlanDataColumnentryMDSExportPlugin_4", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Consumers BUnit", ResManager.loadKDString("\u4e8b\u4e1a\u7fa4", "FCPlanDataColumnentryMDSExportPlugin_5", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Product Line", ResManager.loadKDString("\u4ea7\u54c1\u7ebf", "FCPlanDataColumnentryMDSExportPlugin_6", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Product Area", ResManager.loadKDString("\u4ea7\u54c1\u57df", "FCPlanDataColumnentryMDSExportPlugin_7", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Product Family", ResManager.loadKDString("\u4ea7\u54c1\u65cf", "FCPlanDataColumnentryMDSExportPlugin_8", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Product Series",
				ResManager.loadKDString("\u4ea7\u54c1\u7cfb\u5217", "FCPlanDataColumnentryMDSExportPlugin_9", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("color", ResManager.loadKDString("\u989c\u8272", "FCPlanDataColumnentryMDSExportPlugin_10", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("level1edit",
				ResManager.loadKDString("\u9700\u6c42\u4ea7\u54c1\u7ebf", "FCPlanDataColumnentryMDSExportPlugin_13", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("offeringedit",
				ResManager.loadKDString("\u9700\u6c42\u4ea7\u54c1\u578b\u53f7", "FCPlanDataColumnentryMDSExportPlugin_14", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("mdsuser.number",
				ResManager.loadKDString("\u9700\u6c42\u4eba.\u5de5\u53f7", "FCPlanDataColumnentryMDSExportPlugin_15", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("mdsuser.name",
				ResManager.loadKDString("\u9700\u6c42\u4eba.\u59d3\u540d", "FCPlanDataColumnentryMDSExportPlugin_16", "mmc-mds-opplugin", new Object[0]));
		// SPDT gets a literal name rather than a resource string.
		attrRelName.put("spdt", "SPDT");
		attrRelName.put("edituser show",
				ResManager.loadKDString("\u5f55\u5165\u4eba", "FCPlanDataColumnentryMDSExportPlugin_17", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("editcreatedate show",
				ResManager.loadKDString("\u5f55\u5165\u65f6\u95f4", "FCPlanDataColumnentryMDSExportPlugin_18", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("entrymodifier show",
				ResManager.loadKDString("\u4fee\u6539\u4eba", "FCPlanDataColumnentryMDSExportPlugin_19", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("editdate show",
				ResManager.loadKDString("\u4fee\u6539\u65f6\u95f4", "FCPlanDataColumnentryMDSExportPlugin_20", "mmc-mds-opplugin", new Object[0]));
		return attrRelName;
	}

	/**
	 * Lists the non-empty attribute codes of row 2 in column order. Empty cells are dropped, so a
	 * list position equals the column index only when no earlier code cell is empty.
	 */
	private List<String> loadExcelAttr(XSSFSheet sheet) {
		List<String> attrList = new ArrayList<>();
		XSSFRow attrCodeRow = sheet.getRow(2);
		int attrSize = attrCodeRow.getPhysicalNumberOfCells();
		for (int i = 0; i < attrSize; i++) {
			XSSFCell attrCodeCell = attrCodeRow.getCell(i);
			if (attrCodeCell != null) {
				String attrCode = getCellString(attrCodeCell);
				if (StringUtils.isNotEmpty(attrCode)) {
					attrList.add(attrCode);
				}
			}
		}
		return attrList;
	}

	/**
	 * Numbers are formatted with the default-locale NumberFormat, which keeps at most three
	 * decimals, and commas are removed; in a comma-grouping locale 1234.5 becomes "1234.5".
	 * Booleans become "true" or "false", null gives "", and other cell types are read as string
	 * values.
	 */
	@SuppressWarnings("deprecation")
	private String getCellString(Cell xssfCell) {
		if (xssfCell == null) {
			return "";
		} else {
			if (xssfCell.getCellType() == CellType.NUMERIC) {
				NumberFormat n = NumberFormat.getInstance();
				double d = xssfCell.getNumericCellValue();
				return n.format(d).replace(",", "");
			} else if (xssfCell.getCellType() == CellType.BOOLEAN) {
				return String.valueOf(xssfCell.getBooleanCellValue());
			} else {
				return xssfCell.getStringCellValue();
			}
		}
	}
}
