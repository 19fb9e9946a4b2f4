package kd.mmc.mds.common.productfamily;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 产品族公共方法：计划BOM名称（字段 pbomname）的唯一性与维护。
 */
public class ProductFamilyCommons {

    /**
     * False when another mds_productfamily has that name as its pbomname; an empty name is always unique.
     */
    public static boolean checkPbomnameEditOnly(DynamicObject bill, String name) {
        if (StringUtils.isEmpty(name)) {
            return true;
        }
        // Leaves out the bill itself, so keeping its own name passes.
        QFilter qFilter = new QFilter("pbomname", "=", name).and("id", "!=", bill.getPkValue());
        return !QueryServiceHelper.exists("mds_productfamily", new QFilter[]{qFilter});
    }

    /**
     * Sets pbomname to pbomnameedit, else to the plan BOM material's name; clears it without a BOM type.
     */
    public static void updatePBOMname(DynamicObject bill, String bomtype, DynamicObject pbom) {
        // Without a BOM type there is no plan BOM name.
        if (StringUtils.isEmpty(bomtype)) {
            bill.set("pbomname", null);
            return;
        }
        String pbomnameedit = bill.getString("pbomnameedit");
        // A user-entered name wins; pbom must be non-null when pbomnameedit is empty.
        bill.set("pbomname", StringUtils.isEmpty(pbomnameedit) ? pbom.getString("name") : pbomnameedit);
    }
}
