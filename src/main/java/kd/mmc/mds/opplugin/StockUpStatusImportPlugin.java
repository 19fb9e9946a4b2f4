/*
 * Runs the stock-up status import with a custom Excel parse step and fixed import defaults.
 * resolveExcel reads each uploaded file through StockUpStatusBatchImportSheetHandler, which keeps
 * only the stockupmode and id header columns. It records a failure for each file without stopping
 * the others. The remaining overrides offer only id for override matching, lock three form
 * controls, and default the key field to id and the import type to override.
 */
package kd.mmc.mds.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class StockUpStatusImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(StockUpStatusImportPlugin.class);

    @Override
    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Map<String, Object> option = this.ctx.getOption();
        // Files are handled one at a time; a failure is caught inside the loop body, so later URLs
        // still run.
        Iterator<String> urlIterator = this.ctx.getAllUrls().iterator();
        while (urlIterator.hasNext()) {
            String url = urlIterator.next();
            try {
                // If opening the stream throws, control goes straight to the outer catch with
                // nothing to close.
                InputStream in = service.getInputStream(url);
                Throwable primaryError = null;
                try {
                    MainEntityType mainEntityType = buildMainEntityType(null);
                    if (mainEntityType instanceof QueryEntityType) {
                        // A query entity type is replaced by its underlying main entity type
                        // before the handler is built.
                        mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                    }
                    reader.read(in, new StockUpStatusBatchImportSheetHandler(this.ctx, mainEntityType, url, option, new HeartBeat()));
                } catch (Throwable readError) {
                    primaryError = readError;
                    throw readError;
                } finally {
                    if (in != null) {
                        if (primaryError != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                // After a read failure, a close failure is attached as suppressed,
                                // so the read error stays the one reported. After a clean read, a
                                // close failure propagates to the outer catch instead.
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            in.close();
                        }
                    }
                }
            } catch (Throwable ex) {
                log.error(ex);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    this.ctx.getLogger(url).log(0, ex);
                } else {
                    Throwable cause = ex.getCause();
                    // The exception's own message is shown only when its cause is a
                    // KDBizException; no cause or any other cause type gives the generic localized
                    // text.
                    String importErrMsg = cause instanceof KDBizException ? ex.getMessage() : ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "bos-import", new Object[0]);
                    this.ctx.getLogger(url).log(0, importErrMsg);
                }
                // An empty bill data entry is still added for the failed URL.
                this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                // Each URL is marked resolved whether parsing succeeded or failed.
                this.ctx.setResolveComplete(url);
            }
        }
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> list = super.getOverrideFieldsConfig();
        List<ComboItem> newlist = new ArrayList<>();
        for (ComboItem comboItem : list) {
            if ("id".equals(comboItem.getValue())) {
                newlist.add(comboItem);
            }
        }
        return newlist;
    }

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> lockList = new ArrayList<>();
        lockList.add("radiofield");
        lockList.add("radiofield2");
        lockList.add("keyfields");
        return lockList;
    }

    @Override
    public String getDefaultKeyFields() {
        return "id";
    }

    @Override
    public String getDefaultImportType() {
        return "override";
    }
}
