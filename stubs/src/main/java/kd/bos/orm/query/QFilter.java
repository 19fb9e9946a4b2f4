package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform: a filter on a dotted property path with "=", "!=" or "in".
 * A reference compares by its id; "1", 1 and true are equal. and/or chain left to right. A path
 * through an entry collection matches when a row matches, or only the bound row of a query.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.toLowerCase();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        // Any other operator throws in this stub, unlike the platform's QFilter, which also
        // accepts comparisons such as ">", "<" and "like".
        if (!"=".equals(this.cp) && !"!=".equals(this.cp) && !"in".equals(this.cp)) {
            throw new UnsupportedOperationException("the stand-in filters with =, != and in, not " + cp);
        }
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    /** Whether every filter passes (null filters are skipped); bound maps an entry name to its row. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = testLeaf(obj, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj, bound);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testLeaf(DynamicObject obj, Map<String, DynamicObject> bound) {
        List<Object> found = resolve(obj, property.split("\\."), 0, bound);
        List<String> wanted = new ArrayList<>();
        if ("in".equals(cp)) {
            for (Object v : asCollection(value)) {
                wanted.add(normalize(v));
            }
        } else {
            wanted.add(normalize(value));
        }
        boolean any = false;
        for (Object v : found) {
            any |= wanted.contains(normalize(v));
        }
        return "!=".equals(cp) ? !any : any;
    }

    /** The values a dotted path reaches: through a reference, or through each row of a collection. */
    public static List<Object> resolve(Object cur, String[] segs, int i, Map<String, DynamicObject> bound) {
        if (i == segs.length) {
            return Collections.singletonList(cur);
        }
        if (!(cur instanceof DynamicObject)) {
            // a reference kept as a bare id still answers its id
            return cur != null && "id".equals(segs[i]) && i == segs.length - 1
                ? Collections.singletonList(cur) : Collections.emptyList();
        }
        Object v = ((DynamicObject) cur).values().get(segs[i]);
        if (v instanceof DynamicObjectCollection) {
            if (bound != null && bound.containsKey(segs[i])) {
                return resolve(bound.get(segs[i]), segs, i + 1, null);
            }
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                all.addAll(resolve(row, segs, i + 1, null));
            }
            return all;
        }
        return resolve(v, segs, i + 1, bound);
    }

    private static Collection<?> asCollection(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) v) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    /** One text per value that the platform treats as equal. */
    public static String normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        String s = v.toString();
        if (v instanceof Number || s.matches("-?\\d+(\\.\\d+)?")) {
            BigDecimal d = new BigDecimal(s).stripTrailingZeros();
            return d.signum() == 0 ? "0" : d.toPlainString();
        }
        return "true".equalsIgnoreCase(s) ? "1" : "false".equalsIgnoreCase(s) ? "0" : s;
    }
}
