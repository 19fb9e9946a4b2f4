/*
 * Imports plan data sheets in two phases that share state through the distributed cache region
 * customRegion, keyed by each file's url. resolveExcel reads every uploaded file with
 * FCPlanDataBatchImportSheetHandler. beforeSave then reads, per url, a time heading error JSON
 * under the url itself and a map of qtyN field keys to dates under url plus "_attrRelDate". A file
 * with an error loses all its bills. Otherwise each of its bills gets a dateentity built from that
 * map, and only then does the base save run on the pruned list.
 */
package kd.mmc.mds.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 计划数据引入：时间列标题生成数量列，并写入日期节点
 */
public class FCPlanDataImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(FCPlanDataImportPlugin.class);

    /**
     * Each file is read through FCPlanDataBatchImportSheetHandler; a failing file is logged and
     * still marked resolved.
     */
    @Override
    protected void resolveExcel() {
        for (String url : this.ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                // The handler gets the context, the main entity type and the url, so what it
                // records can be found per file later.
                new ExcelReader().read(in, new FCPlanDataBatchImportSheetHandler(this.ctx, buildMainEntityType(null), url));
            } catch (Exception ex) {
                log.error(ex);
                // The exception message goes to that file's own import log at level 0, and the
                // other files still run.
                this.ctx.getLogger(url).log(0, ex.getMessage());
            } finally {
                // This is in finally, so a file that threw still counts as resolved.
                this.ctx.setResolveComplete(url);
            }
        }
    }

    /**
     * Applies what the handler cached under each file's url: a time column error drops that file's
     * bills and goes to its log; otherwise the qtyN to date map becomes each bill's date nodes.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        for (String url : this.ctx.getAllUrls()) {
            String errJson = cache.get(url);
            String attrJson = cache.get(url + "_attrRelDate");
            // Both entries are removed before they are used, so a later import of the same url
            // cannot pick up stale values.
            cache.remove(url);
            cache.remove(url + "_attrRelDate");
            List<ImportBillData> fileBills = this.ctx.getBillDatas(url);
            if (errJson != null) {
                // Only this file's bills leave the save list; bills from other files still save.
                billdatas.removeAll(fileBills);
                this.ctx.getLogger(url).log(0, JSON.parseObject(errJson).getString("timeParseErr"));
                continue;
            }
            // 按数量列序号排列日期节点：qty1、qty2 ...
            Map<Integer, String> attrs = new TreeMap<>();
            // With no map cached, the object is empty, so each bill still gets a dateentity, but
            // with no nodes.
            JSONObject attrRelDate = attrJson == null ? new JSONObject() : JSON.parseObject(attrJson);
            for (String attr : attrRelDate.keySet()) {
                // substring(3) strips "qty" and the TreeMap sorts by the number, so qty10 comes
                // after qty2, not between qty1 and qty2 as string order would put it. Keys must be
                // "qty" followed by digits, or Integer.valueOf throws.
                attrs.put(Integer.valueOf(attr.substring(3)), attr);
            }
            for (ImportBillData billdata : fileBills) {
                JSONArray dateentity = new JSONArray();
                for (String attr : attrs.values()) {
                    JSONObject node = new JSONObject();
                    node.put("fieldkey", attr);
                    // getDate turns the cached JSON value into a Date for the node.
                    node.put("targetdate", attrRelDate.getDate(attr));
                    dateentity.add(node);
                }
                // put replaces any dateentity already in the bill data, and every bill of the file
                // gets the same list of nodes.
                billdata.getData().put("dateentity", dateentity);
            }
        }
        super.beforeSave(billdatas, logger);
    }
}
