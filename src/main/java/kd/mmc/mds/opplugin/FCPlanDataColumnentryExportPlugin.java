/*
 * Rebuilds the spreadsheet produced by a list export of plan data into a wider sheet with extra
 * material and product columns and one quantity column per supply date. beforeQueryOfExport sets
 * which fields the export query selects. afterQueryOfExport stores the primary keys of the
 * exported bills, and the type of the first one, in thread-locals. afterExportFile reads those
 * back and reloads each bill. It groups the entries by logical number, material and production
 * organisation, and collects the supply dates per logical number. It then reads the exported file
 * as a template, writes a new workbook over it and fills each data row by matching the key found
 * in the template row.
 */
package kd.mmc.mds.opplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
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
 * The instance fields attrRelName and attrRelIndex are reassigned from the template at the start
 * of each afterExportFile run, and appendField2Sheet and writeSheet read them afterwards, so those
 * helpers depend on that call order.
 */
public class FCPlanDataColumnentryExportPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(FCPlanDataColumnentryExportPlugin.class);
    /**
     * Pseudo attribute codes that appendField2Sheet inserts into the header; writeSheet recognises
     * them and fills the cell from the MATERIAL_NAME and BASEUNIT_NAME property paths instead of
     * using the code itself as a path.
     */
    private static final String MATERIAL_NAME_SHOW = "material name";
    private static final String BASEUNIT_NAME_SHOW = "baseunit name";
    /**
     * Property paths read from a plan entry for the material-name and unit-name columns.
     */
    private static final String MATERIAL_NAME = "material.name";
    private static final String BASEUNIT_NAME = "baseunit.name";
    /**
     * Maps an attribute code to its header name. It holds the template's code/name pairs plus
     * fixed names for the pseudo columns. appendField2Sheet writes a header only for codes whose
     * name here is non-empty.
     */
    private Map<String, String> attrRelName = new HashMap<String, String>();
    /**
     * Maps an attribute code to its column index in the template's code row; writeSheet uses it to
     * find the logical-number, material and production-organisation cells of each row.
     */
    private Map<String, Integer> attrRelIndex = new HashMap<String, Integer>();
    /**
     * Primary keys collected in afterQueryOfExport and read back in afterExportFile. Both
     * callbacks must run on the same thread for the list to be found; afterExportFile clears it
     * as it reads it, so a failed or empty export leaves nothing for the next one.
     */
    private final static ThreadLocal<List<Object>> threadLocalData = new ThreadLocal<>();
    /**
     * Dynamic type of the first bill seen in afterQueryOfExport; every stored key is later
     * reloaded with this one type.
     */
    private final static ThreadLocal<DynamicObjectType> threadLocalDataType = new ThreadLocal<>();

    /**
     * The selected fields are the form's field list plus a fixed list that includes qty1 to qty150
     * and receive1 to receive10. The type captured from the query results, and so the later
     * reload, is built from this selection.
     */
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        StringBuilder sb = new StringBuilder();
        List<String> fixColumns = PlanDataFieldsSetter.getAllFields(((ListView) this.getView())
            .getBillFormId());
        sb.append(String.join(",", fixColumns));
        sb.append(
            ",auditdate,auditor,baseunit,billno,billstatus,createtime,creator,enablestatus,fcvrnnum,level0,level1,level2,level3,level4,material,org,plangp,prodorg,"
                + "qty1,qty2,qty3,qty4,qty5,qty6,qty7,qty8,qty9,qty10,qty11,qty12,qty13,qty14,qty15,qty16,qty17,qty18,qty19,qty20,qty21,"
                + "qty22,qty23,qty24,qty25,qty26,qty27,qty28,qty29,qty30,qty31,qty32,qty33,qty34,qty35,qty36,qty37,qty38,qty39,qty40,qty41,"
                + "qty42,qty43,qty44,qty45,qty46,qty47,qty48,qty49,qty50,qty51,qty52,qty53,qty54,qty55,qty56,qty57,qty58,qty59,qty60,qty61,"
                + "qty62,qty63,qty64,qty65,qty66,qty67,qty68,qty69,qty70,qty71,qty72,qty73,qty74,qty75,qty76,qty77,qty78,qty79,qty80,qty81,"
                + "qty82,qty83,qty84,qty85,qty86,qty87,qty88,qty89,qty90,qty91,qty92,qty93,qty94,qty95,qty96,qty97,qty98,qty99,qty100,qty101,"
                + "qty102,qty103,qty104,qty105,qty106,qty107,qty108,qty109,qty110,qty111,qty112,qty113,qty114,qty115,qty116,qty117,qty118,"
                + "qty119,qty120,qty121,qty122,qty123,qty124,qty125,qty126,qty127,qty128,qty129,qty130,qty131,qty132,qty133,qty134,qty135,"
                + "qty136,qty137,qty138,qty139,qty140,qty141,qty142,qty143,qty144,qty145,qty146,qty147,qty148,qty149,qty150,"
                + "receive1,receive2,receive3,receive4,receive5,receive6,receive7,receive8,receive9,receive10");
        e.setSelectFields(sb.toString());
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // 获取导出已选择条目
        DynamicObject[] queryValues = e.getQueryValues();
        // An existing list is reused, so several calls on the same thread before afterExportFile
        // add to the same set of keys.
        List<Object> list = threadLocalData.get();
        if (list == null) {
            list = new LinkedList<>();
            threadLocalData.set(list);
        }
        for (DynamicObject d : queryValues) {
            DynamicObjectCollection entryentity = d.getDynamicObjectCollection("entryentity");
            // Filters the entry collection of the queried bill in place; the same filter runs
            // again after the reload in afterExportFile.
            removeNotCurUser(entryentity);
            list.add(d.getPkValue());
            // Only the first bill's type is kept, because the null check stops later bills from
            // replacing it.
            DynamicObjectType dynamicObjectType = threadLocalDataType.get();
            if (dynamicObjectType == null) {
                threadLocalDataType.set(d.getDynamicObjectType());
            }
        }
    }

    /**
     * Returns early on a null event, an empty item key or a cancelled event, in that order, and
     * changes no state.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (evt == null) {
            return;
        }

        // 获取操作标识
        String itemKey = evt.getItemKey();
        // 过滤掉不合法的值
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }

        // 事件是否取消
        if (evt.isCancel()) {
            return;
        }
        if ("exportdata".equals(itemKey)) {
        }

    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        //保存的表单id
        String formid = ((ListView) this.getView()).getBillFormId();
        // Both thread-locals are read and then removed before any early return, so a pooled thread
        // never carries these keys into a later export.
        List<Object> pkValues = threadLocalData.get();
        DynamicObjectType dynamicObjectType = threadLocalDataType.get();
        // 清空线程中的数据
        threadLocalData.remove();
        threadLocalDataType.remove();
        // With no file or no stored keys there is nothing to rebuild, and the exported file is
        // left as it is.
        if (file == null) {
            return;
        }
        if (pkValues == null) {
            return;
        }
        // Groups entries under "logical number#material number#prodorg number", for example
        // "V1#M100#P01", keeping load order, so that writeSheet can hand out entries with the same
        // key to successive rows.
        Map<String, List<DynamicObject>> dataMap = new HashMap<>();
        // 日期
        Map<String, Map<String, Date>> dateRelFieldMap = new HashMap<>(256);
        // 物料集合
        Set<String> materialSet = new HashSet<>();
        // The TreeSet sorts the dates ascending and drops duplicates, so all bills share one set
        // of chronological date columns.
        Set<Date> dateNode = new TreeSet<>();
        //查询平台计划
        for (Object pkValue : pkValues) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, dynamicObjectType);
            //关联的需求逻辑单据编号
            DynamicObject fcvrnnum = obj.getDynamicObject("fcvrnnum");
            String vNumber = fcvrnnum.getString("number");
            DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
            // The reloaded bill holds all of its entries again, so the current-user filter has to
            // run once more before grouping.
            removeNotCurUser(entryentity);
            for (DynamicObject entry : entryentity) {
                String materialNumber = entry.getString("material.number");
                //生产组织
                String prodorgNumber = entry.getString("prodorg.number");
                // An empty organisation becomes "" so the key matches the one writeSheet builds,
                // since getCellString returns "" for a missing cell.
                if (prodorgNumber == null) {
                    prodorgNumber = "";
                }
                // 用逻辑计划单据的编号 + 物料编码 + 生产组织编码
                String key = vNumber + "#" + materialNumber + "#" +prodorgNumber;
                List<DynamicObject> entryList = dataMap.computeIfAbsent(key, k -> new LinkedList<>());
                entryList.add(entry);
                materialSet.add(materialNumber);
            }

            //查询供货时间
            // 一个需求计划对应多个供货时间行
            QFilter qFilter = new QFilter("id", "=", obj.getPkValue());
            // For the multi form, dates come from every mds_plandata bill with the same logical
            // number rather than from this bill's id alone.
            if ("mds_mdsplandatamulti".equals(formid)) {
                qFilter = new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue());
            }
            DynamicObjectCollection dateentity = QueryServiceHelper.query("mds_plandata",
                "dateentity.fieldkey,dateentity.targetdate,dateentity.deliverycolumn",
                new QFilter[] {qFilter});
            Map<String, Date> dateRelField = new HashMap<>();
            //增长日期的key是用逻辑编码
            dateRelFieldMap.put(vNumber, dateRelField);
            for (DynamicObject entry : dateentity) {
                // Delivery columns and rows without a target date get no date column and no
                // quantity.
                if (entry.getBoolean("dateentity.deliverycolumn")) {
                    continue;
                }
                Date date = entry.getDate("dateentity.targetdate");
                String fieldkey = entry.getString("dateentity.fieldkey");
                if (date == null) {
                    continue;
                }
                dateNode.add(date);
                dateRelField.put(fieldkey, date);
            }
        }

        // 添加属性行
        // Streaming workbook that keeps at most 1000 rows in memory. Rows already flushed can
        // no longer be read back.
        try (FileInputStream fis = new FileInputStream(file);
            //文件数据
            XSSFWorkbook oldWb = new XSSFWorkbook(fis);
            SXSSFWorkbook newWb = new SXSSFWorkbook(1000)) {
            // Only the first sheet of the exported file is used as the template.
            XSSFSheet oldSheet = oldWb.getSheetAt(0);
            Sheet newSheet = newWb.createSheet();
            // 读取导出模板的编码和名字
            attrRelName = initAttrRelName(oldSheet);
            attrRelIndex = initAttrRelIndex(oldSheet);
            // 读取模板的属性编码行
            List<String> attrList = loadExcelAttr(oldSheet);
            // 加载物料信息，用于拓展
            Map<String, DynamicObject> materialMap = MdsLoadOfferingUtil.loadMaterial(materialSet);
            //物料RelProduct
            Map<String, Stack<String>> materialGroupRelProductGroup = MdsLoadOfferingUtil
                .loadMaterialRelProductGroup(materialMap);
            // 往新的Excel里添加表头行
            attrList = appendField2Sheet(newSheet, oldSheet, attrList, newWb);
            // 将每个日期查到一个map中，key值为日期，value为列值
            Map<Date, Integer> dateNodeMap = appendDateNode2Sheet(newSheet, dateNode);
            //计划数据
            writeSheet(oldSheet, newSheet, dataMap, dateRelFieldMap, attrList, dateNodeMap, materialMap,
                materialGroupRelProductGroup, newWb);

            // The file is overwritten only after XSSFWorkbook has read the whole input stream, so
            // the template and the output can share the path.
            try (FileOutputStream out = new FileOutputStream(file)) {
                //输出到文件
                newWb.write(out);
            }
            // 删除流式工作簿的临时文件
            newWb.dispose();
        } catch (Exception ex) {
            // Any failure while reading, building or writing is rethrown as a KDException that
            // carries the stack trace text.
            throw new KDException(ex, new ErrorCode("FCPlanDataColumnentryExportPlugin",
                ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }
    }

    // 去除不是当前登录用户录入的数据
    private void removeNotCurUser(DynamicObjectCollection entryentity) {
        String exporttype = this.getPageCache().get("exporttype");
        //如果是录入人模板
        if ("mds_mdsplandatamulti".equals(exporttype)) {
            long userId = RequestContext.get().getCurrUserId();
            if (entryentity != null && !entryentity.isEmpty()) {
                Iterator<DynamicObject> it = entryentity.iterator();
                while (it.hasNext()) {
                    DynamicObject entry = it.next();
                    long edituserId = entry.getLong("edituser.id");
                    if (userId != edituserId) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Walks the template's data rows from index 4, because rows 0 to 3 hold the title and header.
     * It creates the row with the same index in the new sheet and fills it from the entry matched
     * by key. Rows with no matching entry, or whose logical number has no date map, are created
     * but left without cells.
     */
    private void writeSheet(XSSFSheet oldSheet, Sheet newSheet, Map<String, List<DynamicObject>> dataMap,
        Map<String, Map<String, Date>> dateRelFieldMap, List<String> attrList, Map<Date, Integer> dateNodeMap,
        Map<String, DynamicObject> materialMap, Map<String, Stack<String>> materialGroupRelProductGroup, Workbook wb) {
        // 从索引为4的行开始添加
        int rowIndex = 4;
        int rowCount = oldSheet.getPhysicalNumberOfRows();
        String curFcvrnnum = "";
        //时间格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DataFormat dataFormat = wb.createDataFormat();
        Map<String, CellStyle> dataFormatMap = new HashMap<>();
        CellStyle textStyle = wb.createCellStyle();
        textStyle.setDataFormat(dataFormat.getFormat("@"));

        for (int i = rowIndex; i < rowCount; i++) {
            XSSFRow oldRow = oldSheet.getRow(i);
            // 在新的Sheet上创建一行
            Row newRow = newSheet.createRow(i);
            // fcvrnnum
            int fcvrnnumIndex = MapUtils.getInteger(attrRelIndex, "fcvrnnum.number", -1);
            int materialIndex = MapUtils.getInteger(attrRelIndex, "material.number", -1);
            //生产组织
            int prodorgIndex = MapUtils.getInteger(attrRelIndex, "prodorg.number", -1);
            // 获取的逻辑编码
            String fcvrnnum = "";
            String material = "";
            String prodorg = "";
            if(fcvrnnumIndex>=0){
                fcvrnnum = getCellString(oldRow.getCell(fcvrnnumIndex));
            }
            if(materialIndex>=0){
                material = getCellString(oldRow.getCell(materialIndex));
            }
            //生产组织
            if(prodorgIndex>=0){
                prodorg = getCellString(oldRow.getCell(prodorgIndex));
            }
            // 因为有的行没有填写编号，所以需要缓存模式写数据
            if (StringUtils.isEmpty(fcvrnnum)) {
                fcvrnnum = curFcvrnnum;
            } else {
                curFcvrnnum = fcvrnnum;
            }
            String key = fcvrnnum + "#" + material + "#" +prodorg;
            // 首先从平台计划中找到一条数据
            DynamicObject data = null;
            // Takes the first entry left for the key and removes it. With two entries for a key,
            // the first matching row gets entry 1, the second gets entry 2 and a third stays
            // empty.
            List<DynamicObject> dataList = dataMap.get(key);
            if (dataList != null && !dataList.isEmpty()) {
                Iterator<DynamicObject> it = dataList.iterator();
                if (it.hasNext()) {
                    data = it.next();
                    it.remove();
                }
            }
            // 查询日期所在列
            Map<String, Date> datRelField = dateRelFieldMap.get(fcvrnnum);
            // 不为空，且平台计划中对应的逻辑计划中的供货时间行
            if (data != null && datRelField != null) {
                // 计算数量显示的精度
                String format = "#,##0.00";
                DynamicObject baseUnit = data.getDynamicObject("baseunit");
                if (baseUnit != null) {
                    //计量单位上的数量精度
                    int precision = baseUnit.getInt("precision");
                    format = format.replaceAll("\\.00",
                        precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
                }
                // Styles are cached by format string, so each distinct precision creates one
                // CellStyle rather than one per row.
                CellStyle style = dataFormatMap.get(format);
                if (style == null) {
                    style = wb.createCellStyle();
                    style.setDataFormat(dataFormat.getFormat(format));
                    dataFormatMap.put(format, style);
                }

                // 从平台计划中取需要的字段
                for (int j = 0; j < attrList.size(); j++) {
                    String attr = attrList.get(j);
                    if ("fcvrnnum.number".equals(attr)) {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        cell.setCellValue(fcvrnnum);
                    } else if (MATERIAL_NAME_SHOW.equals(attr)) {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        // 物料名称
                        cell.setCellValue(data.getString(MATERIAL_NAME));
                    } else if (BASEUNIT_NAME_SHOW.equals(attr)) {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        // 计量单位
                        cell.setCellValue(data.getString(BASEUNIT_NAME));
                    } else if ("edituser show".equals(attr)) {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        // 录入人
                        cell.setCellValue(data.getString("edituser.name"));
                    } else if ("editcreatedate show".equals(attr)) {
                        // 录入时间
                        Date editcreatedate = data.getDate("editcreatedate");
                        String editcreatedateStr = "";
                        if (editcreatedate != null) {
                            editcreatedateStr = sdf.format(editcreatedate);
                        }
                        newRow.createCell(j).setCellValue(editcreatedateStr);
                    } else if ("entrymodifier show".equals(attr)) {
                        // 修改人
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        cell.setCellValue(data.getString("entrymodifier.name"));
                    } else if ("editdate show".equals(attr)) {
                        // 修改时间
                        Date editdate = data.getDate("editdate");
                        String editdateStr = "";
                        if (editdate != null) {
                            editdateStr = sdf.format(editdate);
                        }
                        newRow.createCell(j).setCellValue(editdateStr);
                    } else if ("offering".equals(attr)) {
                        // 物料编码
                        String materialNumber = data.getString("material.number");
                        DynamicObject materialObj = materialMap.get(materialNumber);
                        // The offering group decides whether product-group columns are filled; an
                        // empty group or "0" leaves them blank.
                        String group = materialObj.getString("offeringcode.group");
                        String offeringName = materialObj.getString("offeringcode.name");
                        // 添加产品型号
                        Cell offeringCell = newRow.createCell(j);
                        offeringCell.setCellStyle(textStyle);
                        offeringCell.setCellValue(offeringName);
                        // 添加扩展字段
                        if (StringUtils.isNotEmpty(group) && !"0".equals(group)) {
                            // 获取产品分类的层级数
                            int size = MdsLoadOfferingUtil.getCategorySize();
                            Stack<String> productGroup = materialGroupRelProductGroup.get(group);
                            // The stack is cloned before popping so the shared stack in
                            // materialGroupRelProductGroup stays whole for later rows with the
                            // same group.
                            Stack<String> newProductGroup = MDSUtils.deepClone(productGroup);
                            // 依次添加产品分类字段值
                            // j指向的是产品型号,继续向下添加
                            for (int k = 0; k < size; k++) {
                                j++;
                                if (newProductGroup != null && !newProductGroup.empty()) {
                                    String productName = newProductGroup.pop();
                                    Cell cell= newRow.createCell(j);
                                    cell.setCellStyle(textStyle);
                                    cell.setCellValue(productName);

                                }
                            }
                        } else {
                            // Skips the product-group columns inserted by appendField2Sheet,
                            // so this must match that count.
                            j = j + MdsLoadOfferingUtil.getCategorySize();
                        }
                        // 添加扩展字段color，++j 表示颜色字段
                        if (MdsLoadOfferingUtil.isExt()) {
                            j++;
                            String color = materialObj.getString("hihn_color");
                            newRow.createCell(j).setCellValue(color);
                        }
                    } else {
                        //增加文本格式的单元
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        cell.setCellValue(data.getString(attr));
                    }
                }
                // 将供货日期对应的数量添加到指定的列中
                Set<Map.Entry<String, Date>> entrySet = datRelField.entrySet();
                for (Map.Entry<String, Date> entry : entrySet) {
                    String field = entry.getKey();
                    // 供货数量
                    String value = data.getString(field);
                    Date d = entry.getValue();
                    // d是供货日期,找到指定的列
                    Integer index = dateNodeMap.get(d);
                    if (index != null) {
                        // "0E-10" is how a BigDecimal zero with scale 10 prints, so that value and
                        // an empty value are both shown as 0.
                        if ("0E-10".equals(value) || "".equals(value)) {
                            value = "0";
                        }
                        Cell cell = newRow.createCell(index);
                        cell.setCellStyle(style);
                        // 判断value是否为数字（含小数）
                        if (value != null && value.matches("\\d+(\\.\\d+)?")) {
                            cell.setCellValue(Double.parseDouble(value));
                        } else {
                            cell.setCellValue(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the template codes and, after each "material.number", inserts the name, unit,
     * offering and five product columns, plus color when isExt() is true. It adds four editor
     * columns at the end, then writes the title rows 0 and 1 and the code and name rows 2 and 3.
     */
    private List<String> appendField2Sheet(Sheet newSheet, Sheet oldSheet, List<String> attrList, SXSSFWorkbook wb) {
        List<String> newAttrList = new ArrayList<>(attrList);
        // 在物料编码后添加扩展列
        for (int i = 0; i < newAttrList.size(); i++) {
            String attr = newAttrList.get(i);
            if ("material.number".equals(attr)) {
                // The pre-increment moves i past each inserted code so the loop does not scan
                // them. For example, [fcvrnnum.number, material.number, org.number] becomes
                // fcvrnnum.number, material.number, material name, baseunit name, offering, the
                // five product columns and then org.number.
                newAttrList.add(++i, MATERIAL_NAME_SHOW);
                newAttrList.add(++i, BASEUNIT_NAME_SHOW);
                newAttrList.add(++i, "offering");
                // 添加扩展字段
                newAttrList.add(++i, "Consumers BUnit");
                newAttrList.add(++i, "Product Line");
                newAttrList.add(++i, "Product Area");
                newAttrList.add(++i, "Product Family");
                newAttrList.add(++i, "Product Series");
                if (MdsLoadOfferingUtil.isExt()) {
                    // 颜色列紧跟产品系列，与写数据时的列位置一致
                    newAttrList.add(++i, "color");
                }
            }
        }
        // The editor and edit-time columns always come last, after every template code.
        newAttrList.add("edituser show");
        newAttrList.add("editcreatedate show");
        newAttrList.add("entrymodifier show");
        newAttrList.add("editdate show");
        // 设置样式
        CellStyle style = wb.createCellStyle();
        // 字体
        Font font = wb.createFont();
        font.setColor(Font.COLOR_RED);
        CellStyle styleRed = wb.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 设置填充的背景色
        styleRed.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 设置填充的模式
        styleRed.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        styleRed.setFont(font);
        CellStyle styleFontRed = wb.createCellStyle();
        styleFontRed.setFont(font);
        Row row0 = newSheet.createRow(0);

        Row row1 = newSheet.createRow(1);
        String exporttype = this.getPageCache().get("exporttype");
        // The title cell uses a fixed text when exporttype starts with "mds_mdsplandatamulti";
        // otherwise it copies the template's cell A1.
        if (exporttype != null && exporttype.startsWith("mds_mdsplandatamulti")) {
            row0.createCell(0).setCellValue(ResManager.loadKDString("需求计划处理录入人模板 # mds_mdsplandatamulti",
                "FCPlanDataColumnentryMDSExportPlugin_21", "mmc-mds-opplugin", new Object[0]));
        } else {
            row0.createCell(0).setCellValue(getCellString(oldSheet.getRow(0).getCell(0)));
        }
        // Copies cell B1 and the hint cell A2 from the template, so both template rows must exist.
        row0.createCell(1).setCellValue(getCellString(oldSheet.getRow(0).getCell(1)));
        Cell row1Cell = row1.createCell(0);
        row1Cell.setCellValue(getCellString(oldSheet.getRow(1).getCell(0)));
        row1Cell.setCellStyle(styleFontRed);

        // 属性行,code和name
        Row attrRow = newSheet.createRow(2);
        Row nameRow = newSheet.createRow(3);
        for (int i = 0; i < newAttrList.size(); i++) {
            // attr 使用id/编码
            Cell attrCell = attrRow.createCell(i);
            // 属性名称
            Cell nameCell = nameRow.createCell(i);
            String attr = newAttrList.get(i);
            String name = attrRelName.get(newAttrList.get(i));

            // A code without a name gets blank cells in both header rows, but its column position
            // is still used for data.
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
            //设置默认的列宽
            int width = newSheet.getColumnWidth(i) > 6096 ? newSheet.getColumnWidth(i) : 6096;
            newSheet.setColumnWidth(i, width);
        }
        return newAttrList;
    }

    /**
     * Returns the new column index for each date. Row 3 has a cell at every header position, so
     * the scan starts from the header width and steps back to the last non-empty name. Dates then
     * take the next columns in ascending order, reusing that cell's style. For example, with the
     * last name at index 11, the first date goes to 12.
     */
    private Map<Date, Integer> appendDateNode2Sheet(Sheet sheet, Set<Date> dateNode) {
        Map<Date, Integer> dateNodeMap = new HashMap<>(256);
        int cellIndex;
        //下面直接复制上一列的格式
        DateFormat sdf = KDDateFormatUtils.getDateFormat();
        Row attrNameRow = sheet.getRow(3);
        cellIndex = attrNameRow.getPhysicalNumberOfCells();
        boolean flag = true;
        while (flag) {
            cellIndex--;
            Cell cell = attrNameRow.getCell(cellIndex);
            flag = StringUtils.isEmpty(getCellString(cell));
        }
        CellStyle style = attrNameRow.getCell(cellIndex).getCellStyle();
        attrNameRow.getCell(cellIndex).setCellStyle(style);
        // 添加日期列
        for (Date date : dateNode) {
            cellIndex++;
            String dateStr = sdf.format(date);
            Cell dateCell = attrNameRow.createCell(cellIndex, CellType.STRING);
            dateCell.setCellValue(dateStr);
            dateCell.setCellStyle(style);
            // 设置列宽
            sheet.setColumnWidth(cellIndex, 4096);
            dateNodeMap.put(date, cellIndex);
        }
        return dateNodeMap;
    }

    /**
     * Reads row 2 up to its physical cell count and skips missing or empty codes; if a code
     * appears twice, its last column wins.
     */
    private Map<String, Integer> initAttrRelIndex(XSSFSheet sheet) {
        // key为属性编码, value为列索引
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
     * Pairs each code in row 2 with the name in row 3 of the same column. The fixed names added
     * afterwards override any template name for the same code.
     */
    private Map<String, String> initAttrRelName(XSSFSheet sheet) {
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
        attrRelName.put(MATERIAL_NAME_SHOW, ResManager.loadKDString("物料编码.名称", "FCPlanDataColumnentryMDSExportPlugin_2", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put(BASEUNIT_NAME_SHOW, ResManager.loadKDString("计量单位.名称", "FCPlanDataColumnentryMDSExportPlugin_3", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("offering", ResManager.loadKDString("产品型号", "FCPlanDataColumnentryMDSExportPlugin_4", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("Consumers BUnit", ResManager.loadKDString("事业群", "FCPlanDataColumnentryMDSExportPlugin_5", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("Product Line", ResManager.loadKDString("产品线", "FCPlanDataColumnentryMDSExportPlugin_6", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("Product Area", ResManager.loadKDString("产品域", "FCPlanDataColumnentryMDSExportPlugin_7", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("Product Family", ResManager.loadKDString("产品族", "FCPlanDataColumnentryMDSExportPlugin_8", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("Product Series", ResManager.loadKDString("产品系列", "FCPlanDataColumnentryMDSExportPlugin_9", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("color", ResManager.loadKDString("颜色", "FCPlanDataColumnentryMDSExportPlugin_10", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("level1edit", ResManager.loadKDString("需求产品线", "FCPlanDataColumnentryMDSExportPlugin_13", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("offeringedit", ResManager.loadKDString("需求产品型号", "FCPlanDataColumnentryMDSExportPlugin_14", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("mdsuser.number", ResManager.loadKDString("需求人.工号", "FCPlanDataColumnentryMDSExportPlugin_15", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("mdsuser.name", ResManager.loadKDString("需求人.姓名", "FCPlanDataColumnentryMDSExportPlugin_16", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("spdt", "SPDT");
        attrRelName.put("edituser show", ResManager.loadKDString("录入人", "FCPlanDataColumnentryMDSExportPlugin_17", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("editcreatedate show", ResManager.loadKDString("录入时间", "FCPlanDataColumnentryMDSExportPlugin_18", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("entrymodifier show", ResManager.loadKDString("修改人", "FCPlanDataColumnentryMDSExportPlugin_19", "mmc-mds-opplugin", new Object[0]));
        attrRelName.put("editdate show", ResManager.loadKDString("修改时间", "FCPlanDataColumnentryMDSExportPlugin_20", "mmc-mds-opplugin", new Object[0]));
        return attrRelName;
    }

    /**
     * Keeps the template's code order and any duplicates, but drops empty codes, so later
     * positions can shift left of the template's columns.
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
     * A null cell gives "". A numeric cell is formatted with the default NumberFormat and its
     * commas are removed, so 12345.5 becomes "12345.5" and 1.23456 becomes "1.235" (three fraction
     * digits at most). Other cell types are read as strings.
     */
    private String getCellString(Cell xssfCell) {
        if (xssfCell == null) {
            return "";
        }
        if (xssfCell.getCellType() == CellType.NUMERIC) {
            NumberFormat n = NumberFormat.getInstance();
            double d = xssfCell.getNumericCellValue();
            // 去除数据中的“，”
            return n.format(d).replace(",", "");
        } else if (xssfCell.getCellType() == CellType.BOOLEAN) {
            return String.valueOf(xssfCell.getBooleanCellValue());
        } else {
            return xssfCell.getStringCellValue();
        }
    }
}
