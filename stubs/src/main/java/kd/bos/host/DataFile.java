package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: reads the data file into a fresh host and writes the store back
 * in the same format. "context" sets the request context, "forms" maps a form to the entity whose
 * data it shows, every other key is an entity's list of objects. "@entity:id" is a reference, a
 * list of objects is an entry collection (rows get ids and seq when absent), dates are yyyy-MM-dd
 * or yyyy-MM-dd HH:mm:ss strings. A bill with "id": 0 is new: it is not stored but kept aside.
 */
public final class DataFile {

    /** The new bills (id 0) of the file, by entity, in file order. */
    public final Map<String, List<DynamicObject>> newBills = new LinkedHashMap<>();

    private DataFile() {
    }

    public static DataFile load(String json) {
        Host host = Host.reset();
        DataFile file = new DataFile();
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : root.entrySet()) {
            String key = e.getKey().toLowerCase();
            if ("context".equals(key)) {
                JSONObject ctx = (JSONObject) e.getValue();
                host.userId = ctx.getLongValue("user");
                host.orgId = ctx.getLongValue("org");
            } else if ("forms".equals(key)) {
                for (Map.Entry<String, Object> f : ((JSONObject) e.getValue()).entrySet()) {
                    host.forms.put(f.getKey().toLowerCase(), f.getValue().toString().toLowerCase());
                }
            } else {
                for (Object item : (JSONArray) e.getValue()) {
                    DynamicObject obj = toObject(key, (JSONObject) item, host);
                    if (Host.toId(obj.getPkValue()) == 0) {
                        file.newBills.computeIfAbsent(key, k -> new ArrayList<>()).add(obj);
                    } else {
                        host.seenId(Host.toId(obj.getPkValue()));
                        host.save(obj);
                    }
                }
            }
        }
        return file;
    }

    private static DynamicObject toObject(String type, JSONObject json, Host host) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    DynamicObject row = toObject(e.getKey().toLowerCase(), (JSONObject) item, host);
                    if (row.getPkValue() == null) {
                        row.set("id", host.nextId());
                    }
                    if (!row.containsKey("seq")) {
                        row.set("seq", rows.size() + 1);
                    }
                    rows.add(row);
                }
            } else if (v instanceof JSONObject) {
                obj.set(e.getKey(), toObject(e.getKey().toLowerCase(), (JSONObject) v, host));
            } else {
                obj.set(e.getKey(), toValue(v));
            }
        }
        return obj;
    }

    private static Object toValue(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (!(v instanceof String)) {
            return v;
        }
        String s = (String) v;
        if (s.matches("@[\\w.]+:-?\\d+")) {
            int colon = s.indexOf(':');
            DynamicObject ref = new DynamicObject(new DynamicObjectType(s.substring(1, colon).toLowerCase()));
            ref.set("id", Long.valueOf(s.substring(colon + 1)));
            return ref;
        }
        try {
            if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            }
            if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
            }
        } catch (ParseException ex) {
            throw new IllegalArgumentException(s, ex);
        }
        return s;
    }

    /** The store as JSON in the data file's format, entities in the order they were first stored. */
    public static String dump() {
        Host host = Host.get();
        JSONObject root = new JSONObject(true);
        for (String entity : host.entityNames()) {
            JSONArray list = new JSONArray();
            for (DynamicObject obj : host.stored(entity)) {
                list.add(toJson(obj));
            }
            if (!list.isEmpty()) {
                root.put(entity, list);
            }
        }
        return JSON.toJSONString(root, true);
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            json.put(e.getKey(), toJsonValue(e.getValue()));
        }
        return json;
    }

    private static Object toJsonValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            return "@" + ref.getDynamicObjectType().getName() + ":" + ref.getPkValue();
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }
}
