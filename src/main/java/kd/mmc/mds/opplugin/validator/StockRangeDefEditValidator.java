/*
 * Rejects save or submit of a stock range definition when two detail rows describe the same range,
 * or when a row leaves every range field empty. Each row becomes a key string made of its enabled
 * flag, the sorted ids of its multi-select fields and the stocking-method id. Rows are grouped by
 * that key, and any group with more than one row reports its row numbers. Empty rows are collected
 * separately and reported in one message per entity.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 备货范围明细不可重复维护，且不可为空
 */
public class StockRangeDefEditValidator extends AbstractValidator {

    private static final String ENTRYENTITY = "entryentity";

    private static final String ISUSE = "isuse";

    /** 备货范围-备货客户 */
    private static final String CUSTOMER = "customer";

    /** 备货范围-备货方式 */
    private static final String MRTYPE = "mrtype";

    /** 备货范围-检查类型 */
    private static final String CHECKTYPE = "checktype";

    /** 备货范围-机柜装配状态 */
    private static final String CABINCONFIG = "cabinconfig";

    /** 备货范围-项目排产状态 */
    private static final String SCHDSTATUS = "schdstatus";

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Other operations pass without any check.
        if ("save".equals(operate) || "submit".equals(operate)) {
            ExtendedDataEntity[] objs = this.getDataEntities();
            for (ExtendedDataEntity obj : objs) {
                // Row numbers of this entity's rows whose range fields are all empty.
                List<Long> emptyRowList = new ArrayList<>(16);
                DynamicObject dynamicObject = obj.getDataEntity();
                String number = dynamicObject.getString("number");
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
                // 根据备货范围分组，多于一条说明有重复数据
                Map<String, List<String[]>> map = entryentity.stream()
                    .map(m -> {
                        StringBuilder sb = new StringBuilder();
                        // The row's seq is carried with its key so that messages can name the row.
                        Long seq = m.getLong("seq");
                        // 是否启用
                        boolean isuse = m.getBoolean(ISUSE);
                        // The enabled flag is part of the key, so an enabled row and a disabled
                        // row with the same values are not duplicates; the flag plays no part in
                        // the emptiness test.
                        sb.append(isuse);
                        // 备货范围-备货客户
                        String customers = this.getFieldBaseDataIds(m, CUSTOMER);
                        sb.append(customers).append(";");
                        // 备货方式
                        DynamicObject mrtype = m.getDynamicObject(MRTYPE);
                        if (mrtype != null) {
                            // The trailing comma separates the mrtype id from the following id
                            // list; each id list is closed by ";", so two rows match only when
                            // every part matches.
                            sb.append(mrtype.getPkValue()).append(",");
                        }
                        // 检查类型
                        String checktypes = this.getFieldBaseDataIds(m, CHECKTYPE);
                        sb.append(checktypes).append(";");
                        // 机柜装配状态
                        String cabinconfigs = this.getFieldBaseDataIds(m, CABINCONFIG);
                        sb.append(cabinconfigs).append(";");
                        // 项目排产状态
                        String schdstatuss = this.getFieldBaseDataIds(m, SCHDSTATUS);
                        // Example key: an enabled row with customers 2 and 1, stocking method 5
                        // and the other fields empty gives "true1,2;5,;;;".
                        sb.append(schdstatuss).append(";");
                        // 各字段均为空时，提示错误
                        if (StringUtils.isEmpty(customers)
                            && mrtype == null
                            && StringUtils.isEmpty(checktypes)
                            && StringUtils.isEmpty(cabinconfigs)
                            && StringUtils.isEmpty(schdstatuss)) {
                            emptyRowList.add(seq);
                            // Returning null drops the row from grouping, so empty rows are never
                            // also reported as duplicates.
                            return null;
                        }
                        // Element 0 is the grouping key and element 1 the row number as text.
                        return new String[] {sb.toString(), String.valueOf(seq)};
                    }).filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(m -> m[0]));
                for (List<String[]> value : map.values()) {
                    // 存在重复
                    if (value.size() > 1) {
                        // The row numbers of the group fill the message's %s as a list, e.g. "[2,
                        // 5]".
                        List<String> list =
                            value.stream().map(m -> m[1]).collect(Collectors.toList());
                        // 第%s行，备货范围明细重复，请重新维护。
                        this.addErrorMessage(obj,
                            String.format(String.format(
                                ResManager.loadKDString("第%s行，备货范围明细重复，请重新维护。",
                                    "StockRangeDefEditValidator_0",
                                    "mmc-mds-opplugin",
                                    new Object[0]),
                                list), number));
                    }
                }
                // All empty rows of the entity are reported together in one message.
                if (!emptyRowList.isEmpty()) {
                    // 第%s行，备货范围明细为空，请检查数据。
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                        "第%s行，备货范围明细为空，请检查数据。", "StockRangeDefEditValidator_1", "mmc-mds-opplugin", new Object[0]),
                        emptyRowList),
                        number));
                }
            }

        }

    }

    /**
     * 字段基础数据字符串
     * @param dynamicObject 实体
     * @param field 字段
     * @return ,分隔字符串
     */
    private String getFieldBaseDataIds(DynamicObject dynamicObject, String field) {
        DynamicObjectCollection baseDataRows = dynamicObject.getDynamicObjectCollection(field);
        // Sorting makes the result independent of selection order: ids 3 and 1 give "1,3" either
        // way. An empty selection gives "".
        return baseDataRows.stream().map(m -> m.getLong("fbasedataid.id"))
            .sorted()
            .map(String::valueOf)
            .collect(Collectors.joining(","));
    }

}
