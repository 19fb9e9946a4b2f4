/*
 * Reads version settings from mds_vrds by number and builds history quantities for plan data.
 * getHistoryDateByCytype gives nine period start days before a date; getHistoryDataByVersionId
 * takes those days for today, keys each mds_plandata row by the fields PlanDataFieldsSetter
 * returns for the version type, and sums the quantities of the columns whose date node falls on
 * one of those days.
 */
package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 计划数据历史数据：版本定义的查询及历史周期的数量。
 */
public class MDSHistoryDataHelper {

    /**
     * Number of history periods.
     */
    private static final int HISTORY_SIZE = 9;

    /**
     * The id of the mds_vrds numbered so, or null.
     */
    public static Object getVersionIdByNumber(String number) {
        DynamicObject version = queryVersion(number, "id");
        return version == null ? null : version.get("id");
    }

    /**
     * The dayofweek of the mds_vrds numbered so, or null.
     */
    public static String getVersionDayOfWeekByNumber(String number) {
        DynamicObject version = queryVersion(number, "dayofweek");
        return version == null ? null : version.getString("dayofweek");
    }

    /**
     * The vertype of the mds_vrds numbered so, or null.
     */
    public static String getVersionTypeByNumber(String number) {
        DynamicObject version = queryVersion(number, "vertype");
        return version == null ? null : version.getString("vertype");
    }

    private static DynamicObject queryVersion(String number, String field) {
        return QueryServiceHelper.queryOne("mds_vrds", field, new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * The 9 period starts before the date, nearest first: cytype "1" weeks on dayOfWeek (1 Mon..7 Sun, else the date's), "2" months (1st), else days.
     */
    public static List<Date> getHistoryDateByCytype(String cytype, Date date, String dayOfWeek) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Time of day is cleared so each returned date is a midnight and formats to its own day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int step;
        if ("1".equals(cytype)) {
            // Calendar 的星期从周日(1)开始
            int weekday = StringUtils.isEmpty(dayOfWeek) ? cal.get(Calendar.DAY_OF_WEEK)
                    : Integer.parseInt(dayOfWeek) % 7 + 1;
            // Maps the 1 Monday to 7 Sunday code to Calendar numbering: "1" gives 2 (Monday), "7"
            // gives 0+1 = 1 (Sunday). The loop steps back at least one day, so when the date
            // itself is that weekday the first start is a week earlier.
            do {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            } while (cal.get(Calendar.DAY_OF_WEEK) != weekday);
            // Later starts are whole weeks back from the first, so all fall on that weekday.
            step = Calendar.WEEK_OF_YEAR;
        } else if ("2".equals(cytype)) {
            // Going back a day before moving to the 1st means the 1st of a month yields the
            // previous month's 1st, while any later day yields its own month's 1st.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            step = Calendar.MONTH;
        } else {
            // Days: the first entry is the day before the date, then eight earlier days.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            step = Calendar.DAY_OF_MONTH;
        }
        List<Date> dates = new ArrayList<>(HISTORY_SIZE);
        for (int i = 0; i < HISTORY_SIZE; i++) {
            dates.add(cal.getTime());
            // Index 0 is the nearest period and 8 the oldest; getHistoryDataByVersionId relies on
            // this order for its value positions.
            cal.add(step, -1);
        }
        return dates;
    }

    /**
     * Per history key, the version's mds_plandata quantities summed on the history dates of today (delivery columns skipped, 0 where none).
     */
    public static Map<String, List<BigDecimal>> getHistoryDataByVersionId(Object versionId, String cytype,
            String dayOfWeek) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<String> days = new ArrayList<>(HISTORY_SIZE);
        // The days are fixed once from the current time and compared as yyyy-MM-dd text with the
        // node dates.
        for (Date date : getHistoryDateByCytype(cytype, new Date(), dayOfWeek)) {
            days.add(sdf.format(date));
        }
        DynamicObject version = QueryServiceHelper.queryOne("mds_vrds", "vertype",
                new QFilter[]{new QFilter("id", "=", versionId)});
        List<String> keys = PlanDataFieldsSetter.getHisDataKey(version.getString("vertype"));

        Map<String, List<BigDecimal>> result = new HashMap<>(256);
        DynamicObject[] bills = BusinessDataServiceHelper.load("mds_plandata", "fcvrnnum,entryentity,dateentity",
                new QFilter[]{new QFilter("fcvrnnum", "=", versionId)});
        for (DynamicObject bill : bills) {
            // 日期字段 与 历史周期序号
            Map<String, Integer> fieldRelIndex = new HashMap<>(16);
            for (DynamicObject node : bill.getDynamicObjectCollection("dateentity")) {
                Date targetdate = node.getDate("targetdate");
                // Delivery columns and undated nodes are not history; nodes off the nine days are
                // left out too, so their columns are not read.
                if (node.getBoolean("deliverycolumn") || targetdate == null) {
                    continue;
                }
                int index = days.indexOf(sdf.format(targetdate));
                if (index >= 0) {
                    fieldRelIndex.put(node.getString("fieldkey"), index);
                }
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Rows with equal keys, within one bill or across the version's bills, share one
                // list of nine zeros that they all add into.
                List<BigDecimal> values = result.computeIfAbsent(buildHistoryKey(keys, entry),
                        k -> new ArrayList<>(Collections.nCopies(HISTORY_SIZE, BigDecimal.ZERO)));
                for (Map.Entry<String, Integer> field : fieldRelIndex.entrySet()) {
                    BigDecimal qty = entry.getBigDecimal(field.getKey());
                    if (qty != null) {
                        // Example: for day periods, a node on yesterday with fieldkey qty5 maps
                        // qty5 to index 0, so each row's qty5 is added at position 0; a null
                        // quantity adds nothing.
                        values.set(field.getValue(), values.get(field.getValue()).add(qty));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The row's values of those keys (a reference by its id) joined with "#".
     */
    public static String buildHistoryKey(List<String> keys, DynamicObject entry) {
        List<String> values = new ArrayList<>(keys.size());
        for (String key : keys) {
            values.add(entry.getString(key));
        }
        // Values are joined in key order, so keys that are compared must be built from the same
        // keys list.
        return String.join("#", values);
    }
}
