package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;

/**
 * Stand-in for the host platform: the state of one process of the host (data store, forms, caches,
 * locks, scheduler records, code rule counters, request context), all in memory.
 */
public final class Host {

    private static Host current = new Host();

    /** Entity name to stored objects by id, in insertion order. */
    private final Map<String, Map<Long, DynamicObject>> entities = new LinkedHashMap<>();
    /** Form name to the entity whose data the form shows. */
    public final Map<String, String> forms = new HashMap<>();
    public final Map<String, Map<String, Object[]>> caches = new HashMap<>();
    public final Set<String> locks = new HashSet<>();
    public final List<JobInfo> jobs = new ArrayList<>();
    public final Set<String> interruptedJobs = new HashSet<>();
    public final Map<String, Integer> numbers = new HashMap<>();
    public long userId;
    public long orgId;
    public boolean showStackTrace;
    private long nextId = 100000;

    public static Host get() {
        return current;
    }

    /** Starts a fresh host with an empty store. */
    public static Host reset() {
        current = new Host();
        return current;
    }

    public String entityOf(String name) {
        String key = name.toLowerCase();
        return forms.getOrDefault(key, key);
    }

    public long nextId() {
        return ++nextId;
    }

    public void seenId(long id) {
        nextId = Math.max(nextId, id);
    }

    public Set<String> entityNames() {
        return entities.keySet();
    }

    /** The stored objects of the entity (or of the entity a form shows), not copies. */
    public List<DynamicObject> stored(String name) {
        Map<Long, DynamicObject> map = entities.get(entityOf(name));
        return map == null ? new ArrayList<>() : new ArrayList<>(map.values());
    }

    public DynamicObject storedById(String name, Object pk) {
        Map<Long, DynamicObject> map = entities.get(entityOf(name));
        Long id = toId(pk);
        return map == null || id == null ? null : map.get(id);
    }

    /** Stored objects that pass every filter; a path through an entry collection matches when a row does. */
    public List<DynamicObject> find(String name, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : stored(name)) {
            if (QFilter.testAll(filters, obj, null)) {
                result.add(obj);
            }
        }
        return result;
    }

    /** A copy as a load gives it: typed with the name asked for, references read afresh from the store. */
    public DynamicObject load(DynamicObject stored, String typeName) {
        DynamicObject copy = copy(stored, typeName, 4);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private DynamicObject copy(DynamicObject src, String typeName, int depth) {
        DynamicObject copy = new DynamicObject(new DynamicObjectType(typeName));
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row, rows.getDynamicObjectType().getName(), depth));
                }
            } else if (v instanceof DynamicObject) {
                if (depth > 0) {
                    DynamicObject ref = (DynamicObject) v;
                    String refType = ref.getDynamicObjectType().getName();
                    DynamicObject target = storedById(refType, ref.getPkValue());
                    copy.set(e.getKey(), copy(target == null ? ref : target, refType, depth - 1));
                }
            } else {
                copy.set(e.getKey(), v);
            }
        }
        copy.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return copy;
    }

    /** Stores a copy of the object; a new object and each new entry row get a fresh id. */
    public void save(DynamicObject obj) {
        Long id = toId(obj.getPkValue());
        if (id == null || id == 0) {
            id = nextId();
            obj.set("id", id);
        } else {
            obj.set("id", id);
        }
        assignRowIds(obj);
        String entity = entityOf(obj.getDynamicObjectType().getName());
        DynamicObject stored = copy(obj, entity, 1);
        stored.getDataEntityState().setFromDatabase(true);
        entities.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, stored);
        obj.getDataEntityState().setFromDatabase(true);
    }

    private void assignRowIds(DynamicObject obj) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Long rowId = toId(row.getPkValue());
                    if (rowId == null || rowId == 0) {
                        row.set("id", nextId());
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    public boolean delete(String name, Object pk) {
        Map<Long, DynamicObject> map = entities.get(entityOf(name));
        Long id = toId(pk);
        return map != null && id != null && map.remove(id) != null;
    }

    /** The stored object or entry row, in any entity, with that id. */
    public DynamicObject findById(Object pk, boolean entryRow) {
        Long id = toId(pk);
        for (Map<Long, DynamicObject> map : entities.values()) {
            for (DynamicObject obj : map.values()) {
                DynamicObject found = entryRow ? findRow(obj, id) : (id.equals(toId(obj.getPkValue())) ? obj : null);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static DynamicObject findRow(DynamicObject obj, Long id) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (id.equals(toId(row.getPkValue()))) {
                        return row;
                    }
                    DynamicObject found = findRow(row, id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The platform's standard operations with no plug-ins: save, delete, submit (B), audit (C),
     * unsubmit and unaudit (A) on billstatus where the bill has one, else status; enable ("1") and
     * disable ("0") on enablestatus where the bill has one, else enable; any other key writes nothing.
     */
    public void standardOperation(String opKey, String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String statusField = bill.containsKey("billstatus") ? "billstatus" : "status";
            String enableField = bill.containsKey("enablestatus") ? "enablestatus" : "enable";
            switch (opKey) {
                case "save":
                    break;
                case "delete":
                    delete(entity, bill.getPkValue());
                    continue;
                case "submit":
                    bill.set(statusField, "B");
                    break;
                case "audit":
                    bill.set(statusField, "C");
                    break;
                case "unsubmit":
                case "unaudit":
                    bill.set(statusField, "A");
                    break;
                case "enable":
                    bill.set(enableField, "1");
                    break;
                case "disable":
                    bill.set(enableField, "0");
                    break;
                default:
                    continue;
            }
            save(bill);
        }
    }

    public static Long toId(Object pk) {
        if (pk == null) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            return toId(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }
}
