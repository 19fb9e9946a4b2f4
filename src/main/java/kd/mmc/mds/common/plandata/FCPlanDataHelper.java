/*
 * Shared logic for plan data bills whose rows store quantities in columns qty1 to qty150, with
 * dateentity nodes telling which column (fieldkey) holds which target date. clearOtherData and the
 * field key lists keep rows within those columns, and checkUnique and createPlanData both identify
 * a row by its material, prodorg and planscope ids through uniqueKey. createChildPlanData saves a
 * per-user snapshot that reuses the bill's own column names, while createPlanData merges the bill
 * into the mds_plandata it loads for the bill's version, remapping each bill column to the parent
 * column of the same day. Copied rows take ROW_FIELDS plus the fields PlanDataFieldsSetter returns
 * for the bill's form.
 */
package kd.mmc.mds.common.plandata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划数据公共方法：数量列清理、明细唯一性校验、父计划数据与用户子快照。
 */
public class FCPlanDataHelper {

    /**
     * Number of quantity columns qty1 to qty150 of an entry row.
     */
    private static final int QTY_SIZE = 150;

    /**
     * Entry fields besides the quantities that a row carries into a snapshot or the parent plan data.
     */
    private static final List<String> ROW_FIELDS = Arrays.asList("material", "baseunit", "prodorg", "planscope",
            "edituser", "editcreatedate", "entrymodifier", "editdate");

    /**
     * Date node fields copied into snapshot and parent nodes; for parent nodes the copied fieldkey
     * is then replaced.
     */
    private static final List<String> DATE_FIELDS = Arrays.asList("fieldkey", "targetdate", "deliverycolumn");

    /**
     * Sets to null, on each entry row, every qtyN that no dateentity row of the bill names as its fieldkey.
     */
    public static void clearOtherData(DynamicObject bill) {
        // Column names the bill's date nodes use; for nodes naming qty1 and qty3, every row keeps
        // those two and has qty2 and qty4 to qty150 cleared.
        Set<String> fieldKeys = new HashSet<>(256);
        for (DynamicObject node : bill.getDynamicObjectCollection("dateentity")) {
            fieldKeys.add(node.getString("fieldkey"));
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            for (int i = 1; i <= QTY_SIZE; i++) {
                String qtyKey = "qty" + i;
                if (!fieldKeys.contains(qtyKey) && entry.get(qtyKey) != null) {
                    entry.set(qtyKey, null);
                }
            }
        }
    }

    /**
     * The entryentity keys read here and by the plan data plug-ins: the row fields, childid, parentid, qty1 to qty150.
     */
    public static List<String> getEntryEntityFieldKeys() {
        // 8 row fields, 2 id fields and 150 quantity columns make 160 keys, within the initial
        // capacity of 166.
        List<String> keys = new ArrayList<>(QTY_SIZE + 16);
        for (String field : ROW_FIELDS) {
            keys.add("entryentity." + field);
        }
        keys.add("entryentity.childid");
        keys.add("entryentity.parentid");
        for (int i = 1; i <= QTY_SIZE; i++) {
            keys.add("entryentity.qty" + i);
        }
        return keys;
    }

    /**
     * The dateentity keys: fieldkey, targetdate, deliverycolumn.
     */
    public static List<String> getDateEntityFieldKeys() {
        List<String> keys = new ArrayList<>(DATE_FIELDS.size());
        for (String field : DATE_FIELDS) {
            keys.add("dateentity." + field);
        }
        return keys;
    }

    /**
     * Names each material/prodorg/planscope met twice in the rows (with flag, counting the version's mds_plandata holding none of these row ids); "" if none.
     */
    public static String checkUnique(Object versionId, DynamicObjectCollection entries, boolean flag) {
        // Occurrences of each material#prodorg#planscope key, counted over the given rows and,
        // with flag, over other bills of the version.
        Map<String, Integer> keyCount = new HashMap<>(256);
        Set<Long> entryIds = new HashSet<>(256);
        for (DynamicObject entry : entries) {
            keyCount.merge(uniqueKey(entry), 1, Integer::sum);
            // These row ids tell which stored bill is the one being checked.
            entryIds.add(entry.getLong("id"));
        }
        if (flag) {
            DynamicObjectCollection rows = QueryServiceHelper.query("mds_plandata",
                    "id,entryentity.id,entryentity.material,entryentity.prodorg,entryentity.planscope",
                    new QFilter[]{new QFilter("fcvrnnum", "=", versionId)});
            // 含有本单明细的单据即本单
            Set<Long> ownBillIds = new HashSet<>(16);
            for (DynamicObject row : rows) {
                if (entryIds.contains(row.getLong("entryentity.id"))) {
                    ownBillIds.add(row.getLong("id"));
                }
            }
            for (DynamicObject row : rows) {
                // Rows with entry id 0 carry no entry and are skipped; rows of the bill itself are
                // skipped so its stored copy does not count each row a second time against its
                // current rows.
                if (row.getLong("entryentity.id") != 0 && !ownBillIds.contains(row.getLong("id"))) {
                    // Built from the queried ids in the same form as uniqueKey, so stored and
                    // current rows share keys.
                    String key = row.getLong("entryentity.material") + "#" + row.getLong("entryentity.prodorg")
                            + "#" + row.getLong("entryentity.planscope");
                    keyCount.merge(key, 1, Integer::sum);
                }
            }
        }
        StringBuilder msg = new StringBuilder();
        Set<String> named = new HashSet<>(16);
        for (DynamicObject entry : entries) {
            String key = uniqueKey(entry);
            // A count above 1 flags the key, and named.add succeeds only the first time, so two
            // rows with one key give one message, as does (with flag) one row matching a row of
            // another bill.
            if (keyCount.get(key) > 1 && named.add(key)) {
                msg.append(String.format(ResManager.loadKDString("物料编码'%1$s'、供应组织'%2$s'、计划范围'%3$s'的明细重复。",
                        "FCPlanDataHelper_0", "mmc-mds-common", new Object[0]), entry.getString("material.number"),
                        entry.getString("prodorg.name"), entry.getString("planscope.name")));
            }
        }
        return msg.toString();
    }

    /**
     * Refills the user's mds_mdsplandatamulti of the version (creator, new when missing) with the bill's date nodes and the rows the user edited; returns its id.
     */
    public static Object createChildPlanData(Object versionId, long userId, DynamicObject bill) {
        // The snapshot is looked up by version and creator, and one that is found is reused
        // instead of creating a new one.
        QFilter filter = new QFilter("fcvrnnum", "=", versionId);
        filter.and("creator", "=", userId);
        DynamicObject child = BusinessDataServiceHelper.loadSingle("mds_mdsplandatamulti",
                "id,billno,fcvrnnum,org,creator,entryentity,dateentity", new QFilter[]{filter});
        if (child == null) {
            child = BusinessDataServiceHelper.newDynamicObject("mds_mdsplandatamulti");
            child.set("fcvrnnum", bill.get("fcvrnnum"));
            child.set("billno", bill.getString("fcvrnnum.number"));
            child.set("org", bill.get("org"));
            child.set("billstatus", "A");
            child.set("creator", userId);
            child.set("createtime", new Date());
        }
        DynamicObjectCollection childNodes = child.getDynamicObjectCollection("dateentity");
        // Clearing first makes the snapshot a full replacement: nodes and rows from an earlier
        // call that the bill no longer has are dropped.
        childNodes.clear();
        List<String> qtyFields = new ArrayList<>(QTY_SIZE);
        for (DynamicObject node : bill.getDynamicObjectCollection("dateentity")) {
            childNodes.add(copy(node, childNodes, DATE_FIELDS));
            // The snapshot keeps the bill's own column names, so only the qty columns named by a
            // node are copied, not all 150.
            qtyFields.add(node.getString("fieldkey"));
        }
        List<String> fields = rowFields(bill);
        fields.addAll(qtyFields);
        DynamicObjectCollection childEntries = child.getDynamicObjectCollection("entryentity");
        childEntries.clear();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("edituser") == userId) {
                childEntries.add(copy(entry, childEntries, fields));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{child});
        // Read after the save, so a snapshot created here returns the id it was saved under.
        return child.getPkValue();
    }

    /**
     * Merges the bill's date nodes by day and rows by material/prodorg/planscope into the version's mds_plandata (new when missing); its id, or null and msg past 150 days.
     */
    public static Object createPlanData(DynamicObject bill, StringBuilder msg) {
        // The bill's version reference gives both the lookup value and, for a new parent, its
        // fcvrnnum and billno.
        DynamicObject version = bill.getDynamicObject("fcvrnnum");
        DynamicObject parent = BusinessDataServiceHelper.loadSingle("mds_plandata",
                "id,billno,fcvrnnum,org,entryentity,dateentity",
                new QFilter[]{new QFilter("fcvrnnum", "=", version.getPkValue())});
        if (parent == null) {
            parent = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
            parent.set("fcvrnnum", version);
            parent.set("billno", version.getString("number"));
            parent.set("org", bill.get("org"));
            parent.set("billstatus", "A");
            parent.set("creator", RequestContext.get().getCurrUserId());
            parent.set("createtime", new Date());
        }
        // Days are compared as yyyy-MM-dd text, so nodes at different times of one day share a
        // column.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectCollection parentNodes = parent.getDynamicObjectCollection("dateentity");
        DynamicObjectCollection nodes = bill.getDynamicObjectCollection("dateentity");
        // 日期 与 父计划数据的日期字段
        Map<String, String> dayRelField = new HashMap<>(256);
        for (DynamicObject node : parentNodes) {
            dayRelField.put(sdf.format(node.getDate("targetdate")), node.getString("fieldkey"));
        }
        // Distinct days after the merge; each needs its own column.
        Set<String> allDays = new HashSet<>(dayRelField.keySet());
        for (DynamicObject node : nodes) {
            allDays.add(sdf.format(node.getDate("targetdate")));
        }
        // Checked before anything changes, so an overflow returns null with nothing added or
        // saved. Example: 140 parent days plus 15 new bill days make 155, and the message asks for
        // 5 fewer periods.
        if (allDays.size() > QTY_SIZE) {
            msg.append(String.format(ResManager.loadKDString("版本编码'%1$s'时间列超长，请减少%2$d个周期。", "FCPlanDataHelper_1",
                    "mmc-mds-common", new Object[0]), version.getString("number"), allDays.size() - QTY_SIZE));
            return null;
        }

        // 本单日期字段 与 父计划数据日期字段，新日期占用最小的空闲数量列
        Map<String, String> fieldRelParentField = new HashMap<>(256);
        Set<String> usedFields = new HashSet<>(dayRelField.values());
        int next = 1;
        for (DynamicObject node : nodes) {
            String day = sdf.format(node.getDate("targetdate"));
            String parentField = dayRelField.get(day);
            // A bill day already in the parent reuses its column. Example: parent days D1 on qty1
            // and D2 on qty2, bill nodes qty1 on D2 and qty2 on D3: bill qty1 maps to qty2, and D3
            // gets the lowest free column qty3, so bill qty2 maps to qty3.
            if (parentField == null) {
                while (usedFields.contains("qty" + next)) {
                    next++;
                }
                parentField = "qty" + next;
                usedFields.add(parentField);
                // Recorded at once so a later bill node on the same day reuses this column instead
                // of taking another.
                dayRelField.put(day, parentField);
                DynamicObject parentNode = copy(node, parentNodes, DATE_FIELDS);
                // The copied node keeps targetdate and deliverycolumn but takes the parent's
                // column as its fieldkey.
                parentNode.set("fieldkey", parentField);
                parentNodes.add(parentNode);
            }
            fieldRelParentField.put(node.getString("fieldkey"), parentField);
        }

        // 新增的父明细不设序号，由保存插件按最大序号续排
        DynamicObjectCollection parentEntries = parent.getDynamicObjectCollection("entryentity");
        // Existing parent rows indexed by the same key checkUnique uses; if parent rows repeat a
        // key, the last one wins.
        Map<String, DynamicObject> keyRelParentEntry = new HashMap<>(256);
        for (DynamicObject parentEntry : parentEntries) {
            keyRelParentEntry.put(uniqueKey(parentEntry), parentEntry);
        }
        List<String> fields = rowFields(bill);
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            String key = uniqueKey(entry);
            DynamicObject parentEntry = keyRelParentEntry.get(key);
            // A bill row with no matching parent row is copied with its row fields; a matching
            // parent row keeps its own row fields and only receives quantities.
            if (parentEntry == null) {
                parentEntry = copy(entry, parentEntries, fields);
                parentEntries.add(parentEntry);
                // Registered so a later bill row with the same key writes into this new row
                // instead of adding another.
                keyRelParentEntry.put(key, parentEntry);
            }
            for (Map.Entry<String, String> field : fieldRelParentField.entrySet()) {
                // Copies each mapped bill column into its parent column, overwriting what the
                // parent held for that day, even with null; parent columns of days not in the bill
                // are left as they were.
                parentEntry.set(field.getValue(), entry.get(field.getKey()));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{parent});
        return parent.getPkValue();
    }

    /**
     * The planscope ids of the audited, enabled msplan_matplanscop of that material and org, from the rows in use.
     */
    public static List<Long> getPlanScopeIds(long orgId, long materialId) {
        QFilter qFilter = new QFilter("material", "=", materialId);
        qFilter.and("createorg", "=", orgId);
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");
        qFilter.and("entrymatplanscop.start_useing", "=", "1");
        List<Long> planScopeIds = new ArrayList<>(16);
        // The DataSet is closed by try-with-resources after reading; one id is added per returned
        // row, so repeated ids are kept.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FCPlanDataHelper:getPlanScopeIds",
                "msplan_matplanscop", "entrymatplanscop.planscope", new QFilter[]{qFilter}, null)) {
            for (Row row : dataSet) {
                planScopeIds.add(row.getLong("entrymatplanscop.planscope"));
            }
        }
        return planScopeIds;
    }

    /**
     * Material, prodorg and planscope ids joined by #; must match the form built from query rows
     * in checkUnique.
     */
    private static String uniqueKey(DynamicObject entry) {
        return entry.getLong("material") + "#" + entry.getLong("prodorg") + "#" + entry.getLong("planscope");
    }

    /**
     * The row fields and the fields set for the bill's form.
     */
    private static List<String> rowFields(DynamicObject bill) {
        // createChildPlanData appends its qty fields to the returned list, so it starts as a fresh
        // copy of ROW_FIELDS.
        List<String> fields = new ArrayList<>(ROW_FIELDS);
        fields.addAll(PlanDataFieldsSetter.getAllFields(bill.getDynamicObjectType().getName()));
        return fields;
    }

    /**
     * A new row of the collection holding those fields of the row.
     */
    private static DynamicObject copy(DynamicObject row, DynamicObjectCollection rows, List<String> fields) {
        // The new row has the target collection's type but is not added here; callers add it after
        // any further changes.
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        for (String field : fields) {
            newRow.set(field, row.get(field));
        }
        return newRow;
    }
}
