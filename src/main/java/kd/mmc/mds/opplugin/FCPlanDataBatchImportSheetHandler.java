/*
 * Batch import handler for sheets whose row 2 holds field codes and row 3 holds column names, some
 * of which are dates. Row 2 is held back until row 3 arrives. Each named column that has no code
 * is then parsed as a date and given a generated code "qty1", "qty2", and so on, in column order;
 * both rows are then passed on. Parse, empty-column, duplicate-date and column-count errors are
 * joined into one message. That message and the map of generated code to date are put in a shared
 * cache under keys built from the import url, for 30 minutes.
 */
package kd.mmc.mds.opplugin;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.service.KDDateUtils;
import kd.mmc.mds.common.util.DateUtil;

import org.apache.commons.collections4.MapUtils;

class FCPlanDataBatchImportSheetHandler extends BatchImportSheetHandler {

    /**
     * Kept because the cache keys for errors and code-to-date mappings are built from it.
     */
    private String url;
    /**
     * Holds row 2 until row 3 arrives, so codes can be added to it before it reaches the base
     * handler.
     */
    private SheetHandler.ParsedRow codeRow;
    
    public FCPlanDataBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        super(ctx, mainEntityType, url);
        this.url = url;
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
    	// Row 2 is not passed on here; it is passed on together with row 3 below.
    	if(row.getRowNum() == 2) {
    		codeRow = row;
    	}else if(row.getRowNum() == 3) {
    		// Codes must be written into the code row before either row is handed on, so the base
    		// handler sees the generated date column codes.
    		declareNameRow(codeRow.getData(),row.getData());
    		super.handleRow(codeRow);
        	super.handleRow(row);
    	}else {
    		super.handleRow(row);
    	}		
    }
    
    /**
   	 * 处理名称行：为时间列生成属性编码写入编码行，并缓存校验错误和属性与日期的关系。
   	 * @param codeRow
   	 * @param nameRow
   	 */
   	private void declareNameRow(Map<Integer, String> codeRow, Map<Integer, String> nameRow) {
   		// Every error goes under the single key "timeParseErr", each appended to the ones before.
   		Map<String, String> errMap = new HashMap<>();
   		
   		//校验加工名称行，非空。
   		Map<Integer, Date> dateNodeMap = getDateNodeMap(nameRow,codeRow,errMap);
   		
   		//检查
       	if(dateNodeMap.isEmpty()) {   		
       		// A sheet with no named, uncoded columns gets only this message.
       		errMap.put("timeParseErr", ResManager.loadKDString("时间列为空", "FCPlanDataBatchImportSheetHandler_0",
					"mmc-mds-opplugin", new Object[0]));
   		}
       	
       	//时间列数量不超过150。
       	if(dateNodeMap.size() > 150) {
       		// Appended after any earlier errors, separated by "，".
       		String errMsg = MapUtils.getString(errMap, "timeParseErr", "");
       		errMap.put("timeParseErr", (errMsg.isEmpty() ? "" : errMsg + "，") + ResManager.loadKDString("时间列超长，请控制在150个时间周期内", 
    				"FCPlanDataBatchImportSheetHandler_1",
					"mmc-mds-opplugin", new Object[0]));
       	}
       	//生成属性名和日期的关系
       	Map<String, Date> attrRelDate = writeAttrToCodeRow(codeRow, dateNodeMap);
       	if(MapUtils.isNotEmpty(errMap)) {
	   		//错误提示缓存
	   		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
	   		// Errors are cached under the url itself; the code-to-date map below uses the url plus
	   		// "_attrRelDate".
	   		cache.put(url, JSON.toJSONString(errMap), 30, TimeUnit.MINUTES);
   		}

       	/*
    	 * 属性名和日期的关系保存到缓存中。
    	 */
       	if(MapUtils.isNotEmpty(attrRelDate)) {
	   		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
	   		cache.put(url + "_attrRelDate", JSON.toJSONString(attrRelDate), 30, TimeUnit.MINUTES);
   		}
   		
   	}

    /**
	 * 写入编码行
	 * @param codeRow
	 * @param dateNodeMap 列序号与日期的关系
	 * @return
	 */
	private Map<String, Date> writeAttrToCodeRow(Map<Integer, String> codeRow, Map<Integer, Date> dateNodeMap) {
		Map<String, Date> attrRelDate = new HashMap<>();
        Set<Integer> keySet = dateNodeMap.keySet();
        //按列顺序生成属性名，从1开始编号。
        TreeSet<Integer> treeSet = new TreeSet<>();
        // Sorting makes codes follow column order. For example, date columns 5, 3 and 8 get
        // 3→qty1, 5→qty2 and 8→qty3.
        treeSet.addAll(keySet);
        
        int i=1;
        for(Integer index: treeSet) {
        	String attr = "qty" + i;
        	// Overwrites the empty code cell of that column in the code row map.
        	codeRow.put(index, attr);
        	attrRelDate.put(attr, dateNodeMap.get(index));
        	i++;
        }
       
		return attrRelDate;
	}
	
	/**
     * 获取日期节点的时间
     * 空时间列、格式错误和重复日期记入错误消息。
     * @param nameRow
     * @param codeRow
     * @param errMap 错误消息
     * @return
     */
    private Map<Integer, Date> getDateNodeMap(Map<Integer, String> nameRow, Map<Integer, String> codeRow,Map<String, String> errMap) {
        Map<Integer, Date> dateNodeMap = new HashMap<>();
        Set<Map.Entry<Integer, String>> entrySet = nameRow.entrySet();
        Date dateNode;
        String dateNodeStr ;
        Integer index;
        String name;
        String code;
        String errMsg;
        
        //空时间列
        TreeSet<Integer> emptyDateCellSet = new TreeSet<>();
        
        // Entries are visited in the name map's own order; the order does not matter because
        // results are keyed by column.
        for (Map.Entry<Integer, String> entry : entrySet) {
        	index = entry.getKey();
        	name = entry.getValue();
        	code = codeRow.get(index);
        	//跳过已有编码的列
        	if( StringUtils.isNotEmpty(name) &&  StringUtils.isEmpty(code) ) {	
        		dateNodeStr = name;
        		dateNode = null;
        		try {
					// On a parse failure dateNode stays null, the error names the 1-based column
					// (index + 1) and the text, and the loop goes on.
					dateNode = KDDateUtils.parseDate(dateNodeStr);
				} catch (KDBizException e) {
					errMsg = MapUtils.getString(errMap, "timeParseErr","");
	        		if(kd.bos.util.StringUtils.isNotEmpty(errMsg)) {
	        			errMsg += "，";
	        		}
	        		errMap.put("timeParseErr",  String.format(ResManager.loadKDString("%1$s第%2$s列[%3$s]时间格式有误", 
	        				"FCPlanDataBatchImportSheetHandler_8",
	        				"mmc-mds-opplugin", new Object[0]),errMsg,index + 1,dateNodeStr ) );
				}
        		if(DateUtil.checkDateOverflow(dateNode)) {
        			errMsg = MapUtils.getString(errMap, "timeParseErr","");
	        		if(kd.bos.util.StringUtils.isNotEmpty(errMsg)) {
	        			errMsg += "，";
	        		}
	        		errMap.put("timeParseErr",  String.format(ResManager.loadKDString("%1$s第%2$s列年份超出范围", 
	        				"FCPlanDataBatchImportSheetHandler_9",
	        				"mmc-mds-opplugin", new Object[0]),errMsg,index + 1) );
        		}
        		// Stored even when null, so failed columns still count toward the 150-column limit
        		// and still get a code.
        		dateNodeMap.put(index,dateNode);     		
        	}else {
        		if(StringUtils.isEmpty(name)) {
        			emptyDateCellSet.add(index);
        		}
        	}
		}
        //空时间列，记录错误。
        Set<Integer> set = dateNodeMap.keySet();
        Set<Integer> emptySet  = new TreeSet<>();
        
        /*
         * 集合为空时last方法会抛异常
         */
        TreeSet<Integer> treeSet = new TreeSet<>();
        treeSet.addAll(set);
        // maxIndex stays 0 when no date column exists, so no empty column is reported then.
        int maxIndex =0;
        if(treeSet.isEmpty()) {
        }else {
        	maxIndex =treeSet.last();
        }
        
        for (Integer emptyIndex : emptyDateCellSet) {
			// Only blanks before the last date column are reported; trailing blanks are ignored.
			// For example, dates at 2, 3 and 5 with blanks at 4 and 7 report [5], which is 4 + 1,
			// and skip 7.
			if(emptyIndex < maxIndex) {
				emptySet.add(emptyIndex + 1);
			}
		}
        if(!emptySet.isEmpty()) {
        	errMsg = MapUtils.getString(errMap, "timeParseErr","");
    		if(kd.bos.util.StringUtils.isNotEmpty(errMsg)) {
    			errMsg += "，";
    		}
    		errMap.put("timeParseErr",  String.format(ResManager.loadKDString("%1$s第%2$s列为空", 
    				"FCPlanDataBatchImportSheetHandler_10",
    				"mmc-mds-opplugin", new Object[0]),errMsg,emptySet.toString()) );
        }		
        
        //同一日期合并不允许；
        Map<String, TreeSet<Integer>> dataRelIndex = new HashMap<>(128);
        // Dates are compared by day only, so two columns with different times on the same day
        // count as duplicates.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        TreeSet<Integer> indexSet;
        Set<Map.Entry<Integer, Date>> dateNodeEntry = dateNodeMap.entrySet();
        Integer key;
        Date v;
    	for(Map.Entry<Integer, Date> entry :dateNodeEntry) {
    		key =entry.getKey();
    		v = entry.getValue();
    		// Columns that failed to parse are left out of the duplicate check.
    		if(v == null) {
    			continue;
        	}
    		String dateStr = dateformat.format(v);
    		indexSet = null;
    		if(dataRelIndex.containsKey(dateStr)) {
    			indexSet = dataRelIndex.get(dateformat.format(v));
    			// Stored 1-based so the message matches the column numbers shown to the user.
    			indexSet.add(key + 1);
    		}else {
    			indexSet = new TreeSet<>();
    			indexSet.add(key + 1);
    			dataRelIndex.put(dateformat.format(v), indexSet);
    		}
    	}
    	
    	if(!dataRelIndex.isEmpty()) {
    		StringBuilder sBuilder = new StringBuilder();
    		String date ;
    		// Starts from the earlier errors, so the final put replaces them with the combined
    		// text.
    		sBuilder.append(MapUtils.getString(errMap, "timeParseErr",""));
    		for(Map.Entry<String, TreeSet<Integer>> entry :dataRelIndex.entrySet()) {
    			date = entry.getKey();
    			indexSet = entry.getValue();
    			// Only days claimed by two or more columns are reported, for example "第[4,
    			// 6]列重复日期为'…'".
    			if(indexSet == null || indexSet.size() <= 1) {
    				continue;
    			}
    			if(sBuilder.length() > 0) {
    				sBuilder.append("，");
    			}
    			sBuilder.append(ResManager.loadKDString("第", 
    					"FCPlanDataBatchImportSheetHandler_2",
    	    	    	"mmc-mds-opplugin", new Object[0]));
    			sBuilder.append(indexSet.toString());
    			sBuilder.append(ResManager.loadKDString("列重复日期为'", 
    					"FCPlanDataBatchImportSheetHandler_7",
    	    	    	"mmc-mds-opplugin", new Object[0]));
    			sBuilder.append(date);
    			sBuilder.append("'");
    		}
    		// If there are neither earlier errors nor duplicates, the builder is empty and nothing
    		// is written.
    		if(sBuilder.length() > 0) {
    			errMap.put("timeParseErr", sBuilder.toString());
    		}
    	}
        return dateNodeMap;
    }
}
