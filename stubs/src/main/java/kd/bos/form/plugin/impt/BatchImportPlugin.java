package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.impt.ExcelReader;

/**
 * Stand-in for the host platform: the base of an import plug-in. The host sets the context, calls
 * resolveExcel to read the files into bills, beforeSave with the bills, and saves what remains
 * (see kd.bos.host.ImportRunner). The defaults below are the stand-in's own, plain choices.
 */
public class BatchImportPlugin {

    protected ImportContext ctx;

    /** Host side: the context of the import being run. */
    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Host side: resolveExcel, then beforeSave with every bill read from every file, in a new list
     * the plug-in may change (the first file's log as logger). Returns that list: the bills to save.
     */
    public List<ImportBillData> resolveAndBeforeSave() {
        resolveExcel();
        List<ImportBillData> bills = new ArrayList<>();
        for (String url : ctx.getAllUrls()) {
            bills.addAll(ctx.getBillDatas(url));
        }
        beforeSave(bills, ctx.getLogger(ctx.getAllUrls().get(0)));
        return bills;
    }

    /**
     * Reads each file through a BatchImportSheetHandler and marks it resolved; a file that cannot
     * be read gets its error message in its log.
     */
    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new BatchImportSheetHandler(ctx, buildMainEntityType(null), url,
                    ctx.getOption(), new HeartBeat()));
            } catch (Exception e) {
                ctx.getLogger(url).log(0, "cannot read the file: " + e);
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    /** Called with the bills about to be saved; does nothing here. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * The fields offered as override keys: id, then every header-level field (not an entry) that
     * the entity's stored objects hold, in the order first met.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DynamicObject obj : Host.get().stored(ctx.getEntityName())) {
            for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    fields.add(e.getKey());
                }
            }
        }
        List<ComboItem> items = new ArrayList<>();
        for (String field : fields) {
            items.add(new ComboItem(field));
        }
        return items;
    }

    /** The import form's controls locked at their defaults: none. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    /** The override key fields, comma-separated: none (the user picks them on the import form). */
    public String getDefaultKeyFields() {
        return "";
    }

    /** The import type: "new" (every bill is saved as a new object); the other type is "override". */
    public String getDefaultImportType() {
        return "new";
    }

    /** The metadata of the entity imported into (the stand-in knows an entity by its name only). */
    protected MainEntityType buildMainEntityType(JSONObject config) {
        return new MainEntityType(ctx.getEntityName());
    }
}
