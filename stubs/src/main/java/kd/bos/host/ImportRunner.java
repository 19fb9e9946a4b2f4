package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: the runner's import command.
 *
 * <pre>
 * import &lt;PluginClass&gt; &lt;entity&gt; &lt;file.xlsx&gt; &lt;data.json&gt;
 * </pre>
 *
 * The plug-in gets a context for the one file (options "importtype" and "keyfields" from its
 * defaults), then resolveExcel and beforeSave run (BatchImportPlugin.resolveAndBeforeSave), then
 * each remaining bill is saved and logged ("saved as new", "updated", or why it is not saved);
 * if resolveExcel or beforeSave throws, the error is logged and nothing is saved. A bill's JSON
 * becomes a DynamicObject of the entity:
 * <ul>
 * <li>a text takes the type the field has in the entity's stored objects (or stored entry rows):
 * date, number (whole where the stored one is whole and the text too, else decimal) or boolean;
 * with no stored value, yyyy-MM-dd[ HH:mm:ss] is a date and anything else stays text; a text
 * that does not read as the type stops the bill;</li>
 * <li>a nested object ({"number":"M1"}, {"id":5}) is a reference: the first stored object whose
 * fields equal all the given ones, looked for in the entity the same field references in the
 * entity's stored objects (or entry rows), else across the whole store in store order; one with
 * only empty values leaves the field empty; one that matches nothing stops the bill;</li>
 * <li>an array of objects becomes entry rows (seq given when absent, ids on save).</li>
 * </ul>
 * With import type "override" a bill updates the first stored object whose key fields (the
 * plug-in's default key fields, comma-separated) equal the bill's: the bill's fields replace
 * that object's (entry rows as a whole), the others stay; a bill that matches none (or lacks a
 * key field, or when there are no key fields) is not saved. Otherwise a bill is saved as a new
 * object (an id in it is ignored). A bill with no fields, as a plug-in adds for a file it could
 * not read, is skipped.
 */
public final class ImportRunner {

    private ImportRunner() {
    }

    public static void main(String[] args) throws Exception {
        String entity = args[2];
        DataFile.load(HostRunner.read(args[4]));
        BatchImportPlugin plugin = newPlugin(args[1]);
        ImportContext ctx = context(plugin, entity, args[3]);
        System.out.println("import type: " + plugin.getDefaultImportType());
        System.out.println("key fields: " + plugin.getDefaultKeyFields());
        System.out.println("locked controls: " + plugin.getDefaultLockUIs());
        System.out.println("override fields: " + plugin.getOverrideFieldsConfig());
        System.out.println("import log:");
        for (String line : run(plugin, ctx)) {
            System.out.println("  " + line);
        }
        JSONArray stored = new JSONArray();
        for (DynamicObject obj : Host.get().stored(entity)) {
            stored.add(DataFile.toJson(obj));
        }
        System.out.println(entity + ": " + JSON.toJSONString(stored, true));
    }

    /**
     * Runs one import of the .xlsx file into the entity on the host as loaded (DataFile.load) and
     * returns the import log; the store (Host.get().stored(entity)) holds the result.
     */
    public static List<String> run(String pluginClass, String entity, String xlsxPath)
            throws ReflectiveOperationException {
        BatchImportPlugin plugin = newPlugin(pluginClass);
        return run(plugin, context(plugin, entity, xlsxPath));
    }

    private static BatchImportPlugin newPlugin(String pluginClass) throws ReflectiveOperationException {
        return (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
    }

    private static ImportContext context(BatchImportPlugin plugin, String entity, String xlsxPath) {
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", plugin.getDefaultImportType());
        option.put("keyfields", plugin.getDefaultKeyFields());
        ImportContext ctx = new ImportContext(entity, Collections.singletonList(xlsxPath), option);
        plugin.setContext(ctx);
        return ctx;
    }

    private static List<String> run(BatchImportPlugin plugin, ImportContext ctx) {
        String firstUrl = ctx.getAllUrls().get(0);
        List<ImportBillData> bills;
        try {
            bills = plugin.resolveAndBeforeSave();
        } catch (RuntimeException e) {
            ctx.getLogger(firstUrl).log(0, "import stopped before save: " + e);
            bills = new ArrayList<>();
        }
        for (String url : ctx.getAllUrls()) {
            if (!ctx.isResolveComplete(url)) {
                ctx.getLogger(url).log(0, "the file was not marked resolved");
            }
        }
        boolean override = "override".equals(plugin.getDefaultImportType());
        List<String> keys = new ArrayList<>();
        for (String key : plugin.getDefaultKeyFields().split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        for (ImportBillData bill : bills) {
            String url = firstUrl;
            for (String u : ctx.getAllUrls()) {
                if (ctx.getBillDatas(u).contains(bill)) {
                    url = u;
                }
            }
            String result = save(ctx.getEntityName(), bill.getData(), override, keys);
            if (result != null) {
                ctx.getLogger(url).log(bill.getStartIndex(), result);
            }
        }
        List<String> lines = new ArrayList<>();
        for (String url : ctx.getAllUrls()) {
            lines.addAll(ctx.getLogger(url).getLines());
        }
        return lines;
    }

    /** Saves one bill; returns what happened, or null for a bill with no fields. */
    private static String save(String entity, JSONObject json, boolean override, List<String> keys) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        List<DynamicObject> stored = Host.get().stored(entity);
        List<String> errors = new ArrayList<>();
        DynamicObject obj = toObject(entity, json, stored, errors);
        if (!errors.isEmpty()) {
            return String.join("; ", errors) + "; not saved";
        }
        if (!override) {
            DynamicObject fresh = new DynamicObject(new DynamicObjectType(entity));
            fresh.set("id", 0L);
            for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                if (!"id".equals(e.getKey())) {
                    fresh.set(e.getKey(), e.getValue());
                }
            }
            Host.get().save(fresh);
            return "saved as new, id " + fresh.getPkValue();
        }
        List<String> wanted = new ArrayList<>();
        for (String key : keys) {
            wanted.add(key + "=" + QFilter.normalize(obj.get(key)));
        }
        for (DynamicObject target : stored) {
            if (!keys.isEmpty() && matches(target, obj, keys)) {
                DynamicObject updated = Host.get().load(target, entity);
                for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                    if (!"id".equals(e.getKey())) {
                        updated.set(e.getKey(), e.getValue());
                    }
                }
                Host.get().save(updated);
                return "updated id " + updated.getPkValue();
            }
        }
        return "no stored object matches the key fields " + wanted + "; not saved";
    }

    private static boolean matches(DynamicObject target, DynamicObject bill, List<String> keys) {
        for (String key : keys) {
            Object v = bill.get(key);
            if (v == null || !Objects.equals(QFilter.normalize(v), QFilter.normalize(target.get(key)))) {
                return false;
            }
        }
        return true;
    }

    /** The JSON as an object of the type; samples are the stored objects or rows that show field types. */
    private static DynamicObject toObject(String type, JSONObject json, List<DynamicObject> samples,
            List<String> errors) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey().toLowerCase();
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                List<DynamicObject> rowSamples = new ArrayList<>();
                for (DynamicObject sample : samples) {
                    Object rows = sample.values().get(key);
                    if (rows instanceof DynamicObjectCollection) {
                        rowSamples.addAll((DynamicObjectCollection) rows);
                    }
                }
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    DynamicObject row = toObject(key, (JSONObject) item, rowSamples, errors);
                    if (!row.containsKey("seq")) {
                        row.set("seq", (long) rows.size() + 1);
                    }
                    rows.add(row);
                }
            } else if (v instanceof JSONObject) {
                obj.set(key, reference(key, (JSONObject) v, samples, errors));
            } else {
                try {
                    obj.set(key, value(key, v, samples));
                } catch (IllegalArgumentException | ParseException ex) {
                    errors.add(key + ": cannot read '" + v + "' (" + ex.getMessage() + ")");
                }
            }
        }
        return obj;
    }

    private static Object value(String key, Object v, List<DynamicObject> samples) throws ParseException {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (!(v instanceof String)) {
            return v;
        }
        String s = (String) v;
        Object sample = null;
        for (DynamicObject obj : samples) {
            sample = obj.values().get(key);
            if (sample != null) {
                break;
            }
        }
        if (sample instanceof Date || sample == null && s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            SimpleDateFormat format = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            format.setLenient(false);
            return format.parse(s);
        }
        if (sample instanceof Number) {
            BigDecimal number = new BigDecimal(s);
            boolean whole = sample instanceof Long && number.stripTrailingZeros().scale() <= 0;
            return whole ? (Object) number.longValueExact() : number;
        }
        if (sample instanceof Boolean) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return s;
    }

    /** The stored object the nested JSON names, or null when all its values are empty. */
    private static DynamicObject reference(String key, JSONObject ref, List<DynamicObject> samples,
            List<String> errors) {
        boolean empty = true;
        for (Object v : ref.values()) {
            empty &= v == null || v.toString().isEmpty();
        }
        if (empty) {
            return null;
        }
        List<String> entities = new ArrayList<>(Host.get().entityNames());
        for (DynamicObject sample : samples) {
            Object v = sample.values().get(key);
            if (v instanceof DynamicObject) {
                entities = Collections.singletonList(((DynamicObject) v).getDynamicObjectType().getName());
                break;
            }
        }
        for (String entity : entities) {
            for (DynamicObject candidate : Host.get().stored(entity)) {
                boolean all = true;
                for (Map.Entry<String, Object> e : ref.entrySet()) {
                    Object found = candidate.get(e.getKey());
                    all &= e.getValue() == null
                        || Objects.equals(QFilter.normalize(e.getValue()), QFilter.normalize(found));
                }
                if (all) {
                    return candidate;
                }
            }
        }
        errors.add(key + ": no stored object " + (entities.size() == 1 ? "of " + entities.get(0) + " " : "")
            + "matches " + ref.toJSONString());
        return null;
    }
}
