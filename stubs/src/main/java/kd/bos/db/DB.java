package kd.bos.db;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

/**
 * Stand-in for the host platform: runs SQL of the form "update T set fX=? where fid=?" (or
 * "fentryid=?") on the host's store: field X (the column less its leading f) of the object or
 * entry row with that id.
 */
public class DB {

    private static final Pattern UPDATE = Pattern.compile(
        "\\s*update\\s+\\w+\\s+set\\s+f(\\w+)\\s*=\\s*\\?\\s+where\\s+(fid|fentryid)\\s*=\\s*\\?\\s*",
        Pattern.CASE_INSENSITIVE);

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher m = UPDATE.matcher(sql);
        // Other SQL throws here; the platform runs any statement.
        if (!m.matches()) {
            throw new UnsupportedOperationException("the stand-in runs only single-field updates by id: " + sql);
        }
        boolean entryRow = "fentryid".equalsIgnoreCase(m.group(2));
        for (Object[] param : params) {
            DynamicObject target = Host.get().findById(param[1], entryRow);
            if (target != null) {
                target.set(m.group(1), param[0]);
            }
        }
    }
}
